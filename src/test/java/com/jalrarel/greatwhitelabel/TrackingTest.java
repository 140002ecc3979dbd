/*
 * Checks that loading a section sends one Google Analytics event once a tracking id is set, by
 * matching the line the stub tracker logs. The expected text follows the stub's map order of
 * category, action and label.
 */
package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Test
    public void eventReachesTheGoogleAnalyticsTrackerWhenConfigured() throws Exception {
        TestSupport.loadConfig("http://127.0.0.1:8765");
        AppConfig.getInstance().settings.put("google_analytics_id", "UA-1");
        ArticleCache.getInstance().currentSection = "Sport";
        LifecycleTracker.getInstance().context = RuntimeEnvironment.getApplication();
        LifecycleTracker.getInstance().trackSectionLoaded();
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(log -> log.msg.equals(
                "UA-1 {category=Polity Android Phone App, action=Loaded \"Sport\" news, label=Polity Android Phone App}")));
    }
}
