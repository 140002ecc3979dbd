/*
 * Keeps the app's article data in one shared instance and loads it from the configured XML feeds
 * with AsyncHttpClient. The data is per-section article pages, fully fetched articles with their
 * fetch times, favourites and saved search terms. Each loader sets the loading flag before its
 * request, and the response handler clears it on the instance from getInstance before running the
 * caller's success or failure Runnable. Section loads and searches return at once while that flag
 * is set, and run neither callback. The persistent lists go to one serialized file in cacheDir and
 * come back from it, so cacheDir must be set before readCache or writeCache runs. The three
 * section lists are indexed in step with AppConfig's tab1SectionTitles, and the index is always
 * looked up through currentSection.
 */
package com.jalrarel.greatwhitelabel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serializable so that writeCache can store the whole object. Transient fields, such as the
 * loading flag, the search results and cacheDir, are left out of the file, and readCache copies
 * back only the list fields.
 */
public class ArticleCache implements Serializable {

    // The class's computed id before its fields were renamed, so cache files written earlier
    // still read.
    private static final long serialVersionUID = -7069281840926853971L;

    // Primary.
    transient private static ArticleCache _Instance = null;

    // Static tags.
    transient public String logTag = "GreatWhiteLabel";

    // Flags.
    boolean loaded = false; // Only set when reading from the cache file.
    boolean changed = false;
    /**
     * True from the moment a section, search or article request starts until its handler ends.
     * loadSectionPage and searchArticles will not start while it is set, but loadListing sets it
     * without checking it first.
     */
    transient boolean loading = false;
    transient boolean isPhone = false;
    transient boolean isTablet = false;

    // Specifics.
    transient String cacheDir;
    /**
     * Holds one ArrayList of Article per section title, in title order. loadSectionPage empties a
     * section's list for page 0 and appends each parsed item to it for every page.
     */
    ArrayList sectionItems = null;
    /**
     * Holds the last requested page number of each section, as an Integer, in title order.
     */
    ArrayList sectionPages = null;
    /**
     * Holds the time of each section's last fully parsed load, in seconds since the epoch.
     * Starting at 0 makes the first page -1 request always look older than five minutes.
     */
    private ArrayList sectionFetchTimes = null;
    /**
     * Entries are matched by id in toggleFavourite. Each entry is its own Article object, so when
     * listingItems.set swaps in a newer fetched copy, the entry here does not change.
     */
    ArrayList<Article> favourites = null; // List of Article.
    /**
     * Fully fetched articles, parallel by index to listingFetchTimes. The item handler replaces an
     * entry with the same id rather than adding a second one.
     */
    ArrayList<Article> listingItems = null; // List of Article.
    /**
     * Holds the fetch time in seconds, as a Long, for the listingItems entry at the same index.
     */
    private ArrayList listingFetchTimes = null;
    /**
     * Saved search terms, as Strings, kept sorted without regard to case and cut to the page size
     * by addSearchTerm.
     */
    ArrayList searchTerms = null;
    /**
     * Holds the results of the current search. Page 0 empties it and each page appends to it, and
     * it is never written to the cache file.
     */
    transient ArrayList searchResults = null;
    /**
     * Page number of the last search request made.
     */
    transient int searchPage;
    /**
     * Must equal one of tab1SectionTitles before a section or listing load, because its index
     * there picks the feed and the section lists. indexOf gives -1 for any other value.
     */
    transient String currentSection;
    public String message = "";
    /**
     * Filled from SharedPreferences by getInstance. It is serialized with the object, but
     * readCache does not copy it back from the file.
     */
    public int badgeNumber = 0;

    // Pagination.
    int pageIndex = -1;
    /**
     * Both pagination fields start at -1, so isLastPage reports true until one of them is changed.
     */
    int pageCount = -1;

