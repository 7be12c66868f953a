/*
 * Extends BroadcastReceiver with an empty onReceive, so any intent delivered to it has no effect.
 */
package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives audio cache broadcasts; no action is taken on them
public class Radio116791_AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Package-visible and not final, so it can be assigned after construction; onReceive never
     * reads it.
     */
    Radio116791 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
