/*
 * Gives view ids and menu item ids camelCase names, so layouts, menus and code agree through one
 * class. Views and menu items share the single R.id space.
 */
package ResourceIds;

import za.org.briraria.Polity.R;

/** View and menu item ids under the names the code uses. */
public final class ViewIds {
    public static final int actionFavourite = R.id.actionFavourite;
    public static final int actionShare = R.id.actionShare;
    /**
     * onOptionsItemSelected compares an item's id with actionSearch and actionFavourites before it
     * treats the id as a static page number.
     */
    public static final int actionSearch = R.id.actionSearch;
    public static final int actionFavourites = R.id.actionFavourites;
    public static final int advert = R.id.advert;
    public static final int advertCountdown = R.id.advertCountdown;
    public static final int advertOpenButton = R.id.advertOpenButton;
    public static final int advertSkipButton = R.id.advertSkipButton;
    public static final int advertWebView = R.id.advertWebView;
    public static final int articleAuthor = R.id.articleAuthor;
    public static final int articleContents = R.id.articleContents;
    public static final int articleDate = R.id.articleDate;
    public static final int articleHeadline = R.id.articleHeadline;
    public static final int articleImage = R.id.articleImage;
    public static final int articleImageFade = R.id.articleImageFade;
    public static final int articleImageOverlay = R.id.articleImageOverlay;
    public static final int articleSubheadline = R.id.articleSubheadline;
    public static final int backgroundPanel = R.id.backgroundPanel;
    public static final int badge = R.id.badge;
    public static final int bottomAdView = R.id.bottomAdView;
    public static final int commentsView = R.id.commentsView;
    public static final int favouritesList = R.id.favouritesList;
    public static final int genericWebView = R.id.genericWebView;
    public static final int helpItem = R.id.helpItem;
    public static final int image = R.id.image;
    public static final int imageCaption = R.id.imageCaption;
    public static final int imageCaptionContainer = R.id.imageCaptionContainer;
    public static final int imagePanel = R.id.imagePanel;
    public static final int imageSource = R.id.imageSource;
    /**
     * The main screen's ListView. loadMore and loadMoreProgress are looked up through it because
     * they sit in its footer.
     */
    public static final int list = R.id.list;
    /**
     * loadMore and loadMoreProgress are swapped by alpha, so only one is visible while both keep
     * their space in the footer.
     */
    public static final int loadMore = R.id.loadMore;
    public static final int loadMoreProgress = R.id.loadMoreProgress;
    public static final int mediaOverlay = R.id.mediaOverlay;
    public static final int mediaThumbnail = R.id.mediaThumbnail;
    public static final int mediaThumbnailContainer = R.id.mediaThumbnailContainer;
    public static final int mediaVideo = R.id.mediaVideo;
    public static final int overlay = R.id.overlay;
    public static final int progress = R.id.progress;
    public static final int published = R.id.published;
    /**
     * The spinner that lists tab1_section_titles; choosing an entry changes the section shown.
     */
    public static final int sections = R.id.sections;
    public static final int summary = R.id.summary;
    public static final int thumbnail = R.id.thumbnail;
    public static final int title = R.id.title;
    public static final int topAdView = R.id.topAdView;
    public static final int updated = R.id.updated;
    public static final int widgetEmpty = R.id.widgetEmpty;
    public static final int widgetList = R.id.widgetList;
    public static final int widgetLoading = R.id.widgetLoading;
    public static final int widgetOpenApp = R.id.widgetOpenApp;
    public static final int widgetRefresh = R.id.widgetRefresh;
    /**
     * The click target of each widget row; its fill-in intent carries the article id.
     */
    public static final int widgetRowTitle = R.id.widgetRowTitle;
}
