package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.org.briraria.Polity.Activity_Launcher;

/**
 * Follows the launch chain one screen at a time. Activity_Launcher stores the defaultArticleID
 * extra in ArticleCache.message and starts Activity_SplashScreen. The splash screen configures
 * ImageLoader and then starts Activity_Main. Each screen is built from the intent its predecessor
 * started, so extras carry through.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherKeepsTheArticleAndOpensTheMainScreenThroughTheSplash() throws Exception {
        try (FeedServer server = new FeedServer()) {
            TestSupport.loadConfig(server.base());
            Application app = RuntimeEnvironment.getApplication();
            Activity_Launcher launcher = Robolectric.buildActivity(Activity_Launcher.class,
                    new Intent(app, Activity_Launcher.class).putExtra("defaultArticleID", "42")).create().get();
            assertEquals("42", ArticleCache.getInstance().message);

            Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Activity_SplashScreen.class.getName(), splashIntent.getComponent().getClassName());
            // Destroying the ImageLoader singleton drops any earlier configuration, so the options
            // read below come from the splash screen.
            ImageLoader.getInstance().destroy();
            Robolectric.buildActivity(Activity_SplashScreen.class, splashIntent).create();
            // The default display options are private, so they are reached by reflection through
            // the loader's configuration.
            Field configuration = ImageLoader.class.getDeclaredField("configuration");
            configuration.setAccessible(true);
            Field defaults = ImageLoaderConfiguration.class.getDeclaredField("defaultDisplayImageOptions");
            defaults.setAccessible(true);
            DisplayImageOptions options = (DisplayImageOptions) defaults.get(configuration.get(ImageLoader.getInstance()));
            assertTrue(options.isCacheInMemory() && options.isCacheOnDisk());
            assertTrue(options.getDisplayer() instanceof FadeInBitmapDisplayer);

            // Activity_Main is not started during create, so the test waits for it on the
            // application's started-activity queue.
            TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals(Activity_Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