    /**
     * On the first call, gives each section title an empty item list, page 0 and fetch time 0, so
     * the three section lists line up with tab1SectionTitles by index. Later calls return the same
     * object, which is why the response handlers reach shared state through this method. The badge
     * count is read from a private preferences file named from "GreatWhiteLabel - " and the
     * app_display_name setting.
     */
    public static ArticleCache getInstance() {

        if (_Instance == null) {
            _Instance = new ArticleCache();
            _Instance.sectionItems = new ArrayList(0);
            _Instance.sectionPages = new ArrayList(0);
            _Instance.sectionFetchTimes = new ArrayList(0);
            for (String pageTitle : AppConfig.getInstance().tab1SectionTitles) {
                _Instance.sectionItems.add(new ArrayList(0));
                _Instance.sectionPages.add(Integer.valueOf(0));
                _Instance.sectionFetchTimes.add(Long.valueOf(0L));
            }
            _Instance.loading = false;
            _Instance.searchResults = new ArrayList(0);
            _Instance.listingItems = new ArrayList(0);
            _Instance.listingFetchTimes = new ArrayList(0);
            _Instance.searchTerms = new ArrayList(0);
            _Instance.favourites = new ArrayList(0);
            // A new instance starts with badgeNumber 0, so this branch always runs and reads the
            // stored count.
            if (_Instance.badgeNumber == 0) {
                SharedPreferences sp = AppConfig.getInstance().context.getSharedPreferences("GreatWhiteLabel - " + ((String)AppConfig.getInstance().settings.get("app_display_name")), Context.MODE_PRIVATE);
                _Instance.badgeNumber = sp.getInt("badgeNumber", 0);
            }
        }

        return _Instance;
    }

    /**
     * Looks for an entry with the same id. If there is none, the article is appended and true is
     * returned; otherwise the first match is removed and false is returned. Every stored id must
     * be non-null, since equals is called on it. The list changes in memory only, with no write to
     * the cache file.
     */
    boolean toggleFavourite(Article a) {

        boolean added = true;
        for (Article fav : favourites) {
            if (fav.id.equals(a.id)) {
                added = false;
                break;
            }
        }
        if (added) {
            favourites.add(a);
        } else {
            // A second pass finds the position of the match the first loop saw. The index starts
            // at -1 and is raised before each check, so a match on the first entry gives 0.
            int index = -1;
            for (Article fav : favourites) {
                index ++;
                if (fav.id.equals(a.id)) {
                    break;
                }
            }
            favourites.remove(index);
        }

        return added;
    }

    /**
     * A term is added only when an equal String is not already stored; this check is
     * case-sensitive. All terms are then sorted ignoring case, only the first
     * tab1_articles_per_page are kept, and the cache is written. With a limit of 10 and ten stored
     * terms, an eleventh term that sorts last is cut off right after it is added. A term already
     * stored changes nothing and triggers no write.
     */
    void addSearchTerm(String term) {

        if (!searchTerms.contains(term)) {
            searchTerms.add(term);
            // The raw Comparator casts both sides to String, so every stored term must be a
            // String.
            Collections.sort(searchTerms, new Comparator(){
                public int compareStrings(String str1, String str2) {
                    return str1.compareToIgnoreCase(str2);
                }
                @Override
                public int compare(Object str1, Object str2) {
                    return compareStrings((String) str1, (String) str2);
                }
            });
            // Copies at most perPage terms into temp and then refills the same list, so the field
            // keeps its list object.
            ArrayList temp = new ArrayList();
            int perPage = Integer.parseInt((String)AppConfig.getInstance().settings.get("tab1_articles_per_page"));
            if (searchTerms.size() >= perPage) {
                for (int index = 0; index < perPage; index ++) {
                    temp.add(searchTerms.get(index));
                }
            } else {
                temp.addAll(searchTerms);
            }
            searchTerms.clear();
            searchTerms.addAll(temp);
            writeCache();
        }
    }

    /**
     * Compares for equality only, so a pageIndex past pageCount is not reported as the last page.
     */
    boolean isLastPage() {

        // Whether the current page is the last one.
        return pageIndex == pageCount;
    }

