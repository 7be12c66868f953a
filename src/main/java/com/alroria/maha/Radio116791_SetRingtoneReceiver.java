/*
 * Receives the set-ringtone result broadcasts for the radio list activity, which registers it in
 * onStart and unregisters it in onStop; the activity reference is passed in through the
 * constructor.
 */
package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio116791_SetRingtoneReceiver extends BroadcastReceiver {

    final Radio116791 activity;

    public Radio116791_SetRingtoneReceiver(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.alroria.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Errors are not reported here
            "com.alroria.maha.SetRingtoneService.ERROR".equals(action);
        }
    }
}
