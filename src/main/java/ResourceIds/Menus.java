/*
 * Gives the menu resources camelCase names. main is inflated as the main screen's options menu,
 * and the static page items are added after it.
 */
package ResourceIds;

import za.org.briraria.Polity.R;

/** Menu resources under the names the code uses. */
public final class Menus {
    public static final int articleView = R.menu.article_view;
    public static final int favouritesMenu = R.menu.favourites_menu;
    public static final int main = R.menu.main_menu;
}
