/*
 * Gives the layout resources camelCase names. Each value is a generated id that is passed to
 * setContentView, inflate or RemoteViews.
 */
package ResourceIds;

import za.org.briraria.Polity.R;

/** Layout resources under the names the code uses. */
public final class LayoutIds {
    public static final int activityArticleView = R.layout.activity_article_view;
    public static final int activityLoading = R.layout.activity_loading;
    public static final int advertItem = R.layout.advert_item;
    public static final int articleMediaPlayer = R.layout.article_media_player;
    public static final int favourites = R.layout.favourites;
    public static final int featuredItem = R.layout.featured_item;
    public static final int fullLaunchAdvert = R.layout.full_launch_advert;
    public static final int genericWebView = R.layout.generic_web_view;
    /**
     * The main screen inflates this as the list footer, which holds the "more" button and its
     * progress view.
     */
    public static final int loadMoreFooter = R.layout.load_more_footer;
    public static final int loadingOverlay = R.layout.loading_overlay;
    /**
     * The main screen's content view, which must contain the list and sections views.
     */
    public static final int main = R.layout.main;
    public static final int searchResults = R.layout.search_results;
    public static final int singleImageView = R.layout.single_image_view;
    public static final int splashScreen = R.layout.splash_screen;
    public static final int standardItem = R.layout.standard_item;
    public static final int widget = R.layout.widget;
    /**
     * One widget list row, built by WidgetDataFactory for each article.
     */
    public static final int widgetRow = R.layout.widget_row;
}
