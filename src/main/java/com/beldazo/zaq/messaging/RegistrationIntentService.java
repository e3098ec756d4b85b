/*
 * Obtains the device's Firebase instance token on the service's worker thread and keeps it in two
 * places: the default SharedPreferences under FCM_TOKEN and the static LoginActivity.deviceToken,
 * which other code can read at once.
 */
package com.beldazo.zaq.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.firebase.iid.FirebaseInstanceId;
import com.beldazo.zaq.LoginActivity;
import com.beldazo.zaq.R;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Public preference key, so code reading the stored token uses the same name.
     */
    public static final String FCM_TOKEN = "FCMToken";

    /**
     * The system instantiates services through this no-argument constructor; TAG becomes the
     * worker thread's name.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    public RegistrationIntentService(String name) {
        super(name);

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        String senderId = getResources().getString(R.string.gcm_defaultSenderId);
        String token = instanceID.getToken();
        // apply writes the preference asynchronously, while the static field below is set
        // immediately.
        sharedPreferences.edit().putString(FCM_TOKEN, token).apply();
        LoginActivity.deviceToken = token;

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {

    }
}
