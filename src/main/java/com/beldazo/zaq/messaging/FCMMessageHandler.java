/*
 * Turns incoming Firebase data messages into an in-app update or a system notification. A message
 * with a Sender value marks that user as having new messages in MainActivity and sends a local
 * "message_received" broadcast. Which activity is in front then decides what follows. With
 * MainActivity in front, a notification opens the chat. With ChatActivity in front, no
 * notification is posted. Otherwise a notification opens the login screen. Both notification paths
 * create the channel first and post under one fixed id.
 */
package com.beldazo.zaq.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldazo.zaq.LoginActivity;
import com.beldazo.zaq.MainActivity;
import com.beldazo.zaq.R;
import com.beldazo.zaq.chatactivity.ChatActivity;

public class FCMMessageHandler extends FirebaseMessagingService {

    /**
     * Default notification sound; on Android 8 and later the channel's settings decide the sound
     * instead of this call.
     */
    private static final Uri alarmSound = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Every notification uses this id, so a new one replaces the one already shown instead of
     * stacking.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 1;
    /**
     * On Android 8 and later, a notification shows only if a channel with this id exists, so
     * createChannel makes it before each notification is posted.
     */
    private static final String CHANNEL_ID = "1";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data payload is read; a message without a Sender key is ignored.
        String username = remoteMessage.getData().get("Sender");

        if (username != null) {
            sendChatNotification(username);
        }

    }

    private void sendChatNotification(String username) {
        //Save user in MainActivity with new message
        MainActivity.addUserToNewMessages(username);
        Intent intent = new Intent("message_received");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

        //Notify with a shortcut to the chat if the MainActivity is at the front
        if (MainActivity.isActive) {
            setNotificationToChatActivity(username);
        }
        //Update messages if the ChatActivity is at the front
        else if (ChatActivity.isActive) {

            // No notification on this path; the open chat learns of the message through the same
            // local broadcast, which is sent a second time here.
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        } else {
            setNotificationToLoginActivity(username);
        }
    }

    private void setNotificationToChatActivity(String username) {

        Context context = getBaseContext();

        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("Destiny", username);
        intent.putExtra("isAdmin", LoginActivity.getIsAdmin());
        intent.putExtra("UserName", LoginActivity.getUsername());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so tapping opens the chat with the latest sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Tiene un nuevo mensaje de " + username)
                        .setContentText("Pulse para abrir la conversaci\u00f3n")
                        .setSound(alarmSound)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        createChannel(mNotificationManager);
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());
    }

    private void setNotificationToLoginActivity(String username) {
        Context context = getBaseContext();

        Intent intent = new Intent(context, LoginActivity.class);
        // This intent targets a different activity, so it yields a pending intent separate from
        // the chat one even though both use request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Tiene un nuevo mensaje de " + username)
                        .setContentText("Pulse para ingresar a la App")
                        .setSound(alarmSound)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        createChannel(mNotificationManager);
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Creating a channel that already exists adds nothing new, so this can run before every
     * notify; releases before Android 8 have no channels and skip it.
     */
    private void createChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Mensajes", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
