/*
 * Drives the main screen against a local feed server: startup loads the first section into the
 * list, the section spinner and the load-more control fetch further pages, taps and menu items
 * start other screens, and a pending notification message opens its article once. Each test builds
 * a fresh activity after setUp has reset the app's singletons and pointed the config at the
 * server. Assertions read both the views and ArticleCache's shared state. Started screens are
 * checked through Robolectric's queue of started intents rather than actually launched.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.TestSupport.await;
import static com.jalrarel.greatwhitelabel.TestSupport.feed;
import static com.jalrarel.greatwhitelabel.TestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Serves the bodies registered per path and query; a new one is made for each test and closed
     * in tearDown.
     */
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        TestSupport.loadConfig(server.base());
        // News page 0 has two items, only the first with a thumbnail on the server; Sport has
        // pages 0 and 1 with one item each, which the spinner and load-more test reads in turn.
        server.bodies.put("/section?name=News&page=0", feed(
                item("a_id", "1", "a_headline", "Water plan approved", "a_thumbnail", server.base() + "/1.png"),
                item("a_id", "2", "a_headline", "Bus routes start")));
        server.bodies.put("/section?name=Sport&page=0", feed(item("a_id", "3", "a_headline", "City wins the cup")));
        server.bodies.put("/section?name=Sport&page=1", feed(item("a_id", "4", "a_headline", "Marathon on Sunday")));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Inflates the row through the adapter with no recycled view and reads its title text, so it
     * works whether or not that row is on screen.
     */
    private static String headline(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(ResourceIds.ViewIds.title)).getText().toString();
    }

    /**
     * Depth-first search for the first EditText, used to reach the search dialog's input without
     * knowing its id; returns null when the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the list through the one-element array as well as returning the activity. Waiting
     * for more than one row means both News items have arrived.
     */
    private Activity_Main startMain(ListView[] list) throws InterruptedException {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        list[0] = main.findViewById(ResourceIds.ViewIds.list);
        await(() -> list[0].getAdapter().getCount() > 1);
        return main;
    }

    @Test
    public void firstSectionFillsTheListAndATapOpensTheArticle() throws Exception {
        ListView[] list = new ListView[1];
        Activity_Main main = startMain(list);
        assertEquals("News", ArticleCache.getInstance().currentSection);
        assertEquals("Water plan approved", headline(list[0], 0));
        assertEquals("Bus routes start", headline(list[0], 1));
        // The first load leaves the cache marked as changed.
        assertTrue(ArticleCache.getInstance().changed);

        // Drops intents queued during startup, so the next one read is the tap's.
        shadowOf(main).clearNextStartedActivities();
        list[0].performItemClick(list[0].getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_ArticleView.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("articleID"));
        assertEquals("listing", intent.getStringExtra("articleSource"));
        assertEquals(server.base() + "/1.png", intent.getStringExtra("articleThumbnail"));
    }

    @Test
    public void anotherSectionAndMoreLoadItsPages() throws Exception {
        ListView[] list = new ListView[1];
        Activity_Main main = startMain(list);
        Spinner sections = main.findViewById(ResourceIds.ViewIds.sections);
        // Position 1 is Sport, the second section; selecting it replaces the News rows with Sport
        // page 0.
        sections.setSelection(1);
        await(() -> "City wins the cup".equals(headline(list[0], 0)));
        assertEquals(1, ArticleCache.getInstance().pageIndex);

        list[0].findViewById(ResourceIds.ViewIds.loadMore).performClick();
        // A count of 3 with the page-1 item at position 1 means the new page is appended after
        // page 0, not put in its place.
        await(() -> list[0].getAdapter().getCount() == 3);
        assertEquals("Marathon on Sunday", headline(list[0], 1));
        // The sectionPages entry for section 1 now holds 1, the page just fetched.
        assertEquals(1, ArticleCache.getInstance().sectionPages.get(1));
    }

    @Test
    public void failingFeedShowsTheConnectionError() throws Exception {
        // No body is registered for any path, so the first section load cannot get its feed.
        server.bodies.clear();
        Robolectric.buildActivity(Activity_Main.class).setup();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("A connection error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensSearchFavouritesAndStaticPages() throws Exception {
        ListView[] list = new ListView[1];
        Activity_Main main = startMain(list);
        // A PopupMenu with no anchor serves only as a source of an empty Menu to pass to
        // onCreateOptionsMenu.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());

        // The search item shows an AlertDialog; the typed query goes out in the intent and is also
        // kept in the cache's search terms.
        main.onOptionsItemSelected(menu.findItem(ResourceIds.ViewIds.actionSearch));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("water");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted to the main looper before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_SearchResults.class.getName(), search.getComponent().getClassName());
        assertEquals("water", search.getStringExtra("query"));
        assertTrue(ArticleCache.getInstance().searchTerms.contains("water"));

        main.onOptionsItemSelected(menu.findItem(ResourceIds.ViewIds.actionFavourites));
        assertEquals(Activity_Favourites.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Items 2 and 3 are taken by position: the third opens article 101 in the article view,
        // the fourth opens a mailto URL in the generic web view.
        main.onOptionsItemSelected(menu.getItem(2));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_ArticleView.class.getName(), about.getComponent().getClassName());
        assertEquals("101", about.getStringExtra("articleID"));
        assertEquals("search", about.getStringExtra("articleSource"));

        main.onOptionsItemSelected(menu.getItem(3));
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_GenericWebView.class.getName(), contact.getComponent().getClassName());
        assertTrue(contact.getStringExtra("url").startsWith("mailto:"));
    }

    @Test
    public void pendingMessageOpensItsArticleOnce() throws Exception {
        // A message set before the activity starts stands for a pending notification and is read
        // during startup.
        ArticleCache.getInstance().message = "42";
        ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
        Activity_Main main = controller.get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("42", intent.getStringExtra("articleID"));
        assertTrue(intent.getBooleanExtra("openedFromNotification", false));
        // Clearing it to empty is what keeps the article from opening a second time below.
        assertEquals("", ArticleCache.getInstance().message);

        // Pausing and resuming must not open the article again.
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
