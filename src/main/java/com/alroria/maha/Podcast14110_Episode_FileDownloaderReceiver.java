/*
 * Shows FileDownloader progress on the episode screen. Each action is narrowed to the shown
 * episode by its FROM_URI extra. Progress updates the status text and, when the size is known, the
 * progress bar. Cancel and error show a state or message, hide the bar and refresh the menu.
 */
package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14110_Episode_FileDownloaderReceiver extends BroadcastReceiver
{
  final Podcast14110_Episode episode;
  
  public Podcast14110_Episode_FileDownloaderReceiver(Podcast14110_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.alroria.maha.FileDownloader.broadcast.PROGRESS".equals(action))
    {
      String fromUri = intent.getStringExtra("com.alroria.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
      {
        long progressBytes = intent.getLongExtra("com.alroria.maha.extra.PROGRESS_BYTES", 0L);
        long totalBytes = intent.getLongExtra("com.alroria.maha.extra.TOTAL_BYTES", 0L);
        // A total of 0, which is also the default when TOTAL_BYTES is missing, means the size is
        // unknown, so only the byte count is shown and the bar is left as it was.
        if (totalBytes > 0)
        {
          episode.showStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
          // Both counts pass through the same scaleBytes call to get the int values that
          // showDownloadProgress takes.
          int scaledProgress = TimeFormat.scaleBytes(progressBytes);
          int scaledTotal = TimeFormat.scaleBytes(totalBytes);
          Podcast14110_Episode.showDownloadProgress(episode, scaledProgress, scaledTotal);
        }
        else
        {
          episode.showStatusMessage(TimeFormat.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
        }
        // The menu is refreshed on every matching progress broadcast, with or without a known
        // total.
        episode.updateMenuItems();
      }
    }
    else if ("com.alroria.maha.FileDownloader.broadcast.CANCELLED".equals(action))
    {
      String fromUri = intent.getStringExtra("com.alroria.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
      {
        Podcast14110_Episode.showState(episode, CacheState.CANCELLED);
        Podcast14110_Episode.hideDownloadProgress(episode);
        episode.updateMenuItems();
      }
    }
    else if ("com.alroria.maha.FileDownloader.broadcast.ERROR".equals(action))
    {
      String fromUri = intent.getStringExtra("com.alroria.maha.extra.FROM_URI");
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
        // Unlike the cache receiver's ERROR branch, this one also hides the download progress bar.
        Podcast14110_Episode.hideDownloadProgress(episode);
        episode.updateMenuItems();
      }
    }
  }
}
