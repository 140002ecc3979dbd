/*
 * Test helpers shared by the screen, widget and tracking tests. loadConfig resets the app's
 * singletons and points the shipped configuration at a local server, await steps the main looper
 * until a condition holds, and item and feed build RSS bodies for the server. loadConfig must run
 * before any screen is built, since the screens read the singletons it replaces.
 */
package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Shared set-up: fresh singletons, the shipped config pointed at a local server, and waiting. */
final class TestSupport {
    private TestSupport() {
    }

    /** Forgets the app's singletons, loads the shipped config with its feeds at base. */
    static AppConfig loadConfig(String base) throws Exception {
        // Nulling these static fields by reflection means the calls below start from fresh
        // singletons, so state from one test does not carry into the next.
        for (String[] field : new String[][] {{"AppConfig", "instance"}, {"ArticleCache", "_Instance"}, {"LifecycleTracker", "instance"}}) {
            Field f = Class.forName("com.jalrarel.greatwhitelabel." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.initWithContext(app);
        config.loadConfig();
        for (Map.Entry<String, String> setting : config.settings.entrySet()) {
            // Every setting that names the shipped host is rewritten to base, so fetches go to the
            // test server.
            setting.setValue(setting.getValue().replace("http://127.0.0.1:8765", base));
        }
        // The feed arrays are rewritten element by element in place, so the config keeps the same
        // array objects.
        for (String[] feeds : new String[][] {config.tab1SectionFeeds, config.tab1ArticleViewFeeds}) {
            for (int i = 0; i < feeds.length; i++) {
                feeds[i] = feeds[i].replace("http://127.0.0.1:8765", base);
            }
        }
        ArticleCache.getInstance().cacheDir = app.getCacheDir().getPath();
        LifecycleTracker.getInstance().context = app;
        // ImageLoader's instance keeps its state across tests in the same process, so it is
        // initialised only the first time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        return config;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the ten-second limit; the real sleep lets background
        // network threads finish before the looper is idled again.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** Whether LifecycleTracker logged this narrative. */
    static boolean logged(String narrative) {
        return ShadowLog.getLogsForTag("GreatWhiteLabel").stream().anyMatch(log -> log.msg.equals("NARATIIVE: " + narrative));
    }

    /** One feed item from tag/value pairs. */
    static String item(String... tagsAndValues) {
        StringBuilder xml = new StringBuilder("<item>");
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            // The closing tag uses only the first word of the tag, so a tag given with attributes
            // still closes by its name; an odd number of arguments throws.
            xml.append('<').append(tagsAndValues[i]).append('>').append(tagsAndValues[i + 1]).append("</").append(tagsAndValues[i].split(" ")[0]).append('>');
        }
        return xml.append("</item>").toString();
    }

    static String feed(String... items) {
        // With no items the channel is empty, which the tests use for a search with no results.
        return "<?xml version=\"1.0\"?><rss><channel>" + String.join("", items) + "</channel></rss>";
    }
}
