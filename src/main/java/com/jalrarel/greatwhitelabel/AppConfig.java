/*
 * Loads the app's build settings once from the XML resource ConfigResources.configXml into a
 * shared string map, then derives arrays, font asset paths and an advert script from it. The
 * singleton is created lazily by getInstance, and initWithContext must attach a Context before
 * loadConfig runs, because loadConfig reads resources and assets through that context. While
 * parsing, loadConfig stores each element's text under its tag name, but turns the three font tags
 * into asset paths and display names. After parsing it splits several delimited settings into
 * arrays, reads the advert HTML asset and sets the page count on ArticleCache. It sets the loaded
 * flag last, so later calls do nothing.
 */
package com.jalrarel.greatwhitelabel;

import ResourceIds.ConfigResources;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * App configuration holder.
 *
 * <p>All build settings (feed lists, fonts, advert script etc.) are read once
 * from {@code ConfigResources.configXml} and cached as a singleton so the rest of the app can access them.</p>
 */
public class AppConfig implements Serializable {
    /**
     * The one shared instance, created on the first getInstance call and returned by every later
     * call.
     */
    private static AppConfig instance;

    /**
     * Keys are XML tag names, or derived font keys such as font_body_bold. Values are the element
     * text, or an empty string when an element has no text.
     */
    public HashMap<String, String> settings;
    String advertScript;
    Context context;
    /**
     * Becomes true only after loadConfig finishes. If loadConfig throws, it stays false and the
     * next call parses again.
     */
    boolean loaded;
    /**
     * Each static page array is split from its own pipe-delimited setting. An empty setting gives
     * a zero-length array.
     */
    String[] staticPageNames;
    String[] staticPageIds;
    String[] staticPageUrls;
    /**
     * Split from android_phone_listing_ads on the literal marker _mo_ad_. An empty setting gives a
     * zero-length array.
     */
    String[] phoneListingAds;
    String[] tab1ArticleViewFeeds;
    String[] tabletListingAds;
    String[] tab1SectionTitles;
    String[] tab1SectionFeeds;

    /**
     * On first use it sets up an empty settings map and marks the config as not loaded. Later
     * calls return that same object unchanged.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
            instance.settings = new HashMap<String, String>();
            instance.loaded = false;
        }
        return instance;
    }

    /**
     * Replaces the context on the shared instance. This must run before loadConfig, which reads
     * resources and assets through instance.context.
     */
    public static AppConfig initWithContext(Context context) {
        instance = getInstance();
        instance.context = context;
        return instance;
    }

    private AppConfig() {
    }

    int randomId() {
        return randomPositiveInt();
    }

    /**
     * nextInt(999999999) returns 0 to 999999998, so adding 1 gives a value from 1 to 999999999.
     */
    private int randomPositiveInt() {
        return new Random().nextInt(999999999) + 1;
    }

