package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListingAdapterTest {
    private FeedServer server;
    private Activity_Main main;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        TestSupport.loadConfig(server.base());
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
            article.thumbnailUrl = "http://127.0.0.1:1/" + i + ".png";
            articles.add(article);
        }
        return articles;
    }

    @Test
    public void listingAdvertFollowsEveryIntervalOfRows() {
        AppConfig.getInstance().phoneListingAds = new String[] {"<b>Ad one</b>", "<b>Ad two</b>"};
        ArticleCache.getInstance().offline = true;
        ListingAdapter adapter = new ListingAdapter(main, 1, "listing");
        adapter.setItems(articles(11));
        assertEquals(13, adapter.getCount());
        assertEquals(2, adapter.getItemViewType(5));
        assertEquals(3, adapter.getItemViewType(11));
        assertEquals("Article 5", adapter.getItem(6).title);
        WebView advert = adapter.getView(11, null, new ListView(main)).findViewById(ResourceIds.ViewIds.advert);
        assertTrue(shadowOf(advert).getLastLoadData().data.contains("<b>Ad two</b>"));

        WebViewClient client = shadowOf(advert).getWebViewClient();
        client.onPageFinished(advert, "about:blank");
        assertTrue(client.shouldOverrideUrlLoading(advert, "http://127.0.0.1:1/ad"));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_GenericWebView.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("isAdvert", false));
    }

    @Test
    public void firstListingRowIsFeaturedButNotInSearch() {
        ListingAdapter listing = new ListingAdapter(main, 1, "listing");
        listing.setItems(articles(3));
        assertEquals(1, listing.getItemViewType(0));
        assertEquals(0, listing.getItemViewType(1));
        assertNotNull(listing.getView(0, null, new ListView(main)).getTag(ResourceIds.LayoutIds.featuredItem));

        ListingAdapter search = new ListingAdapter(main, 1, "search");
        search.setItems(articles(3));
        assertEquals(0, search.getItemViewType(0));
    }

    @Test
    public void searchListIsCappedAtResultsPerPage() {
        AppConfig.getInstance().settings.put("search_results_per_page", "3");
        ListingAdapter search = new ListingAdapter(main, 1, "search");
        search.setItems(articles(5));
        assertEquals(3, search.getCount());
    }
}
