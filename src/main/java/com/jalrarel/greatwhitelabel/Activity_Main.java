/*
 * Runs the main screen: a spinner of section titles from AppConfig, a ListingAdapter list of that
 * section's articles, and a footer button that fetches the next page. All loading goes through the
 * shared ArticleCache singleton. loadSection stores the chosen section there, loadPage asks the
 * cache for a page, and onSectionLoaded reads the cached items back on the UI thread and restores
 * the saved scroll position. The options menu opens search, the favourites and one item per
 * configured static page. onResume opens any article id that is waiting in the cache.
 */
package com.jalrarel.greatwhitelabel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrarel.fcm.MyFirebaseMessagingService;

import java.util.ArrayList;

/**
 * Main screen: the sections of tab1_section_titles, the chosen section's articles with more pages,
 * and a menu to search, the favourites and the static pages.
 */
public class Activity_Main extends AppCompatActivity {

    /**
     * Saved scroll position, restored after each load so that "more" keeps the rows in place.
     */
    private ListingAdapter adapter;
    /**
     * Index of the first visible row when "more" was tapped; loadSection resets it to 0 so that a
     * new section opens at the top.
     */
    private int firstVisiblePosition;
    /**
     * That row's top edge relative to the list, in pixels. For example, it is -40 when the row is
     * scrolled 40 px up, and setSelectionFromTop(position, -40) puts the row back exactly.
     */
    private int topOffset;

