package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.TestSupport.await;
import static com.jalrarel.greatwhitelabel.TestSupport.feed;
import static com.jalrarel.greatwhitelabel.TestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks ArticleCache against feeds from a FeedServer. Each test stores a body under an exact
 * request path and starts a load. It then waits on the shared success flag before reading the
 * lists the cache filled. The failure callback throws rather than setting a flag, so a test
 * expecting success cannot pass on a failed load. Some tests reach private state by reflection:
 * one ages a cached article, another clears the singleton to act as a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleCacheTest {
    private FeedServer server;
    /**
     * Shared by the success callback and the awaits. Tests reset it to false before a second load,
     * so the wait sees that load and not the first.
     */
    private final boolean[] succeeded = new boolean[1];
    private final Runnable success = () -> succeeded[0] = true;
    private final Runnable failure = () -> {
        throw new AssertionError("load failed");
    };

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        // Hands this server's base URL to the configuration, so the cache's requests land on the
        // bodies registered below.
        TestSupport.loadConfig(server.base());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The feed holds three images, the middle one with empty caption and source, plus one media
     * item, one document and one related article. The replaceAll adds a newline after every
     * closing tag, so elements arrive on separate lines rather than as one run.
     */
    private static final String ARTICLE = feed(item("a_id", "201", "a_url", "https://news.example.org/201",
            "a_headline", "Water plan", "a_sub_headline", "Two reservoirs", "a_publish_date", "1765800000",
            "a_content", "<![CDATA[<p>Approved.</p>]]>",
            "ai_resized", "r1.png", "ai_thumbnail", "t1.png", "ai_caption", "First", "ai_source", "City",
            "ai_resized", "r2.png", "ai_thumbnail", "t2.png", "ai_caption", "", "ai_source", "",
            "ai_resized", "r3.png", "ai_thumbnail", "t3.png", "ai_caption", "Third", "ai_source", "Desk",
            "aa_filename", "vote.mp4", "aa_media_description", "The vote", "ai_media_resized", "m.png",
            "ai_media_thumbnail", "mt.png", "aa_link", "plan.pdf", "aa_description", "The plan",
            "a_related_id", "203", "a_related_headline", "Dam levels rise").replaceAll("(</[a-z_]+>)", "$1\n"));

    /**
     * Registers the body and loads article 201 as a listing with source "search". Callers rely on
     * that fetch being the only request made so far.
     */
    private Article loadArticle() throws InterruptedException {
        server.bodies.put("/article?id=201", ARTICLE);
        ArticleCache.getInstance().loadListing("201", "search", success, failure);
        await(() -> succeeded[0]);
        return ArticleCache.getInstance().listingItems.get(0);
    }

    @Test
    public void sectionFeedFillsWhatTheListReads() throws Exception {
        server.bodies.put("/section?name=News&page=0", feed(item("a_id", "1", "a_headline", "Water plan",
                "a_abstract", "The council voted.", "a_publish_date", "1765800000", "a_updated", "2 hours ago",
                "a_author", "T. Mokoena", "a_thumbnail", "t.png", "a_comment_count", "12", "a_media_count", "1",
                "a_document_count", "2", "a_speechkit", "yes", "a_featured_title", "Top story")));
        ArticleCache.getInstance().currentSection = "News";
        ArticleCache.getInstance().loadSectionPage(0, success, failure);
        await(() -> succeeded[0]);
        // sectionItems holds one list per configured section. Index 0 is the section that
        // currentSection "News" selects here.
        Article a = (Article) ((ArrayList) ArticleCache.getInstance().sectionItems.get(0)).get(0);
        // Comparing two lists checks every field at once. The date must be a Long and the counts
        // Integers for the boxed values to be equal.
        assertEquals(Arrays.asList("1", "Water plan", "The council voted.", 1765800000L, "2 hours ago", "T. Mokoena", "t.png", 12, 1, 2, "yes", "Top story"),
                Arrays.asList(a.id, a.title, a.summary, a.date, a.updated, a.author, a.thumbnailUrl, a.commentCount, a.mediaCount, a.documentCount, a.speechkit, a.featuredText));
    }

    @Test
    public void articleFeedFillsWhatTheArticleViewReads() throws Exception {
        Article a = loadArticle();
        assertEquals(Arrays.asList("Water plan", "https://news.example.org/201", "Two reservoirs", 1765800000L, "<p>Approved.</p>"),
                Arrays.asList(a.title, a.link, a.subtitle, a.date, a.body));
        assertEquals(Arrays.asList("r1.png", "r2.png", "r3.png"), a.images);
        assertEquals(Arrays.asList("t1.png", "t2.png", "t3.png"), a.thumbnailUrls);
        // The empty source is kept as an empty string in its slot, so the image lists stay the
        // same length and aligned by index.
        assertEquals(Arrays.asList("City", "", "Desk"), a.imageSources);
        assertEquals(Arrays.asList("vote.mp4", "The vote", "m.png", "mt.png", "plan.pdf", "The plan", "203", "Dam levels rise"),
                Arrays.asList(a.attachmentFilenames.get(0), a.attachmentMediaDescriptions.get(0), a.mediaImages.get(0), a.altThumbnailUrls.get(0),
                        a.attachments.get(0), a.attachmentNames.get(0), a.relatedArticles.get(0), a.relatedTitles.get(0)));
    }

    @Test
    public void emptyCaptionKeepsCaptionsAlignedWithImages() throws Exception {
        assertEquals(Arrays.asList("First", "", "Third"), loadArticle().imageCaptions);
    }

    @Test
    public void searchFeedFillsTheResults() throws Exception {
        // The key has the space encoded as "+". The cache's request must be encoded the same way,
        // or the server answers 404.
        server.bodies.put("/search?q=red+car&page=0", feed(item("a_id", "7", "a_headline", "Red car found",
                "a_abstract", "Police found it.", "a_publish_date", "1765000000", "a_thumbnail", "c.png", "a_comment_count", "3")));
        ArticleCache.getInstance().searchArticles("red car", 0, success, failure);
        await(() -> succeeded[0]);
        Article a = (Article) ArticleCache.getInstance().searchResults.get(0);
        assertEquals(Arrays.asList("7", "Red car found", "Police found it.", 1765000000L, "c.png", 3),
                Arrays.asList(a.id, a.title, a.summary, a.date, a.thumbnailUrl, a.commentCount));
    }

    @Test
    public void recentArticleIsReusedWithoutARequest() throws Exception {
        loadArticle();
        succeeded[0] = false;
        // There is no await here, so a reused article must call success before loadListing
        // returns. The request log must still hold only the first fetch.
        ArticleCache.getInstance().loadListing("201", "search", success, failure);
        assertTrue(succeeded[0]);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void staleArticleIsReplacedByItsFreshCopy() throws Exception {
        loadArticle();
        Field times = ArticleCache.class.getDeclaredField("listingFetchTimes");
        times.setAccessible(true);
        ((ArrayList) times.get(ArticleCache.getInstance())).set(0, System.currentTimeMillis() / 1000L - 7 * 60 * 60);
        server.bodies.put("/article?id=201", ARTICLE.replace("Water plan", "Water plan revised"));
        succeeded[0] = false;
        ArticleCache.getInstance().loadListing("201", "search", success, failure);
        await(() -> succeeded[0]);
        // The fresh copy replaces the stale one in place rather than being appended.
        assertEquals(1, ArticleCache.getInstance().listingItems.size());
        assertEquals("Water plan revised", ArticleCache.getInstance().listingItems.get(0).title);
        // Reloading right after the refresh is served from the cache, leaving exactly two
        // requests.
        ArticleCache.getInstance().loadListing("201", "search", success, failure);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void sectionPageLandsInTheSectionAskedForAndAFailureWithoutBodyIsReported() throws Exception {
        server.bodies.put("/section?name=News&page=0", feed(item("a_id", "1", "a_headline", "Water plan")));
        // The delay keeps the response in flight while currentSection changes to Sport. This shows
        // the page is stored under the section that asked for it, not the current one.
        server.delayMillis = 300;
        ArticleCache cache = ArticleCache.getInstance();
        cache.currentSection = "News";
        cache.loadSectionPage(0, success, failure);
        cache.currentSection = "Sport";
        await(() -> succeeded[0]);
        assertEquals(1, ((ArrayList) cache.sectionItems.get(0)).size());
        assertTrue(((ArrayList) cache.sectionItems.get(1)).isEmpty());

        boolean[] failed = new boolean[1];
        // Points section 1 at port 1, where no FeedServer listens, so Sport's load gets no
        // response body and must call the failure callback.
        AppConfig.getInstance().tab1SectionFeeds[1] = "http://127.0.0.1:1/section?name=Sport";
        cache.loadSectionPage(0, success, () -> failed[0] = true);
        await(() -> failed[0]);
    }

    @Test
    public void favouritesListingsAndSearchTermsSurviveARestart() throws Exception {
        Article article = loadArticle();
        ArticleCache cache = ArticleCache.getInstance();
        assertTrue(cache.toggleFavourite(article));
        // The input repeats banana. The expected five terms show banana kept once, zebra no longer
        // present and the rest in sorted order.
        for (String term : new String[] {"zebra", "Apple", "mango", "banana", "kiwi", "cherry", "banana"}) {
            cache.addSearchTerm(term);
        }
        assertEquals(Arrays.asList("Apple", "banana", "cherry", "kiwi", "mango"), cache.searchTerms);
        cache.writeCache();

        // Clearing the private singleton makes getInstance build a cache with nothing in memory,
        // as after a restart.
        Field instance = ArticleCache.class.getDeclaredField("_Instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ArticleCache restarted = ArticleCache.getInstance();
        // The new instance needs the application's cache directory before readCache, so it reads
        // the file writeCache produced.
        restarted.cacheDir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        restarted.readCache();
        assertEquals("Water plan", restarted.favourites.get(0).title);
        assertEquals("201", restarted.listingItems.get(0).id);
        assertEquals(cache.searchTerms, restarted.searchTerms);

        // toggleFavourite returns false when it removes, leaving the restored favourites empty.
        assertFalse(restarted.toggleFavourite(restarted.favourites.get(0)));
        assertTrue(restarted.favourites.isEmpty());
    }
}
