/*
 * Shows the transfer screen and builds a broadcast receiver that, on each broadcast it gets,
 * stores an empty string set under "transfers" in this activity's private preferences.
 */
package com.beldazo.zaq.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;

import com.beldazo.zaq.R;

import java.util.HashSet;
import java.util.Set;

public class TransferActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        // getPreferences uses a file private to this activity, so code reading the default
        // preferences does not see the "transfers" entry.
        sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Set<String> successfulTransfers = new HashSet<>();

                sharedPreferences.edit().putStringSet("transfers", successfulTransfers).apply();

            }
        };
    }

    /**
     * Only forwards its constructor to ArrayAdapter and adds no behaviour of its own.
     */
    private class TransfersAdapter extends ArrayAdapter {


        public TransfersAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }
    }
}
