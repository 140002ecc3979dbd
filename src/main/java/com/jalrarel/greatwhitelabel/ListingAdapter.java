/*
 * Binds a mixed list of Article rows and advert entries to list row views, choosing per entry
 * between a standard row, a featured first row and one view type per advert. setItems rebuilds the
 * backing list, interleaving advert strings at the configured interval for "listing" lists and
 * stopping at the per-page limit for "search" lists, then tells the list to refresh. getView asks
 * getItemViewType for the row's type, reuses or inflates the matching layout through a ViewHolder
 * kept in a keyed tag, and then fills in text, fonts, colours and an asynchronously loaded
 * thumbnail, or loads the advert into a WebView. Every method reads the AppConfig settings map and
 * advert arrays and the ArticleCache singleton. Until setItems runs, the list is empty and no rows
 * are shown.
 */
package com.jalrarel.greatwhitelabel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ResourceIds.LayoutIds;
import ResourceIds.ViewIds;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The row shape depends on the view type: 0 is a standard article row, 1 is the featured first
 * row, and 2 and up are advert rows, one per configured advert.
 */
public class ListingAdapter extends BaseAdapter{
    /**
     * This is 2 plus the length of each advert array that is enabled. For example, a phone with 3
     * phone adverts gives 5.
     */
    private int viewTypeCount;
    private final Activity activity;
    /**
     * Holds Article objects and advert String entries, in display order. getItemViewType tells
     * them apart by their exact class.
     */
    private ArrayList items;
    /**
     * Advert view types start at 2, so they never clash with these two ids.
     */
    private static int standardType = 0;
    private static int featuredType = 1;
    private String listType;
    /**
     * Holds the values 2 to viewTypeCount-1. It is built only when an advert set is enabled and is
     * null otherwise.
     */
    private ArrayList advertViewTypes;
    private boolean hasPhoneAdverts;
    private boolean hasTabletAdverts;
    /**
     * Screen density factor used by dp() to scale thumbnail sizes.
     */
    private float density;
    
    /**
     * The cast truncates toward zero. For example, dp(33) at density 1.5 gives 49.5, which becomes
     * 49.
     */
    private int dp(float value)
    {
        // Convert a distance in dp (density-independent pixel) unit to
        // a distance in px (actual pixel) unit.
        return (int)(value * this.density);
    }

    /**
     * The cast throws ClassCastException if the position holds an advert String.
     */
    @Override
    public Article getItem(int i)
    {
        return (Article)this.items.get(i);
    }
    
    /**
     * The passed list is read element by element into this adapter's own list, so changes to the
     * caller's list later are not seen. listing_ads_interval must parse as an integer even for
     * search lists, or parseInt throws.
     */
    void setItems(ArrayList items)
    {
        int adInterval = Integer.parseInt( (String)AppConfig.getInstance().settings.get("listing_ads_interval") );
        
        // Clearing first makes each call replace the rows rather than append to them.
        this.items.clear();
        for ( int i = 0; i < items.size(); i++ ) {
            this.items.add(items.get(i));
            
            if ( this.listType.equals("listing") )
            {
                // Insert an advert after each nth item.
                if ( (this.hasPhoneAdverts || this.hasTabletAdverts) && ((i+1) % adInterval) == 0 )
                {
                    // (i+1) is an exact multiple of the interval here. With interval 5, the advert
                    // after the 5th article gets adNumber 0 and the one after the 10th gets
                    // adNumber 1.
                    int adNumber = (int)(((i+1) / adInterval) - 1);
                    
                    // The phone array wins when both sets are enabled. Once adNumber passes the
                    // array's length, no more adverts are inserted: with 2 phone adverts and
                    // interval 5, adverts follow the 5th and 10th articles but not the 15th.
                    if ( this.hasPhoneAdverts && adNumber < AppConfig.getInstance().phoneListingAds.length )
                        this.items.add( AppConfig.getInstance().phoneListingAds[adNumber] );
                    else if ( this.hasTabletAdverts && adNumber < AppConfig.getInstance().tabletListingAds.length )
                        this.items.add( AppConfig.getInstance().tabletListingAds[adNumber] );
                }
            }
            else if ( this.listType.equals("search") )
            {
                // Make sure we don't go over any search results per request limit!
                int limit = Integer.parseInt( (String)AppConfig.getInstance().settings.get("search_results_per_page") );
                // The article at index limit-1 is added before the break, so exactly limit items
                // remain. A limit of 0 or less means no cap.
                if ( limit > 0 && limit == (i+1) )
                    break;
            }
        }
        // Rows are redrawn only after this, so the list must not be read half-built.
        this.notifyDataSetChanged();
    }


