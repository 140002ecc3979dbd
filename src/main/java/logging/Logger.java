/*
 * Writes debug-level log lines under one fixed tag, after formatting the message with
 * String.format.
 */
package logging;

import android.util.Log;

/** Debug logging with String.format-style messages. */
public final class Logger {
    private static final String TAG = "GreatWhiteLabel";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
