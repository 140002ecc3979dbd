// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which can't be had here: an
// Android Service whose two callbacks the app's push-notification handler overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here ever calls these callbacks, unlike Firebase, whose service invokes them for each
 * delivered message and each new token.
 */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each push message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the device gets a new registration token. */
    public void onNewToken(String token) {
    }
}
