/*
 * Gives the animation resources short camelCase names, so the rest of the code refers to
 * ResourceIds.Anims rather than R.anim. Each value is a generated resource id that is fixed at
 * build time.
 */
package ResourceIds;

import za.org.briraria.Polity.R;

/** Animation resources under the names the code uses. */
public final class Anims {
    public static final int closeEnter = R.anim.close_enter;
    public static final int closeExit = R.anim.close_exit;
    public static final int fadeIn = R.anim.fade_in;
    public static final int hold = R.anim.hold;
    public static final int loadingEnter = R.anim.loading_enter;
    public static final int loadingExit = R.anim.loading_exit;
    /**
     * openEnter and openExit are passed together to overridePendingTransition when the main list
     * opens an article.
     */
    public static final int openEnter = R.anim.open_enter;
    public static final int openExit = R.anim.open_exit;
    public static final int slideInArticle = R.anim.slide_in_article;
    public static final int slideInOverlay = R.anim.slide_in_overlay;
    public static final int slideOutArticle = R.anim.slide_out_article;
    public static final int slideOutOverlay = R.anim.slide_out_overlay;
}
