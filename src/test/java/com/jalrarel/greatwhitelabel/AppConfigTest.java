/*
 * Tests how AppConfig turns config settings into font asset paths and split lists. The first test
 * loads the shipped config. The second edits those settings, writes them into a new config XML
 * document and feeds it to a new AppConfig through a Resources override, so every case runs the
 * real parsing code. A known font name gives regular and bold asset paths plus a family name; an
 * unknown name gives empty strings.
 */
package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Compares the three values derived from one font setting: tag, tag_bold and tag_content.
     */
    private static void assertFont(AppConfig config, String tag, String regular, String bold, String content) {
        assertEquals(Arrays.asList(regular, bold, content),
                Arrays.asList(config.settings.get(tag), config.settings.get(tag + "_bold"), config.settings.get(tag + "_content")));
    }

    @Test
    public void shippedConfigGivesFontPathsSplitListsAndTheAdvertScript() throws Exception {
        AppConfig config = TestSupport.loadConfig("http://127.0.0.1:8765");
        assertFont(config, "font_body", "fonts/Arial.ttf", "fonts/Arial-Bold.ttf", "Arial");
        // Opening and closing the bold title asset fails if the derived path names no file in the
        // app's assets.
        RuntimeEnvironment.getApplication().getAssets().open(config.settings.get("font_title_bold")).close();
        assertArrayEquals(new String[] {"News", "Sport", "Business"}, config.tab1SectionTitles);
        // Static page ids and URLs line up by index: page 0 has only an id and page 1 only a URL,
        // which are the two cases the main menu handles.
        assertArrayEquals(new String[] {"101", ""}, config.staticPageIds);
        assertArrayEquals(new String[] {"", "mailto:editor@example.org?subject=Hello"}, config.staticPageUrls);
        assertEquals(0, config.phoneListingAds.length);
        assertTrue(config.advertScript.contains("advert_loaded:"));
        assertEquals(-1, ArticleCache.getInstance().pageCount);
    }

    private AppConfig load(Map<String, String> settings) throws Exception {
        StringBuilder xml = new StringBuilder("<config>");
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            // Derived keys such as font_body_bold match font_.*_.* and are left out, so loadConfig
            // derives them again; font_body has no underscore after "font_" and is kept.
            if (!setting.getKey().matches("font_.*_.*")) {
                // CDATA keeps values that contain markup, such as <b>A</b>, as plain text.
                xml.append('<').append(setting.getKey()).append("><![CDATA[").append(setting.getValue()).append("]]></").append(setting.getKey()).append('>');
            }
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml.append("</config>").toString()));
        // The proxy lets the plain pull parser pass as an XmlResourceParser by forwarding each
        // call to it.
        XmlResourceParser resourceParser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> method.invoke(parser, args));
        Context app = RuntimeEnvironment.getApplication();
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                return resourceParser;
            }
        };
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static instance left by earlier loads before initWithContext runs.
        instance.set(null, null);
        AppConfig config = AppConfig.initWithContext(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        config.loadConfig();
        return config;
    }

    @Test
    public void otherFontNamesAndListsAreSplit() throws Exception {
        AppConfig shipped = TestSupport.loadConfig("http://127.0.0.1:8765");
        // An unknown name such as comic sans gives empty strings for all three values. trebuchet
        // ms shows the space becoming a hyphen in the path, while the family name keeps the space.
        shipped.settings.put("font_body", "comic sans");
        shipped.settings.put("font_title", "georgia");
        shipped.settings.put("font_meta", "trebuchet ms");
        // The trailing separator adds no empty title, and _mo_ad_ separates the phone listing
        // adverts.
        shipped.settings.put("tab1_section_titles", "News|Sport|");
        shipped.settings.put("android_phone_listing_ads", "<b>A</b>_mo_ad_<b>B</b>");
        // An empty name list gives zero static pages, so the main menu adds no page items.
        shipped.settings.put("static_page_names", "");
        AppConfig config = load(shipped.settings);

        assertFont(config, "font_body", "", "", "");
        assertFont(config, "font_title", "fonts/Georgia.ttf", "fonts/Georgia-Bold.ttf", "Georgia");
        assertFont(config, "font_meta", "fonts/Trebuchet-MS.ttf", "fonts/Trebuchet-MS-Bold.ttf", "Trebuchet MS");
        assertArrayEquals(new String[] {"News", "Sport"}, config.tab1SectionTitles);
        assertArrayEquals(new String[] {"<b>A</b>", "<b>B</b>"}, config.phoneListingAds);
        assertEquals(0, config.staticPageNames.length);

        String[] tags = {"font_body", "font_title", "font_meta"};
        // Each supported name is tried in every font tag, and both its regular and bold paths must
        // load as typefaces from the app's assets.
        for (String name : new String[] {"verdana", "georgia", "trebuchet ms", "arial", "times new roman", "tahoma"}) {
            for (String tag : tags) {
                shipped.settings.put(tag, name);
            }
            AppConfig named = load(shipped.settings);
            for (String tag : tags) {
                Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), named.settings.get(tag));
                Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), named.settings.get(tag + "_bold"));
            }
        }
    }
}