    /**
     * Puts the full article with this id into listingItems and then runs success. failure runs for
     * an empty or "0" id and for a failed or unparsable response. A non-numeric id makes
     * Integer.parseInt throw before either callback runs. A cached copy less than six hours old is
     * reused without a request, and the "favourites" type never sends one.
     */
    void loadListing(final String id, String type, final Runnable success, final Runnable failure) {

        if (id.equals("") || (Integer.parseInt(id) == 0)) {
            failure.run();
            return;
        }

        boolean fetch = true;
        Article matching = null;
        long fetchTime = 0;
        int index = -1;
        // Finds the cached article with this id. index then also points at its time in
        // listingFetchTimes.
        for (Object obj : listingItems) {
            index ++;
            Article a = (Article) obj;
            if (a.id.equals(id)) {
                // Article exists.
                matching = a;
                break;
            }
        }
        if (matching != null) {
            // Article exists.
            fetchTime = (Long)listingFetchTimes.get(index);
            // Ages are in seconds. Fetched at 1,000,000 and checked at 1,010,000 gives a delta of
            // 10,000, under the 21,600 of six hours, so the cached copy is used.
            long now = System.currentTimeMillis() / 1000L;
            long delta = now - fetchTime;
            if (delta < (60 * 60 * 6)) { // 6-hours.
                fetch = false;
            }
        }

        if (fetch) {
            String urlString = "";
            // Any type other than these three leaves urlString empty, so the request URL is the id
            // alone.
            switch (type) {
                case "favourites":
                    // Make sure to turn off the fetch flag so the article is not downloaded, but loaded from the cache.
                    fetch = false;
                    break;
                case "search":
                    urlString = (String) AppConfig.getInstance().settings.get("search_view_feed");
                    break;
                case "listing":
                    List<String> sections = Arrays.asList(AppConfig.getInstance().tab1SectionTitles);
                    int section = sections.indexOf(currentSection);
                    // The index of currentSection picks the article view feed, so currentSection
                    // must be one of the listed titles.
                    urlString = AppConfig.getInstance().tab1ArticleViewFeeds[section];
                    break;
            }
            if (fetch) {
                // Make sure the loading class variable is true as soon as possible to prevent double-loading.
                loading = true;
                // Something changed, so the listing should be loaded.
                urlString += id;
                AsyncHttpClient client = new AsyncHttpClient();
                // Lets the client retry a failed request up to three times.
                client.setMaxRetriesAndTimeout(3, 10);
                client.get(urlString,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                // Decodes the body with the platform's default charset.
                                String xml = new String(responseBody);
                                // Parse the XML feed.
                                String currentText = "";
                                Article currentArticle = null;
                                String currentTag = "";
                                try {
                                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                    XmlPullParser parser = factory.newPullParser();
                                    parser.setInput(new StringReader(xml));
                                    // The parser walks the event stream. A START_TAG records
                                    // currentTag and opens a new Article on "item". TEXT or CDATA
                                    // inside an open item goes to the field named by currentTag,
                                    // and the closing "item" tag stores the Article. Text is
                                    // trimmed here, unlike in the section and search parsers.
                                    // Repeating tags such as ai_resized add one list entry each,
                                    // in document order.
                                    int eventType = parser.next();
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        if (eventType == XmlPullParser.START_TAG) {
                                            String tagName = parser.getName();
                                            currentTag = tagName;
                                            if (tagName.equals("item")) {
                                                currentArticle = new Article();
                                            }
                                        } else if (eventType == XmlPullParser.CDSECT || eventType == XmlPullParser.TEXT) {
                                            currentText = parser.getText().trim();
                                            if (currentArticle != null) {
                                                switch (currentTag) {
                                                    case "a_id":
                                                        currentArticle.id = currentText;
                                                        break;
                                                    case "a_url":
                                                        currentArticle.link = currentText;
                                                        break;
                                                    case "a_headline":
                                                        currentArticle.title = currentText;
                                                        break;
                                                    case "a_sub_headline":
                                                        currentArticle.subtitle = currentText;
                                                        break;
                                                    case "a_abstract":
                                                        currentArticle.summary = currentText;
                                                        break;
                                                    case "a_publish_date":
                                                        // A non-numeric date throws and ends the parse in
                                                        // the catch below. Items stored before that point
                                                        // stay in listingItems.
                                                        currentArticle.date = Long.parseLong(currentText);
                                                        break;
                                                    case "a_updated":
                                                        currentArticle.updated = currentText;
                                                        break;
                                                    case "a_author":
                                                        currentArticle.author = currentText;
                                                        break;
                                                    case "a_thumbnail":
                                                        currentArticle.thumbnailUrl = currentText;
                                                        break;
                                                    case "a_content":
                                                        currentArticle.body = currentText;
                                                        break;
                                                    case "ai_resized":
                                                        currentArticle.images.add(currentText);
                                                        break;
                                                    case "ai_thumbnail":
                                                        currentArticle.thumbnailUrls.add(currentText);
                                                        break;
                                                    case "ai_caption":
                                                        currentArticle.imageCaptions.add(currentText);
                                                        break;
                                                    case "ai_source":
                                                        currentArticle.imageSources.add(currentText);
                                                        break;
                                                    case "aa_filename":
                                                        currentArticle.attachmentFilenames.add(currentText);
                                                        break;
                                                    case "aa_media_description":
                                                        currentArticle.attachmentMediaDescriptions.add(currentText);
                                                        break;
                                                    case "ai_media_resized":
                                                        currentArticle.mediaImages.add(currentText);
                                                        break;
                                                    case "ai_media_thumbnail":
                                                        currentArticle.altThumbnailUrls.add(currentText);
                                                        break;
                                                    case "aa_link":
                                                        currentArticle.attachments.add(currentText);
                                                        break;
                                                    case "aa_description":
                                                        currentArticle.attachmentNames.add(currentText);
                                                        break;
                                                    case "a_related_id":
                                                        currentArticle.relatedArticles.add(currentText);
                                                        break;
                                                    case "a_related_headline":
                                                        currentArticle.relatedTitles.add(currentText);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } else if (eventType == XmlPullParser.END_TAG) {
                                            if (currentArticle != null) {
                                                String tagName = parser.getName();
                                                if (tagName.equals("item")) {
                                                    // Each parsed item is kept with its own fetch
                                                    // time, in seconds, keeping listingItems and
                                                    // listingFetchTimes parallel. A stale entry with the
                                                    // same id is replaced in place, so the lookup at the
                                                    // top of this method finds the fresh copy.
                                                    long time = System.currentTimeMillis() / 1000L;
                                                    int old = -1;
                                                    // Finds the first stored entry with the same id. old
                                                    // stays -1 when there is none.
                                                    for (int i = 0; i < ArticleCache.getInstance().listingItems.size(); i++) {
                                                        if (ArticleCache.getInstance().listingItems.get(i).id.equals(currentArticle.id)) {
                                                            old = i;
                                                            break;
                                                        }
                                                    }
                                                    if (old == -1) {
                                                        ArticleCache.getInstance().listingItems.add(currentArticle);
                                                        ArticleCache.getInstance().listingFetchTimes.add(time);
                                                    } else {
                                                        ArticleCache.getInstance().listingItems.set(old, currentArticle);
                                                        ArticleCache.getInstance().listingFetchTimes.set(old, time);
                                                    }
                                                    currentArticle = null;
                                                } else {
                                                    // At this close, currentText still holds the last
                                                    // text read, which may belong to an earlier element
                                                    // when this one had none. A caption or source that
                                                    // had text already added it at its TEXT event.
                                                    if (currentTag.equals("ai_caption")) {
                                                        // Keep an empty entry for an empty caption.
                                                        if (currentText.equals("")) {
                                                            currentArticle.imageCaptions.add(currentText);
                                                        }
                                                    } else if (currentTag.equals("ai_source")) {
                                                        // Keep an empty entry for an empty source.
                                                        if (currentText.equals("")) {
                                                            currentArticle.imageSources.add(currentText);
                                                        }
                                                    }
                                                }
                                            }
                                            // Clearing currentTag makes the whitespace between
                                            // elements fall to the default case instead of
                                            // overwriting the last field.
                                            currentTag = "";
                                        }
                                        eventType = parser.next();
                                    }
                                } catch (Exception e) {
                                    // Error in parsing what is thought to be legitimate XML.
                                    ArticleCache.getInstance().loading = false;
                                    // The handler returns here, so success never runs after a
                                    // parse error.
                                    failure.run();
                                    return;
                                }
                                // Set "loading" to false so the process may continue.
                                ArticleCache.getInstance().loading = false;
                                // Do anything here only once the article has loaded.
                                success.run();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                // Set "loading" to false so the process may continue.
                                ArticleCache.getInstance().loading = false;
                                failure.run();
                            }
                        });
            }
        }
        // Reached at once for a fresh cached copy or the favourites type. When a request was sent,
        // fetch is still true here, and the handler runs the callback later instead.
        if (!fetch) {
            // We don't need to fetch anything new, let the calling method know that it should use the exisitng article summary.
            success.run();
        }
    }

    // CACHE METHODS

    void readCache() {
        // The file is named from app_display_name plus " Cache", lowercased with spaces turned to
        // underscores, so "My News" gives "my_news_cache" in cacheDir. Any read error, a missing
        // file included, leaves the current lists as they are.
        String filename = ((String)AppConfig.getInstance().settings.get("app_display_name")) + " Cache";
        File file = new File(cacheDir, filename.toLowerCase().replace(" ", "_"));
        FileInputStream fileInputStream = null;
        ObjectInputStream inputStream = null;
        ArticleCache ac = null;
        try {
            fileInputStream = new FileInputStream(file);
            inputStream = new ObjectInputStream(fileInputStream);
            ac = (ArticleCache)inputStream.readObject();
        } catch (Exception e) {
            // Problem with file reading, e.g. no cache file has been written yet.
            try {
                fileInputStream.close();
                inputStream.close();
            } catch (Exception f) {}
        } finally {
            // Closes whichever streams were opened, the object stream before the file stream.
            try {
                if (inputStream != null) inputStream.close();
                if (fileInputStream != null) fileInputStream.close();
            } catch (Exception e) {}
        }
        // Only the persistent lists are taken from the stored object, and a null list becomes an
        // empty one. transient fields and badgeNumber keep their current values.
        if (ac != null) {
            sectionItems = (ac.sectionItems == null ? new ArrayList() : ac.sectionItems);
            sectionPages = (ac.sectionPages == null ? new ArrayList() : ac.sectionPages);
            sectionFetchTimes = (ac.sectionFetchTimes == null ? new ArrayList() : ac.sectionFetchTimes);
            favourites = (ac.favourites == null ? new ArrayList() : ac.favourites);
            listingItems = (ac.listingItems == null ? new ArrayList() : ac.listingItems);
            listingFetchTimes = (ac.listingFetchTimes == null ? new ArrayList() : ac.listingFetchTimes);
            searchTerms = (ac.searchTerms == null ? new ArrayList() : ac.searchTerms);
        }
        // Set whether or not a file was read, and on the shared instance rather than on this
        // object.
        _Instance.loaded = true;
    }

    void writeCache() {
        // Serializes this whole object, without its transient fields, to the file readCache reads,
        // replacing what was there. If writing throws, the streams are closed and the partial file
        // is removed, so a later readCache finds no file rather than a broken one. A failed delete
        // is only logged.
        String filename = ((String)AppConfig.getInstance().settings.get("app_display_name")) + " Cache";
        File file = new File(cacheDir, filename.toLowerCase().replace(" ", "_"));
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream outputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            outputStream = new ObjectOutputStream(fileOutputStream);
            outputStream.writeObject(this);
        } catch (Exception e) {
            try {
                if (outputStream != null) outputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
                // Delete the file immediately after writing fails.
                boolean success = file.delete();
                if (!success) {
                    Log.v("GreatWhiteLabel Info", "Error in deleting file '" + filename + "'");
                }
            } catch (Exception f) {}
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (Exception e) {}
        }
    }

    // Section loading and searching.

    void loadSectionPage(int page, final Runnable success, final Runnable failure) {

        // Loads one page of the current section's feed. While another request runs, this returns
        // without running either callback, so the caller gets no answer at all.
        if (this.loading) {
            // Wait for the current request to finish.
            return;
        }

        // The page parameter is "page" when the cms setting is exactly "Preditor" and "mopage" for
        // any other value.
        boolean preditor = ((String)AppConfig.getInstance().settings.get("cms")).equals("Preditor");
        String pageParameter = "page";
        if (!preditor) {
            pageParameter = "mopage";
        }

        // Page -1 reloads the section only when its last full load is at least five minutes old.
        // Loaded at 5,000 and asked at 5,200 gives 200 seconds, under 300, so success runs with no
        // request. Asked at 5,400, the section is reloaded from page 0.
        if (page == -1) {
            List<String> sections = Arrays.asList(AppConfig.getInstance().tab1SectionTitles);
            int section = sections.indexOf(this.currentSection);
            long lastFetchTime = (Long)this.sectionFetchTimes.get(section);
            long now = System.currentTimeMillis() / 1000L;
            long delta = now - lastFetchTime;
            if (delta < (60 * 5)) { // 5 Minutes.
                success.run();
            } else {
                loadSectionPage(0, success, failure);
            }
        } else {
            // Page 0 starts the section over. Its page number goes to 0 and its article list is
            // emptied before the request, so the list stays empty while the first page loads, and
            // stays empty if that load fails.
            if (page == 0) {
                int section = Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(this.currentSection);
                this.sectionPages.set(section, 0);
                ((ArrayList) this.sectionItems.get(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(this.currentSection))).clear();
            }

            // Make sure to keep track of what page is being retrieved, but only if necessary.
            if (((Integer) this.sectionPages.get(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(this.currentSection))).intValue() != page) {
                this.sectionPages.set(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(this.currentSection), page);
            }
            // Make sure the loading class variable is true as soon as possible to prevent double-loading.
            loading = true;
            // The answer belongs to the section asked for, even when currentSection changes while
            // the request is in flight.
            final int requestSection = Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(this.currentSection);
            // Something changed, so the section should be loaded.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(3, 10);
            // The page is joined with "&", so each section feed URL must already carry a query
            // string. Page 2 on a Preditor feed adds "&page=2".
            client.get(AppConfig.getInstance().tab1SectionFeeds[Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(this.currentSection)] + "&" + pageParameter + "=" + page, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String xml = new String(responseBody);
                    // Parse the XML feed.
                    String currentText = "";
                    Article currentArticle = null;
                    String currentTag = "";
                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(xml));
                        int eventType = parser.next();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                String tagName = parser.getName();
                                currentTag = tagName;
                                if (tagName.equals("item")) {
                                    currentArticle = new Article();
                                }
                            } else if (eventType == XmlPullParser.CDSECT || eventType == XmlPullParser.TEXT) {
                                // Text here is not trimmed, and the count fields go through
                                // Integer.parseInt. A count with whitespace around it, or one that
                                // is not a number, throws and ends the parse in the catch.
                                currentText = parser.getText();
                                if (currentArticle != null) {
                                    switch (currentTag) {
                                        case "a_id":
                                            currentArticle.id = currentText;
                                            break;
                                        case "a_headline":
                                            currentArticle.title = currentText;
                                            break;
                                        case "a_abstract":
                                            currentArticle.summary = currentText;
                                            break;
                                        case "a_publish_date":
                                            currentArticle.date = Long.parseLong(currentText);
                                            break;
                                        case "a_updated":
                                            currentArticle.updated = currentText;
                                            break;
                                        case "a_author":
                                            currentArticle.author = currentText;
                                            break;
                                        case "a_thumbnail":
                                            currentArticle.thumbnailUrl = currentText;
                                            break;
                                        case "a_comment_count":
                                            currentArticle.commentCount = Integer.parseInt(currentText);
                                            break;
                                        case "a_media_count":
                                            currentArticle.mediaCount = Integer.parseInt(currentText);
                                            break;
                                        case "a_document_count":
                                            currentArticle.documentCount = Integer.parseInt(currentText);
                                            break;
                                        case "a_speechkit":
                                            currentArticle.speechkit = currentText;
                                            break;
                                        case "a_featured_title":
                                            currentArticle.featuredText = currentText;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (eventType == XmlPullParser.END_TAG) {
                                String tagName = parser.getName();
                                if (tagName.equals("item")) {
                                    if (currentArticle != null) {
                                        ((ArrayList) ArticleCache.getInstance().sectionItems.get(requestSection)).add(currentArticle);
                                        currentArticle = null;
                                    }
                                }
                                currentTag = "";
                            }
                            eventType = parser.next();
                        }
                    } catch (Exception e) {
                        // Error in parsing what is thought to be legitimate XML.
                        ArticleCache.getInstance().loading = false;
                        // After a parse error the fetch time is left as it was, and the articles
                        // parsed before the error stay in the section list.
                        failure.run();
                        return;
                    }
                    ArticleCache.getInstance().loading = false;
                    long time = System.currentTimeMillis() / 1000L;
                    // Recorded only after a complete parse, so a later page -1 check measures from
                    // the last load that fully parsed.
                    ArticleCache.getInstance().sectionFetchTimes.set(requestSection, time);
                    // Do anything here only once the section has loaded.
                    success.run();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // Set "loading" to false so the process may continue.
                    ArticleCache.getInstance().loading = false;
                    // A network error or time-out brings no body at all.
                    String xml = responseBody == null ? "" : new String(responseBody);
                    // The body, or an empty string, is logged under this object's log tag before
                    // failure runs.
                    Log.v(ArticleCache.this.logTag, xml);
                    failure.run();
                }
            });
        }
    }

    void searchArticles(final String query, int page, final Runnable success, final Runnable failure) {

        // Fetches one page of results for the query into searchResults. Like section loads, it
        // returns without any callback while another request runs.
        if (loading) {
            // Wait for the current request to finish.
            return;
        }

        boolean preditor = ((String)AppConfig.getInstance().settings.get("cms")).equals("Preditor");
        String pageParameter = "page";
        if (!preditor) {
            pageParameter = "mopage";
        }

        // Page -1 is treated as page 0, which empties earlier results. Any other page appends to
        // them.
        if (page == -1) {
            searchArticles(query, 0, success, failure);
        } else {
            if (page == 0) {
                this.searchPage = 0;
                searchResults.clear();
            }

            // Make sure to keep track of what page is being retrieved, but only if necessary.
            if (this.searchPage != page) {
                this.searchPage = page;
            }
            // Make sure the loading class variable is true as soon as possible to prevent double-loading.
            loading = true;
            // Load the requested page of search results.
            String url = "";
            try {
                // The query is URL-encoded as UTF-8 and the page is added with "&". The query
                // "rates & fees" on page 1 with a Preditor feed gives "rates+%26+fees&page=1"
                // after the search_feed prefix.
                url = (String) AppConfig.getInstance().settings.get("search_feed") + URLEncoder.encode(query, "UTF-8") + "&" + pageParameter + "=" + page;
            } catch (Exception e) {
                // Bad query, won't yield results.
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(3, 10);
            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String xml = new String(responseBody);
                    // Parse the XML feed.
                    String currentText = "";
                    Article currentArticle = null;
                    String currentTag = "";
                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(xml));
                        int eventType = parser.next();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                String tagName = parser.getName();
                                currentTag = tagName;
                                if (tagName.equals("item")) {
                                    currentArticle = new Article();
                                }
                            } else if (eventType == XmlPullParser.CDSECT || eventType == XmlPullParser.TEXT) {
                                // Parses the same way as a section page, without the speechkit and
                                // featured title fields. Nothing here records a fetch time or
                                // writes the cache.
                                currentText = parser.getText();
                                if (currentArticle != null) {
                                    switch (currentTag) {
                                        case "a_id":
                                            currentArticle.id = currentText;
                                            break;
                                        case "a_headline":
                                            currentArticle.title = currentText;
                                            break;
                                        case "a_abstract":
                                            currentArticle.summary = currentText;
                                            break;
                                        case "a_publish_date":
                                            currentArticle.date = Long.parseLong(currentText);
                                            break;
                                        case "a_updated":
                                            currentArticle.updated = currentText;
                                            break;
                                        case "a_author":
                                            currentArticle.author = currentText;
                                            break;
                                        case "a_thumbnail":
                                            currentArticle.thumbnailUrl = currentText;
                                            break;
                                        case "a_comment_count":
                                            currentArticle.commentCount = Integer.parseInt(currentText);
                                            break;
                                        case "a_media_count":
                                            currentArticle.mediaCount = Integer.parseInt(currentText);
                                            break;
                                        case "a_document_count":
                                            currentArticle.documentCount = Integer.parseInt(currentText);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (eventType == XmlPullParser.END_TAG) {
                                String tagName = parser.getName();
                                if (tagName.equals("item")) {
                                    if (currentArticle != null) {
                                        ArticleCache.getInstance().searchResults.add(currentArticle);
                                        currentArticle = null;
                                    }
                                }
                                currentTag = "";
                            }
                            eventType = parser.next();
                        }
                    } catch (Exception e) {
                        // Error in parsing what is thought to be legitimate XML.
                        ArticleCache.getInstance().loading = false;
                        failure.run();
                        return;
                    }
                    // Reached only after the whole body parsed, so success sees every result of
                    // this page in searchResults.
                    ArticleCache.getInstance().loading = false;
                    // Do anything here only once the results have loaded.
                    success.run();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // Set "loading" to false so the process may continue.
                    ArticleCache.getInstance().loading = false;
                    failure.run();
                }
            });
        }
    }
}
