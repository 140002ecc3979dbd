package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds ListingAdapter inside a running Activity_Main using made-up articles whose thumbnails
 * point at a port with no server. It checks row counts, view types and rendered rows, including
 * the adverts placed between articles. Each test sets the advert lists, the phone and tablet flags
 * and settings on the shared singletons.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingAdapterTest {
    private FeedServer server;
    private Activity_Main main;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        TestSupport.loadConfig(server.base());
        // A real main activity supplies the context the rows inflate with, and the startActivity
        // that advert clicks use.
        main = Robolectric.buildActivity(Activity_Main.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static ArrayList<Article> articles(int count) {
        ArrayList<Article> articles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Article article = new Article();
            article.id = String.valueOf(i);
            article.title = "Article " + i;
            // Thumbnail URLs use port 1, so image loads never reach a real host.
            article.thumbnailUrl = "http://127.0.0.1:1/" + i + ".png";
            articles.add(article);
        }
        return articles;
    }

    @Test
    public void listingAdvertFollowsEveryIntervalOfRows() {
        AppConfig.getInstance().phoneListingAds = new String[] {"<b>Ad one</b>", "<b>Ad two</b>"};
        ArticleCache.getInstance().isPhone = true;
        ListingAdapter adapter = new ListingAdapter(main, 1, "listing");
        // Eleven articles with an advert after every five give thirteen rows. Rows 0 to 4 are
        // articles 0 to 4, row 5 is the first advert, rows 6 to 10 are articles 5 to 9, row 11 is
        // the second advert and row 12 is article 10.
        adapter.setItems(articles(11));
        assertEquals(13, adapter.getCount());
        assertEquals(2, adapter.getItemViewType(5));
        assertEquals(3, adapter.getItemViewType(11));
        assertEquals("Article 5", adapter.getItem(6).title);
        WebView advert = adapter.getView(11, null, new ListView(main)).findViewById(ResourceIds.ViewIds.advert);
        String html = shadowOf(advert).getLastLoadDataWithBaseURL().data;
        // The second advert row takes the second markup, wrapped in a page whose body background
        // is black.
        assertTrue(html.contains("body{background:#000;}") && html.contains("<b>Ad two</b>"));

        WebViewClient client = shadowOf(advert).getWebViewClient();
        // The page is marked finished before the simulated click, as a real load would be. The
        // click is then intercepted and opened in Activity_GenericWebView flagged as an advert.
        client.onPageFinished(advert, "about:blank");
        assertTrue(client.shouldOverrideUrlLoading(advert, "http://127.0.0.1:1/ad"));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_GenericWebView.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("isAdvert", false));
    }

    @Test
    public void eachAdvertComesFromTheSetThatPlacedIt() {
        AppConfig.getInstance().phoneListingAds = new String[] {"http://127.0.0.1:1/phone0"};
        AppConfig.getInstance().tabletListingAds = new String[] {"http://127.0.0.1:1/tablet0", "http://127.0.0.1:1/tablet1"};
        ArticleCache.getInstance().isPhone = true;
        ArticleCache.getInstance().isTablet = true;
        ListingAdapter adapter = new ListingAdapter(main, 1, "listing");
        // With both flags set, row 5 takes its advert from the phone set and row 11 takes the
        // second tablet entry.
        adapter.setItems(articles(11));
        WebView advert = adapter.getView(5, null, new ListView(main)).findViewById(ResourceIds.ViewIds.advert);
        assertTrue(shadowOf(advert).getLastLoadDataWithBaseURL().data.contains("http://127.0.0.1:1/phone0"));

        // With ad_type "url" the entry is loaded as a URL rather than wrapped in HTML, so
        // getLastLoadedUrl holds it.
        AppConfig.getInstance().settings.put("ad_type", "url");
        advert = adapter.getView(11, null, new ListView(main)).findViewById(ResourceIds.ViewIds.advert);
        assertEquals("http://127.0.0.1:1/tablet1", shadowOf(advert).getLastLoadedUrl());
    }

    @Test
    public void recycledRowShowsItsAbstractAndUpdatedLine() {
        ArrayList<Article> articles = articles(2);
        articles.get(0).featuredText = "Top story";
        articles.get(1).updated = "2 hours ago";
        ListingAdapter search = new ListingAdapter(main, 1, "search");
        search.setItems(articles);
        ListView list = new ListView(main);
        // Row 1 is drawn into the view built for row 0, the featured-text article. This checks
        // that a recycled row resets its summary and updated views to wrap content.
        View row = search.getView(1, search.getView(0, null, list), list);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.findViewById(ResourceIds.ViewIds.summary).getLayoutParams().height);
        ViewGroup.LayoutParams updated = row.findViewById(ResourceIds.ViewIds.updated).getLayoutParams();
        assertEquals(List.of(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), List.of(updated.width, updated.height));
    }

    @Test
    public void firstListingRowIsFeaturedButNotInSearch() {
        ListingAdapter listing = new ListingAdapter(main, 1, "listing");
        listing.setItems(articles(3));
        // Only a listing adapter gives row 0 the featured type and the featuredItem tag; search
        // rows all use type 0.
        assertEquals(1, listing.getItemViewType(0));
        assertEquals(0, listing.getItemViewType(1));
        assertNotNull(listing.getView(0, null, new ListView(main)).getTag(ResourceIds.LayoutIds.featuredItem));

        ListingAdapter search = new ListingAdapter(main, 1, "search");
        search.setItems(articles(3));
        assertEquals(0, search.getItemViewType(0));
    }

    @Test
    public void searchListIsCappedAtResultsPerPage() {
        // The setting is stored as a string and read as a count, so five articles show as three
        // rows.
        AppConfig.getInstance().settings.put("search_results_per_page", "3");
        ListingAdapter search = new ListingAdapter(main, 1, "search");
        search.setItems(articles(5));
        assertEquals(3, search.getCount());
    }
}
