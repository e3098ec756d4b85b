package com.beldazo.zaq;

import static com.beldazo.zaq.AppDriver.server;
import static com.beldazo.zaq.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUpHost();
    }

    @Test
    public void doneOnTheKeyboardSignsInAndRememberedUserFillsTheFieldNextTime() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.remember_user_checkbox)).setChecked(true);
        ((EditText) login.findViewById(R.id.email)).setText("marta");
        EditText password = login.findViewById(R.id.password);
        password.setText("marta123");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("marta", ((EditText) next.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void userAndAdminReachMainActivityWithTheirExtras() {
        Intent user = shadowOf(signIn("ana", "ana123")).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), user.getComponent().getClassName());
        assertFalse(user.getBooleanExtra("isAdmin", true));
        assertEquals("ana", user.getStringExtra("userName"));
        assertEquals("admin", user.getStringExtra("admin"));
        assertFalse(user.getStringExtra("token").isEmpty());

        Intent admin = shadowOf(signIn("admin", "admin123")).getNextStartedActivity();
        assertTrue(admin.getBooleanExtra("isAdmin", false));
        assertEquals(Arrays.asList("ana", "luis", "marta"), admin.getStringArrayListExtra("userNamesList"));
    }

    @Test
    public void pushTokenReachesTheServerAsDeviceToken() {
        signIn("luis", "luis123");
        String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("FCMToken", null);
        assertNotNull(token);
        assertEquals(token, LoginActivity.deviceToken);
        assertEquals(token, server.deviceTokenOf("luis"));
    }

    @Test
    public void refusedPasswordEmptyFieldAndNoNetworkAreToasted() throws Exception {
        LoginActivity login = signIn("ana", "mala");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Usuario o contrase\u00f1a incorrectos", ShadowToast.getTextOfLatestToast());

        // A refusal that carries no Token still shows the server's reason.
        Class<?> task = Class.forName(LoginActivity.class.getName() + "$LoginTask");
        Constructor<?> newTask = task.getDeclaredConstructor(LoginActivity.class);
        newTask.setAccessible(true);
        Method onPostExecute = task.getDeclaredMethod("onPostExecute", JSONObject.class);
        onPostExecute.setAccessible(true);
        onPostExecute.invoke(newTask.newInstance(login), new JSONObject().put("Status", 0).put("ErrorMsg", "Usuario bloqueado"));
        assertEquals("Usuario bloqueado", ShadowToast.getTextOfLatestToast());

        signIn("ana", "");
        assertEquals("Por favor ingrese usuario y contrase\u00f1a", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(shadowOf(signIn("ana", "ana123")).getNextStartedActivity());
        assertEquals("No hay conexi\u00f3n a internet", ShadowToast.getTextOfLatestToast());
    }
}