    /**
     * Every key read after the parse loop must appear in the XML: a missing key makes get return
     * null, and toString then throws NullPointerException. tab1_alert_section must hold integer
     * text, or parseInt throws NumberFormatException.
     */
    public void loadConfig() throws IOException, XmlPullParserException {
        if (loaded) {
            return;
        }

        XmlPullParser config = instance.context.getResources().getXml(ConfigResources.configXml);
        // Moves the parser past START_DOCUMENT, so the loop starts at the first real event.
        config.next();
        int eventType = config.getEventType();

        // currentTag is not cleared at end tags, so at each END_TAG it holds the name of the
        // element opened most recently.
        String currentTag = "";
        String textValue = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = config.getName();
                // textValue is reset at each start tag, so an element with no text is stored with
                // an empty string, not the text of the element before it.
                textValue = "";
            } else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
                // CDATA sections are also accepted as text. If there are several text events, the
                // last one before the end tag wins.
                textValue = config.getText();
            } else if (eventType == XmlPullParser.END_TAG && !currentTag.equals("")) {
                // Font tags get expanded into regular/bold asset paths and a display name; other tags are stored as-is
                int fontTag = -1;
                // Maps the three font tags to 0, 1 or 2; every other tag keeps fontTag at -1 and falls
                // to the default branch below.
                switch (currentTag) {
                    case "font_body":
                        fontTag = 0;
                        break;
                    case "font_title":
                        fontTag = 1;
                        break;
                    case "font_meta":
                        fontTag = 2;
                        break;
                }

                // fontTag 0, 1 or 2 picks the body, title or meta expansion. Each expansion writes
                // three keys: the regular asset path, the bold asset path and a display name.
                switch (fontTag) {
                    case 0:
                        // The match is exact and case-sensitive. For example, "georgia" gives
                        // fonts/Georgia.ttf, fonts/Georgia-Bold.ttf and "Georgia", while "Georgia"
                        // or any unknown name sets all three keys to empty strings.
                        switch (textValue) {
                            case "verdana":
                                settings.put("font_body", "fonts/Verdana.ttf");
                                settings.put("font_body_bold", "fonts/Verdana-Bold.ttf");
                                settings.put("font_body_content", "Verdana");
                                break;
                            case "georgia":
                                settings.put("font_body", "fonts/Georgia.ttf");
                                settings.put("font_body_bold", "fonts/Georgia-Bold.ttf");
                                settings.put("font_body_content", "Georgia");
                                break;
                            case "trebuchet ms":
                                settings.put("font_body", "fonts/Trebuchet-MS.ttf");
                                settings.put("font_body_bold", "fonts/Trebuchet-MS-Bold.ttf");
                                settings.put("font_body_content", "Trebuchet MS");
                                break;
                            case "arial":
                                settings.put("font_body", "fonts/Arial.ttf");
                                settings.put("font_body_bold", "fonts/Arial-Bold.ttf");
                                settings.put("font_body_content", "Arial");
                                break;
                            case "times new roman":
                                settings.put("font_body", "fonts/Times-New-Roman.ttf");
                                settings.put("font_body_bold", "fonts/Times-New-Roman-Bold.ttf");
                                settings.put("font_body_content", "Times New Roman");
                                break;
                            case "tahoma":
                                settings.put("font_body", "fonts/Tahoma.ttf");
                                settings.put("font_body_bold", "fonts/Tahoma-Bold.ttf");
                                settings.put("font_body_content", "Tahoma");
                                break;
                            default:
                                settings.put("font_body", "");
                                settings.put("font_body_bold", "");
                                settings.put("font_body_content", "");
                                break;
                        }
                        break;
                    case 1:
                        // The same six names as for font_body, written under the font_title keys.
                        switch (textValue) {
                            case "verdana":
                                settings.put("font_title", "fonts/Verdana.ttf");
                                settings.put("font_title_bold", "fonts/Verdana-Bold.ttf");
                                settings.put("font_title_content", "Verdana");
                                break;
                            case "georgia":
                                settings.put("font_title", "fonts/Georgia.ttf");
                                settings.put("font_title_bold", "fonts/Georgia-Bold.ttf");
                                settings.put("font_title_content", "Georgia");
                                break;
                            case "trebuchet ms":
                                settings.put("font_title", "fonts/Trebuchet-MS.ttf");
                                settings.put("font_title_bold", "fonts/Trebuchet-MS-Bold.ttf");
                                settings.put("font_title_content", "Trebuchet MS");
                                break;
                            case "arial":
                                settings.put("font_title", "fonts/Arial.ttf");
                                settings.put("font_title_bold", "fonts/Arial-Bold.ttf");
                                settings.put("font_title_content", "Arial");
                                break;
                            case "times new roman":
                                settings.put("font_title", "fonts/Times-New-Roman.ttf");
                                settings.put("font_title_bold", "fonts/Times-New-Roman-Bold.ttf");
                                settings.put("font_title_content", "Times New Roman");
                                break;
                            case "tahoma":
                                settings.put("font_title", "fonts/Tahoma.ttf");
                                settings.put("font_title_bold", "fonts/Tahoma-Bold.ttf");
                                settings.put("font_title_content", "Tahoma");
                                break;
                            default:
                                settings.put("font_title", "");
                                settings.put("font_title_bold", "");
                                settings.put("font_title_content", "");
                                break;
                        }
                        break;
                    case 2:
                        // The same six names as for font_body, written under the font_meta keys.
                        switch (textValue) {
                            case "verdana":
                                settings.put("font_meta", "fonts/Verdana.ttf");
                                settings.put("font_meta_bold", "fonts/Verdana-Bold.ttf");
                                settings.put("font_meta_content", "Verdana");
                                break;
                            case "georgia":
                                settings.put("font_meta", "fonts/Georgia.ttf");
                                settings.put("font_meta_bold", "fonts/Georgia-Bold.ttf");
                                settings.put("font_meta_content", "Georgia");
                                break;
                            case "trebuchet ms":
                                settings.put("font_meta", "fonts/Trebuchet-MS.ttf");
                                settings.put("font_meta_bold", "fonts/Trebuchet-MS-Bold.ttf");
                                settings.put("font_meta_content", "Trebuchet MS");
                                break;
                            case "arial":
                                settings.put("font_meta", "fonts/Arial.ttf");
                                settings.put("font_meta_bold", "fonts/Arial-Bold.ttf");
                                settings.put("font_meta_content", "Arial");
                                break;
                            case "times new roman":
                                settings.put("font_meta", "fonts/Times-New-Roman.ttf");
                                settings.put("font_meta_bold", "fonts/Times-New-Roman-Bold.ttf");
                                settings.put("font_meta_content", "Times New Roman");
                                break;
                            case "tahoma":
                                settings.put("font_meta", "fonts/Tahoma.ttf");
                                settings.put("font_meta_bold", "fonts/Tahoma-Bold.ttf");
                                settings.put("font_meta_content", "Tahoma");
                                break;
                            default:
                                settings.put("font_meta", "");
                                settings.put("font_meta_bold", "");
                                settings.put("font_meta_content", "");
                                break;
                        }
                        break;
                    default:
                        // Any tag that is not a font tag is stored unchanged under its own name.
                        settings.put(currentTag, textValue);
                        break;
                }
            }
            // Advances to the next event. The loop stops when the parser reports END_DOCUMENT.
            eventType = config.next();
        }

        InputStream inputStream = instance.context.getAssets().open("advert_js.html");
        // The buffer is sized from available(), and one read call fills it.
        byte[] buffer = new byte[inputStream.available()];
        // Only a return value of zero is logged, and the buffer is still turned into the script
        // afterwards.
        if (inputStream.read(buffer) == 0) {
            Log.v("GreatWhiteLabel Info", "Error in reading file 'advert_js.html'");
        }
        inputStream.close();
        // Decodes the bytes with the platform default charset, which is UTF-8 on Android.
        advertScript = new String(buffer);

        // With no limit, split drops trailing empty strings: "News|Sport|" gives ["News","Sport"].
        // An empty setting gives one empty string, [""], not an empty array.
        tab1SectionTitles = settings.get("tab1_section_titles").toString().split("\\|");

        tab1SectionFeeds = settings.get("tab1_section_feeds").toString().split("\\|");

        tab1ArticleViewFeeds = settings.get("tab1_article_view_feeds").toString().split("\\|");

        // A limit of -1 keeps trailing empty strings, so "a||" gives ["a","",""]. The equals check
        // turns an empty setting into a zero-length array instead of [""].
        staticPageNames = settings.get("static_page_names").toString().equals("") ? new String[0] : settings.get("static_page_names").toString().split("\\|", -1);
        staticPageIds = settings.get("static_page_ids").toString().equals("") ? new String[0] : settings.get("static_page_ids").toString().split("\\|", -1);
        staticPageUrls = settings.get("static_page_urls").toString().equals("") ? new String[0] : settings.get("static_page_urls").toString().split("\\|", -1);

        // "_mo_ad_" has no regex metacharacters, so it splits on that exact text: "x_mo_ad_y"
        // gives ["x","y"].
        phoneListingAds = settings.get("android_phone_listing_ads").toString().equals("") ? new String[0] : settings.get("android_phone_listing_ads").toString().split("_mo_ad_", -1);
        tabletListingAds = settings.get("android_tablet_listing_ads").toString().equals("") ? new String[0] : settings.get("android_tablet_listing_ads").toString().split("_mo_ad_", -1);

        // Writes straight to the shared ArticleCache singleton, so that cache gets its page count
        // from this config.
        ArticleCache.getInstance().pageCount = Integer.parseInt(settings.get("tab1_alert_section").toString());

        // Set last, so an exception at any earlier step leaves the config marked as not loaded.
        loaded = true;
    }
}
