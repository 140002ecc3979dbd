/*
 * Runs the options' post-processor on the bitmap in whatever thread executes this task, then posts
 * only the display step to the given handler, so the displayer runs on that handler's thread with
 * the finished image.
 */
package app.display;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

import logging.Logger;

/** Post-processes a loaded image before it is displayed */
final class DisplayImageTask implements Runnable {

	private final ImageEngine engine;
	private final Bitmap bitmap;
	private final ImageLoadingInfo loadingInfo;
	private final Handler handler;

	public DisplayImageTask(ImageEngine engine, Bitmap bitmap, ImageLoadingInfo imageLoadingInfo, Handler handler) {
		this.engine = engine;
		this.bitmap = bitmap;
		loadingInfo = imageLoadingInfo;
		this.handler = handler;
	}

	@Override
	public void run() {
		Logger.debug("PostProcess image before displaying [%s]", loadingInfo.cacheKey);
		final Bitmap processed = loadingInfo.options.getPostProcessor().process(bitmap);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The source is always reported as the memory cache; processed is final so the
				// anonymous Runnable can capture it.
				loadingInfo.options.getDisplayer().display(processed, loadingInfo.imageAware, LoadedFrom.MEMORY_CACHE);
			}
		});
	}
}
