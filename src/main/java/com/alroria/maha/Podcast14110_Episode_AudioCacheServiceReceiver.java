/*
 * Keeps the episode screen in step with audio cache broadcasts. Each action is matched by string
 * and then narrowed to the shown episode, usually by comparing a URI extra with
 * episode.getCurrentUri(). Results are drawn through the episode's static helpers and
 * updateMenuItems(). A finished or already-cached download hides the progress bar and either
 * records and shows DOWNLOADED, or, when AUTOPLAY is set, records PLAYING and starts AudioService
 * on this track. The receiver keeps no state beyond the episode passed to its constructor.
 */
package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast14110_Episode_AudioCacheServiceReceiver extends BroadcastReceiver
{
  final Podcast14110_Episode episode;
  
  public Podcast14110_Episode_AudioCacheServiceReceiver(Podcast14110_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.alroria.maha.AudioCache.broadcast.LOADED".equals(action))
    {
      String filename = intent.getStringExtra("com.alroria.maha.extra.FILENAME");
      // LOADED is filtered by cache file name instead of by URI, so a load of any other file name
      // leaves the menu untouched.
      if (filename != null && filename.equals("Podcast14110_cache.dat"))
      {
        episode.updateMenuItems();
      }
    }
    else if ("com.alroria.maha.AudioCache.broadcast.DOWNLOADING".equals(action))
    {
      String fromUri = intent.getStringExtra("com.alroria.maha.extra.FROM_URI");
      // A missing or empty FROM_URI never matches, so such a broadcast changes nothing on screen.
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
      {
        episode.updateMenuItems();
      }
    }
    else if ("com.alroria.maha.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.alroria.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
    {
      String fromUri = intent.getStringExtra("com.alroria.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
      {
        // DOWNLOADED and ALREADY_IN_CACHE are handled alike; both end any download progress shown
        // for this track before the state is chosen.
        Podcast14110_Episode.hideDownloadProgress(episode);
        episode.updateMenuItems();
        // AUTOPLAY defaults to false, so a broadcast without it only marks the item as downloaded.
        boolean autoplay = intent.getBooleanExtra("com.alroria.maha.extra.AUTOPLAY", false);
        if (autoplay)
        {
          // The intent names AudioService by class, and PLAYER_TYPE 2 is the same value the
          // episode's AudioServiceReceiver requires before it applies state broadcasts to this
          // screen.
          Intent playIntent = new Intent("com.alroria.maha.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
          Podcast14110_Episode.showState(episode, CacheState.PLAYING);
          // The status is saved under the broadcast URI, which here equals the current URI.
          Podcast14110_Episode.saveItemStatus(episode, fromUri, CacheState.PLAYING);
          playIntent.putExtra("com.alroria.maha.extra.TRACK_INDEX", episode.trackIndex);
          playIntent.putExtra("com.alroria.maha.extra.PLAYER_TYPE", 2);
          Podcast14110_Episode.startAudio(episode, playIntent);
        }
        else
        {
          Podcast14110_Episode.showState(episode, CacheState.DOWNLOADED);
          Podcast14110_Episode.saveItemStatus(episode, fromUri, CacheState.DOWNLOADED);
        }
      }
    }
    else if ("com.alroria.maha.AudioCache.broadcast.DELETED".equals(action))
    {
      String fromUri = intent.getStringExtra("com.alroria.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
      {
        episode.showStatusMessage(context.getString(R.string.status_deleted));
        if (episode.handler != null)
        {
          // ClearStatusTask receives this receiver and runs 4.5 seconds later; it is scheduled
          // only when the episode has a handler, while the toast below is shown either way.
          episode.handler.postDelayed(new ClearStatusTask(this), 4500L);
        }
        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    }
    else if ("com.alroria.maha.AudioCache.broadcast.CANCELLED".equals(action))
    {
      String fromUri = intent.getStringExtra("com.alroria.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
      {
        Podcast14110_Episode.showState(episode, CacheState.CANCELLED);
        episode.updateMenuItems();
      }
    }
    else if ("com.alroria.maha.AudioCache.broadcast.ERROR".equals(action))
    {
      // ERROR reads the URI from the FILE extra, not FROM_URI, so only a FILE value equal to the
      // current URI is acted on.
      String fromUri = intent.getStringExtra("com.alroria.maha.extra.FILE");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
      {
        String errorMessage = intent.getStringExtra("com.alroria.maha.extra.ERROR_MESSAGE");
        // A non-empty message is shown as text; a null or empty one falls back to the generic
        // ERROR state.
        if (errorMessage != null && errorMessage.length() > 0)
        {
          episode.showStatusMessage(context.getString(R.string.error_message, errorMessage));
        }
        else
        {
          Podcast14110_Episode.showState(episode, CacheState.ERROR);
        }
        episode.updateMenuItems();
      }
    }
    else if ("com.alroria.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    {
      String file = intent.getStringExtra("com.alroria.maha.extra.FILE");
      if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri()))
      {
        String stateText = intent.getStringExtra("com.alroria.maha.extra.STATUS");
        if (stateText != null)
        {
          // valueOf() throws IllegalArgumentException when STATUS names no CacheState constant; a
          // null STATUS is skipped above.
          CacheState state = CacheState.valueOf(stateText);
          Podcast14110_Episode.showState(episode, state);
          episode.updateMenuItems();
        }
      }
    }
  }
}
