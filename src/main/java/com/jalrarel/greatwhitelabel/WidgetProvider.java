package com.jalrarel.greatwhitelabel;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Home screen widget listing articles.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Each widget gets its own service intent, carrying its widget ID and the full response JSON.
     * WidgetService builds the list from that intent.
     */
    private RemoteViews buildRemoteViews(Context context, int widgetId, String response) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), ResourceIds.LayoutIds.widget);

        // Create an Intent for the widget service.
        Intent svcIntent = new Intent(context, WidgetService.class);

        // Add the app widget ID to the intent extras.
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Add data to view.
        svcIntent.putExtra("articlesJSON", response);
        // Extras alone don't tell intents apart: with the extras in its data, each widget and each
        // new feed gets its own list factory.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // Setup the remote adapter for the article list.
        widgetView.setRemoteAdapter(ResourceIds.ViewIds.widgetList, svcIntent);

        return widgetView;
    }

    /**
     * Shared by three cases: an empty array, unparsable JSON and a failed request. All of them
     * show the empty view with a refresh button.
     */
    private void showFallbackViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), ResourceIds.LayoutIds.widget);
            widgetView.setViewVisibility(ResourceIds.ViewIds.widgetList, View.GONE);
            widgetView.setViewVisibility(ResourceIds.ViewIds.widgetLoading, View.GONE);
            widgetView.setViewVisibility(ResourceIds.ViewIds.widgetEmpty, View.VISIBLE);
            widgetView.setViewVisibility(ResourceIds.ViewIds.widgetRefresh, View.VISIBLE);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, widgetView);
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        // Show the loading view on each widget
        for (int widgetId : appWidgetIds) {
            RemoteViews loadingView = new RemoteViews(context.getPackageName(), ResourceIds.LayoutIds.widget);
            loadingView.setViewVisibility(ResourceIds.ViewIds.widgetList, View.GONE);
            loadingView.setViewVisibility(ResourceIds.ViewIds.widgetLoading, View.VISIBLE);
            loadingView.setViewVisibility(ResourceIds.ViewIds.widgetEmpty, View.GONE);
            loadingView.setViewVisibility(ResourceIds.ViewIds.widgetRefresh, View.GONE);
            appWidgetManager.updateAppWidget(widgetId, loadingView);
        }

        // Make request to check articles and then build widget.
        AsyncHttpClient client = new AsyncHttpClient();
        // The callbacks run after onUpdate has returned. The request URL comes from a string
        // resource.
        client.get(context.getResources().getString(ResourceIds.Strings.widgetFeedUrl), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // new String(byte[]) decodes using the platform default charset.
                String responseString = new String(response);
                try {

                    // Parse the articles
                    JSONArray articles = new JSONArray(responseString);
                    // An empty array is treated like a parse failure.
                    if (articles.length() > 0) {
                        for (int widgetId : appWidgetIds) {
                            RemoteViews remoteView = buildRemoteViews(context, widgetId, responseString);
                            remoteView.setViewVisibility(ResourceIds.ViewIds.widgetList, View.VISIBLE);
                            remoteView.setViewVisibility(ResourceIds.ViewIds.widgetLoading, View.GONE);
                            remoteView.setViewVisibility(ResourceIds.ViewIds.widgetEmpty, View.GONE);
                            remoteView.setViewVisibility(ResourceIds.ViewIds.widgetRefresh, View.VISIBLE);

                            PendingIntent pendingIntent;
                            // Refresh re-broadcasts APPWIDGET_UPDATE with every ID from this
                            // update, so tapping one widget refreshes all of them.
                            Intent refreshIntent = new Intent(context, WidgetProvider.class);
                            refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                            // The widget ID as request code gives each widget its own PendingIntent,
                            // so a later update of other widgets leaves its IDs in place.
                            pendingIntent = PendingIntent.getBroadcast(context, widgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            remoteView.setOnClickPendingIntent(ResourceIds.ViewIds.widgetRefresh, pendingIntent);

                            Intent startAppIntent = new Intent(context, Activity_SplashScreen.class);
                            pendingIntent = PendingIntent.getActivity(context, 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // Set the PendingIntent template for the article.
                            remoteView.setOnClickPendingIntent(ResourceIds.ViewIds.widgetOpenApp, pendingIntent);
                            // The same launch intent serves both the open-app button and the list
                            // item template.
                            remoteView.setPendingIntentTemplate(ResourceIds.ViewIds.widgetList, pendingIntent);

                            appWidgetManager.updateAppWidget(widgetId, remoteView);
                        }
                    } else {
                        // Show no headlines view
                        showFallbackViews(context, appWidgetManager, appWidgetIds);
                    }

                } catch (JSONException e) {
                    // Show no headlines view
                    showFallbackViews(context, appWidgetManager, appWidgetIds);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Show no headlines view
                showFallbackViews(context, appWidgetManager, appWidgetIds);
            }
        });

        // Runs right away, before the response arrives.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