    /**
     * Show an error.
     */
    private void showConnectionError() {
        Toast.makeText(getApplicationContext(), "A connection error occurred. Please try again.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Choose section i and show its articles, fetched again only when stale.
     */
    public void loadSection(int section) {
        // Both values live in the shared ArticleCache, so loadSectionPage and onSectionLoaded see
        // the same section. section must be a valid index into tab1SectionTitles, or this line
        // throws.
        ArticleCache.getInstance().currentSection = AppConfig.getInstance().tab1SectionTitles[section];
        ArticleCache.getInstance().pageIndex = section;
        firstVisiblePosition = 0;
        topOffset = 0;
        // -1 asks the cache for the first page and fetches it only when the stored copy is stale;
        // the "more" button passes explicit page numbers instead.
        loadPage(-1);
    }

    /**
     * Load a page of the current section.
     *
     * @param page page to load, -1 for the first page when stale
     */
    public void loadPage(int page) {
        // These are passed to loadSectionPage as its success and failure callbacks; they only
        // forward to onSectionLoaded and showConnectionError.
        Runnable success = new Runnable() {
            @Override
            public void run() {
                onSectionLoaded();
            }
        };
        Runnable failure = new Runnable() {
            @Override
            public void run() {
                showConnectionError();
            }
        };
        ArticleCache.getInstance().loadSectionPage(page, success, failure);
    }

    /**
     * Finish loading a section page
     */
    public void onSectionLoaded() {
        // The list is changed inside runOnUiThread because the success callback may not run on the
        // UI thread; when it does, the Runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView listView = (ListView) findViewById(ResourceIds.ViewIds.list);
                // sectionItems holds one list per section, indexed by the same pageIndex as
                // tab1SectionTitles.
                adapter.setItems((ArrayList) ArticleCache.getInstance().sectionItems.get(ArticleCache.getInstance().pageIndex));

                // Show the more button and hide the loader again.
                listView.findViewById(ResourceIds.ViewIds.loadMore).setAlpha(1);
                listView.findViewById(ResourceIds.ViewIds.loadMoreProgress).setAlpha(0);
                // Restores the position saved by the "more" click, or 0 and 0 after a section
                // change, so appended rows do not move the rows already in view.
                listView.setSelectionFromTop(firstVisiblePosition, topOffset);
            }
        });
        // This call is outside runOnUiThread, so it runs on the callback's own thread and may run
        // before the list updates.
        LifecycleTracker.getInstance().trackSectionLoaded();
    }

    /**
     * Open the pending article (from a notification, the launcher or the widget) once.
     */
    private void openPendingArticle() {
        // message holds an article id left by the push service, as PushTest shows; an empty string
        // means no article is waiting.
        if (!ArticleCache.getInstance().message.equals("")) {
            Intent intent = new Intent(this, Activity_ArticleView.class);
            intent.putExtra("articleID", ArticleCache.getInstance().message);
            intent.putExtra("articleSource", "search");
            intent.putExtra("openedFromNotification", true);
            // The id is cleared before startActivity, so the next onResume (for example, on return
            // from the article) does not open it again.
            ArticleCache.getInstance().message = "";
            startActivity(intent);
        }
    }

    private void askSearchQuery() {
        final EditText queryField = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Search")
                .setView(queryField)
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Whitespace is trimmed and an empty query does nothing. Otherwise the
                        // term is recorded with addSearchTerm, then passed to the results screen
                        // as "query".
                        String query = queryField.getText().toString().trim();
                        if (!query.equals("")) {
                            ArticleCache.getInstance().addSearchTerm(query);
                            Intent intent = new Intent(Activity_Main.this, Activity_SearchResults.class);
                            intent.putExtra("query", query);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because onStart and the load callbacks call the tracker after onCreate.
        LifecycleTracker.getInstance().context = getApplicationContext();
        // A later launch goes straight here from the splash screen.
        ArticleCache.getInstance().changed = true;
        // Zeroes the in-memory and stored unread badge counts and posts the saved token to the
        // reset URL, as PushTest checks.
        MyFirebaseMessagingService.resetBadgeCount(this);
        setContentView(ResourceIds.LayoutIds.main);

        final ListView listView = (ListView) findViewById(ResourceIds.ViewIds.list);
        adapter = new ListingAdapter(this, getResources().getDisplayMetrics().density, "listing");
        View footer = getLayoutInflater().inflate(ResourceIds.LayoutIds.loadMoreFooter, listView, false);
        // Color.parseColor throws IllegalArgumentException if the listing_background_color setting
        // is not a colour string it recognises.
        footer.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
        // The footer is added after all items, so its list position equals adapter.getCount().
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.findViewById(ResourceIds.ViewIds.loadMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing alpha swaps the button for the progress view without changing the
                // footer's height; onSectionLoaded swaps them back.
                listView.findViewById(ResourceIds.ViewIds.loadMore).setAlpha(0);
                listView.findViewById(ResourceIds.ViewIds.loadMoreProgress).setAlpha(1);

                // Save the position so onSectionLoaded can restore it.
                firstVisiblePosition = listView.getFirstVisiblePosition();
                View view = listView.getChildAt(0);
                // getChildAt(0) is the first visible row, or null when nothing is laid out; in
                // that case the offset is 0.
                topOffset = view != null ? view.getTop() : 0;

                int section = ArticleCache.getInstance().pageIndex;
                // Requests the page after the last one loaded for this section. For example, if
                // sectionPages holds 3 for this section, page 4 is requested.
                loadPage((Integer) ArticleCache.getInstance().sectionPages.get(section) + 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only article rows open: adverts and the footer are skipped.
                if (position < adapter.getCount() && adapter.getItemViewType(position) < 2) {
                    Article article = adapter.getItem(position);
                    Intent intent = new Intent(view.getContext(), Activity_ArticleView.class);
                    intent.putExtra("articleID", article.id);
                    intent.putExtra("articleSource", "listing");
                    intent.putExtra("articleThumbnail", article.thumbnailUrl);
                    startActivity(intent);
                    overridePendingTransition(ResourceIds.Anims.openEnter, ResourceIds.Anims.openExit);
                }
            }
        });

        Spinner sections = (Spinner) findViewById(ResourceIds.ViewIds.sections);
        // The spinner lists tab1SectionTitles in order, so its position is the same index that
        // loadSection uses.
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AppConfig.getInstance().tab1SectionTitles);
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sections.setAdapter(sectionAdapter);
        sections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the section already shown does nothing. This also skips the spinner's
                // first report of position 0, because loadSection(0) has already set pageIndex to
                // 0.
                if (position != ArticleCache.getInstance().pageIndex) {
                    loadSection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The first section is chosen at start.
        loadSection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, not only in onCreate, so an article id that arrives while this
        // screen exists opens when the screen returns to the front.
        openPendingArticle();
    }

    @Override
    public void onStart() {
        super.onStart();
        LifecycleTracker.getInstance().trackAppStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        LifecycleTracker.getInstance().trackAppStopped();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ResourceIds.Menus.main, menu);
        // One item per static page, with ids 1, 2, ...
        for (int i = 0; i < AppConfig.getInstance().staticPageNames.length; i++) {
            // Static page i gets item id i + 1; for example, the second page has id 2, and
            // onOptionsItemSelected subtracts 1 to get i back.
            menu.add(Menu.NONE, i + 1, Menu.NONE, AppConfig.getInstance().staticPageNames[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu resource ids are matched first. Any other id outside 1 to staticPageNames.length
        // fails the range check and goes to super.
        int page = item.getItemId() - 1;
        if (item.getItemId() == ResourceIds.ViewIds.actionSearch) {
            askSearchQuery();
            return true;
        } else if (item.getItemId() == ResourceIds.ViewIds.actionFavourites) {
            startActivity(new Intent(this, Activity_Favourites.class));
            return true;
        } else if (page >= 0 && page < AppConfig.getInstance().staticPageNames.length) {
            Intent intent;
            // A page with a URL opens in the generic web view with empty content; otherwise its
            // staticPageIds entry opens as an article.
            if (!AppConfig.getInstance().staticPageUrls[page].equals("")) {
                intent = new Intent(this, Activity_GenericWebView.class);
                intent.putExtra("url", AppConfig.getInstance().staticPageUrls[page]);
                intent.putExtra("content", "");
            } else {
                intent = new Intent(this, Activity_ArticleView.class);
                intent.putExtra("articleID", AppConfig.getInstance().staticPageIds[page]);
                intent.putExtra("articleSource", "search");
            }
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
