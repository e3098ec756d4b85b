package com.beldazo.zaq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldazo.zaq.chatactivity.ChatActivity;
import com.beldazo.zaq.messaging.RegistrationIntentService;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import zaqmessenger.ZaqMessengerServer;

/**
 * Does the host's part for the tests and the start example: one stand-in server for the whole run,
 * requests answered before the main looper goes on, and the sign-in as a person does it.
 */
public final class AppDriver {

    public static ZaqMessengerServer server;
    public static Path mailFolder;

    private AppDriver() {
    }

    public static void setUpHost() throws Exception {
        if (server == null) {
            mailFolder = Files.createTempDirectory("zaq-mail");
            server = new ZaqMessengerServer(mailFolder);
            System.setProperty("zaq.server", server.start());
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test is a new start of the app: no receiver or screen is left from the test before.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        MainActivity.isActive = false;
        ChatActivity.isActive = false;
    }

    /** Launches the sign-in screen, runs the push registration that it started, then signs in. */
    public static LoginActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent registration = shadowOf(login).getNextStartedService();
        if (registration != null) {
            Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        }
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        return login;
    }

    public static MainActivity openMain(String user, String password) {
        return next(signIn(user, password), MainActivity.class);
    }

    /** Signs in and opens the chat with destiny as the main screen does: by its button or list. */
    public static ChatActivity openChat(String user, String password, String destiny) {
        MainActivity main = openMain(user, password);
        ListView users = main.findViewById(R.id.user_list);
        if (users.getCount() == 0) {
            main.findViewById(R.id.messages_button).performClick();
        } else {
            users.performItemClick(null, ((ArrayAdapter) users.getAdapter()).getPosition(destiny), 0);
        }
        return next(main, ChatActivity.class);
    }

    /** Starts the activity that the given one asked for last, as the host does; null if another. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent != null && type.getName().equals(intent.getComponent().getClassName())
                ? Robolectric.buildActivity(type, intent).setup().get() : null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android gives a text toast its view while the app targets SDK 29 or lower, as this one does;
     * Robolectric's own shadow gives none. Named in robolectric.properties.
     */
    @Implements(Toast.class)
    public static class TextToastShadow extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setId(android.R.id.message);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }
}
