/*
 * Shows article search results for a query passed in the launching intent, fetched page by page
 * through the shared ArticleCache. onCreate sets up the list and adapter, then asks for page -1.
 * loadPage sends the request and opens a loading overlay. On success, onResultsLoaded saves the
 * cache, closes the overlay, refreshes the adapter from searchResults and adds a load-more footer
 * once. Tapping that footer saves the scroll position and requests the next page; the saved
 * position is reapplied after each refresh, while a failed request closes the overlay and shows a
 * toast.
 */
package com.jalrarel.greatwhitelabel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity for loading and displaying article search results.
 */
public class Activity_SearchResults extends AppCompatActivity {

    /**
     * Set in onCreate; while it is still null, onResultsLoaded closes the overlay and returns
     * without touching the list.
     */
    private ListingAdapter adapter;
    /**
     * Together with topOffset, this is the scroll position saved when load-more is tapped and
     * reapplied after each refresh, so the list stays where the user was.
     */
    private int firstVisiblePosition;
    private String query;
    private int topOffset;

    /**
     * Show an error.
     */
    private void showConnectionError() {
        Activity_LoadingOverlay.close(ResourceIds.Anims.hold, ResourceIds.Anims.loadingExit);
        Toast.makeText(getApplicationContext(), "A connection error occurred. Please try again.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Load first page of results
     */
    public void loadFirstPage() {
        // Page -1 marks the initial search; unlike page 0, it keeps the saved scroll position as
        // it is.
        loadPage(-1);
    }

    /**
     * Load page 0 or new page
     *
     * @param page page to load
     */
    public void loadPage(int page) {
        if (page == 0) {    // Only reset if page is 0 not if its search -1.
            firstVisiblePosition = 0;
            topOffset = 0;
            final ListView listView = (ListView) findViewById(ResourceIds.ViewIds.list);
            // Scrolls to the top at once, before any results arrive.
            listView.setSelectionFromTop(firstVisiblePosition, topOffset);
        }
        // onResultsLoaded does its list work inside runOnUiThread, so this callback can run on any
        // thread.
        Runnable success = new Runnable() {
            @Override
            public void run() {
                onResultsLoaded();
            }
        };
        Runnable failure = new Runnable() {
            @Override
            public void run() {
                showConnectionError();
            }
        };
        // The request is issued before the loading overlay starts. Both callbacks close the
        // overlay that this call starts, not an earlier one, even before it has been created.
        ArticleCache.getInstance().searchArticles(query, page, success, failure);
        // Drops the reference to any earlier overlay before the new one starts.
        Activity_LoadingOverlay.instance = null;
        Intent intent = new Intent(this, Activity_LoadingOverlay.class);
        startActivity(intent);
        // The overlay enters with loadingEnter while this screen holds; both callbacks close it
        // with the reverse pair, hold and loadingExit.
        this.overridePendingTransition(ResourceIds.Anims.loadingEnter, ResourceIds.Anims.hold);
    }

    /**
     * Finish loading search results
     */
    public void onResultsLoaded() {
        // The cache is written before the null-adapter check, so it is saved even when the list is
        // not yet set up.
        ArticleCache.getInstance().writeCache();
        Activity_LoadingOverlay.close(ResourceIds.Anims.hold, ResourceIds.Anims.loadingExit);
        if (adapter == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ListView listView = (ListView) findViewById(ResourceIds.ViewIds.list);
                // Replaces the adapter's items with the cache's current searchResults list, then
                // redraws.
                adapter.setItems(ArticleCache.getInstance().searchResults);
                adapter.notifyDataSetChanged();

                // This runs when a footer was added on an earlier load, and it undoes the spinner
                // state set by the load-more tap.
                if (listView.getFooterViewsCount() > 0) {    // Show the more button and hide the loader
                    View more = listView.findViewById(ResourceIds.ViewIds.loadMore);
                    more.setAlpha(1);
                    View loader = listView.findViewById(ResourceIds.ViewIds.loadMoreProgress);
                    loader.setAlpha(0);
                }

                // The footer is added only once: when none exists yet, there is at least one
                // result, and the setting is missing or anything but "no". For example, the value
                // "No" still adds it, because equals is case-sensitive.
                if (listView.getFooterViewsCount() == 0 && ArticleCache.getInstance().searchResults.size() > 0 && (AppConfig.getInstance().settings.get("should_allow_more_search_results") == null || !AppConfig.getInstance().settings.get("should_allow_more_search_results").equals("no"))) {    // Add footer
                    View footer = getLayoutInflater().inflate(ResourceIds.LayoutIds.loadMoreFooter, listView, false);
                    // The setting must be a colour string that Color.parseColor accepts, such as
                    // "#FFFFFF".
                    footer.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
                    listView.addFooterView(footer);
                    View more = listView.findViewById(ResourceIds.ViewIds.loadMore);
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View more = listView.findViewById(ResourceIds.ViewIds.loadMore);
                            // The tap swaps the button for the spinner by alpha only; the next
                            // onResultsLoaded swaps them back.
                            more.setAlpha(0);
                            View loader = listView.findViewById(ResourceIds.ViewIds.loadMoreProgress);
                            loader.setAlpha(1);

                            // getTop of the first visible child is its offset from the list's top,
                            // often negative. For example, position 12 with top -40 is restored
                            // later as setSelectionFromTop(12, -40).
                            firstVisiblePosition = listView.getFirstVisiblePosition();
                            View view = listView.getChildAt(0);
                            topOffset = view != null ? view.getTop() : 0;

                            // The next page number comes from the cache's searchPage, not from a
                            // count kept here.
                            loadPage(ArticleCache.getInstance().searchPage + 1);
                        }
                    });
                }
                // Runs on every refresh; on the first load both fields are still 0, so the list
                // starts at the top.
                listView.setSelectionFromTop(firstVisiblePosition, topOffset);
            }
        });

        // Checked on every load, outside the UI-thread block.
        if (ArticleCache.getInstance().searchResults.size() == 0) {
            Toast.makeText(this, "There are no search results", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.searchResults);

        // Setup tracking.
        LifecycleTracker.getInstance().logNarrative("Opened Search");

        // Configure the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ResourceIds.Drawables.homeIndicator);
        }

        // Setup Listview for section
        query = getIntent().getStringExtra("query");

        final ListView listView = (ListView) findViewById(ResourceIds.ViewIds.list);
        adapter = new ListingAdapter(this, getResources().getDisplayMetrics().density, "search");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both the cached result and the adapter item must be exactly Article (getClass,
                // not instanceof). Any other item type, and the load-more footer, ignore the tap.
                if (position < adapter.getCount() && ArticleCache.getInstance().searchResults.get(position).getClass() == Article.class && adapter.getItem(position).getClass() == Article.class) {
                    // Resolve article
                    Article article = adapter.getItem(position);

                    // The article screen gets only the ID and the source tag "search", not the
                    // Article object.
                    Intent intent = new Intent(view.getContext(), Activity_ArticleView.class);
                    intent.putExtra("articleID", article.id);
                    intent.putExtra("articleSource", "search");
                    startActivity(intent);
                    overridePendingTransition(ResourceIds.Anims.openEnter, ResourceIds.Anims.openExit);
                }
            }
        });

        // Load all the search results available.
        loadFirstPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up button simply finishes, returning to the previous screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
