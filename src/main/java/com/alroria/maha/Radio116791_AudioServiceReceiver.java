/*
 * Routes AudioService broadcasts to the activity's playback views by action. STATE_CHANGED sets
 * the play and pause buttons, the blinking-time animator, the seek bar and the track title, then
 * refreshes the list. POSITION_CHANGED moves the seek bar and the time text.
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the track title. All of this sits behind
 * isPlayingThisPlaylist(), checked fresh on every broadcast, so broadcasts for another playlist
 * leave the screen untouched.
 */
package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the playback controls from AudioService broadcasts. Every action is ignored unless the
 * service is playing this activity's playlist.
 */
public class Radio116791_AudioServiceReceiver extends BroadcastReceiver {

    final Radio116791 activity;

    public Radio116791_AudioServiceReceiver(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Only respond if the player is playing
        // this activity's playlist
        if (activity.isPlayingThisPlaylist()) {
            if ("com.alroria.maha.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.alroria.maha.extra.STATE");
                intent.getIntExtra("com.alroria.maha.extra.PLAYER_TYPE", 0);

                // valueOf() throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                PlaybackState state = PlaybackState.valueOf(playerState);

                // A PlaybackState that no case names changes no controls and goes straight to the
                // list refresh below.
                switch (state) {
                    case Preparing:
                        if (activity.audioService != null) {
                            // While preparing, the title comes from the service's now-playing
                            // text, and only when a service reference exists.
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons.
                        activity.updatePlayPauseButtons(true);
                        // The animator is stopped only when both it and the time view exist; with
                        // a null time view the animator keeps running.
                        if (activity.controlsAnimator != null && activity.timeCurrentView != null) {
                            // Stopping the animator and forcing the time view visible undo what
                            // the Paused case starts.
                            activity.controlsAnimator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null) {
                            // The seek bar and time text are zeroed so a new track starts its
                            // display at 0:00.
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // Playing refreshes the title through the activity instead of reading the
                        // service text as Preparing does.
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        if (activity.controlsAnimator != null && activity.timeCurrentView != null) {
                            activity.controlsAnimator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // Paused starts the animator even when timeCurrentView is null, unlike the
                        // stop paths, which need both.
                        if (activity.controlsAnimator != null) {
                            // Only Paused starts the controls animation; the other states stop it.
                            activity.controlsAnimator.start();
                        }
                        break;

                    case Stopped:
                        // Reset the progress bar
                        if (activity.seekBar == null) {
                            // Only Stopped looks the seek bar up again when the field is null, and
                            // keeps the result in activity.seekBar for later broadcasts.
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.controlsAnimator != null && activity.timeCurrentView != null) {
                            activity.controlsAnimator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it shows "No track"
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            // The title is blanked only when statusText is non-null and not equal
                            // to the no_track string; a null statusText leaves the title as it
                            // was.
                            activity.setTrackTitle("");
                        }
                        break;
                }

                // Refresh the list to reflect the new state
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                // The refresh runs after every STATE_CHANGED, including unhandled states;
                // getListAdapter() is cast to BaseAdapter, so any other adapter type throws
                // ClassCastException.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.alroria.maha.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the player time
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.alroria.maha.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormat.formatTime(position));
                } else {
                    // Update the "Now Playing" time view
                    int position = intent.getIntExtra("com.alroria.maha.extra.SEEK_POSITION", 0);
                    // Without a seek bar only the time text moves; both branches pass the raw
                    // SEEK_POSITION to formatTime.
                    activity.setCurrentTimeText(TimeFormat.formatTime(position));
                }

            } else if ("com.alroria.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the "Now Playing" text view below the buttons
                String nowPlaying = intent.getStringExtra("com.alroria.maha.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes "no track". Other text is blanked while the
                // service is stopped, unless the status already shows "no track".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // If the service is stopped, clear the text unless
                    // the stored status text shows "No track"
                    if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                // Every path through this branch reaches this call, so the title is always set for
                // this action, possibly to an empty string.
                activity.setTrackTitle(nowPlaying);

            } else if ("com.alroria.maha.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here at the moment

            } else if ("com.alroria.maha.broadcast.ERROR".equals(action)) {
                // An empty ERROR_MESSAGE still passes the null check below and clears the title.
                String error = intent.getStringExtra("com.alroria.maha.extra.ERROR_MESSAGE");
                // Broadcasts without a message are ignored; otherwise the error replaces the track
                // title.
                if (error != null) {

                    // Put the error text in the stream status area
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
