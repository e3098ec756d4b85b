package com.beldazo.zaq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beldazo.zaq.messaging.RegistrationIntentService;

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
