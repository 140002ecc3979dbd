/*
 * Runs the home-screen widget against a local server: WidgetProvider.onUpdate fetches the headline
 * JSON and pushes RemoteViews through a capturing AppWidgetManager. The test inflates the pushed
 * views to read which panels show. The list rows come from WidgetService's factory, built from the
 * same JSON, and their click fill-in intents are read by reflection. The splash test checks that
 * the article id carried by such an intent opens that article.
 */
package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String HEADLINES = "[{\"a_id\":\"201\",\"a_headline\":\"Water plan\"},{\"a_id\":\"301\",\"a_headline\":\"City wins\"}]";
    private FeedServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every RemoteViews pushed, in order. update() waits on its size and reads from it by index,
     * so tests clear it between calls.
     */
    private final List<RemoteViews> updates = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        TestSupport.loadConfig(server.base());
        // A Resources whose widget feed URL string points at the test server; every other string
        // comes from the app's own resources.
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == ResourceIds.Strings.widgetFeedUrl ? server.base() + "/widget" : super.getString(id);
            }
        };
        // Gives the widget that Resources, so the provider fetches from the server without
        // touching the shipped string.
        context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Updates widgets from the feed and returns the visibility of list, loading, empty and refresh in the first. */
    private List<Integer> update(int... widgetIds) throws InterruptedException {
        // Built with no service behind it; it only collects the views passed to updateAppWidget.
        AppWidgetManager manager = new AppWidgetManager(app, null) {
            @Override
            public void updateAppWidget(int appWidgetId, RemoteViews views) {
                updates.add(views);
            }
        };
        new WidgetProvider().onUpdate(context, manager, widgetIds);
        // Each widget is expected to get two updates. With one id, index 1 is its second update.
        // With ids 7 and 8 the list holds four, and index 2 is read as the first widget's final
        // state.
        TestSupport.await(() -> updates.size() == 2 * widgetIds.length);
        View widget = updates.get(widgetIds.length).apply(app, new FrameLayout(app));
        List<Integer> visibility = new ArrayList<>();
        for (int id : new int[] {ResourceIds.ViewIds.widgetList, ResourceIds.ViewIds.widgetLoading, ResourceIds.ViewIds.widgetEmpty, ResourceIds.ViewIds.widgetRefresh}) {
            visibility.add(widget.findViewById(id).getVisibility());
        }
        return visibility;
    }

    @Test
    public void headlinesShowTheListAndEachRowOpensItsArticle() throws Exception {
        server.bodies.put("/widget", HEADLINES);
        assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE), update(7));

        // The factory gets the JSON directly through the intent extra, without the server.
        Intent service = new Intent(app, WidgetService.class).putExtra("articlesJSON", HEADLINES);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(service);
        factory.onCreate();
        assertEquals(2, factory.getCount());
        RemoteViews row = factory.getViewAt(1);
        assertEquals("City wins", ((TextView) row.apply(app, new FrameLayout(app))).getText().toString());
        Intent fillIn = new Intent();
        // RemoteViews keeps its actions in a hidden list; the click response's fill-in intent
        // carries the row's article id.
        for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        assertEquals("301", fillIn.getStringExtra("com.example.newsapp.EXTRA_ARTICLE_ID"));
    }

    /**
     * Finds the intent a RemoteViews set as the source of its list adapter, or null if it set
     * none.
     */
    private static Intent serviceIntent(RemoteViews views) {
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                return ReflectionHelpers.getField(action, "mIntent");
            }
        }
        return null;
    }

    @Test
    public void eachWidgetGetsItsOwnListService() throws Exception {
        server.bodies.put("/widget", HEADLINES);
        update(7, 8);
        // Updates 2 and 3 are the final views of the two widgets. filterEquals compares action,
        // data, type, class and categories but not extras, so the two intents must differ in one
        // of those for each widget to get its own factory.
        assertFalse(serviceIntent(updates.get(2)).filterEquals(serviceIntent(updates.get(3))));
    }

    @Test
    public void emptyBadOrFailedFeedShowsTheFallback() throws Exception {
        // In the order list, loading, empty, refresh: only the empty message and refresh show.
        List<Integer> fallback = List.of(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE);
        server.bodies.put("/widget", "[]");
        assertEquals(fallback, update(7));
        // Cleared so the next update reads its own views from the start of the list.
        updates.clear();
        server.bodies.put("/widget", "not json");
        assertEquals(fallback, update(7));
        updates.clear();
        // With no body registered the fetch fails, and the same fallback is expected.
        server.bodies.clear();
        assertEquals(fallback, update(7));
    }

    @Test
    public void splashStartedFromAWidgetRowOpensThatArticle() {
        ArticleCache.getInstance().changed = true;
        // Only create runs, so the article intent must already have been started during onCreate.
        Activity_SplashScreen splash = Robolectric.buildActivity(Activity_SplashScreen.class,
                new Intent(app, Activity_SplashScreen.class).putExtra("com.example.newsapp.EXTRA_ARTICLE_ID", "301")).create().get();
        Intent article = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity_ArticleView.class.getName(), article.getComponent().getClassName());
        assertEquals("301", article.getStringExtra("articleID"));
    }
}
