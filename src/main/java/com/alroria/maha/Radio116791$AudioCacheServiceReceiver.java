package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives audio cache broadcasts; no action is taken on them
public class Radio116791$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio116791 activity;

    /**
     * Copies the activity field into a local and returns without inspecting the intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Radio116791 listener = activity;
    }

}
