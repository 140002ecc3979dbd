/*
 * Lists the favourite articles held in ArticleCache.favourites through a ListingAdapter. Tapping
 * an article opens Activity_ArticleView. A long press asks for confirmation, then toggles that
 * article out of the favourites and writes the cache. The adapter is refilled from the same list
 * on create, after each removal and on every resume, so changes made in other screens show on
 * return. The help menu and the empty-list toast depend on how many favourites there are when they
 * are built.
 */
package com.jalrarel.greatwhitelabel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class Activity_Favourites extends AppCompatActivity {
    /**
     * Assigned in onCreate before any listener or onResume can use it.
     */
    private ListingAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.favourites);

        //Analytics
        LifecycleTracker.getInstance().logNarrative("Opened Favourites");

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ResourceIds.Drawables.upIndicator);
        }
        
        ListView listView = (ListView) findViewById(ResourceIds.ViewIds.favouritesList);
        // "favourites" is the same source name later sent as "articleSource" to the article view.
        adapter = new ListingAdapter(this, getResources().getDisplayMetrics().density, "favourites");
        listView.setAdapter(adapter);

        // The adapter only redraws after notifyDataSetChanged, so every setItems here is followed
        // by one.
        adapter.setItems(ArticleCache.getInstance().favourites);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Only if an article
                if(adapter.getItem(position).getClass() == Article.class) {
                    //Open Article
                    Article target = adapter.getItem(position);

                    // Reached only when the tapped item's class is exactly Article; subclasses and
                    // any other item types in the list do nothing on tap.
                    Intent intent = new Intent(view.getContext(), Activity_ArticleView.class);
                    // The article view gets the article's id and the name of the list it came
                    // from, not the object itself.
                    intent.putExtra("articleID", target.id);
                    intent.putExtra("articleSource", "favourites");
                    startActivity(intent);

                    // Must follow startActivity to replace the default transition for this launch.
                    overridePendingTransition(ResourceIds.Anims.slideInArticle, ResourceIds.Anims.slideOutArticle);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                builder.setIconAttribute(android.R.attr.alertDialogIcon)
                       .setTitle("Remove article")
                       .setMessage("Are you sure you want to remove this article?")
                       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The adapter position is used as an index into ArticleCache.favourites,
                        // which is only correct because the adapter was filled from that same list
                        // in the same order.
                        if (position >= 0) {
                            //Remove from Favourites
                            ArticleCache.getInstance().toggleFavourite(ArticleCache.getInstance().favourites.get(position));

                            //Update adapter
                            adapter.setItems(ArticleCache.getInstance().favourites);
                            adapter.notifyDataSetChanged();
                        }

                        //Cache
                        ArticleCache.getInstance().writeCache();
                    }
                }).setNegativeButton("No", null);
                AlertDialog dialog = builder.create();
                dialog.show();

                // Dialog buttons exist only after show(), so they are coloured here;
                // Color.parseColor throws IllegalArgumentException if the setting is not a colour
                // string such as "#RRGGBB".
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor((String)AppConfig.getInstance().settings.get("standard_listing_headline_color")));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor((String)AppConfig.getInstance().settings.get("standard_listing_abstract_color")));

                // Returning true consumes the long press, so no normal tap fires afterwards and
                // the article does not open.
                return true;
            }
        });

        //No favourites yet
        if(ArticleCache.getInstance().favourites.size() == 0) {
            // Shown once per creation; an empty list reached later by removals shows no toast.
            Toast.makeText(this, "You have no favourite articles yet", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Checked only when the menu is built, so the help item can remain visible after the last
        // favourite has been removed.
        if(ArticleCache.getInstance().favourites.size() > 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(ResourceIds.Menus.favouritesMenu, menu);
        }

        // Returning true displays the menu, which is empty when there are no favourites.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Help Item
        if(item.getItemId() == ResourceIds.ViewIds.helpItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIconAttribute(android.R.attr.dialogIcon)
                   .setTitle("Favourites Help")
                   .setMessage("You can long tap on an item to remove it from your Favourites list")
                   .setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor((String)AppConfig.getInstance().settings.get("standard_listing_abstract_color")));

            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up favourites added or removed elsewhere, such as from the article view, while
        // this screen was in the background.
        adapter.setItems(ArticleCache.getInstance().favourites);
        adapter.notifyDataSetChanged();
    }
}
