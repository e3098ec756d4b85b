/*
 * Fetches one chat image off the main thread and caches it for ChatAdapter. The argument object
 * carries the activity, the token and the message id. The background step keeps the id and the
 * activity in fields, and onPostExecute reads them later on the main thread. There it decodes the
 * Base64 reply, stores the bitmap under that id and refreshes the chat list.
 */
package com.beldazo.zaq.chatactivity;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.beldazo.zaq.QueryUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetImageTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private ChatActivity chatActivity;
    private String imageId;

    @Override
    protected JSONObject doInBackground(JSONObject... params) {

        JSONObject args = params[0];

        try {
            imageId = (String) args.get("MensajeId");
            chatActivity = (ChatActivity) args.get("Context");
            // After this removal only Token and MensajeId remain in the object passed to
            // QueryUtils.getImage.
            args.remove("Context");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return QueryUtils.getImage(args);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        try {
            // Status 1 carries FileBase64. Any other status, or an empty answer, is shown as a toast:
            // ErrorMsg, or the maintenance message when there is none.
            int status = jsonObject.optInt("Status");

            if (status == 1) {
                String imageBase64 = (String) jsonObject.get("FileBase64");

                Bitmap image = ChatAdapter.getBitmapFromBase64(imageBase64);

                ChatActivity.saveImageBitmap(imageId, image);

                // Redrawing makes ChatAdapter.getView find the cached bitmap and show it in place
                // of the progress bar.
                chatActivity.adapter.notifyDataSetChanged();
            } else {
                String message = jsonObject.optString("ErrorMsg",
                        "Servidor en Mantenimiento, intente de nuevo mas tarde");

                chatActivity.toastMessage(message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
