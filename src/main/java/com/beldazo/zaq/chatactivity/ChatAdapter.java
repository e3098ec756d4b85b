/*
 * Renders chat messages as list rows, picking the self or the other layout by comparing each
 * sender with the logged-in username. Image messages carry an image id in their text. If
 * ChatActivity has already cached that bitmap, it is shown at once. Otherwise a GetImageTask
 * fetches it, caches it and calls notifyDataSetChanged on the activity's adapter, so getView runs
 * again and finds the cached bitmap. Server timestamps arrive as a date, a 'T' and a time, and are
 * shown as a date line over a time line.
 */
package com.beldazo.zaq.chatactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldazo.zaq.LoginActivity;
import com.beldazo.zaq.R;
import com.beldazo.zaq.data.ChatMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * Handed to GetImageTask inside its arguments so the fetched image can be reported back to
     * this activity.
     */
    private ChatActivity chatActivity;
    private ProgressBar progressBar;
    private ImageView imageView;
    private String username;

    public ChatAdapter(Context context, ArrayList<ChatMessage> zaqChatMessages, String username) {
        super(context, 0, zaqChatMessages);

        this.username = username;
        // Any Context that is not a ChatActivity throws ClassCastException here.
        this.chatActivity = (ChatActivity) context;
    }

    /**
     * Leaves username and chatActivity null, so getView needs an adapter made with the
     * three-argument constructor.
     */
    public ChatAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    /**
     * Also used by GetImageTask. Base64.decode throws IllegalArgumentException on malformed text,
     * and decodeByteArray returns null when the bytes are not an image format it can read.
     */
    static Bitmap getBitmapFromBase64 (String imageBase64) {
        byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ChatMessage chatMessage = getItem(position);

        View view;

        // equals is called on username, so it must be non-null; a null sender simply gets the
        // other layout.
        if (username.equals(chatMessage.getSender())) {
            // convertView is not reused, so each call inflates the layout that matches this
            // message's sender.
            view = LayoutInflater.from(getContext()).inflate(R.layout.chat_item_self, parent, false);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.chat_item, parent, false);
        }


        TextView text = view.findViewById(R.id.chat_text);
        TextView time = view.findViewById(R.id.chat_time);

        //Check if the zaq_message value is an image ID or normal zaq_message
        if (chatMessage.isImage()) {
            // These fields are overwritten by every image row drawn, so they only ever point at
            // the latest one.
            progressBar = view.findViewById(R.id.chat_progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            imageView = view.findViewById(R.id.chat_image);
            String imageId = chatMessage.getText();

            if (ChatActivity.hasImageBitmapSaved(imageId)) {
                Bitmap image = ChatActivity.getImageBitmap(imageId);
                // The image is always scaled to 500 by 500 pixels without filtering, whatever its
                // source size.
                imageView.setImageBitmap(Bitmap.createScaledBitmap(image, 500, 500, false));
                progressBar.setVisibility(View.GONE);
            } else {
                // Nothing marks the id as pending, so a row redrawn before the answer arrives
                // starts another request for the same id.
                GetImageTask getImageTask = new GetImageTask();
                JSONObject params = new JSONObject();
                try {
                    // The activity travels inside the JSON object so the task can call back;
                    // GetImageTask removes it before the request is made.
                    params.put("Context", chatActivity);
                    params.put("Token", LoginActivity.getUserToken());
                    params.put("MensajeId", imageId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                getImageTask.execute(params);

            }


        } else {
            text.setText(chatMessage.getText());
        }


        time.setText(formatDate(chatMessage.getDate()));

        return view;
    }

    /**
     * Expects "yyyy-MM-dd" + "T" + "HH:mm:ss". For a time part of 14:05:30 the second line is
     * 14:05, and the date part is rewritten day first as dd/MM/yy. With no 'T', split gives one
     * element and splitDate[1] throws ArrayIndexOutOfBoundsException. On any parse failure the raw
     * date text is kept and the time line is empty.
     */
    private String formatDate(String dateTime) {

        String formattedTime = "";
        String[] splitDate = dateTime.split("T");
        String date = splitDate[0];
        String time = splitDate[1];

        SimpleDateFormat serverTimeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat zaqTimeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat zaqDateFormat = new SimpleDateFormat("dd/MM/yy");
        try {
            Date dateFormatted = serverDateFormat.parse(date);
            Date hourWithSeconds = serverTimeFormat.parse(time);
            formattedTime = zaqTimeFormat.format(hourWithSeconds);
            date = zaqDateFormat.format(dateFormatted);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date + System.getProperty("line.separator") + formattedTime;
    }


}
