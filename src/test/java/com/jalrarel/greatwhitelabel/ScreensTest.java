/*
 * Covers the secondary screens one by one: favourites, search results with their loading overlay,
 * the single image view, the media player, the generic web view and the full-screen launch advert.
 * Each test starts its screen with a built intent, then checks views, toasts, dialogs, logged
 * narratives or the intents the screen starts. Work that the screens post or fetch runs when the
 * main looper is idled, either through await or for a set stretch of virtual time. Stepping
 * through virtual time is how the advert countdown is tested.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.TestSupport.await;
import static com.jalrarel.greatwhitelabel.TestSupport.feed;
import static com.jalrarel.greatwhitelabel.TestSupport.item;
import static com.jalrarel.greatwhitelabel.TestSupport.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Local feed server created for each test; tests that need feeds register bodies on it before
     * starting a screen.
     */
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        TestSupport.loadConfig(server.base());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Extras come as alternating keys and values, and an odd count throws on the missing value.
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Pops the next intent the activity started and gives its class name, or null if it started
     * none.
     */
    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void favouritesListOpenRemoveAndHelp() {
        // Favourites are read from the cache when the screen starts, so they must be added first.
        for (String id : new String[] {"1", "2"}) {
            Article article = new Article();
            article.id = id;
            article.title = "Article " + id;
            ArticleCache.getInstance().favourites.add(article);
        }
        Activity_Favourites favourites = start(Activity_Favourites.class);
        assertTrue(logged("Opened Favourites"));
        ListView list = favourites.findViewById(ResourceIds.ViewIds.favouritesList);
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is the second favourite, id 2; the started intent names favourites as its source.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(favourites).getNextStartedActivity();
        assertEquals("2", open.getStringExtra("articleID"));
        assertEquals("favourites", open.getStringExtra("articleSource"));

        // Long-pressing row 0 asks for confirmation; accepting removes the first favourite from
        // both the cache and the adapter, leaving id 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ArticleCache.getInstance().favourites.size());
        assertEquals("2", ArticleCache.getInstance().favourites.get(0).id);
        assertEquals(1, list.getAdapter().getCount());

        // The help item opens a dialog.
        Menu menu = new PopupMenu(favourites, null).getMenu();
        favourites.onCreateOptionsMenu(menu);
        favourites.onOptionsItemSelected(menu.findItem(ResourceIds.ViewIds.helpItem));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noFavouritesShowsTheToast() {
        start(Activity_Favourites.class);
        assertEquals("You have no favourite articles yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchResultsMorePagesAndTheLoadingOverlay() throws Exception {
        // Page 0 returns two hits and page 1 returns one more. The half-second delay keeps the
        // answer from arriving before the overlay below is created.
        server.bodies.put("/search?q=water&page=0", feed(item("a_id", "1", "a_headline", "Water plan"), item("a_id", "2", "a_headline", "Dam levels")));
        server.bodies.put("/search?q=water&page=1", feed(item("a_id", "3", "a_headline", "Harbour water")));
        server.delayMillis = 500;
        Activity_SearchResults search = start(Activity_SearchResults.class, "query", "water");
        assertTrue(logged("Opened Search"));
        // Robolectric records started activities but does not launch them, so the overlay the
        // search screen asked for is built by hand. The screen must then finish it when the
        // results arrive.
        Activity overlay = Robolectric.buildActivity(Activity_LoadingOverlay.class).setup().get();
        assertEquals(Activity_LoadingOverlay.class.getName(), nextScreen(search));
        ListView list = search.findViewById(ResourceIds.ViewIds.list);
        // The adapter can still be null while the first page is on its way, hence the null check.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertTrue(overlay.isFinishing());

        list.findViewById(ResourceIds.ViewIds.loadMore).performClick();
        // Load more asks for a fresh overlay, built by hand again; the page-1 hit lands at
        // position 2, after the two page-0 hits.
        Robolectric.buildActivity(Activity_LoadingOverlay.class).setup();
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals("Harbour water", ((Article) list.getItemAtPosition(2)).title);

        // Row 3 lies past the three hits; the started intent checked is the one for row 0, article
        // 1.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("1", shadowOf(search).getNextStartedActivity().getStringExtra("articleID"));
    }

    @Test
    public void emptySearchSaysSoAndClosesAnOverlayCreatedAfterTheAnswer() throws Exception {
        server.bodies.put("/search?q=nothing&page=0", feed());
        // The empty feed gives no hits, so the screen shows a toast instead of a list.
        start(Activity_SearchResults.class, "query", "nothing");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("There are no search results", ShadowToast.getTextOfLatestToast());
        // An overlay created only after the answer must finish itself at once, so it cannot be
        // left covering the screen.
        assertTrue(Robolectric.buildActivity(Activity_LoadingOverlay.class).setup().get().isFinishing());
    }

    @Test
    public void singleImageShowsOrHidesCaptionAndSource() {
        // A source of a single space is hidden like an empty one, so a blank value counts as
        // missing.
        Activity image = start(Activity_SingleImageView.class, "imageURL", server.base() + "/a.png", "imageCaption", "The reservoir", "imageSource", " ");
        assertEquals("The reservoir", ((TextView) image.findViewById(ResourceIds.ViewIds.imageCaption)).getText().toString());
        assertEquals(View.GONE, image.findViewById(ResourceIds.ViewIds.imageSource).getVisibility());

        // With caption and source both empty, the whole caption container is hidden.
        image = start(Activity_SingleImageView.class, "imageURL", server.base() + "/a.png", "imageCaption", "", "imageSource", "");
        assertEquals(View.GONE, image.findViewById(ResourceIds.ViewIds.imageCaptionContainer).getVisibility());
    }

    @Test
    public void mediaPlayerPlaysTheAttachment() {
        Activity player = start(Activity_ArticleMediaPlayer.class, "attachment_filename", server.base() + "/vote.mp4", "attachment_image", server.base() + "/vote.png");
        // The shadow records the URI handed to the VideoView and whether start was called on it.
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(ResourceIds.ViewIds.mediaVideo));
        assertEquals(server.base() + "/vote.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(logged("Loaded media item: " + server.base() + "/vote.mp4"));
    }

    @Test
    public void webViewShowsContentUrlAndMailtoAndGoesBack() {
        // Non-empty content is loaded as HTML data; the next case leaves content empty and has the
        // url loaded instead.
        Activity page = start(Activity_GenericWebView.class, "content", "<p>About us</p>", "url", "");
        assertEquals("<p>About us</p>", shadowOf((WebView) page.findViewById(ResourceIds.ViewIds.genericWebView)).getLastLoadDataWithBaseURL().data);

        page = start(Activity_GenericWebView.class, "content", "", "url", server.base() + "/about");
        WebView web = page.findViewById(ResourceIds.ViewIds.genericWebView);
        assertEquals(server.base() + "/about", shadowOf(web).getLastLoadedUrl());
        // Back moves through the page history while the web view can go back, and finishes the
        // screen once it cannot.
        shadowOf(web).setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        // For a mailto url the screen starts an intent wrapping, in EXTRA_INTENT, an email intent
        // with the address and subject parsed from the url.
        page = start(Activity_GenericWebView.class, "content", "", "url", "mailto:editor@example.org?subject=Hello");
        Intent email = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"editor@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Sets the launch advert HTML in the config, starts the advert screen and checks that this
     * HTML is embedded in what the web view loads, so each test begins with an advert on show.
     */
    private Activity_FullLaunchAdvert advert() {
        AppConfig.getInstance().settings.put("android_phone_launch_ad", "<img src='ad.png'/>");
        Activity_FullLaunchAdvert advert = start(Activity_FullLaunchAdvert.class);
        assertTrue(shadowOf((WebView) advert.findViewById(ResourceIds.ViewIds.advertWebView)).getLastLoadDataWithBaseURL().data.contains("<img src='ad.png'/>"));
        return advert;
    }

    /**
     * Delivers a console message to the web view's chrome client, the channel the advert page
     * reports through.
     */
    private static void report(Activity_FullLaunchAdvert advert, String message) {
        shadowOf((WebView) advert.findViewById(ResourceIds.ViewIds.advertWebView)).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void launchAdvertCountsDownThenOpensTheMainScreen() {
        Activity_FullLaunchAdvert advert = advert();
        // After a loaded report with 2, three seconds of virtual time leave the label at 3 seconds
        // with no screen started. Four more seconds, seven in all, start the main screen.
        report(advert, "advert_loaded:2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Advertisement will close in 3 seconds", ((TextView) advert.findViewById(ResourceIds.ViewIds.advertCountdown)).getText().toString());
        assertNull(nextScreen(advert));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Activity_Main.class.getName(), nextScreen(advert));
    }

    @Test
    public void launchAdvertButtonsAndLoadedReport() {
        Activity_FullLaunchAdvert advert = advert();
        // Skip goes straight to the main screen.
        advert.findViewById(ResourceIds.ViewIds.advertSkipButton).performClick();
        assertEquals(Activity_Main.class.getName(), nextScreen(advert));

        advert = advert();
        report(advert, "advert_loaded:2");
        // After the open button, ten seconds later the label reads only Advertisement and nothing
        // has been started.
        advert.findViewById(ResourceIds.ViewIds.advertOpenButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Advertisement", ((TextView) advert.findViewById(ResourceIds.ViewIds.advertCountdown)).getText().toString());
        assertNull(nextScreen(advert));

        advert = advert();
        // A loaded report with 1 starts the main screen at once, without any time passing on the
        // looper.
        report(advert, "advert_loaded:1");
        assertEquals(Activity_Main.class.getName(), nextScreen(advert));
    }
}
