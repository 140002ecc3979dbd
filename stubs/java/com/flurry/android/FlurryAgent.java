// Stand-in for the Flurry analytics agent, which can't be had here: logs (android.util.Log) what it
// would send.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "Flurry";

    public static void logEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }

    public static class Builder {
        public void build(Context context, String apiKey) {
            // Only logs here; the real Builder.build initialises the Flurry agent with the key.
            Log.i(TAG, "built with key " + apiKey);
        }
    }
}
