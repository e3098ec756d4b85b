/*
 * Drives FCMMessageHandler under Robolectric as though a push had arrived. setUp signs in as
 * admin, builds MainActivity from the intent that sign-in started and brings it to the resumed
 * state. It also registers a receiver that counts every local "message_received" broadcast. Each
 * test then passes a data map to the service through push and checks that count and the posted
 * notification. push reads back the Intent that the notification's content PendingIntent would
 * start, so the tests assert where a tap leads.
 */
package com.beldazo.zaq.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.beldazo.zaq.AppDriver;
import com.beldazo.zaq.LoginActivity;
import com.beldazo.zaq.MainActivity;
import com.beldazo.zaq.chatactivity.ChatActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FCMMessageHandlerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<MainActivity> main;
    /**
     * Incremented only by the receiver registered in setUp. JUnit makes a fresh instance for each
     * test, so the count starts at 0 every time.
     */
    private int broadcasts;

    @Before
    public void setUp() throws Exception {
        AppDriver.setUpHost();
        Intent signedIn = shadowOf(AppDriver.signIn("admin", "admin123")).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, signedIn).setup();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("message_received"));
    }

    @Test
    public void pushWithSenderBroadcastsAndNotifiesTowardsTheChatOrTheSignIn() {
        Intent opened = push(Collections.singletonMap("Sender", "luis"));
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("luis", opened.getStringExtra("Destiny"));
        assertEquals(1, broadcasts);
        assertNotNull(notifications.getNotificationChannel("1"));

        // push always reads notification id 1, so this check sees the second push only if its
        // notification replaces the first under that id.
        main.pause();
        opened = push(Collections.singletonMap("Sender", "ana"));
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, broadcasts);
    }

    @Test
    public void pushWithoutSenderDoesNothing() {
        push(Collections.singletonMap("Otro", "luis"));
        assertEquals(0, broadcasts);
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Delivers the push as the host does and returns what its notification opens. */
    private Intent push(Map<String, String> data) {
        Robolectric.buildService(FCMMessageHandler.class).create().get().onMessageReceived(new RemoteMessage(data));
        AppDriver.idle();
        // Returns null when no notification was posted. Otherwise it unwraps notification 1's
        // content PendingIntent to the Intent it would start.
        return shadowOf(notifications).size() == 0 ? null
                : shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
    }
}
