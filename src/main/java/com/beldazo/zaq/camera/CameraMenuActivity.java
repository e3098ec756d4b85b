package com.beldazo.zaq.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldazo.zaq.LoginActivity;
import com.beldazo.zaq.QueryUtils;
import com.beldazo.zaq.R;
import com.beldazo.zaq.utils.HttpRequester;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a photo with the camera app and sends it to Destiny, to the chat or by mail.
 */
public class CameraMenuActivity extends AppCompatActivity implements View.OnClickListener, HttpRequester {

    private static final int PHOTO_TO_CHAT = 1;
    private static final int PHOTO_BY_MAIL = 2;
    private String destiny;
    private Button chatButton;
    private Button mailButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_menu);

        destiny = getIntent().getStringExtra("Destiny");
        chatButton = findViewById(R.id.photo_chat_button);
        mailButton = findViewById(R.id.photo_mail_button);
        progressBar = findViewById(R.id.camera_progress);

        chatButton.setOnClickListener(this);
        mailButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePicture, view.getId() == R.id.photo_mail_button ? PHOTO_BY_MAIL : PHOTO_TO_CHAT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        // The camera app hands back a thumbnail in the "data" extra.
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        JSONObject params = new JSONObject();
        try {
            params.put("Token", LoginActivity.getUserToken());
            params.put("UsuarioNom", destiny);
            params.put("FileBase64", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new SendPhotoTask(requestCode == PHOTO_BY_MAIL).execute(params);
    }

    private class SendPhotoTask extends AsyncTask<JSONObject, Void, JSONObject> {

        private final boolean byMail;

        SendPhotoTask(boolean byMail) {
            this.byMail = byMail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            return byMail ? QueryUtils.sendEmail(params[0]) : QueryUtils.sendChat(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            showButton();
            if (jsonObject.optInt("Status") == 1) {
                toastMessage(byMail ? "Foto enviada por correo" : "Foto enviada al chat");
            } else {
                toastMessage(jsonObject.optString("ErrorMsg",
                        "Servidor en Mantenimiento, intente de nuevo mas tarde"));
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
        chatButton.setVisibility(View.VISIBLE);
        mailButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.GONE);
        mailButton.setVisibility(View.GONE);
    }
}
