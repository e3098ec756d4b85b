/*
 * Builds the home screen after login from the extras LoginActivity sends. Regular users see
 * buttons for chat, camera and transfer aimed at their group admin, while admins see a list of
 * their users instead. A five-minute inactivity timer sets a flag that makes the next tap log out.
 * Users with unread messages are kept as a comma-separated string under "Users" in this activity's
 * preferences. The static add and remove helpers edit that string, and a local "message_received"
 * broadcast redraws the admin list while the screen is in front; the helpers need onCreate to have
 * run so sharedPreferences is set.
 */
package com.beldazo.zaq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.beldazo.zaq.camera.CameraMenuActivity;
import com.beldazo.zaq.chatactivity.ChatActivity;
import com.beldazo.zaq.transfer.TransferActivity;
import com.beldazo.zaq.utils.ChatListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button transferButton;
    private Button messagesButton;
    private Button cameraButton;
    private CountDownTimer timer;
    /**
     * Set only by the timer's onFinish and never cleared in this activity. Clicks check it, so the
     * logout happens on the next tap rather than when the time runs out.
     */
    private boolean timeOut = false;
    /**
     * 300000 ms is five minutes.
     */
    private static final int TIMEOUT_IN_MILLISECONDS = 300000;
    /**
     * True only between onResume and onPause, so other code can tell whether this screen is in
     * front.
     */
    public static boolean isActive = false;
    private String admin;
    private String userName;
    private ListView usersList;
    private List<String> usersNewMessages;
    /**
     * Static so the static new-message helpers can reach it; assigned in onCreate from this
     * activity's private preferences.
     */
    private static SharedPreferences sharedPreferences;
    private BroadcastReceiver receiver;
    private ArrayList<String> userNamesArray;
    private static boolean isAdmin;
    private static final String USERS = "Users";

    /**
     * Reads the stored list, appends the user and writes it back joined with ", ", keeping
     * duplicates. Splitting an empty string yields one empty element, so on a fresh store adding
     * "ana" writes ", ana", which splits back to ["", "ana"]. A separator is written before every
     * name whose first indexOf position is past 0.
     */
    public static void addUserToNewMessages(String userToAdd) {

        String usersString = sharedPreferences.getString(USERS, "");
        // The regex also strips whitespace around each comma, so "a , b" splits to ["a", "b"].
        ArrayList<String> newMessagesList = new ArrayList<>(Arrays.asList(usersString.split("\\s*,\\s*")));

        newMessagesList.add(userToAdd);

        StringBuilder updatedNewMessages = new StringBuilder();

        for (String currentUser : newMessagesList) {
            if(newMessagesList.indexOf(currentUser) > 0){
                updatedNewMessages.append(", ");
            }
            updatedNewMessages.append(currentUser);
        }

        sharedPreferences.edit().putString(USERS, updatedNewMessages.toString()).apply();
    }

    /**
     * Drops every copy of the user and rewrites the string with the same join as
     * addUserToNewMessages. A user not in the list leaves it unchanged apart from normalised
     * spacing.
     */
    public static void removeUserFromNewMessages(String userToRemove) {

        String usersString = sharedPreferences.getString(USERS, "");
        ArrayList<String> newMessagesList = new ArrayList<>(Arrays.asList(usersString.split("\\s*,\\s*")));

        // Remove every occurrence of the user
        while(newMessagesList.remove(userToRemove));

        StringBuilder updatedNewMessages = new StringBuilder();
        for (String user : newMessagesList) {
            if(newMessagesList.indexOf(user) > 0){
                updatedNewMessages.append(", ");
            }
            updatedNewMessages.append(user);
        }

        sharedPreferences.edit().putString(USERS, updatedNewMessages.toString()).apply();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        sharedPreferences = getPreferences(MODE_PRIVATE);
        transferButton = findViewById(R.id.transfer_button);
        messagesButton = findViewById(R.id.messages_button);
        cameraButton = findViewById(R.id.camera_button);
        usersList = findViewById(R.id.user_list);

        // The interval equals the total length, so onTick does no useful work and onFinish fires
        // after five idle minutes; onUserInteraction restarts it on every touch or key press.
        timer = new CountDownTimer(TIMEOUT_IN_MILLISECONDS, TIMEOUT_IN_MILLISECONDS) {
            @Override
            public void onTick(long l) {
                // Do nothing here, it is not needed
            }

            @Override
            public void onFinish() {
                timeOut = true;
            }
        }.start();

        // Extras are read without null checks, so this activity must be started with the extras
        // LoginActivity sets, including a boolean "isAdmin".
        Bundle extras = getIntent().getExtras();
        userName = (String) extras.get("userName");
        isAdmin = (boolean) extras.get("isAdmin");
        // Admins get the user list. Non-admins keep the admin name, which is passed as "Destiny"
        // to ChatActivity and CameraMenuActivity.
        if (isAdmin) {
            userNamesArray = (ArrayList<String>) extras.get("userNamesList");
            displayAdminMainActivity(userNamesArray);
        } else {
            admin = extras.getString("admin");
        }

        // Created once here but registered only in onResume and unregistered in onPause, so
        // broadcasts refresh the list only while the screen is visible.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isAdmin) {
                    displayAdminMainActivity(userNamesArray);
                }
            }
        };

        cameraButton.setOnClickListener(this);
        messagesButton.setOnClickListener(this);
        transferButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Restarting here gives a fresh five minutes each time the screen returns; onPause cancels
        // it so time spent elsewhere does not count.
        timer.start();
        isActive = true;
        // Redrawing on resume picks up new-message changes made while another screen was in front.
        if (isAdmin) {
            displayAdminMainActivity(userNamesArray);
        }
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("message_received"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        timer.cancel();
        isActive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Called when a tap arrives after the timeout; it opens a new login screen and finishes this
     * one.
     */
    private void logOut() {
        Toast.makeText(this, "Su sesi\u00f3n ha caducado. Inicie sesi\u00f3n nuevamente!",
                Toast.LENGTH_SHORT).show();
        Intent login = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(login);
        finish();
    }

    /**
     * Every interaction with the activity resets the countdown to the full five minutes.
     */
    @Override
    public void onUserInteraction() {
        timer.cancel();
        timer.start();
        super.onUserInteraction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Back asks for confirmation instead of closing, and confirming returns to the login screen.
     */
    @Override
    public void onBackPressed() {
        displayConfirmDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.log_out:
                displayConfirmDialog();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        // After the timeout, any button tap logs out instead of opening its screen.
        if (timeOut) {
            logOut();
        } else {
            switch (view.getId()) {
                case R.id.messages_button:
                    Intent ChatIntent = new Intent(this, ChatActivity.class);
                    ChatIntent.putExtra("Destiny", admin);
                    ChatIntent.putExtra("UserName", userName);
                    ChatIntent.putExtra("isAdmin", isAdmin);
                    // Request code 1 marks a chat started from the button; the admin list uses 2.
                    startActivityForResult(ChatIntent, 1);
                    break;
                case R.id.camera_button:
                    Intent CameraIntent = new Intent(this, CameraMenuActivity.class);
                    CameraIntent.putExtra("Destiny", admin);
                    startActivity(CameraIntent);
                    break;
                case R.id.transfer_button:
                    startActivity(new Intent(this, TransferActivity.class));
                    break;
            }
        }
    }

    /**
     * Hides the three user buttons and rebuilds the adapter on each call, reading the current
     * "Users" string so ChatListAdapter receives the users with unread messages. It is called from
     * onCreate, onResume and the broadcast receiver.
     */
    private void displayAdminMainActivity(ArrayList<String> userNames) {
        messagesButton.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
        transferButton.setVisibility(View.GONE);

        String usersString = sharedPreferences.getString(USERS, "");
        // An empty store gives a list holding one empty string.
        usersNewMessages = new ArrayList<>(Arrays.asList(usersString.split("\\s*,\\s*")));

        ChatListAdapter adapter = new ChatListAdapter(this, userNames, usersNewMessages);

        usersList.setAdapter(adapter);
        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (timeOut) {
                logOut();
            } else {
                // The tapped row's item is the username string, which becomes the chat
                // destination.
                String username = (String) adapterView.getItemAtPosition(i);
                Intent ChatIntent = new Intent(MainActivity.this, ChatActivity.class);
                ChatIntent.putExtra("Destiny", username);
                ChatIntent.putExtra("UserName", userName);
                ChatIntent.putExtra("isAdmin", isAdmin);
                startActivityForResult(ChatIntent, 2);
            }
            }
        });
    }

    /**
     * Confirming starts a fresh LoginActivity and finishes this one; "No" only dismisses the
     * dialog.
     */
    private void displayConfirmDialog(){
        new AlertDialog.Builder(this)
                .setTitle("Cerrar Sesi\u00f3n")
                .setMessage("\u00bfEsta seguro que quiere cerrar sesi\u00f3n?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent login = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(login);
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
