package com.jalrarel.greatwhitelabel;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Splash screen shown while the app initialises.
 */
public class Activity_SplashScreen extends AppCompatActivity {

    /**
     * Trap back button
     */
    @Override
    public void onBackPressed() {
        // Disable back button on the splash screen.
    }

    /**
     * Create splash screen activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load config
        try {
            // Any exception while loading the config is swallowed, and startup continues with
            // whatever settings AppConfig already holds.
            AppConfig.initWithContext(this).loadConfig();
        } catch (Exception e) {
            // Continue without a freshly loaded config
        }

        // If we have been passed an article ID from a notification then store it for later use.
        String messageID = getIntent().getStringExtra("com.example.newsapp.EXTRA_ARTICLE_ID");
        // A null or empty extra is ignored. The extra is removed once stored, so this intent
        // yields it only once.
        if (messageID != null && !messageID.equals("")) {
            ArticleCache.getInstance().message = messageID;
            getIntent().removeExtra("com.example.newsapp.EXTRA_ARTICLE_ID");
        }

        // When changed is set, the splash, image loader setup, cache read and delay are all
        // skipped, and the next screen opens at once.
        if (ArticleCache.getInstance().changed) {
            Intent mainIntent;

            // Open a pending article if one was passed in.
            if (!ArticleCache.getInstance().message.equals("")) {
                mainIntent = new Intent(this, Activity_ArticleView.class);
                mainIntent.putExtra("articleID", ArticleCache.getInstance().message);
                mainIntent.putExtra("articleSource", "search");
                // Cleared so the pending article is opened only once.
                ArticleCache.getInstance().message = "";
            } else {
                mainIntent = new Intent(this, Activity_Main.class);
            }

            startActivity(mainIntent);
            finish();
        } else {

            // Configure imageLoader
            ImageLoaderConfiguration config;
            // Configured only on the splash path, before any screen that loads images is opened.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new FadeInBitmapDisplayer(500, true, false, false))
                    .build();
            config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build();
            ImageLoader.getInstance().init(config);

            // Show splash screen
            setContentView(ResourceIds.LayoutIds.splashScreen);

            // Initialise core items
            ArticleCache.getInstance().cacheDir = getCacheDir().getPath();

            // Load any caches
            ArticleCache.getInstance().readCache();

            // Work out if this is a tablet or not
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The estimated diagonal has 0.21 added. Example: 1080×1920 px at xdpi 420 gives
            // 2.571² + 4.571² = 27.51, and √27.51 + 0.21 ≈ 5.46, which is not above 6.0.
            double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
            double y = Math.pow(metrics.heightPixels / metrics.xdpi, 2);
            double screenInches = Math.sqrt(x + y) + 0.21;

            // isPhone is always the opposite of isTablet.
            ArticleCache.getInstance().isTablet = screenInches > 6.0;
            ArticleCache.getInstance().isPhone = !ArticleCache.getInstance().isTablet;

            // Open the next screen after two seconds
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    openNextScreen();
                }
            };
            // openNextScreen runs on the executor's own thread after 2 seconds, not on the UI
            // thread. After shutdown the executor still runs that one task, then its thread ends.
            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
            worker.schedule(myRunnable, 2, TimeUnit.SECONDS);
            worker.shutdown();
        }
    }

    private void openNextScreen() {
        Intent mainIntent;

        // Show a full launch advert if one is configured for this device type.
        if ((ArticleCache.getInstance().isPhone && !AppConfig.getInstance().settings.get("android_phone_launch_ad").equals("")) || (ArticleCache.getInstance().isTablet && !AppConfig.getInstance().settings.get("android_tablet_launch_ad").equals(""))) {
            mainIntent = new Intent(this, Activity_FullLaunchAdvert.class);
        } else {
            mainIntent = new Intent(this, Activity_Main.class);
        }

        startActivity(mainIntent);
        finish();
    }

}
