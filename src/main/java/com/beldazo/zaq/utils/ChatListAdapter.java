/*
 * Lists usernames as rows, using a separate layout for users who have unread messages. The unread
 * list is held by reference, not copied, so names added to it elsewhere appear once the list is
 * redrawn.
 */
package com.beldazo.zaq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldazo.zaq.R;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends ArrayAdapter {

    private List<String> usersNewMessages;
    private SharedPreferences sharedPreferences;

    /**
     * Leaves usersNewMessages null, so getView needs an adapter made with the three-argument
     * constructor.
     */
    public ChatListAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }


    public ChatListAdapter(Context context, ArrayList<String> users, List<String> usersNewMessages) {
        super(context, 0, users);

        this.usersNewMessages = usersNewMessages;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        String userName = (String) getItem(position);

        View view = null;

        // contains compares with equals, so names must match exactly, case included, to get the
        // highlighted layout.
        if (usersNewMessages.contains(userName)) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.user_item_new_message, parent, false);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.user_item, parent, false);
        }
        TextView textView = view.findViewById(R.id.user_name);
        textView.setText(userName);

        return view;
    }
}
