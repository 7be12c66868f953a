/*
 * Wraps AudioManager's focus calls for AudioService and turns each focus change into one of the
 * service's callbacks. The helper itself is the registered listener, so the same object must be
 * used to request and to abandon.
 */
package com.alroria.maha;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for AudioService and reports focus changes back to it.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        // getSystemService may answer null, so both calls below report failure instead of
        // throwing.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /**
     * Asks for lasting focus on the given stream (AudioManager.STREAM_MUSIC is 3). True when
     * granted.
     */
    final boolean requestFocus(int streamType) {
        // AUDIOFOCUS_GAIN asks for focus of unknown length, not a short transient one.
        return audioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Gives focus back. True when the request was granted.
     */
    final boolean abandonFocus() {
        // Once focus is abandoned, no further changes reach onAudioFocusChange.
        return audioManager != null
                && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Other codes, such as transient gains, fall through and change nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.onGainedFocus();
                break;
            // While ducking is allowed the service keeps playing quietly. A plain transient loss
            // and a lasting loss both pause it, with the focus still registered.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.onLostFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.onLostFocus(false);
                break;
        }
    }
}
