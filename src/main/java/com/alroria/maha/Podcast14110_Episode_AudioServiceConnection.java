/*
 * Stores the bound AudioService and a bound flag on the episode, then builds the seek bar and the
 * goto item from it.
 */
package com.alroria.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links the episode screen to the playback service and refreshes the seek bar, the play and pause
 * buttons and the "go to current track" item from it.
 */
final class Podcast14110_Episode_AudioServiceConnection implements ServiceConnection {
    final Podcast14110_Episode episode;

    Podcast14110_Episode_AudioServiceConnection(Podcast14110_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast requires the binder to be a ServiceBinder whose service is an AudioService; any
        // other binder throws ClassCastException.
        episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        episode.serviceBound = true;
        episode.setupSeekBar();
        episode.updateGotoMenuItem();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService still holds its last reference after a
        // disconnect.
        episode.serviceBound = false;
    }
}
