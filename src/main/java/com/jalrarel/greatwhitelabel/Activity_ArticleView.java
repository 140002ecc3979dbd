/*
 * Shows one article in full. onCreate puts up a loading layout and asks ArticleCache to load the
 * listing for the id and source passed in the Intent. On success, populateArticleView finds the
 * article in the cached listing, swaps in the article layout and fills the headline, meta lines,
 * image panel, thumbnail strip, adverts, comments view and an HTML body styled from AppConfig
 * settings. On failure a toast is shown and the screen closes. A Handler loop cross-fades through
 * the article's images. Two WebViewClients route link taps, and the menu shares the article or
 * toggles it as a favourite.
 */
package com.jalrarel.greatwhitelabel;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ResourceIds.Anims;
import ResourceIds.Drawables;
import ResourceIds.LayoutIds;
import ResourceIds.Menus;
import ResourceIds.ViewIds;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * JavaScript is turned on for the comments view and the article contents view, so the lint warning
 * is suppressed for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Activity_ArticleView extends AppCompatActivity {
    /**
     * Assigned only by populateArticleView, from the cached listing, so it stays null while the
     * listing loads. shareArticle and the favourite menu handler check for that.
     */
    private Article article;
    /**
     * Captured in onCreateOptionsMenu so that the favourite toggle can swap its icon later.
     */
    private MenuItem favouriteMenuItem;
    /**
     * Read from the "articleID" extra. It is used both to find the article in the listing and to
     * mark the favourite icon.
     */
    private String articleId;
    /**
     * Passed on unchanged to the cache load and to any related article opened from this screen.
     */
    private String articleSource;
    /**
     * When present, this thumbnail overrides the cached article's thumbnailUrl once the article is
     * found.
     */
    private String articleThumbnail;
    /**
     * Defaults to false when the extra is absent. It is only passed on to LifecycleTracker.
     */
    private boolean openedFromNotification;

    /**
     * Position in article.images of the slide now in the main image view. The large-image tap
     * handler reads it too, to choose the caption and source it passes on.
     */
    private int slideIndex = 0;
    /**
     * Cleared in onDestroy so that a fade which ends after the screen closes neither swaps bitmaps
     * nor reposts the next step.
     */
    private boolean slideshowActive = true;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * One slideshow step. It is first posted after 2000 ms by populateArticleView, then reposted
     * by showNextSlide after each fade ends. Each cycle is therefore a 2 s wait, an image load and
     * a 2 s fade.
     */
    private Runnable slideshowRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The handler already runs on the UI thread, so runOnUiThread executes the step at
            // once rather than queueing it.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Loads and fades in the next slide. The runnable is only posted again once
                    // that fade completes.
                    showNextSlide();
                }
            });
        }
    };

    /**
     * Loads the next image into the overlay view and fades the overlay in over 2 s. It then copies
     * the same bitmap into the main view, hides the overlay again and queues the next step. If a
     * load fails or is cancelled, nothing reposts the runnable, so the slideshow rests on the
     * current slide.
     */
    public void showNextSlide()
    {
        // Advances the index and wraps to 0 after the last slide. With 3 slides, 0 → 1 → 2 → 0.
        // Callers only start the slideshow when images has at least one entry.
        slideIndex = (slideIndex + 1) == article.images.size() ? 0 : (slideIndex + 1);
        // The view the reader currently sees.
        final ImageView shown = (ImageView)findViewById(ViewIds.articleImage);
        // Overlay stacked over the main image. It is kept at alpha 0 between steps, so fading it
        // in reads as a cross-fade.
        final ImageView incoming = (ImageView)findViewById(ViewIds.articleImageFade);

        // slideIndex has already moved on, so this loads the upcoming slide, not the one on
        // screen.
        ImageLoader.getInstance().displayImage(article.images.get(slideIndex), incoming, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String arg0, View arg1)
            {
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
            {
            }

            @Override
            public void onLoadingComplete(String arg0, View arg1, final Bitmap bitmap)
            {
                // Animates from the overlay's current alpha up to fully opaque over 2000 ms.
                incoming.animate().alpha(1.0f).setDuration(2000).setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        // The fade can end after onDestroy. This check stops a late callback from
                        // touching views or reposting the loop.
                        if(slideshowActive){
                            // The main view takes the bitmap before the overlay is hidden, so the
                            // switch back to alpha 0 shows the same picture and nothing flickers.
                            shown.setImageBitmap(bitmap);
                            incoming.setAlpha(0.0f);
                            // Schedules the following step 2 s after this fade has ended.
                            handler.postDelayed(slideshowRunnable, 2000);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }
                });
            }

            @Override
            public void onLoadingCancelled(String arg0, View arg1)
            {
                // Hides the overlay so that a half-faded image is not left showing.
                incoming.setAlpha(0.0f);
            }
        });
    }

    /**
     * Scales by the screen density and truncates toward zero. At density 2.75, 10 dp gives 27.5,
     * which becomes 27 px.
     */
    public int dpToPx(float dp)
    {
        float density = this.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Runs from the cache's error callback. The article layout has never been shown, so the
     * activity closes straight away. The toast uses the application context so that it outlives
     * this activity.
     */
    public void showConnectionError(){
        Toast.makeText(getApplicationContext(), "A connection error occurred. Please try again.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Runs from the cache's success callback. It fills the whole screen in one pass, and every
     * view lookup below depends on the setContentView call near its top.
     */
    public void populateArticleView(){
        // Set the article object
        for(Article listedArticle : ArticleCache.getInstance().listingItems){
            // Linear search of the cached listing. The first article with a matching id wins.
            if(listedArticle.id.equals(articleId)){
                article = listedArticle;
                // Writes into the cached Article object itself, so the override is visible
                // wherever that same instance is used.
                if(articleThumbnail != null)article.thumbnailUrl = articleThumbnail;
                break;
            }
        }

        // Set content
        setContentView(LayoutIds.activityArticleView);

        // Tracks the article load, noting whether it was opened from a notification.
        LifecycleTracker.getInstance().trackArticleLoaded(openedFromNotification);

        // Set comments if enabled in app config
        WebView disqusView = (WebView)findViewById(ViewIds.commentsView);
        // Comments are shown only when a comments page URL is configured. An empty setting removes
        // the view.
        if(!AppConfig.getInstance().settings.get("disqus_android_url").equals("")){
            disqusView.getSettings().setJavaScriptEnabled(true);
            disqusView.requestFocusFromTouch();
            // Setting a WebViewClient keeps the comment page's navigation inside this view instead
            // of handing it to a browser. The chrome client covers JavaScript dialogs and
            // progress.
            disqusView.setWebViewClient(new WebViewClient());
            disqusView.setWebChromeClient(new WebChromeClient());
            try{
                // The query carries the short name, the URL-encoded article link, the link colour,
                // the article id and the raw date. "#" becomes "%23" because a bare "#" would
                // start a URL fragment: "#ff6600" is sent as "%23ff6600". The id, date and short
                // name are appended without encoding.
                disqusView.loadUrl(
                    AppConfig.getInstance().settings.get("disqus_android_url") +
                    "?disqus_shortname=" +
                    AppConfig.getInstance().settings.get("disqus_short_name") +
                    "&disqus_identifier=" + URLEncoder.encode(article.link, "UTF-8") +
                    "&article_view_link_color=" +
                    AppConfig.getInstance().settings.get("article_view_link_color").replace("#", "%23") +
                    "&article_id=" + articleId +
                    "&article_publish_date=" + article.date
                );
            } catch (Exception ex){
                // Comments could not be loaded; don't crash
            }
        } else {
            ((ViewGroup)disqusView.getParent()).removeView(disqusView);
            // With the comments view gone, the bottom advert is anchored directly below the
            // article contents.
            WebView bottomAdPanel = (WebView)findViewById(ViewIds.bottomAdView);
            // The cast holds because the advert sits in a RelativeLayout. Its BELOW rule normally
            // refers to the comments view, which has just been removed.
            RelativeLayout.LayoutParams bottomAdLayoutParams = (RelativeLayout.LayoutParams)bottomAdPanel.getLayoutParams();
            bottomAdLayoutParams.addRule(RelativeLayout.BELOW, ViewIds.articleContents);
            bottomAdPanel.setLayoutParams(bottomAdLayoutParams);
        }

        // Set up top banner advert
        WebView topAdView = (WebView)findViewById(ViewIds.topAdView);
        // A phone uses the phone advert setting and a tablet the tablet one. The advert
        // view is kept only when the matching setting is non-empty; otherwise it is removed from
        // the layout.
        if(
            (ArticleCache.getInstance().isPhone && !AppConfig.getInstance().settings.get("android_content_phone_ad_top").equals(""))
            ||
            (ArticleCache.getInstance().isTablet && !AppConfig.getInstance().settings.get("android_content_tablet_ad_top").equals("")))
        {
            // The advert client lets the advert's first page load in place and routes later taps
            // to a separate screen.
            topAdView.setWebViewClient(new AdvertWebViewClient(this));
            // For "embed", the configured HTML snippet is wrapped in a page with zero margins and
            // full-width images. Each INSERT_RANDOM_NUMBER_HERE is replaced by a fresh randomId
            // value on every load. For "url" the setting is loaded as an address. With any other
            // ad_type the view stays in the layout but loads nothing. When isPhone is true the
            // phone setting is used even if isTablet is also true.
            if(AppConfig.getInstance().settings.get("ad_type").equals("embed"))topAdView.loadDataWithBaseURL(
                    null,
                    "<html><head><style type='text/css'>*, html{padding:0px;margin:0px;}img{display:block;width:100%;height:auto;}</style></head><body>" +
                    (ArticleCache.getInstance().isPhone ?
                            AppConfig.getInstance().settings.get("android_content_phone_ad_top").replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().randomId())) :
                            AppConfig.getInstance().settings.get("android_content_tablet_ad_top").replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().randomId()))) +
                    "</body></html>", "text/html", "UTF-8", null); // load inline HTML
            else if(AppConfig.getInstance().settings.get("ad_type").equals("url"))topAdView.loadUrl(ArticleCache.getInstance().isPhone ?
                    AppConfig.getInstance().settings.get("android_content_phone_ad_top") :
                    AppConfig.getInstance().settings.get("android_content_tablet_ad_top")); // load from URL
        } else ((ViewGroup)topAdView.getParent()).removeView(topAdView); // no advert

        // Set up bottom banner advert
        WebView bottomAdView = (WebView)findViewById(ViewIds.bottomAdView);
        // Same rules as the top advert, using the bottom settings. When neither device flag is
        // set, the view is removed.
        if(
            (ArticleCache.getInstance().isPhone && !AppConfig.getInstance().settings.get("android_content_phone_ad_bottom").equals("")) ||
            (ArticleCache.getInstance().isTablet && !AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom").equals("")))
        {
            // Each advert view gets its own client instance, so each tracks its own first page
            // load.
            bottomAdView.setWebViewClient(new AdvertWebViewClient(this));
            if(AppConfig.getInstance().settings.get("ad_type").equals("embed"))bottomAdView.loadDataWithBaseURL(
                null,
                "<html><head><style type='text/css'>*, html{padding:0px;margin:0px;}img{display:block;width:100%;height:auto;}</style></head><body>" +
                (ArticleCache.getInstance().isPhone ?
                    AppConfig.getInstance().settings.get("android_content_phone_ad_bottom").replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().randomId())) :
                    AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom").replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().randomId()))) +
                "</body></html>", "text/html", "UTF-8", null); // load inline HTML
            else if(AppConfig.getInstance().settings.get("ad_type").equals("url"))bottomAdView.loadUrl(ArticleCache.getInstance().isPhone ?
                AppConfig.getInstance().settings.get("android_content_phone_ad_bottom") :
                AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom")); // load from URL
        } else ((ViewGroup)bottomAdView.getParent()).removeView(bottomAdView); // no ad

        // Headline
        TextView articleHeadline = (TextView)findViewById(ViewIds.articleHeadline);
        // The title is always set. A custom typeface is applied only when a font asset path is
        // configured.
        articleHeadline.setText(article.title);
        // The setting is used as a path inside the app's assets. Typeface.createFromAsset throws
        // if that asset does not exist.
        if(!AppConfig.getInstance().settings.get("font_title_bold").equals(""))
            articleHeadline.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.getInstance().settings.get("font_title_bold")));

        // Sub-headline
        TextView articleSubheadline = (TextView)findViewById(ViewIds.articleSubheadline);
        // An empty subtitle collapses the view to zero height and makes it transparent instead of
        // removing it, so layout rules that refer to it still resolve.
        if(!article.subtitle.equals("")){
            articleSubheadline.setText(article.subtitle);
            if(!AppConfig.getInstance().settings.get("font_title").equals(""))
                articleSubheadline.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.getInstance().settings.get("font_title")));
        } else {
            articleSubheadline.getLayoutParams().height = 0;
            articleSubheadline.setAlpha(0.0f);
        }

        // Author
        TextView articleAuthor = (TextView)findViewById(ViewIds.articleAuthor);
        // The "By " prefix is added even when the author is empty.
        articleAuthor.setText("By " + article.author);
        if(!AppConfig.getInstance().settings.get("font_meta").equals(""))
            articleAuthor.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.getInstance().settings.get("font_meta")));
        // The setting may be absent, hence the null check. Only the exact value "yes" hides the
        // author line.
        if(AppConfig.getInstance().settings.get("view_hide_author") != null && AppConfig.getInstance().settings.get("view_hide_author").equals("yes"))articleAuthor.setVisibility(View.GONE);

        // Publish Date
        Calendar c = Calendar.getInstance();
        // date is in seconds. The L suffix keeps the product in long arithmetic, because
        // about 1.7e9 seconds times 1000 exceeds the int range.
        c.setTimeInMillis(article.date * 1000L);
        // Formats as a two-digit day, the full month name and a four-digit year, in the device's
        // locale.
        String dateString = DateFormat.format("dd MMMM yyyy", c).toString();
        TextView articleDate = (TextView)findViewById(ViewIds.articleDate);
        articleDate.setText("Published " + dateString);
        if(!AppConfig.getInstance().settings.get("font_meta").equals(""))
            articleDate.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.getInstance().settings.get("font_meta")));

        // Large Image Panel Events
        ImageView slideImageView = (ImageView)findViewById(ViewIds.articleImage);
        // Tapping the large image opens the current slide full screen, not necessarily the image
        // first shown there.
        slideImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no slides the panel shows the media image alone: there is no slide to open.
                if(article.images.size() == 0) return;
                // Each tap builds a new Intent carrying the current slide's URL, caption and
                // source as extras.
                Intent singleImageViewActivity = new Intent(getApplicationContext(), Activity_SingleImageView.class);

                // imageCaptions and imageSources must have an entry at the current slideIndex,
                // which follows the slideshow.
                String imageURL = !article.images.get(slideIndex).equals("") ? article.images.get(slideIndex) : "";
                String imageCaption = !article.imageCaptions.get(slideIndex).equals("") ? article.imageCaptions.get(slideIndex) : "";
                String imageSource = !article.imageSources.get(slideIndex).equals("") ? article.imageSources.get(slideIndex) : "";

                singleImageViewActivity.putExtra("imageURL", imageURL);
                singleImageViewActivity.putExtra("imageCaption" , imageCaption);
                singleImageViewActivity.putExtra("imageSource", imageSource);
                // The custom transition must follow startActivity to take effect on this launch.
                startActivity(singleImageViewActivity);
                overridePendingTransition(Anims.openEnter, Anims.openExit);
            }
        });

        // Large Image Panel
        if(article.mediaImages.size() > 0 || article.images.size() > 0){
            // mediaImages takes priority for the first image. The slideshow still cycles
            // images, and because slideIndex starts at 0 its first step shows slide 1.
            String imageURL = article.mediaImages.size() > 0 ? article.mediaImages.get(0) : article.images.get(0);
            // The same view the slideshow later swaps bitmaps into.
            final ImageView articleImage = (ImageView)findViewById(ViewIds.articleImage);

            // setup first image (with fade)
            ImageLoader.getInstance().displayImage(imageURL, articleImage, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String arg0, View arg1)
                {
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
                {
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2)
                {
                    // The listener hands back the target view as a plain View, so it is cast to
                    // reach the ImageView.
                    ImageView loadedView = ((ImageView) arg1);
                    // The view is made transparent only once the image has arrived, then faded in
                    // over 500 ms, so the reader never sees a blank panel fade.
                    loadedView.setAlpha(0.0f);
                    loadedView.animate().alpha(1.0f).setDuration(500);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1)
                {
                }
            });
        } else {
            // Collapse
            ImageView slideImage = (ImageView)findViewById(ViewIds.articleImage);
            // Both the image and its overlay collapse to zero height and become transparent,
            // leaving no empty gap above the headline.
            slideImage.getLayoutParams().height = 0;
            slideImage.setAlpha(0.0f);
            findViewById(ViewIds.articleImageOverlay).getLayoutParams().height = 0;
            findViewById(ViewIds.articleImageOverlay).setAlpha(0.0f);
        }

        // Image thumbnails at the top of the article (Media Player thumbnails and image slideshow thumbnails)
        LinearLayout article_media_player_launcher_container = (LinearLayout) findViewById(ViewIds.mediaThumbnailContainer);
        // The media thumbnail is added first, making it child 0 of the container. The image
        // thumbnail tap handler relies on that to work out its index.
        if(article.attachmentFilenames.size() > 0 && (article.mediaImages.size() > 0 || article.images.size() > 0)){ // only show the thumbnail if the 'large' image panel is active
            // Add a relative layout as a container so we can layer a play icon on top of the image view
            RelativeLayout media_thumbnail_container = new RelativeLayout(this);
            // The play icon is added after the thumbnail, so it draws on top of it inside the
            // RelativeLayout.
            ImageView articleMediaPlayerThumbnail = new ImageView(this);
            media_thumbnail_container.addView(articleMediaPlayerThumbnail);
            ImageView playIcon = new ImageView(this);
            playIcon.setImageDrawable(ContextCompat.getDrawable(this, Drawables.playIcon));
            media_thumbnail_container.addView(playIcon);
            // The container is added before its layout params are read. addView without params
            // gives the child the LinearLayout's default params, which makes the cast on the next
            // line valid.
            article_media_player_launcher_container.addView(media_thumbnail_container);
            // These are the params that addView just created, edited in place and then reapplied.
            LinearLayout.LayoutParams thumbParams = (LinearLayout.LayoutParams)media_thumbnail_container.getLayoutParams();
            int marginInPixels = dpToPx(10.0f); // 10dp margins, none on the right
            thumbParams.setMargins(marginInPixels, marginInPixels, 0, marginInPixels);
            // Phone thumbnails are 100 x 60 dp and tablet ones 250 x 150 dp. The phone size is set
            // first and replaced on tablets.
            thumbParams.height = dpToPx(60.0f);
            thumbParams.width = dpToPx(100.0f);
            if(ArticleCache.getInstance().isTablet){ // if tablet, set width/height to custom default thumb dimensions
                thumbParams.height = dpToPx(150.0f);
                thumbParams.width = dpToPx(250.0f);
            }

            // These params exist because the icon was already added to the RelativeLayout. Filling
            // the container centres the icon over the thumbnail.
            playIcon.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            playIcon.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            playIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

            media_thumbnail_container.setLayoutParams(thumbParams);
            // Opens the media player for the first attachment only, along with the image chosen
            // for the large panel.
            media_thumbnail_container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Intent mediaPlayerActivity = new Intent(getApplicationContext(), Activity_ArticleMediaPlayer.class);
                    mediaPlayerActivity.putExtra("attachment_filename", article.attachmentFilenames.get(0)); // only allow 1 attachment
                    // keep the original article image (not thumbnails), as the large image panel chose it
                    mediaPlayerActivity.putExtra("attachment_image", article.mediaImages.size() > 0 ? article.mediaImages.get(0) : article.images.get(0));
                    startActivity(mediaPlayerActivity);
                }
            });

            // Prefer the alternative thumbnail if there is one
            String attachmentImage = article.altThumbnailUrls.size() > 0 ? article.altThumbnailUrls.get(0) : article.thumbnailUrls.get(0);

            // The thumbnail comes from the alternative list when it has entries; otherwise from
            // the first thumbnailUrls entry, which must then exist.
            ImageLoader.getInstance().displayImage(attachmentImage, articleMediaPlayerThumbnail, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String arg0, View arg1)
                {
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
                {
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2)
                {
                    // Fades the loaded thumbnail up to full opacity over 300 ms.
                    arg1.animate().alpha(1.0f).setDuration(300);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1)
                {
                }
            });
        }
        // The strip and the slideshow need at least one image, plus either more than one image and
        // more than one thumbnail, or any attachment. One image with one thumbnail and no
        // attachment shows neither. One image with an attachment starts the loop, and the
        // slideshow then wraps from 0 back to 0.
        if(article.images.size() > 0 && ((article.images.size() > 1 && article.thumbnailUrls.size() > 1) || article.attachmentFilenames.size() > 0)){

            // Each thumbnail maps by position to images, imageCaptions and imageSources.
            // Those lists must have at least as many entries as thumbnailUrls, or a tap indexes
            // past their end.
            for(int i = 0; i < article.thumbnailUrls.size(); i++){
                // Each thumbnail is a fresh view appended after any media thumbnail, so child
                // order follows thumbnailUrls order.
                ImageView articleImageThumbnail = new ImageView(this);
                articleImageThumbnail.setClickable(true);
                // Added before its params are read, for the same reason as the media thumbnail
                // above.
                article_media_player_launcher_container.addView(articleImageThumbnail);
                LinearLayout.LayoutParams thumbParams = (LinearLayout.LayoutParams)articleImageThumbnail.getLayoutParams();
                int marginInPixels = dpToPx(10.0f);
                thumbParams.setMargins(marginInPixels, marginInPixels, 0, marginInPixels);
                thumbParams.height = dpToPx(60.0f);
                thumbParams.width = dpToPx(100.0f);
                if(ArticleCache.getInstance().isTablet){ // if tablet, set width/height to custom default thumb dimensions
                    thumbParams.height = dpToPx(150.0f);
                    thumbParams.width = dpToPx(250.0f);
                }
                // Same sizes and margins as the media thumbnail, so the whole strip is uniform.
                articleImageThumbnail.setLayoutParams(thumbParams);
                // The handler does not capture i. It finds the tapped view's position by scanning
                // the container's children for that exact instance.
                articleImageThumbnail.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Check image index
                        for(int j = 0; j < article_media_player_launcher_container.getChildCount(); j++){
                            // The scan compares by reference, so at most one child matches.
                            if(view == article_media_player_launcher_container.getChildAt(j)){
                                // We have the child index. Work out the index based on the existence of an attachment thumb (if applicable)
                                int index = article.attachmentFilenames.size() > 0 ? j - 1 : j;

                                Intent singleImageViewActivity = new Intent(getApplicationContext(), Activity_SingleImageView.class);

                                // Reads the image, caption and source at the computed index, the
                                // same way the large-image tap does.
                                String imageURL = !article.images.get(index).equals("") ? article.images.get(index) : "";
                                String imageCaption = !article.imageCaptions.get(index).equals("") ? article.imageCaptions.get(index) : "";
                                String imageSource = !article.imageSources.get(index).equals("") ? article.imageSources.get(index) : "";

                                singleImageViewActivity.putExtra("imageURL", imageURL);
                                singleImageViewActivity.putExtra("imageCaption" , imageCaption);
                                singleImageViewActivity.putExtra("imageSource", imageSource);

                                // Opens the full-screen viewer with the custom opening transition.
                                startActivity(singleImageViewActivity);
                                overridePendingTransition(Anims.openEnter, Anims.openExit);
                            }
                        }
                    }
                });
                // Loads each thumbnail image into its own view, using the i-th entry of
                // thumbnailUrls.
                ImageLoader.getInstance().displayImage(article.thumbnailUrls.get(i), articleImageThumbnail, new ImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String arg0, View arg1)
                    {
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
                    {
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2)
                    {
                        // Fades each thumbnail up to full opacity over 300 ms once it loads.
                        arg1.animate().alpha(1.0f).setDuration(300);
                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1)
                    {
                    }
                });
            }

            // Starts the slideshow. The first change comes after 2 s and shows images[1], or
            // images[0] again when there is only one.
            handler.postDelayed(slideshowRunnable, 2000);
        }
        // With neither kind of image, the whole panel is removed from the layout, including the
        // thumbnail strip.
        if(article.images.size() == 0 && article.mediaImages.size() == 0) {
            RelativeLayout imagePanel = (RelativeLayout) findViewById(ViewIds.imagePanel);
            imagePanel.setVisibility(View.GONE);
        }

        // Article contents
        WebView articleContents = (WebView)findViewById(ViewIds.articleContents);
        // JavaScript is enabled so that scripts embedded in the article body can run.
        articleContents.getSettings().setJavaScriptEnabled(true);
        articleContents.requestFocusFromTouch();
        // ContentLinkWebViewClient intercepts every link tap in the body.
        articleContents.setWebViewClient(new ContentLinkWebViewClient(this));
        articleContents.setWebChromeClient(new WebChromeClient());
        // Builds the whole page in one buffer: CSS from the colour and font settings, then the
        // body, the attachment list, the related list and the closing tags. Related links get
        // extra padding to make them easier to tap.
        StringBuilder cssBuilder =
            new StringBuilder("<html><head><style type='text/css'>" +
            "a{color:" + AppConfig.getInstance().settings.get("article_view_link_color") + ";}" +
            "a.related-link{display:inline-block;padding:10px 0px;}" +
            "body{padding:10px;background-color:" + AppConfig.getInstance().settings.get("listing_background_color") + ";color:" + AppConfig.getInstance().settings.get("standard_listing_abstract_color") + ";"
        );
        // A font family is declared only when one is configured. Otherwise the WebView's default
        // font applies.
        if(!AppConfig.getInstance().settings.get("font_body_content").equals(""))cssBuilder.append("font-family:'" + AppConfig.getInstance().settings.get("font_body_content") + "';");
        cssBuilder.append("}");
        cssBuilder.append(
            "h1,h2,h3,h4,h5{color:" + AppConfig.getInstance().settings.get("article_view_headline_color") + ";");
            // Headings use the bold title font and the headline colour, matching the native
            // headline above the body.
            if(!AppConfig.getInstance().settings.get("font_title_bold").equals(""))cssBuilder.append("font-family:'" + AppConfig.getInstance().settings.get("font_title_bold") + "';");
        cssBuilder.append("}");
        cssBuilder.append("</style></head><body>");
        // The body is inserted as-is, as HTML markup, with no encoding.
        cssBuilder.append(article.body);

        // The attachments section is only added when the article has attachments.
        if(article.attachments.size() > 0){
            cssBuilder.append("<hr/><h3>Attachments</h3><ul>");
            for(int i = 0; i < article.attachments.size(); i++){
                // attachmentNames is read in parallel and must be at least as long as
                // attachments.
                cssBuilder.append("<li><a href='" + TextUtils.htmlEncode(article.attachments.get(i)) + "'>" + TextUtils.htmlEncode(article.attachmentNames.get(i)) + "</a></li>");
            }
            cssBuilder.append("</ul>");
        }

        if(article.relatedArticles.size() > 0){
            // The related articles section is only added when the article has related articles.
            cssBuilder.append("<hr/><h3>Related Articles</h3><ul>");
            for(int i = 0; i < article.relatedArticles.size(); i++){
                cssBuilder.append("<li><a href='http://related_a_id:" + TextUtils.htmlEncode(article.relatedArticles.get(i)) + "' class='related-link'>" + TextUtils.htmlEncode(article.relatedTitles.get(i)) + "</a></li>");
            }
            cssBuilder.append("</ul>");
        }

        cssBuilder.append("</body></html>");

        // Loads the built page with an empty base URL and an empty history URL.
        articleContents.loadDataWithBaseURL("", cssBuilder.toString(), "text/html", "UTF-8", "");

        articleContents.setWebViewClient(new ContentLinkWebViewClient(this));

        View backgroundPanel = findViewById(ViewIds.backgroundPanel);
        // Color.parseColor throws IllegalArgumentException for a value it cannot parse, so these
        // settings must hold colour strings such as "#RRGGBB".
        backgroundPanel.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));

        // Native text colours are applied last, once every view exists, and match the colours used
        // in the page CSS.
        articleHeadline.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_headline_color")));
        articleSubheadline.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_subheadline_color")));
        articleAuthor.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_author_color")));
        articleDate.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_publishdate_color")));
    }

    //Share article
    public void shareArticle(){
        // Nothing to share while the article is still loading.
        if(article == null) return;
        // The subject names the app's display name from settings.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Read this article on " + AppConfig.getInstance().settings.get("app_display_name"));
        // The message is the title, a blank line, up to the first 300 characters of the raw HTML
        // body, a blank line and the link. Math.min keeps substring within range for short bodies.
        // A 450-character body is cut to 300 characters followed by "...".
        String message = article.title + "\n\n" + article.body.substring(0, Math.min(300, article.body.length()));
        message += article.body.length() > 300 ? "..." : "";
        message += "\n\n" + article.link;
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        // The chooser lets the reader pick any app that accepts plain text.
        startActivity(Intent.createChooser(emailIntent, "Share"));
    }

    //Send email
    public void sendEmail(String mailToString) throws UnsupportedEncodingException
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // The limit of 2 splits only at the first "?", so any later "?" stays inside the parameter
        // values.
        String[] urlSplit = mailToString.split("\\?", 2);
        // 1) to
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{urlSplit[0].replace("mailto:", "")});

        // 2) Other string params using loop
        if(urlSplit.length > 1)
        {
            // Parameters are separated by "&". A repeated key overwrites the earlier extra.
            String[] params = urlSplit[1].split("&");
            String key;
            String value;
            for(String par : params)
            {
                if(par.startsWith("subject="))
                {
                    key = Intent.EXTRA_SUBJECT;
                    // URLDecoder also turns "+" into a space. A malformed "%" escape throws
                    // IllegalArgumentException, which the caller catches.
                    value = URLDecoder.decode(par.replace("subject=", ""), "UTF-8");
                }
                else if(par.startsWith("body="))
                {
                    key = Intent.EXTRA_TEXT;
                    value = URLDecoder.decode(par.replace("body=", ""), "UTF-8");
                }
                else if(par.startsWith("cc="))
                {
                    key = Intent.EXTRA_CC;
                    value = URLDecoder.decode(par.replace("cc=", ""), "UTF-8");
                }
                else if(par.startsWith("bcc="))
                {
                    key = Intent.EXTRA_BCC;
                    value = URLDecoder.decode(par.replace("bcc=", ""), "UTF-8");
                } else {
                    // Parameters other than subject, body, cc and bcc are ignored.
                    continue;
                }

                // Mail apps read CC and BCC as lists of addresses.
                if(key.endsWith("CC")) emailIntent.putExtra(key, new String[]{value});
                else emailIntent.putExtra(key, value);
            }
        }

        // 3) Let the user pick an email client
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    /**
     * Inner client bound to the activity it was created for. It decides what a tap on a link in
     * the article body does.
     */
    class ContentLinkWebViewClient extends WebViewClient {
        private Activity_ArticleView activity;

        ContentLinkWebViewClient(Activity_ArticleView activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // mailto links open an email chooser, related article links open in the app, anything else opens externally
            if (url.startsWith("mailto:")){
                // Any exception from sendEmail, such as a malformed escape in the mailto query, is
                // swallowed, so a bad link does nothing.
                try{
                    activity.sendEmail(url);
                } catch (Exception ex){
                    // Don't crash
                }
            } else if(url.startsWith("http://related_a_id:")) {
                // Article link clicked from related articles. Fire it up!
                Intent articleActivity = new Intent(activity, Activity_ArticleView.class);
                articleActivity.putExtra("articleID", url.replace("http://related_a_id:", "").replace("/", ""));
                articleActivity.putExtra("articleSource", activity.articleSource);
                // Opens the related article as a new activity on top of this one, passing on the
                // same source.
                activity.startActivity(articleActivity);
                overridePendingTransition(Anims.openEnter, Anims.openExit);
            } else {
                // Other links are handed to an external app
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                // Any other URL goes to whichever app handles ACTION_VIEW for it.
                final Uri data = Uri.parse(url);
                linkIntent.setData(data);
                activity.startActivity(linkIntent);
            }
            // Always true, so the body WebView itself never navigates away from the article page.
            return true;
        }
    }

    /**
     * Lets an advert's first page load inside its view. Every navigation after the first page has
     * finished opens in Activity_GenericWebView.
     */
    class AdvertWebViewClient extends WebViewClient {
        private Activity_ArticleView activity;
        /**
         * Starts false for each client instance. It becomes true at the first onPageFinished and
         * is never reset.
         */
        private boolean pageLoaded = false;

        AdvertWebViewClient(Activity_ArticleView activity) {
            this.activity = activity;
        }

        @Override
        public void onPageFinished(WebView view,String url) {
            // Redirects that happen before this point still load in place.
            pageLoaded = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Let the initial load happen inside the advert view
            if (!pageLoaded){
                // The default WebViewClient behaviour returns false, letting the WebView load the
                // URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // The generic web view receives empty content, the tapped URL and the isAdvert flag.
            Intent intent = new Intent(activity, Activity_GenericWebView.class);
            intent.putExtra("content", "");
            intent.putExtra("url", url);
            intent.putExtra("isAdvert", true);
            activity.startActivity(intent);
            // Returning true stops the advert view from loading the URL itself.
            return true;
        }
    }

    /**
     * Stops the slideshow, so that no queued slide runs on a closed screen.
     */
    @Override
    protected void onDestroy()
    {
        // The flag is cleared first so that a fade already running cannot repost after callbacks
        // are removed.
        slideshowActive = false;
        // Removes any step still waiting in the handler's queue.
        handler.removeCallbacks(slideshowRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Closes the screen with the closing transition instead of the default back animation.
        finish();
        overridePendingTransition(Anims.closeEnter, Anims.closeExit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The loading layout stays up until the cache calls back, and populateArticleView replaces
        // it.
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityLoading);

        // Action Bar
        if(getSupportActionBar() != null){
            // The up button shows a custom icon and no title. Taps on it arrive in
            // onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(Drawables.actionBarIcon);
        }

        // Populate the article from the supplied intent data
        articleId = getIntent().getStringExtra("articleID");
        // Both extras may be absent, in which case getStringExtra returns null.
        articleSource = getIntent().getStringExtra("articleSource");
        articleThumbnail = getIntent().getStringExtra("articleThumbnail");
        // Absent extras default to false.
        openedFromNotification = getIntent().getBooleanExtra("openedFromNotification", false);

        // Called once the listing has been loaded, to show this article
        Runnable populateCallback = new Runnable()
        {
            @Override
            public void run()
            {
                // The cache runs this once the listing has loaded.
                populateArticleView();
            }
        };

        // At this point, the article view has not been displayed so we must finish() this activity
        Runnable errorCallback = new Runnable()
        {
            @Override
            public void run()
            {
                // The cache runs this when loading fails.
                showConnectionError();
            }
        };

        // Load the listing. This ends up populating this activity view if no errors occurred
        ArticleCache.getInstance().loadListing(articleId, this.articleSource, populateCallback, errorCallback);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(Menus.articleView, menu);
        // Kept for later icon changes. findItem returns null if the inflated menu has no such id.
        favouriteMenuItem = menu.findItem(ViewIds.actionFavourite);

        // Set favourite icon state
        for(Article favourite : ArticleCache.getInstance().favourites){
            // The filled icon is shown only when the id is among the cached favourites; otherwise
            // the menu's default icon stays.
            if(favourite.id.equals(articleId)){
                favouriteMenuItem.setIcon(Drawables.favouriteOn);
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share has no early return, so it also reaches the superclass call at the end.
        if (item.getItemId() == ViewIds.actionShare)
        {
            shareArticle();
        }
        else if (item.getItemId() == ViewIds.actionFavourite && article != null) // favourites system, once the article has loaded
        {
            String toastMessage;
            // toggleFavourite's result picks the icon and the message: true shows the filled icon
            // and "Added as a favourite".
            if(ArticleCache.getInstance().toggleFavourite(article)){
                favouriteMenuItem.setIcon(Drawables.favouriteOn);
                toastMessage = "Added as a favourite";
            } else {
                favouriteMenuItem.setIcon(Drawables.favouriteOff);
                toastMessage = "Removed from favourites";
            }

            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            // Writes the cache after every toggle, so the change persists.
            ArticleCache.getInstance().writeCache();

            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            // The up button closes the screen the same way as the back button.
            finish();
            overridePendingTransition(Anims.closeEnter, Anims.closeExit);
            return true;
        }
        // Share, and Favourite while the article loads, also end here and return the superclass
        // result.
        return super.onOptionsItemSelected(item);
    }

}
