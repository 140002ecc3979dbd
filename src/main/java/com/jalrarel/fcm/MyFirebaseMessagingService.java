/*
 * Handles Firebase Cloud Messaging callbacks. An incoming message may carry a defaultArticleID,
 * which goes into the shared ArticleCache; if it also has a notification part, a system
 * notification is shown. A new token is posted to a configured server together with any different,
 * previously saved token. Only when the server's body is exactly "success" are the token and app
 * version code saved to preferences. resetBadgeCount zeroes the badge count locally and asks a
 * second configured URL to reset the unread count for the saved token. Every URL, parameter name
 * and credential comes from AppConfig settings, and all three preference accesses build the same
 * file name.
 */
package com.jalrarel.fcm;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrarel.greatwhitelabel.AppConfig;
import com.jalrarel.greatwhitelabel.ArticleCache;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import ResourceIds.Drawables;
import util.StreamUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Handle FCM messages here
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();

        // Read before the notification check, so data-only messages still update the cache; when
        // the key is absent the previous value stays.
        String defaultArticleID = data.get("defaultArticleID");
        if (defaultArticleID != null) {
            ArticleCache.getInstance().message = defaultArticleID;
        }

        RemoteMessage.Notification messageNotification = remoteMessage.getNotification();
        // A data-only message has no notification part, so there is nothing to show.
        if (messageNotification == null) {
            return;
        }

        // Title and body come straight from the notification payload, and auto-cancel removes the
        // notification once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id")
                .setContentTitle(messageNotification.getTitle())
                .setContentText(messageNotification.getBody())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(Drawables.notification)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Firebase calls this when a token is issued or rotated; the registration is only saved
        // later, after the server confirms.
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(final String token) {
        // Send new token to server
        SharedPreferences prefs = this.getSharedPreferences("GreatWhiteLabel - " + AppConfig.getInstance().settings.get("app_display_name"), Context.MODE_PRIVATE);
        String oldToken = prefs.getString("registrationID", "");
        // Only a genuinely different earlier token is reported as old. For example, stored "A" and
        // new "B" sends "A", while stored "B" and new "B" sends "".
        if (oldToken == null || oldToken.equals("") || oldToken.equals(token)) {
            oldToken = "";
        }

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams parameters = new RequestParams();
        // Parameter names are looked up in settings and cast to String, so each of these settings
        // must hold a String or the cast throws.
        parameters.put((String) AppConfig.getInstance().settings.get("notification_device_token_param"), token);
        parameters.put((String) AppConfig.getInstance().settings.get("notification_old_device_token_param"), oldToken);
        parameters.put((String) AppConfig.getInstance().settings.get("notification_device_type_param"), "Android");
        parameters.put((String) AppConfig.getInstance().settings.get("notification_username_param"), (String) AppConfig.getInstance().settings.get("notification_username"));
        parameters.put((String) AppConfig.getInstance().settings.get("notification_password_param"), (String) AppConfig.getInstance().settings.get("notification_password"));

        // The handler implements the interface directly, so the client's callbacks reach these
        // methods. getUseSynchronousMode returns false, and every callback except
        // onPreProcessResponse is empty.
        client.post((String) AppConfig.getInstance().settings.get("notification_url"), parameters, new ResponseHandlerInterface() {
            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendResponseMessage(HttpResponse response) {

            }

            @Override
            public void setRequestHeaders(Header[] headers) {

            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface handler, HttpResponse res) {
                try {
                    // Reads the whole response body as a string before the comparison below.
                    String returned = StreamUtils.readString(res.getEntity().getContent());

                    // The match is exact and case-sensitive, so "Success" or trailing whitespace
                    // leaves nothing saved, and the next refresh reports the earlier token again.
                    if (returned.equals("success")) {
                        saveRegistration(token);
                    }
                } catch (IOException ex) {

                }
            }

            @Override
            public void sendProgressMessage(int bytes, int totalsize) {

            }

            @Override
            public void sendFailureMessage(int statuscode, Header[] headers, byte[] response, Throwable error) {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface handler, HttpResponse res) {

            }

            @Override
            public void sendRetryMessage(int numattempt) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setRequestURI(URI uri) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendSuccessMessage(int statuscode, Header[] headers, byte[] response) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }

            @Override
            public void setUseSynchronousMode(boolean synchronous) {

            }
        });
    }

    // save registration data to device for future use
    private void saveRegistration(String token) {
        // Logs the display name and token under the cache's log tag before storing them.
        Log.v(ArticleCache.getInstance().logTag, "Register Device Token for " + AppConfig.getInstance().settings.get("app_display_name") + ": " + token);

        SharedPreferences prefs = this.getSharedPreferences("GreatWhiteLabel - " + AppConfig.getInstance().settings.get("app_display_name"), Context.MODE_PRIVATE);
        // Stored next to the token so the saved registration records the build it was made with.
        int appVersion = getVersionCode();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registrationID", token);
        editor.putInt("appVersion", appVersion);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    // get app version code from the package manager, 0 if unavailable
    private int getVersionCode() {
        // Stays 0 when the package lookup throws, because the catch leaves it unchanged.
        int appVersion = 0;

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (Exception ex) {

        }
        return appVersion;
    }

    /**
     * Static and given a Context so it can be called without a service instance. The local count
     * is zeroed before the request is sent, whatever the server replies.
     */
    public static void resetBadgeCount(Context context) {
        ArticleCache.getInstance().badgeNumber = 0;

        SharedPreferences prefs = context.getSharedPreferences("GreatWhiteLabel - " + AppConfig.getInstance().settings.get("app_display_name"), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("badgeNumber", 0);
        editor.apply();
        // Is "" when no registration was ever saved, and that empty token is still posted.
        final String token = prefs.getString("registrationID", "");

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams parameters = new RequestParams();
        parameters.put((String) AppConfig.getInstance().settings.get("notification_device_token_param"), token);

        // Every callback here is empty, so the server's reply is never checked.
        client.post((String) AppConfig.getInstance().settings.get("notification_reset_unread_count_url"), parameters, new ResponseHandlerInterface() {
            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendResponseMessage(HttpResponse response) {

            }

            @Override
            public void sendProgressMessage(int bytes, int totalsize) {

            }

            @Override
            public void setRequestHeaders(Header[] headers) {

            }

            @Override
            public void sendFailureMessage(int statuscode, Header[] headers, byte[] response, Throwable error) {

            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface handler, HttpResponse res) {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface handler, HttpResponse res) {

            }

            @Override
            public void sendRetryMessage(int numattempt) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setRequestURI(URI uri) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendSuccessMessage(int statuscode, Header[] headers, byte[] response) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }

            @Override
            public void setUseSynchronousMode(boolean synchronous) {

            }
        });
    }
}
