package com.beldazo.zaq;

import static com.beldazo.zaq.AppDriver.idle;
import static com.beldazo.zaq.AppDriver.next;
import static com.beldazo.zaq.AppDriver.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldazo.zaq.camera.CameraMenuActivity;
import com.beldazo.zaq.chatactivity.ChatActivity;
import com.beldazo.zaq.messaging.FCMMessageHandler;
import com.beldazo.zaq.transfer.TransferActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUpHost();
    }

    @Test
    public void userOpensChatWithAdminCameraMenuAndTransfers() {
        MainActivity main = openMain("ana", "ana123");
        main.findViewById(R.id.messages_button).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("admin", chat.getStringExtra("Destiny"));
        assertEquals("ana", chat.getStringExtra("UserName"));

        main.findViewById(R.id.camera_button).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraMenuActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("admin", camera.getStringExtra("Destiny"));

        main.findViewById(R.id.transfer_button).performClick();
        ViewGroup transfers = next(main, TransferActivity.class).findViewById(android.R.id.content);
        assertEquals("Transferencias", ((TextView) transfers.getChildAt(0)).getText().toString());
    }

    @Test
    public void adminListMarksUnreadUsersRedrawsOnPushAndOpensTheTappedChat() {
        MainActivity main = openMain("admin", "admin123");
        ListView users = main.findViewById(R.id.user_list);
        assertEquals(3, users.getCount());
        assertFalse(marked(users, 1));

        Robolectric.buildService(FCMMessageHandler.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("Sender", "luis")));
        idle();
        assertTrue(marked(users, 1));
        assertFalse(marked(users, 0));

        users.performItemClick(null, 1, 0);
        ChatActivity chat = next(main, ChatActivity.class);
        assertEquals("luis", chat.getIntent().getStringExtra("Destiny"));
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("message_received"));
        idle();
        assertFalse(marked(users, 1));
    }

    @Test
    public void clickAfterFiveIdleMinutesLogsOut() {
        MainActivity main = openMain("ana", "ana123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        main.findViewById(R.id.messages_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("Su sesi\u00f3n ha caducado. Inicie sesi\u00f3n nuevamente!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutItemAndBackAskFirst() {
        MainActivity main = openMain("ana", "ana123");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.log_out));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** user_item_new_message has a background, user_item none. */
    private static boolean marked(ListView users, int position) {
        return users.getAdapter().getView(position, null, users).getBackground() != null;
    }
}
