/*
 * Turns AudioService broadcasts into episode UI updates. A state change is applied only when it
 * comes from player type 2 and the playlist's current track is this episode's track; otherwise the
 * screen is reset to a play button. Position broadcasts for the current track move the seek bar
 * and store the position in the audio cache, and a track change redraws the screen for the new
 * index.
 */
package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14110_Episode_AudioServiceReceiver extends BroadcastReceiver
{
  final Podcast14110_Episode episode;
  
  public Podcast14110_Episode_AudioServiceReceiver(Podcast14110_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.alroria.maha.broadcast.STATE_CHANGED".equals(action))
    {
      String state = intent.getStringExtra("com.alroria.maha.extra.STATE");
      int playerType = intent.getIntExtra("com.alroria.maha.extra.PLAYER_TYPE", 0);
      AudioItem currentItem = intent.getParcelableExtra("com.alroria.maha.extra.CURRENT_ITEM");
      // All checks must pass: for example, a Playing broadcast with another player type, or with
      // the playlist on another index, takes the else branch and resets this screen.
      if (playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex && AudioItem.isSame(currentItem, episode.playlist.getCurrentItem()))
      {
        // valueOf() throws when STATE is null or names no PlaybackState constant.
        Podcast14110_Episode.applyPlaybackState(episode, PlaybackState.valueOf(state));
        if (PlaybackState.valueOf(state) == PlaybackState.Playing)
        {
          episode.updateGotoMenuItem();
        }
      }
      else
      {
        episode.resetProgress();
        Podcast14110_Episode.showPlayButton(episode);
        episode.startTimer();
      }
    }
    else if ("com.alroria.maha.broadcast.POSITION_CHANGED".equals(action))
    {
      String file = intent.getStringExtra("com.alroria.maha.extra.FILE");
      if (episode.isCurrentTrack(file))
      {
        int seekPosition = intent.getIntExtra("com.alroria.maha.extra.SEEK_POSITION", 0);
        if (episode.getSeekBar() != null)
        {
          episode.seekBar.setProgress(seekPosition);
          episode.setCurrentTimeText(TimeFormat.formatTime(seekPosition));
        }
        if (episode.audioCache != null)
        {
          // The position is stored in the cache for this file even when no seek bar exists.
          episode.audioCache.setProgress(file, seekPosition);
        }
      }
    }
    else if ("com.alroria.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    {
      // Now-playing text changes need no update on this screen.
    }
    else if ("com.alroria.maha.broadcast.TRACK_CHANGED".equals(action))
    {
      // A missing TRACK_INDEX reads as -1, which triggers displayTrack unless trackIndex is
      // already -1.
      int newTrack = intent.getIntExtra("com.alroria.maha.extra.TRACK_INDEX", -1);
      if (newTrack != episode.trackIndex)
      {
        Podcast14110_Episode.displayTrack(episode, newTrack);
      }
    }
    else if ("com.alroria.maha.broadcast.ERROR".equals(action))
    {
      // The broadcast carries no file, so the error is not matched to a track; it is shown only
      // while a service reference exists.
      if (episode.audioService != null)
      {
        Podcast14110_Episode.showState(episode, CacheState.ERROR);
      }
    }
  }
}
