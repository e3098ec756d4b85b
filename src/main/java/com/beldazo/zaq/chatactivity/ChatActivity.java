package com.beldazo.zaq.chatactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldazo.zaq.LoginActivity;
import com.beldazo.zaq.MainActivity;
import com.beldazo.zaq.QueryUtils;
import com.beldazo.zaq.R;
import com.beldazo.zaq.data.ChatMessage;
import com.beldazo.zaq.utils.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation between the signed-in user and Destiny.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener, HttpRequester {

    private static final int GET_ZAQS = 0;
    private static final int SEND_ZAQ = 1;
    private static final int DELETE_ZAQS = 2;
    private static final Map<String, Bitmap> imageBitmaps = new HashMap<>();
    public static boolean isActive = false;
    ChatAdapter adapter;
    private ArrayList<ChatMessage> zaqs = new ArrayList<>();
    private String destiny;
    private EditText messageView;
    private Button sendButton;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;

    public static boolean hasImageBitmapSaved(String imageId) {
        return imageBitmaps.containsKey(imageId);
    }

    public static Bitmap getImageBitmap(String imageId) {
        return imageBitmaps.get(imageId);
    }

    public static void saveImageBitmap(String imageId, Bitmap image) {
        imageBitmaps.put(imageId, image);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        Bundle extras = getIntent().getExtras();
        destiny = extras.getString("Destiny");
        if (extras.getBoolean("isAdmin")) {
            MainActivity.removeUserFromNewMessages(destiny);
        }
        getSupportActionBar().setTitle(destiny);

        messageView = findViewById(R.id.chat_message);
        sendButton = findViewById(R.id.send_button);
        progressBar = findViewById(R.id.chat_progress);
        adapter = new ChatAdapter(this, zaqs, extras.getString("UserName"));
        ((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);
        sendButton.setOnClickListener(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new ZaqTask(GET_ZAQS).execute(buildJsonObject(null));
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("message_received"));
        new ZaqTask(GET_ZAQS).execute(buildJsonObject(null));
    }

    @Override
    protected void onPause() {
        isActive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_chat) {
            new ZaqTask(DELETE_ZAQS).execute(buildJsonObject(null));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        String text = messageView.getText().toString().trim();
        if (!text.isEmpty()) {
            new ZaqTask(SEND_ZAQ).execute(buildJsonObject(text));
        }
    }

    /**
     * A null text leaves MensajeTexto out.
     */
    private JSONObject buildJsonObject(String text) {
        JSONObject params = new JSONObject();
        try {
            params.put("Token", LoginActivity.getUserToken());
            params.put("UsuarioNom", destiny);
            params.put("MensajeTexto", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private class ZaqTask extends AsyncTask<JSONObject, Void, JSONObject> {

        private final int request;

        ZaqTask(int request) {
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            switch (request) {
                case SEND_ZAQ:
                    return QueryUtils.sendChat(params[0]);
                case DELETE_ZAQS:
                    return QueryUtils.deleteMessages(params[0]);
                default:
                    return QueryUtils.getChats(params[0]);
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            showButton();
            try {
                if (jsonObject.optInt("Status") != 1) {
                    toastMessage(jsonObject.optString("ErrorMsg",
                            "Servidor en Mantenimiento, intente de nuevo mas tarde"));
                } else if (request == SEND_ZAQ) {
                    messageView.setText("");
                    new ZaqTask(GET_ZAQS).execute(buildJsonObject(null));
                } else {
                    zaqs.clear();
                    JSONArray zaqsJsonArray = request == GET_ZAQS ? jsonObject.getJSONArray("SDTZaqs") : new JSONArray();
                    for (int i = 0; i < zaqsJsonArray.length(); i++) {
                        JSONObject zaq = zaqsJsonArray.getJSONObject(i);
                        zaqs.add(new ChatMessage(zaq.getString("Remitente"), zaq.getString("MensajeTexto"),
                                zaq.getString("MensajeFecha"), zaq.getBoolean("MensajeImagen")));
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void toastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showButton() {
        progressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
    }
}
