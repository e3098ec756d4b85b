package com.beldazo.zaq.chatactivity;

import static com.beldazo.zaq.AppDriver.idle;
import static com.beldazo.zaq.AppDriver.openChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldazo.zaq.AppDriver;
import com.beldazo.zaq.LoginActivity;
import com.beldazo.zaq.QueryUtils;
import com.beldazo.zaq.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUpHost();
    }

    @Test
    public void userAndAdminWriteToEachOtherAndSeeBothZaqs() {
        send(openChat("ana", "ana123", "admin"), "Hola admin");
        ChatActivity chat = openChat("admin", "admin123", "ana");
        send(chat, "Hola ana");

        int last = chat.adapter.getCount() - 1;
        assertEquals("Hola admin", text(row(chat, last - 1)));
        assertEquals("Hola ana", text(row(chat, last)));
        assertEquals(Gravity.START, gravity(row(chat, last - 1)));
        assertEquals(Gravity.END, gravity(row(chat, last)));
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_message)).getText().toString());
    }

    @Test
    public void imageZaqIsFetchedOnceThenDrawnFromTheCache() throws Exception {
        ChatActivity chat = openChat("luis", "luis123", "admin");
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        QueryUtils.sendChat(new JSONObject().put("Token", LoginActivity.getUserToken()).put("UsuarioNom", "admin")
                .put("FileBase64", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)));
        LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("message_received"));
        idle();

        int last = chat.adapter.getCount() - 1;
        assertTrue(chat.adapter.getItem(last).isImage());
        row(chat, last);
        idle();
        assertTrue(ChatActivity.hasImageBitmapSaved(chat.adapter.getItem(last).getText()));

        // Gone from the server, the image still shows: it is not asked for again.
        QueryUtils.deleteMessages(new JSONObject().put("Token", LoginActivity.getUserToken()).put("UsuarioNom", "admin"));
        View row = row(chat, last);
        idle();
        assertNotNull(((ImageView) row.findViewById(R.id.chat_image)).getDrawable());
        assertEquals(View.GONE, row.findViewById(R.id.chat_progress_bar).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteEmptiesTheConversation() {
        ChatActivity chat = openChat("marta", "marta123", "admin");
        send(chat, "Borrame");
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.delete_chat));
        idle();
        assertEquals(0, chat.adapter.getCount());

        LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("message_received"));
        idle();
        assertEquals(0, chat.adapter.getCount());
    }

    @Test
    public void refusedCallIsToasted() {
        AppDriver.openMain("ana", "ana123");
        Intent outsider = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("Destiny", "pedro").putExtra("UserName", "ana");
        Robolectric.buildActivity(ChatActivity.class, outsider).setup();
        idle();
        assertEquals("El usuario pedro no pertenece a su grupo", ShadowToast.getTextOfLatestToast());
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
        idle();
    }

    private static View row(ChatActivity chat, int position) {
        return chat.adapter.getView(position, null, (ListView) chat.findViewById(R.id.chat_list));
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.chat_text)).getText().toString();
    }

    /** chat_item_self stands at the end of the row, chat_item at the start. */
    private static int gravity(View row) {
        return ((LinearLayout) row).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }
}
