/*
 * Checks that DisplayImageTask puts the bitmap returned by the options' post-processor on the
 * ImageView, not the bitmap it was given.
 */
package app.display;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayImageTaskTest {
    @Test
    public void showsThePostProcessedBitmapOnTheView() {
        // The two bitmaps are distinct objects of different sizes, so assertSame can tell which
        // one reached the view.
        Bitmap original = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap processed = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The post-processor turns original into processed. SimpleBitmapDisplayer then sets the
        // result as a BitmapDrawable, which the assertion unwraps.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .postProcessor(bitmap -> bitmap == original ? processed : bitmap)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoadingInfo info = new ImageLoadingInfo("key", options, new ImageViewAware(view));

        new DisplayImageTask(new ImageEngine(), original, info, new Handler(Looper.getMainLooper())).run();
        // Runs any work the task posted to the main looper's Handler, so the view is set before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(processed, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
