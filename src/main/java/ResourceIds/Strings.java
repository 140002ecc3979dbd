/*
 * Gives the string resources camelCase names, so code need not refer to R.string directly.
 */
package ResourceIds;

import za.org.briraria.Polity.R;

/** String resources under the names the code uses. */
public final class Strings {
    public static final int narrativeApiKey = R.string.narrative_api_key;
    public static final int narrativeAccount = R.string.narrative_account;
    public static final int widgetFeedUrl = R.string.widget_feed_url;
}
