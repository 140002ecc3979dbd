/*
 * Tests the push service against a local HTTP server that records each request as its path and
 * body, then replies with the text in answer. setUp resets the AppConfig and ArticleCache
 * singletons, loads the shipped config and points both notification URLs at the server's port. The
 * tests cover where a message's article id goes, when a new token is saved, and what resetting the
 * badge count stores and sends.
 */
package com.jalrarel.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.jalrarel.greatwhitelabel.AppConfig;
import com.jalrarel.greatwhitelabel.ArticleCache;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, because the server thread appends while the test thread reads.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * The body of every reply. It is volatile because the server thread reads it after the test
     * thread changes it.
     */
    private volatile String answer = "success";
    private HttpServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Clearing both static instances makes each test build new singletons instead of reusing
        // state from an earlier test.
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(ArticleCache.class, "_Instance", null);
        AppConfig.initWithContext(app).loadConfig();
        for (String url : new String[] {"notification_url", "notification_reset_unread_count_url"}) {
            // Only the host and port part is replaced, so the paths from the shipped config, such
            // as /register and /reset, are kept.
            AppConfig.getInstance().settings.put(url, AppConfig.getInstance().settings.get(url).replace("127.0.0.1:8765", "127.0.0.1:" + server.getAddress().getPort()));
        }
        prefs = app.getSharedPreferences("GreatWhiteLabel - Polity", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms intervals (about 10 seconds), then fails if the
        // condition is still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> fields(int post) {
        // Splitting on spaces and ampersands turns "/register device_token=tok1&old_device_token="
        // into the path followed by one entry per form field.
        return Arrays.asList(posts.get(post).split("[ &]"));
    }

    @Test
    public void messageKeepsItsArticleAndShowsANotification() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Map.of("defaultArticleID", "201"), "Water plan", "The council voted."));
        service.onMessageReceived(new RemoteMessage(Map.of(), "Reminder", "No article."));
        // The message without defaultArticleID does not replace the id from the first message, so
        // the stored id is still 201.
        assertEquals("201", ArticleCache.getInstance().message);

        // Notification id 0 holds the Reminder notification, which was the last one shown.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Reminder", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("No article.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ResourceIds.Drawables.notification, shown.getSmallIcon().getResId());

        // A message with data only, and no title or text, still replaces the waiting article id.
        service.onMessageReceived(new RemoteMessage(Map.of("defaultArticleID", "301")));
        assertEquals("301", ArticleCache.getInstance().message);
    }

    @Test
    public void tokenIsRegisteredAndSavedOnlyOnSuccess() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("tok1");
        await(() -> "tok1".equals(prefs.getString("registrationID", "")));
        // The first registration sends an empty old token, the device type and the username, and
        // stores appVersion 1 along with the token.
        assertTrue(fields(0).containsAll(List.of("/register", "device_token=tok1", "old_device_token=", "device_type=Android", "username=polity", "password=")));
        assertEquals(1, prefs.getInt("appVersion", 0));

        // With a failure reply, tok2 is posted but not saved. The later old_device_token=tok1
        // shows that the stored token stayed tok1.
        answer = "failure";
        service.onNewToken("tok2");
        await(() -> posts.size() == 2);
        answer = "success";
        service.onNewToken("tok3");
        await(() -> "tok3".equals(prefs.getString("registrationID", "")));
        assertTrue(fields(2).containsAll(List.of("device_token=tok3", "old_device_token=tok1")));
    }

    @Test
    public void resetBadgeCountZeroesTheCountAndPostsTheToken() throws Exception {
        prefs.edit().putString("registrationID", "tok9").putInt("badgeNumber", 4).commit();
        ArticleCache.getInstance().badgeNumber = 4;
        // Both counts are checked straight after the call, so they are zeroed before it returns.
        // The post to /reset is awaited because it arrives later.
        MyFirebaseMessagingService.resetBadgeCount(app);
        assertEquals(0, ArticleCache.getInstance().badgeNumber);
        assertEquals(0, prefs.getInt("badgeNumber", -1));
        await(() -> posts.size() == 1);
        // The reset body holds only the saved token.
        assertEquals(List.of("/reset", "device_token=tok9"), fields(0));
    }
}
