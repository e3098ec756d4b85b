// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: pushes come from Google's
// servers, which the host (Robolectric) cannot reach, so the host hands a RemoteMessage to
// onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
