/*
 * Gives the drawable resources camelCase names, so code need not refer to R.drawable directly.
 */
package ResourceIds;

import za.org.briraria.Polity.R;

/** Drawable resources under the names the code uses. */
public final class Drawables {
    public static final int actionBarIcon = R.drawable.action_bar_icon;
    public static final int favouriteOff = R.drawable.favourite_off;
    public static final int favouriteOn = R.drawable.favourite_on;
    public static final int homeIndicator = R.drawable.home_indicator;
    /**
     * The push service shows this as the small icon of its notifications, as PushTest checks.
     */
    public static final int notification = R.drawable.notification;
    public static final int playIcon = R.drawable.play_icon;
    public static final int upIndicator = R.drawable.up_indicator;
}
