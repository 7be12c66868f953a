/*
 * Shows one podcast episode from a cached playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. onStart binds an audio playback service and an audio cache
 * service, and onStop unbinds them. While audioService or audioCache is null, most methods do
 * less, or they reach the service by starting it with an intent. Broadcast receivers registered in
 * onStart send playback, download and cache events back through the static helpers
 * (applyPlaybackState, showDownloadProgress, showState and others), which update the status line,
 * seek bar, play/pause buttons and menu items. trackIndex selects the shown playlist item and is
 * saved as "Track" across recreation.
 */
package com.alroria.maha;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast14110_Episode extends SherlockActivity
{
  /**
   * One static helper shared by every instance; onCreate asks it for the "list" style when styling
   * the action bar.
   */
  private static ActionBarStyler styleHelper = new ActionBarStyler();
  
  private Podcast14110_Episode_AudioServiceReceiver audioServiceReceiver;
  private Podcast14110_Episode_AudioCacheServiceReceiver audioCacheReceiver;
  private Podcast14110_Episode_FileDownloaderReceiver fileDownloaderReceiver;
  private ImageView backgroundImage;
  
  /**
   * Set to true when a bind request goes out and cleared in onStop only once the service is bound.
   * Together with serviceBound it stops onStart from sending a second bind while one is still
   * pending.
   */
  private boolean serviceBinding;
  /**
   * Same role as serviceBinding, for the cache service connection.
   */
  private boolean cacheServiceBinding;
  /**
   * Stays -1 when onCreate cannot find this activity in the class list; the action bar then falls
   * back to the app name.
   */
  int activityIndex = -1;
  private boolean shareEnabled = false;
  /**
   * Private and never assigned in this class, so it stays true. It gates the download entries in
   * the context menu and the download group in onPrepareOptionsMenu.
   */
  private static boolean downloadsEnabled = true;
  /**
   * Index of the shown playlist item; -1 means nothing is shown yet. showTrack sets it only after
   * it has found an item at the index.
   */
  int trackIndex = -1;
  Playlist playlist;
  /**
   * Play mode used by the plain "play" context entry. onStart overwrites it from preferences, so
   * this initial value only lasts until the first start.
   */
  PlayerType playerMode = PlayerType.STREAM;
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  final Handler handler = new Handler();
  private TextView statusText;
  SeekBar seekBar;
  TextView currentTimeText;
  private TextView totalTimeText;
  ProgressBar downloadProgress;
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayClickListener playClickListener = new PlayClickListener(this);
  private PauseClickListener pauseClickListener = new PauseClickListener(this);
  AudioService audioService;
  AudioCacheService audioCache;
  /**
   * Checked in onStop to decide whether unbindService must be called; the flag is set outside this
   * class.
   */
  boolean serviceBound;
  boolean cacheBound;
  boolean blinkShowsTime;
  /**
   * setupSeekBar posts this 1000 ms later when the service reports it is playing.
   */
  Runnable seekBarUpdater = new SeekBarUpdater(this);
  
  private ServiceConnection audioServiceConnection = new Podcast14110_Episode_AudioServiceConnection(this);
  private ServiceConnection cacheServiceConnection = new Podcast14110_Episode_CacheServiceConnection(this);
  private ControlsAnimator progressTimer = new ControlsAnimator(new ProgressTimerTask(this));
  
  /**
   * Looks the seek bar up on first use only. onStop clears the field, so the lookup runs again
   * after a restart and never touches a view from a stale layout.
   */
  final SeekBar getSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * The cache's status wins unless it is NONE or the cache is unbound. Example: the cache reports
   * DOWNLOADING and the caller passes PLAYING, so the result is DOWNLOADING; if the cache reports
   * NONE, the result is PLAYING.
   */
  final CacheState resolveState(String uri, CacheState defaultValue)
  {
    CacheState state = CacheState.NONE;
    if (audioCache != null)
    {
      state = audioCache.getStatus(uri);
    }
    if (state == CacheState.NONE)
    {
      state = defaultValue;
    }
    return state;
  }

  /**
   * Does nothing when there is no playlist or no item at the index. Otherwise it records
   * trackIndex first, because getCurrentUri and the later status, menu and seek-bar helpers all
   * read that field, and then fills every detail view from the item.
   */
  private void showTrack(int track)
  {
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(track);
      if (item != null)
      {
        trackIndex = track;
        String title = item.getTitle();
        String description = item.getDescription();
        String pubDate = "";
        // A parsable date is shown relative to now; a string that DateParser cannot parse is shown
        // as it is.
        if (item.getDate() != null && item.getDate().length() > 0)
        {
          Date pub = DateParser.parse(item.getDate());
          Date now = new Date();
          if (pub != null)
          {
            // Minute resolution with abbreviated units and month, so a recent episode shows a
            // short relative span rather than a full date.
            pubDate = DateUtils.getRelativeTimeSpanString(pub.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else
          {
            pubDate = item.getDate();
          }
        }
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(title);
        }
        TextView trackNumberText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
          // Shown as 1-based: trackIndex 0 in a playlist of 5 gives the format arguments 1 and 5
          // for the x_of_y string.
          String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (trackNumberText != null)
          {
            trackNumberText.setText(trackText);
            trackNumberText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (trackNumberText != null)
          {
            trackNumberText.setVisibility(View.GONE);
          }
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0)
        {
          if (dateText != null)
          {
            dateText.setText(pubDate);
            dateText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (dateText != null)
          {
            dateText.setVisibility(View.GONE);
          }
        }
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null)
        {
          if (description != null)
          {
            descriptionText.setText(description);
          }
          else
          {
            // A null description falls back to the no_description string; an empty description is
            // shown as it is.
            descriptionText.setText(getString(R.string.no_description));
          }
        }
        TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
        View artistDivider = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // A null artist counts as empty, so the heading, divider and text are hidden together and
        // never leave an orphan header.
        String artistName = item.getArtist() != null ? item.getArtist() : "";
        if (artistName.length() > 0)
        {
          if (artistHeader != null)
          {
            artistHeader.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null)
          {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(artistName);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeader != null)
          {
            artistHeader.setVisibility(View.GONE);
          }
          if (artistDivider != null)
          {
            artistDivider.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        // The cache's stored status and progress are applied first; the live service state handled
        // below may then override the status text and seek bar.
        updateStatusFor(item.getUri());
        updateProgressFor(item.getUri());
        // The seek-bar maximum is the item's duration times 1000: a duration of 90 gives a maximum
        // of 90000. A zero or negative duration leaves the maximum and total-time text from the
        // previous track in place.
        if (item.getDuration() > 0)
        {
          setTotalTimeText(TimeFormat.formatDuration(item.getDuration()));
          if (getSeekBar() != null)
          {
            seekBar.setMax(item.getDuration() * 1000);
          }
        }
        updateGotoMenuItem();
        updateMenuItems();
        // Same per-state handling as applyPlaybackState, applied here from the service's current
        // state; a change to one usually needs the same change in the other.
        if (audioService != null)
        {
          setPlayPauseVisibility(audioService.isPlaying());
          PlaybackState state = audioService.getState();
          if (state == PlaybackState.Playing)
          {
            setupSeekBar();
            startTimer();
            setStatusState(resolveState(getCurrentUri(), CacheState.PLAYING));
          }
          else if (state == PlaybackState.Paused)
          {
            pauseTimer();
            setStatusState(CacheState.PAUSED);
          }
          else if (state == PlaybackState.Stopped)
          {
            resetProgress();
            startTimer();
            setStatusState(resolveState(getCurrentUri(), CacheState.STOPPED));
          }
          else if (state == PlaybackState.Preparing)
          {
            startTimer();
            if (playlist != null)
            {
              item = playlist.getItem(trackIndex);
              // "Buffering" is shown only for a streamable item that has no cached copy, or when
              // the cache is unbound and that cannot be checked.
              if (item != null && item.isStreamable() && (audioCache == null || !audioCache.isCached(item.getUri())))
              {
                showStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
      }
    }
  }

  /**
   * startService always runs, so the service keeps running apart from this activity's binding. It
   * binds only when not already bound; when already bound, it refreshes the seek bar right away.
   */
  private void startAudioService(Intent intent)
  {
    startService(intent);
    if (!serviceBound)
    {
      serviceBinding = true;
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    else
    {
      setupSeekBar();
    }
  }

  /**
   * Skips ids already present, so building the menu again never duplicates an entry. Group and
   * order are both 0, so entries appear in the order they are added.
   */
  private static void addMenuItem(ContextMenu menu, int id, int resId)
  {
    if (menu.findItem(id) == null)
    {
      menu.add(0, id, 0, resId);
    }
  }

  /**
   * The static bridges give the receiver, listener and connection classes access to this
   * activity's private methods.
   */
  static void displayTrack(Podcast14110_Episode episode, int track)
  {
    episode.showTrack(track);
  }

  /**
   * Finds the bar lazily and hides it once progress reaches max. Example: 40 of 100 shows it, 100
   * of 100 hides it, and 0 of 0 hides it as well.
   */
  static void showDownloadProgress(Podcast14110_Episode episode, int progress, int max)
  {
    if (episode.downloadProgress == null)
    {
      episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
    }
    if (episode.downloadProgress != null)
    {
      episode.downloadProgress.setMax(max);
      episode.downloadProgress.setProgress(progress);
      episode.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
    }
  }

  static void startAudio(Podcast14110_Episode episode, Intent intent)
  {
    episode.startAudioService(intent);
  }

  /**
   * Only Playing shows the pause button; every other state shows play. States not listed below
   * only switch the buttons.
   */
  static void applyPlaybackState(Podcast14110_Episode episode, PlaybackState state)
  {
    episode.setPlayPauseVisibility(state == PlaybackState.Playing);
    if (state == PlaybackState.Playing)
    {
      episode.setupSeekBar();
      episode.startTimer();
      // resolveState lets a cache label such as DOWNLOADING or STREAMING replace the plain PLAYING
      // label.
      episode.setStatusState(episode.resolveState(episode.getCurrentUri(), CacheState.PLAYING));
    }
    else if (state == PlaybackState.Paused)
    {
      episode.pauseTimer();
      episode.setStatusState(CacheState.PAUSED);
    }
    else if (state == PlaybackState.Stopped)
    {
      episode.resetProgress();
      episode.startTimer();
      episode.setStatusState(episode.resolveState(episode.getCurrentUri(), CacheState.STOPPED));
    }
    else if (state == PlaybackState.Preparing)
    {
      episode.startTimer();
      if (episode.playlist != null)
      {
        AudioItem item = episode.playlist.getItem(episode.trackIndex);
        if (item != null && item.isStreamable() && (episode.audioCache == null || !episode.audioCache.isCached(item.getUri())))
        {
          episode.showStatusMessage(episode.getString(R.string.buffering));
        }
      }
    }
  }

  static void showState(Podcast14110_Episode episode, CacheState state)
  {
    episode.setStatusState(state);
  }

  static void beginPlayback(Podcast14110_Episode episode, PlayerType mode)
  {
    episode.startPlayback(mode);
  }

  /**
   * Needs a uri, a bound cache and a playlist, or it does nothing. When the service is bound and
   * reports a position other than -1, it stores that position with the status; otherwise it calls
   * setStatus without a position.
   */
  static void saveItemStatus(Podcast14110_Episode episode, String uri, CacheState state)
  {
    if (uri != null && episode.audioCache != null && episode.playlist != null)
    {
      int seekPosition = -1;
      if (episode.audioService != null)
      {
        seekPosition = episode.audioService.getPosition();
      }
      if (seekPosition != -1)
      {
        episode.audioCache.setItemStatus(uri, seekPosition, state);
      }
      else
      {
        episode.audioCache.setStatus(uri, state);
      }
    }
  }

  /**
   * STOPPED and READY clear the text. Every other state shows its own label, resolved against this
   * activity.
   */
  private void setStatusState(CacheState state)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      if (state != CacheState.STOPPED && state != CacheState.READY)
      {
        statusText.setText(state.getLabel(this));
      }
      else
      {
        statusText.setText("");
      }
    }
  }

  /**
   * Does nothing unless trackIndex names a valid playlist entry. Local and asset items play
   * directly. Streamable items play from the cache if cached, stream when the mode is STREAM, and
   * otherwise queue a download. Without a bound cache a streamable item only produces an error
   * toast. On each play path, the seek-bar position is stored as the item's cache progress and
   * sent as SEEK_TO, so playback resumes where the bar stands.
   */
  private void startPlayback(PlayerType playerMode)
  {
    if (playlist != null && playlist.isValidIndex(trackIndex))
    {
      // When the service is bound, it gets the playlist and autoplay before the PLAY intent
      // arrives.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.setPlayerType(2);
        audioService.setAutoPlay(true);
      }
      AudioItem currentItem = playlist.getItem(trackIndex);
      if (currentItem != null)
      {
        if (currentItem.isLocal() || currentItem.isAsset())
        {
          Intent intent = new Intent("com.alroria.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.alroria.maha.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.alroria.maha.extra.PLAYER_TYPE", 2);
          // The seek bar is read, not the service, so a position the user dragged to before
          // pressing play is honoured.
          int position = getSeekPosition();
          intent.putExtra("com.alroria.maha.extra.SEEK_TO", position);
          if (audioCache != null)
          {
            audioCache.setProgress(currentItem.getUri(), position);
          }
          setStatusState(CacheState.PLAYING);
          startAudioService(intent);
        }
        else if (currentItem.isStreamable())
        {
          if (audioCache != null)
          {
            if (audioCache.isCached(currentItem.getUri()))
            {
              Intent intent = new Intent("com.alroria.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.alroria.maha.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.alroria.maha.extra.PLAYER_TYPE", 2);
              int position = getSeekPosition();
              intent.putExtra("com.alroria.maha.extra.SEEK_TO", position);
              audioCache.setProgress(currentItem.getUri(), position);
              if (audioService != null && isCurrentTrack(audioService.getCurrentUri()) && audioService.isLocalPlayback())
              {
                setStatusState(CacheState.STREAMING);
              }
              else
              {
                setStatusState(CacheState.PLAYING);
              }
              startAudioService(intent);
            }
            else if (playerMode == PlayerType.STREAM)
            {
              Intent intent = new Intent("com.alroria.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.alroria.maha.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.alroria.maha.extra.PLAYER_TYPE", 2);
              int position = getSeekPosition();
              intent.putExtra("com.alroria.maha.extra.SEEK_TO", position);
              audioCache.setProgress(currentItem.getUri(), position);
              if (audioService != null && isCurrentTrack(audioService.getCurrentUri()) && audioService.isStreamPlayback())
              {
                setStatusState(CacheState.PLAYING);
              }
              else
              {
                setStatusState(CacheState.STREAMING);
              }
              startAudioService(intent);
            }
            else
            {
              // Takes the download route only when canDownload allows it, the uri is non-empty and
              // storage is available. The third requestDownload argument matches the AUTOPLAY
              // extra that the intent fallback in onContextItemSelected sends with "download and
              // play". A false return shows an error toast.
              if (canDownload(currentItem.getUri()))
              {
                String fromUri = currentItem.getUri();
                if (fromUri != null && fromUri.length() > 0)
                {
                  if (NetworkChecker.isStorageAvailable())
                  {
                    audioCache.setProgress(currentItem.getUri(), getSeekPosition());
                    if (!audioCache.requestDownload(fromUri, false, true))
                    {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  }
                  else
                  {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. The container's click listener is swapped at the
   * same time, so a tap on the container pauses while playing and plays otherwise.
   */
  private void setPlayPauseVisibility(boolean playing)
  {
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
    }
    if (playButton != null)
    {
      playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False when the cache is unbound. Otherwise false for QUEUED, DOWNLOADING, DOWNLOADED and
   * PLAYING; any other status, NONE included, allows a download.
   */
  private boolean canDownload(String uri)
  {
    boolean canDownload = false;
    if (audioCache != null)
    {
      CacheState state = audioCache.getStatus(uri);
      canDownload = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
    }
    return canDownload;
  }

  /**
   * True when the service's current uri is anywhere in this playlist, even if it is not the shown
   * track. Example: the service plays item 2 while item 4 is shown, so this is true but
   * isCurrentTrackPlaying is false.
   */
  private boolean isCurrentTrackActive()
  {
    return (audioService != null && playlist != null && playlist.containsUri(audioService.getCurrentUri()));
  }

  /**
   * False when the cache is unbound; used to decide whether a cancel entry makes sense.
   */
  private boolean isQueuedOrDownloading(String uri)
  {
    boolean queuedOrDownloading = false;
    if (audioCache != null)
    {
      CacheState state = audioCache.getStatus(uri);
      queuedOrDownloading = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
    }
    return queuedOrDownloading;
  }

  static void hideDownloadProgress(Podcast14110_Episode episode)
  {
    if (episode.downloadProgress == null)
    {
      episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
    }
    if (episode.downloadProgress != null)
    {
      episode.downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Adds to isCurrentTrackActive the check that the service's track index equals the shown
   * trackIndex.
   */
  private boolean isCurrentTrackPlaying()
  {
    return (audioService != null && playlist != null && playlist.containsUri(audioService.getCurrentUri()) && audioService.getTrackIndex() == trackIndex);
  }

  /**
   * A null or empty uri never matches, even if getCurrentUri returns the empty string.
   */
  final boolean isCurrentTrack(String uri)
  {
    return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
  }

  /**
   * Acts only when the shown track is the service's track. It marks the cache entry PAUSED before
   * sending PAUSE, so the stored status is set even before the service reacts.
   */
  final void pausePlayback()
  {
    if (audioService != null && playlist != null && isCurrentTrackPlaying())
    {
      if (audioCache != null)
      {
        audioCache.setStatus(getCurrentUri(), CacheState.PAUSED);
      }
      startService(new Intent("com.alroria.maha.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }

  final void showStatusMessage(String message)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      statusText.setText(message);
    }
  }

  /**
   * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
   */
  private int getSeekPosition()
  {
    int seekTo = 0;
    if (getSeekBar() != null)
    {
      seekTo = seekBar.getProgress();
    }
    return seekTo;
  }

  final void updateStatusFor(String uri)
  {
    if (audioCache != null)
    {
      setStatusState(audioCache.getStatus(uri));
    }
  }

  /**
   * Returns the shown item's uri, or the empty string when there is no playlist. Callers need
   * trackIndex to name an existing item, because the item's uri is read without a null check.
   */
  final String getCurrentUri()
  {
    return (playlist != null) ? playlist.getItem(trackIndex).getUri() : "";
  }

  /**
   * Only positive stored progress is applied; 0 leaves the seek bar and time text as they are.
   */
  final void updateProgressFor(String uri)
  {
    if (audioCache != null)
    {
      int progress = audioCache.getProgress(uri);
      if (progress > 0 && getSeekBar() != null)
      {
        seekBar.setProgress(progress);
        setCurrentTimeText(TimeFormat.formatTime(progress));
      }
    }
  }

  /**
   * Visible only while the service is bound, a track is shown, the playlist holds the service's
   * track and the playlist's current index differs from the shown one. The menu is invalidated
   * only when visibility actually changes, which avoids needless rebuilds.
   */
  final void updateGotoMenuItem()
  {
    if (gotoTrackItem != null)
    {
      boolean isVisible = gotoTrackItem.isVisible();
      boolean shouldBeVisible = (this.audioService != null && trackIndex != -1 && isCurrentTrackActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
      if (isVisible != shouldBeVisible)
      {
        gotoTrackItem.setVisible(shouldBeVisible);
        invalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeText == null)
    {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null)
    {
      totalTimeText.setText(text);
    }
  }

  /**
   * Recomputes download, cancel and delete visibility, records any change in update and
   * invalidates the menu once at the end. Without a cache or playlist, all three are hidden.
   */
  final void updateMenuItems()
  {
    boolean update = false;
    if (audioCache != null && playlist != null)
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      // Streamable here means a remote item with no cached copy yet; download and cancel are
      // offered only in that case.
      boolean isStreamable = (item != null && item.isStreamable() && !audioCache.isCached(uri));
      if (downloadItem != null)
      {
        boolean isVisible = downloadItem.isVisible();
        boolean shouldBeVisible = (isStreamable && canDownload(uri));
        if (isVisible != shouldBeVisible)
        {
          downloadItem.setVisible(shouldBeVisible);
          update = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean isVisible = cancelDownloadItem.isVisible();
        // Cancel appears only while the status is DOWNLOADING, whereas onPrepareOptionsMenu also
        // shows it while QUEUED.
        boolean shouldBeVisible = (isStreamable && (audioCache != null && audioCache.getStatus(uri) == CacheState.DOWNLOADING));
        if (isVisible != shouldBeVisible)
        {
          cancelDownloadItem.setVisible(shouldBeVisible);
          update = true;
        }
      }
      if (deleteItem != null)
      {
        boolean isVisible = deleteItem.isVisible();
        // Delete applies only to streamable items that already have a cached copy.
        boolean shouldBeVisible = (item != null && item.isStreamable() && audioCache.isCached(uri));
        if (isVisible != shouldBeVisible)
        {
          deleteItem.setVisible(shouldBeVisible);
          update = true;
        }
      }
    }
    else
    {
      if (downloadItem != null && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        update = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        update = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        update = true;
      }
    }
    if (update)
    {
      invalidateOptionsMenu();
    }
  }

  final void setCurrentTimeText(String text)
  {
    if (currentTimeText == null)
    {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null)
    {
      currentTimeText.setText(text);
    }
  }

  /**
   * Unlike getSeekBar, this looks the view up inline; the bar is set to 0 and the time text to
   * "0:00".
   */
  final void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Always looks the seek bar up again and does nothing until the audio service is bound. When the
   * service is ready and the shown track is its track, the bar takes the service's duration and
   * position and, while playing, schedules seekBarUpdater. Otherwise it falls back to the cache's
   * stored progress. A fresh change listener is attached each time, and the buttons are synced to
   * the service.
   */
  final void setupSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null)
    {
      // Same test as isCurrentTrackPlaying, computed once and reused for the button state at the
      // end.
      boolean currentTrack = (playlist != null && playlist.containsUri(audioService.getCurrentUri()) && audioService.getTrackIndex() == trackIndex);
      if (audioService.isReady() && currentTrack)
      {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        // A position of 0 or less resets the bar and shows "0:00" instead of formatting it.
        if (position > 0)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.formatTime(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0)
        {
          setTotalTimeText(TimeFormat.formatTime(duration));
        }
        else
        {
          setTotalTimeText("0:00");
        }
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(seekBarUpdater, 1000);
        }
      }
      else
      {
        AudioItem item = null;
        if (playlist != null)
        {
          item = playlist.getItem(trackIndex);
        }
        if (audioCache != null && item != null)
        {
          int progress = audioCache.getProgress(item.getUri());
          if (progress > 0)
          {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormat.formatTime(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        else
        {
          // With no cache or no item, only the bar is reset; the current-time text keeps its old
          // value.
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
      setPlayPauseVisibility(audioService.isPlaying() && currentTrack);
    }
  }

  final void pauseTimer()
  {
    if (progressTimer != null)
    {
      progressTimer.start();
    }
  }

  /**
   * Does nothing until currentTimeText has been looked up by setCurrentTimeText, so the first
   * Playing update can pass without effect.
   */
  final void startTimer()
  {
    if (progressTimer != null && currentTimeText != null)
    {
      progressTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  static void showPlayButton(Podcast14110_Episode episode)
  {
    episode.setPlayPauseVisibility(false);
  }

  @Override
  public void onBackPressed()
  {
    // The lifecycle hook runs before finish, while the activity is still fully alive.
    LifecycleHooks.onBackPressed(this);
    finish();
  }

  /**
   * The ids match the entries added in onCreateContextMenu: 11 download and play, 12 download, 13
   * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Any other id goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
      case 15:
        // Play uses the preferred mode from preferences, while 14 always forces streaming.
        startPlayback(playerMode);
        break;
      case 14:
        startPlayback(PlayerType.STREAM);
        break;
      case 16:
        if (isCurrentTrackPlaying())
        {
          pausePlayback();
        }
        break;
      case 17:
        if (isCurrentTrackActive())
        {
          startService(new Intent("com.alroria.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }
        break;
      case 18:
        // The service seeks to 0 and the playlist's current item loses its saved progress. The
        // shown seek bar is reset only when the shown track is also the service's track.
        if (isCurrentTrackActive())
        {
          audioService.seekTo(0);
          if (audioCache != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
            {
              audioCache.setProgress(currentItem.getUri(), 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;
      case 11:
        // With the cache bound, the request is made directly. Otherwise the cache service is
        // started with an intent carrying the uri and the autoplay flag.
        if (audioCache != null)
        {
          audioCache.requestDownload(getCurrentUri(), false, true);
        }
        else
        {
          Intent startIntent = new Intent("com.alroria.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          startIntent.putExtra("com.alroria.maha.extra.FROM_URI", getCurrentUri());
          startIntent.putExtra("com.alroria.maha.extra.AUTOPLAY", true);
          startService(startIntent);
        }
        break;
      case 12:
        if (audioCache != null)
        {
          audioCache.requestDownload(getCurrentUri(), false, false);
        }
        else
        {
          Intent startIntent = new Intent("com.alroria.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          startIntent.putExtra("com.alroria.maha.extra.FROM_URI", getCurrentUri());
          startIntent.putExtra("com.alroria.maha.extra.AUTOPLAY", false);
          startService(startIntent);
        }
        break;
      case 13:
        if (audioCache != null)
        {
          audioCache.cancelDownload(getCurrentUri());
        }
        break;
      case 19:
        if (audioCache != null)
        {
          audioCache.removeCachedFile(getCurrentUri());
        }
        else
        {
          Intent startIntent = new Intent("com.alroria.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          startIntent.putExtra("com.alroria.maha.extra.FROM_URI", getCurrentUri());
          startService(startIntent);
        }
        break;
      default:
        handled = super.onContextItemSelected(item);
    } 
    return handled;
  }

  /**
   * Inflates the layout, styles it and wires the buttons. It also registers play, pause and their
   * container for the long-press context menu, sets the action-bar title and restores the saved
   * track index. The playlist and services are set up later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_episode_podcast14110);
    TextView status = (TextView) findViewById(R.id.status_text);
    if (status != null)
    {
      // An unparseable colour is ignored and the layout's own colour stays.
      try
      {
        status.setTextColor(Color.parseColor("#bebebe"));
      }
      catch (IllegalArgumentException e)
      {
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }
    // Searches the class-list array for this activity's name, prefixed with the package name. The
    // position found becomes the title index, and break stops the scan at the first match.
    if (activityIndex == -1)
    {
      int[] activityArrays = new int[]
      {
        R.array.activity_000_classes,
      };
      for (int activityArray : activityArrays)
      {
        String[] activities = getResources().getStringArray(activityArray);
        String activityPrefix = getPackageName() + ".";
        int index = 0;
        for (String activity : activities)
        {
          if ("com.alroria.maha.Podcast14110".equals(activityPrefix + activity))
          {
            activityIndex = index;
            break;
          }
          ++index;
        }
      }
    }
    ActionBar bar = getSupportActionBar();
    if (bar != null)
    {
      ThemeUtils.styleActionBar(bar, true, styleHelper.getStyle(this, "list"));
      if (activityIndex >= 0)
      {
        ThemeUtils.setActionBarTitle(bar, ThemeUtils.getActivityTitle(this, activityIndex));
      }
      else
      {
        ThemeUtils.setActionBarTitle(bar, getString(R.string.app_name));
      }
    }
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      ImageUtils.loadImage(backgroundImage, getResources(), R.drawable.podcast14110_background_image);
    }
    View frostingView = findViewById(R.id.background_frosting);
    if (frostingView != null)
    {
      frostingView.setBackgroundColor(2134061875);
    }
    if (savedInstanceState != null)
    {
      // trackIndex is read back from the "Track" value written in onSaveInstanceState; onStart
      // then shows that track.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
      {
        showTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1)
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast14110_PlaylistManager.getCachedPlaylist();
        showTrack(index);
      }
    }
    LifecycleHooks.onCreate(this);
    
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * Entries are added only when both the cache and the playlist are available. Streamable,
   * uncached items get download, cancel and stream entries, plus pause and stop. Everything else
   * gets play, pause and stop. Rewind and delete are added afterwards in both cases.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu != null)
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (audioCache != null && playlist != null)
      {
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null && currentItem.isStreamable() && !audioCache.isCached(getCurrentUri()))
        {
          if (downloadsEnabled && canDownload(getCurrentUri()))
          {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }
          if (isQueuedOrDownloading(getCurrentUri()))
          {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          }
          boolean canStream = false;
          if (audioCache != null)
          {
            CacheState state = audioCache.getStatus(getCurrentUri());
            // Stream is offered only when the status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED.
            canStream = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED);
          }
          if (canStream)
          {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          }
          // isCurrentTrackPlaying is checked first, so audioService is non-null by the time
          // isPlaying or isPaused is called.
          if (isCurrentTrackPlaying() && audioService.isPlaying())
          {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        else
        {
          if (audioService != null)
          {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
            {
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying())
            {
              addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
              addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
          }
          else if (!isCurrentTrackPlaying() || !audioService.isPlaying())
          {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }
        
        // Rewind is offered only once the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCache.isCached(getCurrentUri()))
        {
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case 0:
        // Dialog id 0 comes from DialogFactory; any other id goes to the superclass.
        dialog = DialogFactory.createDialog(this);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // Keeps references to these items so the visibility helpers can switch them later without the
    // menu object.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    // shareEnabled starts false and nothing in this class changes it, so the else branch below
    // removes the share item.
    if (shareEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
        if (provider != null)
        {
          provider.setShareHistoryFileName("share_history.xml");
          String subject = "";
          String screenTitle = getTitle().toString();
          if (playlist != null)
          {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
            {
              String title = currentItem.getTitle();
              String artist = currentItem.getArtist();
              String album = currentItem.getAlbum();
              String pubDate = currentItem.getDate();
              boolean hasArtist = (artist != null && artist.length() > 0);
              boolean hasAlbum = (album != null && album.length() > 0);
              boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
              // Builds a suffix in brackets from whichever of artist, album and date are present.
              // Example: title "Ep", artist "A", album "B" gives "Ep (A, B, <date>)". A date
              // DateParser cannot parse adds nothing.
              if (hasArtist || hasAlbum || hasPubDate)
              {
                title += " (";
                if (hasArtist)
                {
                  title += artist;
                  if (hasAlbum)
                  {
                    title += ", " + album;
                  }
                  if (hasPubDate)
                  {
                    Date pub = DateParser.parse(pubDate);
                    if (pub != null)
                    {
                      title += ", " + DateUtils.formatDateTime(this, pub.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                  }
                }
                else if (hasAlbum)
                {
                  title += album;
                  if (hasPubDate)
                  {
                    Date pub = DateParser.parse(pubDate);
                    if (pub != null)
                    {
                      title += ", " + DateUtils.formatDateTime(this, pub.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                  }
                }
                else if (hasPubDate)
                {
                  Date pub = DateParser.parse(pubDate);
                  if (pub != null)
                  {
                    title += DateUtils.formatDateTime(this, pub.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
                title += ")";
              }
              // The shared subject is the decorated title, a space and the item's uri, wrapped in
              // the listening_to string.
              subject = title + " ";
              subject += currentItem.getUri();
            }
          }
          else
          {
            subject = screenTitle;
          }
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
          provider.setShareIntent(shareIntent);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // Theme menu items are added after the episode's own items.
    ThemeUtils.addMenuItems(inflater, menu, true);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy()
  {
    LifecycleHooks.onDestroy(this);
    super.onDestroy();
    // Drops both drawables and the view reference after teardown, so the activity keeps no hold on
    // the background bitmap.
    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);
      // The playlist is replaced only when the manager has one cached, and the track changes only
      // when the intent carries a TRACK_INDEX.
      Playlist newlist = Podcast14110_PlaylistManager.getCachedPlaylist();
      if (newlist != null)
      {
        playlist = newlist;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
      {
        showTrack(index);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;
      case R.id.stop:
        if (isCurrentTrackActive())
        {
          startService(new Intent("com.alroria.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }
        break;
      case R.id.rewind:
        if (isCurrentTrackActive())
        {
          audioService.seekTo(0);
          if (audioCache != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
            {
              audioCache.setProgress(currentItem.getUri(), 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;
      case R.id.goto_current_track:
        // Jumps to the playlist's current index; a toast explains when there is no current track
        // or no playlist.
        if (playlist != null)
        {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1)
          {
            showTrack(currentIndex);
          }
          else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.download:
        if (audioCache != null)
        {
          // The options-menu download never autoplays, matching context entry 12.
          audioCache.requestDownload(getCurrentUri(), false, false);
        }
        else
        {
          Intent startIntent = new Intent("com.alroria.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          startIntent.putExtra("com.alroria.maha.extra.FROM_URI", getCurrentUri());
          startIntent.putExtra("com.alroria.maha.extra.AUTOPLAY", false);
          startService(startIntent);
        }
        break;
      case R.id.cancel_download:
        if (audioCache != null)
        {
          audioCache.cancelDownload(getCurrentUri());
        }
        break;
      case R.id.delete:
        if (audioCache != null)
        {
          audioCache.removeCachedFile(getCurrentUri());
        }
        else
        {
          Intent startIntent = new Intent("com.alroria.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          startIntent.putExtra("com.alroria.maha.extra.FROM_URI", getCurrentUri());
          startService(startIntent);
        }
        break;
      default:
        // Unknown items go to the theme handler first and then to the superclass; handled becomes
        // false only if both decline.
        if (!ThemeUtils.handleMenuItem(this, item))
        {
          if (!super.onOptionsItemSelected(item))
          {
            handled = false;
          }
        }
        break;
    }
    return handled;
  }

  @Override
  protected void onPause()
  {
    LifecycleHooks.onPause(this);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The goto item is visible when the playlist holds the service's uri, has a current index and
    // that index is not the shown track.
    if (gotoTrackItem != null)
    {
      if (playlist != null && audioService != null)
      {
        boolean containsCurrentTrack = playlist.containsUri(audioService.getCurrentUri());
        int currentIndex = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(containsCurrentTrack && currentIndex != -1 && currentIndex != trackIndex);
      }
      else
      {
        gotoTrackItem.setVisible(false);
      }
    }
    // The download group shows only when downloads are enabled and both the cache and the playlist
    // exist; otherwise all three items are hidden.
    if (downloadsEnabled && audioCache != null && playlist != null)
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isStreamable = (item != null && item.isStreamable() && !audioCache.isCached(uri));
      if (downloadItem != null)
      {
        downloadItem.setVisible(isStreamable && canDownload(uri));
      }
      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(uri));
      }
      if (deleteItem != null)
      {
        deleteItem.setVisible(item != null && item.isStreamable() && audioCache.isCached(uri));
      }
    }
    else
    {
      if (downloadItem != null)
      {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null)
      {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    LifecycleHooks.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // trackIndex is stored under "Track", which onCreate reads back on recreation.
    bundle.putInt("Track", trackIndex);
  }

  /**
   * Loads the cached playlist if none is held, shows the saved track or the intent's TRACK_INDEX,
   * reads the play mode, and binds both services once. Receivers are registered only when their
   * fields are null; onStop nulls them, so each registration is paired with one unregistration.
   * setupSeekBar runs last and does nothing until the audio service is bound.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    LifecycleHooks.onStart(this);
    if (this.playlist == null)
    {
      this.playlist = Podcast14110_PlaylistManager.getCachedPlaylist();
    }
    if (playlist != null)
    {
      if (trackIndex != -1)
      {
        showTrack(trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
          {
            showTrack(index);
          }
        }
      }
    }
    // Read on every start, so a preference changed in another screen applies on return.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);
    // Both flags are checked, so a restart while a bind is still pending does not bind a second
    // time.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.alroria.maha.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.alroria.maha.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheServiceBinding)
    {
      cacheServiceBinding = true;
      Intent intent = new Intent("com.alroria.maha.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.alroria.maha.broadcast.STATE_CHANGED");
      filter.addAction("com.alroria.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.alroria.maha.broadcast.POSITION_CHANGED");
      filter.addAction("com.alroria.maha.broadcast.TRACK_CHANGED");
      filter.addAction("com.alroria.maha.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast14110_Episode_AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (fileDownloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.alroria.maha.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.alroria.maha.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.alroria.maha.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.alroria.maha.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new Podcast14110_Episode_FileDownloaderReceiver(this);
      if (fileDownloaderReceiver != null)
      {
        registerReceiver(fileDownloaderReceiver, filter);
      }
    }
    if (audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.alroria.maha.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.alroria.maha.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.alroria.maha.AudioCache.broadcast.LOADED");
      filter.addAction("com.alroria.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.alroria.maha.AudioCache.broadcast.DELETED");
      filter.addAction("com.alroria.maha.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.alroria.maha.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new Podcast14110_Episode_AudioCacheServiceReceiver(this);
      if (audioCacheReceiver != null)
      {
        registerReceiver(audioCacheReceiver, filter);
      }
    }
    setupSeekBar();
  }

  /**
   * Saves the cache to its data file, directly or by intent when unbound. It then unbinds both
   * services, resets their flags and references so other methods take the unbound paths,
   * unregisters all three receivers and drops cached views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (audioCache != null)
    {
      audioCache.saveCache("Podcast14110_cache.dat");
    }
    else
    {
      Intent intent = new Intent("com.alroria.maha.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.alroria.maha.extra.FILENAME", "Podcast14110_cache.dat");
      startService(intent);
    }
    if (serviceBound)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
      // Nulling the reference makes every method treat the service as unbound until the next
      // connection.
      audioService = null;
    }
    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheServiceBinding = false;
      audioCache = null;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null)
    {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheReceiver != null)
    {
      unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    // The cached views are cleared so the lazy lookups run again after the next start.
    statusText = null;
    seekBar = null;
    LifecycleHooks.onStop(this);
  }
}
