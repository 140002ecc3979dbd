/*
 * Serves the home-screen widget's list. The constructor keeps the article JSON string from the
 * intent, onCreate and onDataSetChanged parse it into a JSONArray, and getCount and getViewAt read
 * that array to build one row per article.
 */
package com.jalrarel.greatwhitelabel;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds the widget's rows from the widget feed that WidgetProvider put in the intent
 * ("articlesJSON": an array of objects with "a_id" and "a_headline"). Each row's fill-in intent
 * carries its article id for the splash screen.
 */
public class WidgetDataFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final String articlesJSON;
    /**
     * Starts empty, so getCount returns 0 before the first parse.
     */
    private JSONArray articles = new JSONArray();

    WidgetDataFactory(Context context, Intent intent) {
        this.context = context;
        this.articlesJSON = intent.getStringExtra("articlesJSON");
    }

    @Override
    public void onCreate() {
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        try {
            // Reparses the same string kept by the constructor, so the data changes only when a
            // new factory is built from a new intent. Text that fails to parse leaves an empty
            // list.
            articles = new JSONArray(articlesJSON);
        } catch (JSONException e) {
            articles = new JSONArray();
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return articles.length();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), ResourceIds.LayoutIds.widgetRow);
        // optString gives "" for a missing field. For example, {"a_id":"7","a_headline":"Budget"}
        // gives a row titled "Budget" whose click carries "7".
        row.setTextViewText(ResourceIds.ViewIds.widgetRowTitle, articles.optJSONObject(position).optString("a_headline"));

        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("com.example.newsapp.EXTRA_ARTICLE_ID", articles.optJSONObject(position).optString("a_id"));
        row.setOnClickFillInIntent(ResourceIds.ViewIds.widgetRowTitle, fillInIntent);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null asks the widget host to use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // The item ids are positions, which change whenever the list changes, so they are not
        // stable.
        return false;
    }
}