    /**
     * If both isPhone and isTablet are true, both advert arrays add to the view type count.
     */
    ListingAdapter(Activity activity, float density, String listingType)
    {
        this.activity = activity;
        this.density = density;
        this.listType = listingType;
        this.hasPhoneAdverts = false;
        this.hasTabletAdverts = false;
        // Counts the standard and featured types before any advert types are added.
        this.viewTypeCount = 2;
        
        if ( ArticleCache.getInstance().isPhone && AppConfig.getInstance().phoneListingAds.length > 0 )
        {
            this.hasPhoneAdverts = true;
            this.viewTypeCount += AppConfig.getInstance().phoneListingAds.length;
        }
        if ( ArticleCache.getInstance().isTablet && AppConfig.getInstance().tabletListingAds.length > 0 )
        {
            this.hasTabletAdverts = true;
            this.viewTypeCount += AppConfig.getInstance().tabletListingAds.length;
        }
        
        if ( this.hasPhoneAdverts || this.hasTabletAdverts )
        {
            this.advertViewTypes = new ArrayList();
            
            // With 3 adverts this gives the list [2, 3, 4], one type per advert.
            for ( int i = 0; i < (viewTypeCount-2); i++ )
                this.advertViewTypes.add(2 + i);
        }
        
        // Starts empty, so getCount returns 0 until setItems is called.
        this.items = new ArrayList(0);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int i)
    {
        // The id is only the position, so it does not follow an article when setItems changes the
        // order.
        return i;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // An exact class match is used, so a subclass of Article would fall through to the final
        // standard return.
        if ( this.items.get(position).getClass() == Article.class )
        {
            // The listing_type setting must be present, because equals is called on it. Only
            // position 0 can become featured.
            String listingType = (String)AppConfig.getInstance().settings.get("listing_type");
            
            if ( listingType.equals("featured") && position == 0 )
            {
                // Uses index 0, which equals position in this branch.
                Article article = (Article)this.items.get(0);
                
                // These views and posts without a photo are never displayed as featured.
                if ( this.listType.equals("search") || this.listType.equals("favourites") || 
                        (this.listType.equals("listing") && article.thumbnailUrl.equals("")) || 
                        ArticleCache.getInstance().isLastPage() )
                    return this.standardType;
                
                // Only the first post can be displayed as featured.
                return this.featuredType;
            }
            // Any article row other than position 0 is standard.
            return this.standardType;
        }
        else if ( this.items.get(position).getClass() == String.class )
        {
            // Advert entries are stored as strings.
            int adInterval = Integer.parseInt( (String)AppConfig.getInstance().settings.get("listing_ads_interval") );
            // Each earlier advert pushes later rows down by one, so advert k sits at position N +
            // k(N+1) for interval N. With N=5, adverts sit at 5, 11 and 17, and (11-5)/6 gives 1.
            int adNumber = (int)((position-adInterval) / (adInterval+1));
            
            // Advert number k maps to view type 2 + k, so a recycled advert view is only handed
            // back for the same advert. This branch is reached only when an advert set is enabled,
            // because setItems adds String entries only then, and that is also the only case in
            // which advertViewTypes is built.
            return (int)(this.advertViewTypes.get(adNumber));
        }
        // Entries of any other class are drawn as standard rows.
        return this.standardType;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must stay below this count. A phone advert's type 2+adNumber does,
        // because adNumber is below the phone array's length.
        return this.viewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // holder stays null when the recycled view carries no tag for the row's type.
        ViewHolder holder = null;
        View view = convertView;
        int viewType = this.getItemViewType(position);
        
        // article is null for advert rows, and the article binding below is skipped for them.
        final Article article = (viewType == this.standardType || viewType == this.featuredType ? (Article)this.items.get(position) : null);
        
        // Tags are keyed by the layout id of the expected type. A recycled view from a different
        // type lacks that key, so a fresh view is inflated instead of a wrong holder being reused.
        if ( view != null )
        {
            if ( viewType == this.featuredType )
                holder = (ViewHolder)view.getTag( LayoutIds.featuredItem );
            else if ( viewType == this.standardType )
                holder = (ViewHolder)view.getTag( LayoutIds.standardItem );
            else if ( this.advertViewTypes.contains(viewType) )
                holder = (ViewHolder)view.getTag( LayoutIds.advertItem );
        }
        
        // Must create a new view if a holder wasn't found. This is either the "first" list load, or a change of view type.
        if ( view == null || holder == null )
        {
            // Check the view type and inflate the corresponding layout.
            if ( viewType == this.featuredType )
                view = this.activity.getLayoutInflater().inflate(LayoutIds.featuredItem, parent, false);
            else if ( viewType == this.standardType )
                view = this.activity.getLayoutInflater().inflate(LayoutIds.standardItem, parent, false);
            else if ( this.advertViewTypes.contains(viewType) )
                view = this.activity.getLayoutInflater().inflate(LayoutIds.advertItem, parent, false);

            /* Store all the references in the holder object. */
            holder = new ViewHolder();

            // findViewById returns null for children the layout lacks. Only the summary is
            // null-checked before use.
            if ( viewType == this.featuredType || viewType == this.standardType )
            {
                // This runs once per inflated view. Later binds reuse these references without
                // looking the children up again.
                holder.title = (TextView)(view != null ? view.findViewById(ViewIds.title) : null);
                holder.summary = (TextView)(view != null ? view.findViewById(ViewIds.summary) : null);
                holder.published = (TextView)(view != null ? view.findViewById(ViewIds.published) : null);
                holder.updated = (TextView)(view != null ? view.findViewById(ViewIds.updated) : null);
                holder.badge = (ImageView)(view != null ? view.findViewById(ViewIds.badge) : null);
                holder.thumbnail = (ImageView)(view != null ? view.findViewById(ViewIds.thumbnail) : null);
                holder.overlay = (ImageView)(view != null ? view.findViewById(ViewIds.overlay) : null);
                holder.progress = (ProgressBar)(view != null ? view.findViewById(ViewIds.progress) : null);
                
                // The two-line limit is set once here, and the ellipsis that goes with it is set
                // on every bind below.
                if ( holder.summary != null )
                    holder.summary.setMaxLines(2);
            }
            else if ( this.advertViewTypes.contains(viewType) )
                holder.adView = (WebView)(view != null ? view.findViewById(ViewIds.advert) : null);

            // The holder is stored under the same key that the lookup above reads, which is what
            // makes reuse work.
            if ( viewType == this.featuredType && view != null )
                view.setTag( LayoutIds.featuredItem, holder );
            else if ( viewType == this.standardType && view != null )
                view.setTag( LayoutIds.standardItem, holder );
            else if ( this.advertViewTypes.contains(viewType) && view != null )
                view.setTag( LayoutIds.advertItem, holder );
        }
        
        // Article binding runs only for the two article types. Advert rows go to the last branch.
        if ( viewType == this.standardType || viewType == this.featuredType )
        {
            if ( article != null )
            {
                /*
                 * Standard and featured list items.
                 */

                if ( holder.title != null )
                {
                    // The title view, when present, always gets this row's title, which overwrites
                    // text left on a recycled view.
                    holder.title.setText(article.title);
                    
                    // Custom font - bold.
                    if ( ((String)AppConfig.getInstance().settings.get("font_title_bold")).equals("") == false )
                    {
                        // A Typeface is loaded from assets on every bind. font_title_bold must be
                        // present, because equals is called on it.
                        Typeface t = Typeface.createFromAsset( this.activity.getAssets(), (String)AppConfig.getInstance().settings.get("font_title_bold") );
                        holder.title.setTypeface(t);
                    }
                }

                if ( holder.summary != null ) // The summary view may be missing from the layout.
                {
                    // Ensure ellipsis is always used on the abstract, this is required because we set a maximum number of lines.
                    holder.summary.setEllipsize( TextUtils.TruncateAt.END );
                    // The summary text is replaced on every bind, so a recycled row never shows an
                    // earlier article's abstract.
                    holder.summary.setText(article.summary);
                    
                    if ( ((String)AppConfig.getInstance().settings.get("font_body")).equals("") == false )
                    {
                        Typeface t = Typeface.createFromAsset( this.activity.getAssets(), (String)AppConfig.getInstance().settings.get("font_body") );
                        holder.summary.setTypeface(t);
                    }
                }

                // Non-empty featured text takes the place of the date line.
                if ( article.featuredText.equals("") == false )
                    holder.published.setText(article.featuredText);
                else {
                    // Calendar.getInstance uses the device's default time zone, so the printed day
                    // follows local time.
                    Calendar cal = Calendar.getInstance();
                    // date is in seconds.
                    cal.setTimeInMillis( article.date * 1000L );

                    // The pattern gives a two-digit day, the full month name and a four-digit
                    // year.
                    String relDate = DateFormat.format("dd MMMM yyyy", cal).toString();
                    holder.published.setText("Published " + relDate);
                }

                // Custom font - meta.
                    if ( ((String)AppConfig.getInstance().settings.get("font_meta")).equals("") == false )
                {
                    // The meta font is applied to the date line whether it shows a date or
                    // featured text.
                    holder.published.setTypeface( Typeface.createFromAsset(this.activity.getAssets(), (String)AppConfig.getInstance().settings.get("font_meta")) );
                }
                
                // Collapse the "updated" control when the article has no updated text.
                if ( article.updated.equals("") == false )
                {
                    // This branch restores the width and height but not the margins that the
                    // collapse branch set to zero.
                    holder.updated.setText(article.updated);
                    // A recycled row may hold the collapsed control: give it its size back.
                    holder.updated.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // Setting the width and height on the params object directly does not request
                    // a new layout by itself; the row's layout pass picks them up.
                    holder.updated.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    
                    // Custom font - meta.
                    if ( ((String)AppConfig.getInstance().settings.get("font_meta")).equals("") == false )
                    {
                        holder.updated.setTypeface( Typeface.createFromAsset(this.activity.getAssets(), (String)AppConfig.getInstance().settings.get("font_meta")) );
                    }
                } else {
                    // The parent of the updated view must be a LinearLayout or a RelativeLayout.
                    // Any other params class makes the cast in the catch block throw out of
                    // getView.
                    try {
                        // Try resizing the "updated" control.
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)holder.updated.getLayoutParams();
                        // Zero margins and zero size make the view take no space while staying in
                        // the layout.
                        layout.setMargins(0, 0, 0, 0);
                        layout.height = 0;
                        layout.width = 0;
                        // Handing the edited params back through setLayoutParams makes the view
                        // request a new layout.
                        holder.updated.setLayoutParams(layout);
                    } catch (Exception ex) {
                        // Not a LinearLayout, fall back to RelativeLayout parameters.
                        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)holder.updated.getLayoutParams();
                        // Same collapse as in the try block, this time on RelativeLayout params.
                        layout.setMargins(0, 0, 0, 0);
                        layout.height = 0;
                        layout.width = 0;
                        // Reapplies the edited RelativeLayout params so the collapse takes effect.
                        holder.updated.setLayoutParams(layout);
                    }
                }

                // Show/hide the overlay as required.
                if ( article.mediaCount == 0 )
                    holder.overlay.setAlpha(0.0f);
                else
                    holder.overlay.setAlpha(1.0f);

                // A centred gallery icon shows until the image arrives. The alpha is reset to 1
                // because a recycled row without a thumbnail may have set it to 0.
                if ( article.thumbnailUrl.equals("") == false )
                {
                    // CENTER keeps the placeholder icon at its own size. onLoadingComplete
                    // switches to CENTER_CROP once the real image arrives.
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                    holder.thumbnail.setImageResource( android.R.drawable.ic_menu_gallery );
                    holder.thumbnail.setAlpha(1.0f);
                    // The progress bar is shown again here; the load callback hides it on success.
                    holder.progress.setAlpha(1.0f);
                    
                    if ( viewType == this.standardType )
                    {
                        // In standard rows the thumbnail's parent must be a RelativeLayout.
                        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)holder.thumbnail.getLayoutParams();
                        layout.width = this.dp(120);
                        
                        // By default the height is 120 dp, the same as the width, so the thumbnail
                        // is square.
                        float aspectRatio = 120;
                        
                        if ( AppConfig.getInstance().settings.get("thumbnail_aspect_ratio") != null )
                        {
                            String value = (String)AppConfig.getInstance().settings.get("thumbnail_aspect_ratio");
                            float ratio;
                            
                            try
                            {
                                // A value such as "1,5" fails the first parse and is retried as
                                // "1.5". A value that fails both parses throws
                                // NumberFormatException.
                                ratio = Float.parseFloat(value);
                            } catch ( NumberFormatException e ) {
                                ratio = Float.parseFloat(value.replace(",", "."));
                            }

                            // A ratio of 1.5 gives 120 / 1.5 = 80 dp, which is 160 px at density
                            // 2. A ratio of 0 gives an infinite height before the int cast.
                            aspectRatio = 120 / ratio;
                        }

                        // The height is converted with dp(), like the width above.
                        layout.height = this.dp(aspectRatio);
                        holder.thumbnail.setLayoutParams(layout);
                        // The same params object is handed to the progress bar and the overlay, so
                        // all three take the same size.
                        holder.progress.setLayoutParams(layout);
                        // The overlay gets the same size so it covers the thumbnail exactly.
                        holder.overlay.setLayoutParams(layout);
                    }
                    else if ( viewType == this.featuredType )
                    {
                        // The featured thumbnail fills the row's width.
                        holder.thumbnail.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        // 300 is raw pixels, not converted with dp(). onLoadingComplete replaces
                        // it with WRAP_CONTENT for featured rows.
                        holder.thumbnail.getLayoutParams().height = 300;
                    }
                    
                    // The load is asynchronous, so the listener may run after this row has been
                    // recycled for another position.
                    ImageLoader.getInstance().displayImage(article.thumbnailUrl, holder.thumbnail, new ImageLoadingListener()
                    {
                            // Nothing is done on cancel, so the placeholder and progress bar stay
                            // as set above.
                            @Override
                            public void onLoadingCancelled(String imageUri, View imageView)
                            {

                            }
                            // Nothing extra is needed at start, since the placeholder and progress
                            // bar are already shown.
                            @Override
                            public void onLoadingStarted(String imageUri, View view)
                            {

                            }

                            // This callback runs only on a successful load.
                            @Override
                            public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                                // loadedView is the ImageView that was passed to displayImage, so
                                // the cast holds.
                                ImageView thumbnail = (ImageView)loadedView;
                                
                                // viewType is the captured value from the bind that started this
                                // load.
                                if ( viewType == featuredType )
                                    thumbnail.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                
                                // CENTER_CROP fills the thumbnail's bounds with the loaded image,
                                // trimming the edges.
                                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                // The progress bar is found through the thumbnail's parent, so it
                                // must be a sibling of the thumbnail.
                                View parent = (View)loadedView.getParent();
                                ProgressBar progress = (ProgressBar)parent.findViewById(ViewIds.progress);
                                // The bar is hidden by alpha only, so it keeps its space in the
                                // layout.
                                progress.setAlpha(0.0f);
                            }

                            // On failure, the gallery placeholder and progress bar stay visible.
                            @Override
                            public void onLoadingFailed(String imageUri, View failedView, FailReason failReason) {

                            }
                    });
                }
                else
                {
                    // No thumbnail for this article, collapse the image view so it does not take up space.
                    holder.thumbnail.getLayoutParams().width = 0;
                    // The height is left alone, because zero width alone collapses the image and
                    // the bar horizontally.
                    holder.progress.getLayoutParams().width = 0;
                    // Alpha 0 also hides them; the thumbnail branch above sets it back to 1.
                    holder.thumbnail.setAlpha(0.0f);
                    holder.progress.setAlpha(0.0f);
                }

                // ===========================
                // "Standard" items on listing.
                // ===========================

                if ( viewType == this.standardType )
                {
                    // Set up the configured colours.
                    
                    if ( article.featuredText.equals("") == false )
                    {
                        // Background.
                        if ( view != null )
                            view.setBackgroundColor( Color.parseColor((String)AppConfig.getInstance().settings.get("featured_post_background_color")) );

                        // Headline.
                        holder.title.setTextColor( Color.parseColor((String)AppConfig.getInstance().settings.get("featured_post_headline_color")) );

                        // Pubdate.
                        holder.published.setTextColor( Color.parseColor((String)AppConfig.getInstance().settings.get("featured_post_title_color")) );
                    }
                    else
                    {
                        // Background.
                        if ( view != null )
                        {
                            // The unread background is used only when pageIndex equals pageCount
                            // and searchTerms does not contain the article id. Otherwise the usual
                            // listing background is used.
                            if ( ArticleCache.getInstance().pageIndex != ArticleCache.getInstance().pageCount || ArticleCache.getInstance().searchTerms.contains(article.id) )
                                view.setBackgroundColor( Color.parseColor((String)AppConfig.getInstance().settings.get("listing_background_color")) );
                            else
                                view.setBackgroundColor( Color.parseColor((String)AppConfig.getInstance().settings.get("listing_unread_background_color")) );
                        }

                        // Headline.
                        holder.title.setTextColor( Color.parseColor((String)AppConfig.getInstance().settings.get("standard_listing_headline_color")) );

                        // Abstract.
                        holder.summary.setTextColor( Color.parseColor((String)AppConfig.getInstance().settings.get("standard_listing_abstract_color")) );

                        // Pubdate.
                        holder.published.setTextColor( Color.parseColor((String)AppConfig.getInstance().settings.get("standard_listing_pubdate_color")) );

                        // Updated text.
                        holder.updated.setTextColor( Color.parseColor((String)AppConfig.getInstance().settings.get("article_view_link_color")) );
                    }
                }
                
                // Conditionally hide items - we do this for all items.

                // Abstract.
                if ( (AppConfig.getInstance().settings.get("listing_hide_abstract") != null &&
                        ((String)(AppConfig.getInstance().settings.get("listing_hide_abstract"))).equals("yes"))
                        || article.featuredText.equals("") == false )
                {
                    // The abstract is hidden when listing_hide_abstract is "yes" or the article
                    // has featured text. Its parent must be a RelativeLayout.
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)holder.summary.getLayoutParams();
                    layout.setMargins(0, 0, 0, 0);
                    layout.height = 0;
                    // The margins stay zero on later binds, because the restore branch resets only
                    // the height.
                    holder.summary.setLayoutParams(layout);
                }
                else
                {
                    // A recycled row may hold a collapsed abstract: give it its height back.
                    holder.summary.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                
                // Publication date.
                if ( (AppConfig.getInstance().settings.get("listing_hide_date") != null &&
                        ((String)(AppConfig.getInstance().settings.get("listing_hide_date"))).equals("yes")) && article.featuredText.equals("") )
                {
                    // The date is hidden only for articles without featured text, so featured text
                    // always shows even with listing_hide_date set.
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)holder.published.getLayoutParams();
                    layout.setMargins(0, 0, 0, 0);
                    layout.height = 0;
                    // Reapplying the params makes the zero height take effect.
                    holder.published.setLayoutParams(layout);
                }
                else
                {
                    // Likewise for a collapsed date, so featured text shows on a recycled row.
                    holder.published.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                
                // Updated date.
                if ( AppConfig.getInstance().settings.get("listing_hide_updated") != null &&
                        ((String)(AppConfig.getInstance().settings.get("listing_hide_updated"))).equals("yes") )
                {
                    // There is no else branch here. When the setting is not "yes", the updated
                    // view's size comes from the article branch above.
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)holder.updated.getLayoutParams();
                    layout.setMargins(0, 0, 0, 0);
                    layout.height = 0;
                    // Reapplying the params makes the zero height take effect.
                    holder.updated.setLayoutParams(layout);
                }
                
                // GONE takes the badge out of the layout, while VISIBLE puts it back on a recycled
                // row.
                if ( article.speechkit.equals("") == false )
                    holder.badge.setVisibility(View.VISIBLE);
                else
                    holder.badge.setVisibility(View.GONE);
            }
        }
        else if ( this.advertViewTypes.contains(viewType) )
        {
            /*
             * Ad.
             *
             * "embed" ads are loaded as HTML, "url" ads are loaded from their URL.
             */
            
            int adInterval = Integer.parseInt( (String)AppConfig.getInstance().settings.get("listing_ads_interval") );
            // Same position-to-advert formula as getItemViewType, so the markup matches the row's
            // view type.
            int adNumber = (int)((position-adInterval) / (adInterval+1));
            
            // Any other ad_type value loads nothing, though the settings, clients and background
            // below are still applied.
            if ( ((String)AppConfig.getInstance().settings.get("ad_type")).equals("embed") )
            {
                // advertScript goes inside the head, ahead of the style block.
                String advertHTML = "<html><head>" + AppConfig.getInstance().advertScript;

                // The style removes all padding and margins and gives links and images the full
                // width on a black background.
                advertHTML += "<style type='text/css'>*, html{padding:0px;margin:0px;}body{background:#000;}a{background:#000;display:block;width:100%;overflow:hidden;position:relative;}img{background:#000;display:block;width:100%;}</style></head><body>";

                // The placeholder gets a new randomId value on every bind, not just once per
                // advert. The array is chosen as setItems chose it.
                if ( this.hasPhoneAdverts && adNumber < AppConfig.getInstance().phoneListingAds.length )
                    advertHTML += AppConfig.getInstance().phoneListingAds[adNumber].replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().randomId()));
                else
                    advertHTML += AppConfig.getInstance().tabletListingAds[adNumber].replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().randomId()));

                // Closes the document that the advert markup was placed inside.
                advertHTML += "</body></html>";

                // With a base URL the markup is not read as a URL, so '#' in the style stays text.
                holder.adView.loadDataWithBaseURL(null, advertHTML, "text/html", "UTF-8", null);
            }
            else if ( ((String)AppConfig.getInstance().settings.get("ad_type")).equals("url") )
            {
                // The URL comes from the same array and index as in the embed case.
                String advertUrl;
                
                // Like embed adverts above, URL adverts use the array that setItems chose.
                if ( this.hasPhoneAdverts && adNumber < AppConfig.getInstance().phoneListingAds.length )
                    advertUrl = AppConfig.getInstance().phoneListingAds[adNumber];
                else
                    advertUrl = AppConfig.getInstance().tabletListingAds[adNumber];

                // This loads the advert page directly, without the wrapper markup used for embed
                // adverts.
                holder.adView.loadUrl(advertUrl);
            }
            
            // A fresh pair of clients is attached on every bind, replacing those from the recycled
            // view's earlier advert.
            WebSettings settings = holder.adView.getSettings();
            if ( settings != null )
                settings.setJavaScriptEnabled(true);
            holder.adView.setWebChromeClient(new AdChromeClient(holder.adView));
            // The adapter's activity must be an Activity_Main, or this cast throws
            // ClassCastException.
            holder.adView.setWebViewClient(new AdWebViewClient( (Activity_Main)this.activity ));

            // The advert row gets the plain listing background, not the unread one.
            if ( view != null )
                view.setBackgroundColor( Color.parseColor((String)AppConfig.getInstance().settings.get("listing_background_color")) );
        }
        
        return view;
    }
    
    /**
     *
     * ADVERT WEB-VIEW - GENERIC CLASS.
     *
     */
    class AdWebViewClient extends WebViewClient
    {
        /**
         * Used to start the in-app web view activity when a link is tapped.
         */
        private Activity_Main activity;
        /**
         * This stays false until the first onPageFinished. A new client is made on every bind, so
         * the flag starts over with each advert load.
         */
        private boolean pageFinished = false;
        
        /**
         * The activity comes from getView's cast, so it is always an Activity_Main.
         */
        AdWebViewClient(Activity_Main activity)
        {
            this.activity = activity;
        }
        
        /**
         * Any finished page sets the flag, including a redirect, and it is never cleared.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // After this, link clicks are sent to the in-app web view instead of loading inside
            // the advert.
            this.pageFinished = true;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String  url)
        {
            // Before any page has finished, the default handling applies and the WebView loads the
            // URL itself.
            if ( !this.pageFinished )
            {
                // A bit of a hack - don't open URLs if the page is still loading.
                return super.shouldOverrideUrlLoading(view,url);
            }
            
            // Open links in the in-app web view.
            Intent intent = new Intent(this.activity, Activity_GenericWebView.class);
            // The empty content string, the url and the isAdvert flag are the extras
            // Activity_GenericWebView receives.
            intent.putExtra("content", "");
            intent.putExtra("url", url);
            intent.putExtra("isAdvert", true);
            this.activity.startActivity(intent);
            // Returning true tells the WebView the load was handled, so the advert stays on its
            // own page.
            return true;
        }
    }

    /**
     * Watches the advert page's console output for the advert's own status message.
     */
    class AdChromeClient extends WebChromeClient
    {
        /**
         * This is the advert view to hide, fixed when the client is created for that bind.
         */
        private WebView adView;

        /**
         * getView passes the holder's own WebView, so the client hides the same view it is
         * attached to.
         */
        AdChromeClient(WebView webView)
        {
            // The reference lets the console callback change this view's visibility.
            this.adView = webView;
        }

        /**
         * The advert page talks to the app only through console messages in the "advert_loaded:"
         * form.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage message)
        {
            // A message like "advert_loaded:0" leaves the view as it is.
            if ( message.message().startsWith("advert_loaded:") )
            {
                // A suffix that is not an integer makes parseInt throw NumberFormatException.
                if ( Integer.parseInt(message.message().replace("advert_loaded:", "")) == 1 )
                {
                    // The advert reported "advert_loaded:1", hide the web view.
                    this.adView.setVisibility(View.GONE);
                }
            }

            // Returning true marks every console message as handled, including ones that do not
            // match.
            return true;
        }
    }

    /**
     * Caches a row's child views so rebinding skips findViewById. The article fields stay null in
     * advert holders, and adView stays null in article holders.
     */
    private class ViewHolder
    {
        /**
         * Filled from the row layout in getView. It is null when the layout has no title view.
         */
        public TextView title;
        /**
         * The only child view that getView checks for null before binding text.
         */
        public TextView summary;
        /**
         * Shows either the featured text or the formatted date.
         */
        public TextView published;
        /**
         * Collapsed to zero size when the article has no updated text.
         */
        public TextView updated;
        /**
         * Shown or removed depending on the article's speechkit value.
         */
        public ImageView badge;
        /**
         * Also passed to the image loader, whose callback finds the progress bar through this
         * view's parent.
         */
        public ImageView thumbnail;
        /**
         * Hidden by alpha when the article has no media.
         */
        ImageView overlay;
        /**
         * Hidden by alpha once the thumbnail has loaded.
         */
        ProgressBar progress;
        /**
         * Set only for advert rows. Each bind attaches new clients to it and loads either markup
         * or a URL.
         */
        public WebView adView;
    }

}
