/*
 * Collects a username and password, posts them with a device token through QueryUtils.attemptLogin
 * on a background AsyncTask, and on a Status of 1 opens MainActivity with the user's role and
 * group data as extras. The username, admin flag and session token are kept in static fields so
 * other screens can read them through the static getters after a login. The remembered username
 * and the token persist in this activity's private preferences. onCreate must run before
 * getUserToken, because it is what assigns the static settings. The progress bar and sign-in
 * button are swapped so only one is visible while a request is in flight.
 */
package com.beldazo.zaq;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.beldazo.zaq.messaging.RegistrationIntentService;
import com.beldazo.zaq.utils.HttpRequester;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, HttpRequester {

    private EditText usernameView;
    private EditText passwordView;
    private Button signInButton;
    /**
     * Static so getUserToken can read it without an instance; it stays null until the first
     * onCreate.
     */
    private static SharedPreferences settings;
    private ProgressBar progressBar;
    private CheckBox checkBox;
    private static final String USERNAME = "Username";
    /**
     * Last token read from a login response; getUserToken returns it only when the preferences
     * hold no "Token" entry.
     */
    private static String token;
    private static String username;
    private static boolean isAdmin;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Sent as "DeviceToken" in the login body; if it is still null at that point, JSONObject.put
     * drops the key from the request.
     */
    public static String deviceToken;

    public static String getUsername() {
        return username;
    }

    public static boolean getIsAdmin() {
        return isAdmin;
    }

    /**
     * Prefers the persisted token and falls back to the static field, so a token saved by an
     * earlier login is still returned after a process restart. Requires onCreate to have run so
     * settings is assigned.
     */
    public static String getUserToken() {
        return settings.getString("Token", token);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        checkBox = findViewById(R.id.remember_user_checkbox);
        usernameView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        signInButton = findViewById(R.id.email_sign_in_button);
        progressBar = findViewById(R.id.login_progress);
        // getPreferences gives a preferences file private to this activity, so MainActivity's
        // stored data lives in a separate file.
        settings = getPreferences(MODE_PRIVATE);

        String username = settings.getString(USERNAME, "");
        usernameView.setText(username);
        // A remembered username moves focus straight to the password field.
        if (!usernameView.getText().toString().isEmpty()) {
            passwordView.requestFocus();
        }

        signInButton.setOnClickListener(this);

        // The registration service is started only when Play services report SUCCESS; otherwise
        // checkPlayServices has already shown a dialog or closed the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        FirebaseInstanceId.getInstance().getToken();

        getSupportActionBar().setTitle("");

        // Pressing Done in the password field submits the same way as the button; other actions
        // return false so the default handling still runs.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.email_sign_in_button:
            attemptLogin();
            break;
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows Google's
     * resolution dialog with request code 9000, and any other error finishes this activity; both
     * cases return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Validates input, saves or clears the remembered username, then starts a LoginTask. The
     * trimmed username is written to the static field before validation, so getUsername returns
     * the last attempted name even when the attempt fails.
     */
    private void attemptLogin() {
        username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString().trim();
        boolean rememberUser = checkBox.isChecked();

        // Both fields must be non-empty after trimming; a password of only spaces counts as empty
        // and no request is sent.
        if (username.isEmpty() || password.isEmpty()) {
            toastMessage("Por favor ingrese usuario y contrase\u00f1a");
            return;
        }

        //Hide Soft Keyboard
        View view = this.getCurrentFocus();
        // getCurrentFocus is null when no view holds focus, and then there is no keyboard to hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Shared Preferences settings
        if (rememberUser) {
            rememberUser();
        } else {
            // Unchecking the box overwrites the stored username with an empty string, so onCreate
            // leaves the field blank next time.
            settings
                    .edit()
                    .putString(USERNAME, "")
                    .apply();
        }

        LoginTask loginTask = new LoginTask();
        // The request body maps the name and password to the server's keys "UsuarioNom" and
        // "UsuarioPassWord", plus "DeviceToken".
        loginTask.execute(buildJsonObject(username, password, deviceToken));
    }

    private void rememberUser() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USERNAME, username);
        editor.apply();
    }

    /**
     * Any JSONException is only printed, and the partly filled object is still returned.
     */
    private JSONObject buildJsonObject(String username, String password, String token) {
        JSONObject params = new JSONObject();
        try {
            params.put("UsuarioNom", username);
            params.put("UsuarioPassWord", password);
            params.put("DeviceToken", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Runs the network call off the UI thread; onPreExecute and onPostExecute run on the UI thread
     * and so may touch the views.
     */
    private class LoginTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cancelling inside onPreExecute keeps doInBackground from running and skips
            // onPostExecute, so the sign-in button stays visible and the user can retry once
            // online.
            if (isConnected()) {
                showProgressBar();
            } else {
                toastMessage("No hay conexi\u00f3n a internet");
                cancel(true);
            }
        }

        private boolean isConnected() {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // Never yields null; QueryUtils returns an empty object on any network, JSON or
            // non-200 failure.
            return QueryUtils.attemptLogin(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try {
                // An empty object is how QueryUtils reports failure, so it is treated as the
                // server being unavailable.
                if (jsonObject.toString().equals("{}")) {
                    toastMessage("Servidor en Mantenimiento, intente de nuevo mas tarde");
                    showButton();
                    return;
                }

                // With a null fallback, optString yields null only when the key is absent.
                token = jsonObject.optString("Token", null);

                // A success status without a token is rejected. With any other status, a missing
                // token continues so the server's ErrorMsg can be shown below.
                if (token == null && jsonObject.optInt("Status") == 1) {
                    toastMessage("Token de Usuario no recibida desde el servidor");
                    showButton();
                    return;
                }

                // The token is persisted before the status check, so a failed login with a null
                // token removes the stored "Token" entry, because putString with null acts as a
                // removal.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("Token", token);
                editor.apply();

                // Status 1 means success. Admins get every "UsuarioNom" from the first group's
                // "Usuarios" array as an ArrayList extra, and other users get only that group's
                // "GrupoAdminNom". For example, Usuarios [{"UsuarioNom":"a"},{"UsuarioNom":"b"}]
                // yields userNamesList ["a","b"].
                if ((int) jsonObject.get("Status") == 1) {
                    isAdmin = (boolean) jsonObject.get("UsuarioAdmin");
                    Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
                    mainActivity.putExtra("isAdmin", isAdmin);
                    mainActivity.putExtra("userName", username);

                    JSONArray groups = jsonObject.getJSONArray("SDTGrupos");
                    if (isAdmin) {
                        JSONArray usersJsonArray = ((JSONObject) groups.get(0)).getJSONArray("Usuarios");
                        ArrayList<String> userNames = new ArrayList<>(0);

                        for (int i = 0; i < usersJsonArray.length(); i++) {
                            userNames.add(((JSONObject) usersJsonArray.get(i)).getString("UsuarioNom"));
                        }

                        mainActivity.putExtra("userNamesList", userNames);
                    } else {
                        mainActivity.putExtra("admin", (String) ((JSONObject) groups.get(0)).get("GrupoAdminNom"));
                    }

                    mainActivity.putExtra("token", jsonObject.getString("Token"));
                    startActivity(mainActivity);
                    // Finishing removes the login screen so it is not left beneath MainActivity.
                    finish();
                } else {
                    toastMessage((String) jsonObject.get("ErrorMsg"));
                }

            } catch (JSONException e) {
                // Any missing key or wrongly typed field lands here; the error is only printed and
                // the button is restored below.
                e.printStackTrace();
            }

            // Reached after a non-success status or a JSON error, so the user can try again.
            showButton();
        }
    }

    @Override
    public void toastMessage(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        // The message TextView is looked up by android.R.id.message and centered only if present,
        // since a toast view need not contain it.
        TextView v = toast.getView().findViewById(android.R.id.message);
        if( v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * showButton and showProgressBar implement the HttpRequester callbacks and are exact inverses,
     * keeping exactly one of the two views visible.
     */
    @Override
    public void showButton() {
        progressBar.setVisibility(View.GONE);
        signInButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        signInButton.setVisibility(View.GONE);
    }
}
