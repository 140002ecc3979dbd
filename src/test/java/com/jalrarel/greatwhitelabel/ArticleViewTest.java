package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.TestSupport.await;
import static com.jalrarel.greatwhitelabel.TestSupport.feed;
import static com.jalrarel.greatwhitelabel.TestSupport.item;
import static com.jalrarel.greatwhitelabel.TestSupport.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives Activity_ArticleView against articles served by FeedServer. The open helper builds the
 * screen with an article id, source "search" and the notification flag. It then waits until the
 * headline view exists or the activity is finishing, because the article layout appears only once
 * the feed arrives. Tests read views, WebView HTML, toasts and started intents through Robolectric
 * shadows. They call the menu and WebView handlers directly instead of tapping.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {
    /**
     * Twelve copies make the body well over 300 characters, so sharing has to cut it.
     */
    private static final String BODY = "<p>" + "The council approved the plan. ".repeat(12) + "</p>";
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        TestSupport.loadConfig(server.base());
        // Article 201 has two images and one media item, which gives three thumbnails, plus a
        // document link and a related article. Article 202 has no sub-headline and a short body.
        server.bodies.put("/article?id=201", feed(item("a_id", "201", "a_url", "https://news.example.org/201",
                "a_headline", "Water plan", "a_sub_headline", "Two reservoirs", "a_author", "T. Mokoena",
                "a_publish_date", "1765800000", "a_content", "<![CDATA[" + BODY + "]]>",
                "ai_resized", "r1.png", "ai_thumbnail", "t1.png", "ai_caption", "First", "ai_source", "City",
                "ai_resized", "r2.png", "ai_thumbnail", "t2.png", "ai_caption", "Second", "ai_source", "Desk",
                "aa_filename", "vote.mp4", "ai_media_resized", "m.png", "ai_media_thumbnail", "mt.png",
                "aa_link", "plan.pdf", "aa_description", "The plan", "a_related_id", "203", "a_related_headline", "Dam levels")));
        server.bodies.put("/article?id=202", feed(item("a_id", "202", "a_headline", "Bus routes", "a_content", "Short.")));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Intent intent(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), Activity_ArticleView.class).putExtra("articleID", id).putExtra("articleSource", "search");
    }

    private Activity_ArticleView open(String id, boolean fromNotification) throws InterruptedException {
        Intent intent = intent(id).putExtra("openedFromNotification", fromNotification);
        Activity_ArticleView view = Robolectric.buildActivity(Activity_ArticleView.class, intent).setup().get();
        // Waiting on isFinishing as well lets a failed load, which closes the screen, return
        // instead of waiting out the full timeout.
        await(() -> view.findViewById(ResourceIds.ViewIds.articleHeadline) != null || view.isFinishing());
        return view;
    }

    private static String text(Activity_ArticleView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void articleFromANotificationShowsWhatTheFeedHeld() throws Exception {
        Activity_ArticleView view = open("201", true);
        assertEquals("Water plan", text(view, ResourceIds.ViewIds.articleHeadline));
        assertEquals("Two reservoirs", text(view, ResourceIds.ViewIds.articleSubheadline));
        assertEquals("By T. Mokoena", text(view, ResourceIds.ViewIds.articleAuthor));
        assertTrue(text(view, ResourceIds.ViewIds.articleDate).matches("Published \\d\\d December 2025"));
        // The media thumbnail, then one per image thumbnail.
        assertEquals(3, ((LinearLayout) view.findViewById(ResourceIds.ViewIds.mediaThumbnailContainer)).getChildCount());
        // The last loadDataWithBaseURL call holds the whole rendered page: the body plus the
        // attachment and related-article links.
        String html = shadowOf((WebView) view.findViewById(ResourceIds.ViewIds.articleContents)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(BODY));
        assertTrue(html.contains("<a href='plan.pdf'>The plan</a>"));
        // A related article is linked through a host that carries its id, which the WebView client
        // later turns into a new article screen.
        assertTrue(html.contains("href='http://related_a_id:203' class='related-link'>Dam levels</a>"));
        assertTrue(logged("Loaded article from notification"));
    }

    @Test
    public void articleWithoutSubHeadlineCollapsesIt() throws Exception {
        Activity_ArticleView view = open("202", false);
        // The missing sub-headline is collapsed by setting its layout height to zero.
        assertEquals(0, view.findViewById(ResourceIds.ViewIds.articleSubheadline).getLayoutParams().height);
        assertTrue(logged("Loaded article"));
        assertFalse(logged("Loaded article from notification"));
    }

    @Test
    public void shareSendsTitleShortBodyAndLink() throws Exception {
        Activity_ArticleView view = open("201", false);
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, since no action bar is
        // involved.
        Menu menu = new PopupMenu(view, null).getMenu();
        view.onCreateOptionsMenu(menu);
        view.onOptionsItemSelected(menu.findItem(ResourceIds.ViewIds.actionShare));
        // Sharing starts a chooser, so the share intent is the EXTRA_INTENT carried inside the
        // started intent.
        Intent shared = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text is the title, a blank line, the first 300 characters of the HTML body
        // with tags kept, "...", a blank line, then the link.
        assertEquals("Water plan\n\n" + BODY.substring(0, 300) + "...\n\nhttps://news.example.org/201", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouriteIsAddedThenRemovedAndKeptInTheCacheFile() throws Exception {
        Activity_ArticleView view = open("201", false);
        Menu menu = new PopupMenu(view, null).getMenu();
        view.onCreateOptionsMenu(menu);
        view.onOptionsItemSelected(menu.findItem(ResourceIds.ViewIds.actionFavourite));
        assertEquals("Added as a favourite", ShadowToast.getTextOfLatestToast());
        // Clearing the in-memory favourites and reading the file back shows the toggle wrote to
        // the cache file, not only to the list.
        ArticleCache.getInstance().favourites.clear();
        ArticleCache.getInstance().readCache();
        assertEquals("201", ArticleCache.getInstance().favourites.get(0).id);

        view.onOptionsItemSelected(menu.findItem(ResourceIds.ViewIds.actionFavourite));
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(ArticleCache.getInstance().favourites.isEmpty());
    }

    @Test
    public void mailtoAndRelatedLinksOpenTheirScreens() throws Exception {
        Activity_ArticleView view = open("201", false);
        WebView contents = view.findViewById(ResourceIds.ViewIds.articleContents);
        // The query spells spaces both as %20 and as "+", and both must come out as plain spaces
        // in the subject and text.
        shadowOf(contents).getWebViewClient().shouldOverrideUrlLoading(contents, "mailto:editor@example.org?subject=Hello%20there&body=Dear+editor");
        Intent email = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"editor@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello there", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Dear editor", email.getStringExtra(Intent.EXTRA_TEXT));

        // The trailing slash must not end up in the article id passed on.
        shadowOf(contents).getWebViewClient().shouldOverrideUrlLoading(contents, "http://related_a_id:203/");
        Intent related = shadowOf(view).getNextStartedActivity();
        assertEquals(Activity_ArticleView.class.getName(), related.getComponent().getClassName());
        assertEquals("203", related.getStringExtra("articleID"));
    }

    @Test
    public void imageTapsWithoutSlidesOrWithoutMediaImage() throws Exception {
        // Article 203 has a media image but no slide images, so tapping the main image must start
        // nothing.
        server.bodies.put("/article?id=203", feed(item("a_id", "203", "a_headline", "Vote", "ai_media_resized", "m.png")));
        Activity_ArticleView view = open("203", false);
        view.findViewById(ResourceIds.ViewIds.articleImage).performClick();
        assertNull(shadowOf(view).getNextStartedActivity());

        // Article 204 has one image and a filename attachment, and its first thumbnail opens the
        // resized image as attachment_image.
        server.bodies.put("/article?id=204", feed(item("a_id", "204", "a_headline", "Talk", "ai_resized", "r1.png", "ai_thumbnail", "t1.png", "aa_filename", "talk.mp3")));
        view = open("204", false);
        ((LinearLayout) view.findViewById(ResourceIds.ViewIds.mediaThumbnailContainer)).getChildAt(0).performClick();
        assertEquals("r1.png", shadowOf(view).getNextStartedActivity().getStringExtra("attachment_image"));
    }

    @Test
    public void shareAndFavouriteWaitForTheArticle() throws Exception {
        server.delayMillis = 300;
        // The delay keeps the article unloaded while share and favourite are chosen, so both must
        // do nothing. The final await lets the load finish before teardown stops the server.
        Activity_ArticleView view = Robolectric.buildActivity(Activity_ArticleView.class, intent("201")).setup().get();
        Menu menu = new PopupMenu(view, null).getMenu();
        view.onCreateOptionsMenu(menu);
        view.onOptionsItemSelected(menu.findItem(ResourceIds.ViewIds.actionShare));
        view.onOptionsItemSelected(menu.findItem(ResourceIds.ViewIds.actionFavourite));
        assertNull(shadowOf(view).getNextStartedActivity());
        assertTrue(ArticleCache.getInstance().favourites.isEmpty());
        await(() -> view.findViewById(ResourceIds.ViewIds.articleHeadline) != null);
    }

    @Test
    public void closingTheArticleStopsItsSlideshow() throws Exception {
        ActivityController<Activity_ArticleView> controller = Robolectric.buildActivity(Activity_ArticleView.class, intent("201")).setup();
        await(() -> controller.get().findViewById(ResourceIds.ViewIds.articleHeadline) != null);
        // After destroy, idling the main looper for five seconds runs anything still scheduled.
        // slideIndex staying at 0 shows the slideshow stopped advancing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, (int) ReflectionHelpers.getField(controller.get(), "slideIndex"));
    }

    @Test
    public void unknownArticleShowsTheConnectionErrorAndCloses() throws Exception {
        // No body is registered for 999, so the server answers 404.
        Activity_ArticleView view = open("999", false);
        assertTrue(view.isFinishing());
        assertEquals("A connection error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configuredTopAdvertGetsItsMarkupAndTheOtherIsRemoved() throws Exception {
        // The placeholder in the advert markup must be replaced by digits, as the pattern below
        // checks.
        AppConfig.getInstance().settings.put("android_content_phone_ad_top", "<a href='x'>Ad INSERT_RANDOM_NUMBER_HERE</a>");
        ArticleCache.getInstance().isPhone = true;
        Activity_ArticleView view = open("202", false);
        String ad = shadowOf((WebView) view.findViewById(ResourceIds.ViewIds.topAdView)).getLastLoadDataWithBaseURL().data;
        assertTrue(ad.matches(".*<a href='x'>Ad \\d+</a>.*"));
        // With only the top advert configured, the bottom advert view is gone from the layout, so
        // the lookup returns null.
        assertNull(view.findViewById(ResourceIds.ViewIds.bottomAdView));
    }
}
