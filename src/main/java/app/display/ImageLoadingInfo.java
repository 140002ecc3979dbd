/*
 * Bundles what one image load needs into a single value for the display task. DisplayImageTaskTest
 * builds one from a cache key, options with a post-processor and a displayer, and an
 * ImageViewAware.
 */
package app.display;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/** What one image load needs: its cache key, its options and the view it loads into. */
final class ImageLoadingInfo {
    final String cacheKey;
    final DisplayImageOptions options;
    final ImageAware imageAware;

    ImageLoadingInfo(String cacheKey, DisplayImageOptions options, ImageAware imageAware) {
        this.cacheKey = cacheKey;
        this.options = options;
        this.imageAware = imageAware;
    }
}
