package com.jalrarel.greatwhitelabel;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.flurry.android.FlurryAgent;

import journal.JournalEntry;

import android.content.Context;
import android.util.Log;

/**
 * Singleton for tracking lifecycles.
 */
public class LifecycleTracker {

    /**
     * Lazily created singleton. Nothing in this class assigns context; until it is set elsewhere,
     * getInstance sets up no trackers.
     */
    private static LifecycleTracker instance;
    Context context;
    private Tracker tracker;
    private String appName;

    /**
     * Get the lifecycle tracker instance
     *
     * @return the shared tracker
     */
    public static LifecycleTracker getInstance() {
        if (instance == null) {
            instance = new LifecycleTracker();
        }

        // The GA tracker is built once, on the first call with a context and a non-empty ID.
        if(instance.context != null){
            // Create/check GoogleAnalytics tracker
            if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
                if (instance.tracker == null) {
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(instance.context);
                    instance.tracker = analytics.newTracker(AppConfig.getInstance().settings.get("google_analytics_id"));
                    instance.appName = AppConfig.getInstance().settings.get("app_display_name");
                    // isTablet is read only when the tracker is first built. It must already hold its
                    // final value, because later changes never update appName.
                    if (ArticleCache.getInstance().isTablet) {
                        instance.appName += " Android Tablet App";
                    } else {
                        instance.appName += " Android Phone App";
                    }
                }
            }

            // Create Flurry tracker
            if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
                // Unlike the GA tracker, this runs on every getInstance call once context is set
                // and the key is non-empty.
                new FlurryAgent.Builder().build(instance.context, AppConfig.getInstance().settings.get("android_flurry_api_key"));
            }
        }

        return instance;
    }

    /**
     * Track that the user opened an article.
     *
     * @param fromAlert is this from a notification
     */
    void trackArticleLoaded(boolean fromAlert) {
        String trackerString = "Loaded article";

        if (fromAlert) {
            trackerString = "Loaded article from notification";
        }

        // Send tracking to Google Analytics.
        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            // tracker is only assigned in getInstance, so this branch needs an earlier getInstance
            // call made with context set.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(appName)
                    .setAction(trackerString)
                    .setLabel(appName)
                    .build()
            );
        }

        // Send tracking to Flurry.
        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            // The Flurry event and the narrative carry the same label as the GA event.
            FlurryAgent.logEvent(trackerString);
        }

        logNarrative(trackerString);
    }

    /**
     * Track which news section the user opened.
     */
    void trackSectionLoaded() {
        // The section is wrapped in quotes, e.g. a section of Sport gives: Loaded "Sport" news.
        String trackerString = "Loaded \"" + ArticleCache.getInstance().currentSection + "\" news";

        // Send tracking to Google Analytics.
        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(appName)
                    .setAction(trackerString)
                    .setLabel(appName)
                    .build()
            );
        }
        // Send tracking to Flurry.
        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            FlurryAgent.logEvent(trackerString);
        }
        logNarrative(trackerString);
    }

    /**
     * Track that a media item was viewed.
     *
     * @param mediaName the media item's name
     */
    void trackMediaLoaded(String mediaName) {
        String trackerString = "Loaded media item: " + mediaName;

        // Send tracking to Google Analytics.
        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(appName)
                    .setAction(trackerString)
                    .setLabel(appName)
                    .build()
            );
        }
        // Send tracking to Flurry.
        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            FlurryAgent.logEvent(trackerString);
        }
        logNarrative(trackerString);
    }

    /**
     * Send a tracking narrative and log it.
     *
     * @param narrative content
     */
    void logNarrative(String narrative) {
        // Requires context to be set. The narrative is sent only when both resource strings are
        // non-empty, but it is always logged.
        String apiKey = context.getResources().getString(ResourceIds.Strings.narrativeApiKey);
        String account = context.getResources().getString(ResourceIds.Strings.narrativeAccount);

        if (!apiKey.equals("") && !account.equals("")) {
            JournalEntry.create(context, account, "example-journal", narrative, apiKey, true).send();
        }
        Log.v(ArticleCache.getInstance().logTag, "NARATIIVE: " + narrative);
    }

    /**
     * Track that the app started.
     */
    void trackAppStarted() {
        String trackerString = "App Started";

        // Send tracking to Google Analytics.
        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(appName)
                    .setAction(trackerString)
                    .setLabel(appName)
                    .build()
            );
        }
        // Start and stop pass context to Flurry and, unlike the other track methods, write no
        // narrative.
        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            // Send tracking to Flurry.
            FlurryAgent.onStartSession(context);
        }
    }

    /**
     * Track that the app stopped.
     */
    void trackAppStopped() {
        String trackerString = "App Stopped";

        // Send tracking to Google Analytics.
        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(appName)
                    .setAction(trackerString)
                    .setLabel(appName)
                    .build()
            );
        }
        // Send tracking to Flurry.
        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            FlurryAgent.onEndSession(context);
        }
    }
}
