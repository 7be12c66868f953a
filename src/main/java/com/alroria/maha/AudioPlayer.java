/*
 * Owns one MediaPlayer for AudioService and tracks two flags, prepared and started, for supports()
 * to answer from. The flags are set by this class's own calls and by the player's callbacks. The
 * callbacks forward to the service only after the flags are updated, so the service sees the new
 * state when it reacts.
 */
package com.alroria.maha;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * AudioService's MediaPlayer. It follows the player's state so that supports() tells which
 * operations are allowed now, and passes the player's events on to the service.
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * Created with the object; after release() this instance cannot play again, and AudioService
     * builds a new AudioPlayer.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;

    /** Prepared and not reset since: it may start, pause and seek. */
    private boolean prepared;
    /** Started and not paused, stopped or completed since. */
    private boolean started;

    AudioPlayer(AudioService service) {
        this.service = service;
        // The stream type is set before any data source or prepare, which the player requires.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * PLAY needs a prepared player, PAUSE a started one, and SEEK_TO a prepared track with a known
     * length (a live stream has none).
     */
    final boolean supports(MediaAction action) {
        switch (action) {
            case PLAY:
                return prepared;
            case PAUSE:
                return started;
            case SEEK_TO:
                // The length check rejects both 0 and the -1 a live stream reports.
                return prepared && mediaPlayer.getDuration() > 0;
            default:
                return false;
        }
    }

    final void setDataSource(String path) throws IOException {
        // Allowed only in the idle state, so a reused player must be reset() first, as
        // AudioService.open does.
        mediaPlayer.setDataSource(path);
    }

    final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mediaPlayer.setDataSource(fd, offset, length);
    }

    final void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    final void start() {
        mediaPlayer.start();
        // The flag is set after the call, so if start throws, the flag keeps its old value.
        started = true;
    }

    final void pause() {
        mediaPlayer.pause();
        started = false;
    }

    final void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    final void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /** Back to the idle state, ready for a new data source. */
    final void reset() {
        // Flags are cleared first, so supports() says no for the rest of the reset.
        prepared = false;
        started = false;
        mediaPlayer.reset();
    }

    final void release() {
        prepared = false;
        started = false;
        mediaPlayer.release();
    }

    /** Milliseconds, or 0 before the track is prepared. */
    final int getCurrentPosition() {
        // Asking the player for its position before it is prepared can put it in its error state;
        // the flag avoids that.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Milliseconds; 0 before the track is prepared and -1 for a live stream. */
    final int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // The flag is set before the service is told, so the service's onPrepared can seek and
        // start, which both need supports() to be true.
        prepared = true;
        service.onPrepared(mp);
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Completion leaves the player prepared, so PLAY stays allowed and the track can be
        // started again.
        started = false;
        service.onCompletion(mp);
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Flags are cleared before the service runs, since AudioService releases the player in its
        // handler. Returning true keeps MediaPlayer from also calling onCompletion.
        prepared = false;
        started = false;
        return service.onError(mp, what, extra);
    }
}
