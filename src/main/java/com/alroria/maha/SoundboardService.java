package com.alroria.maha;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service for soundboard clips, driven by the soundboard action intents.
 */
public class SoundboardService extends AudioService {
	
	/**
	 * Invoked in response to media player preparation being completed.
	 * @param mp Media player.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback state and notification are updated before the player starts.
		setPlaybackState(PlaybackState.Playing);
		String msg = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
		updateNotification(msg);
		startPlayer();
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;
		if(intent != null) {
			action = intent.getAction();
			// Only soundboard actions are handled. A null intent or any other action does nothing.
			if(getPlayAction().equals(action)) {
				playFromStart(intent);
	        } else if(getPauseAction().equals(action)) {
	        	pause(true);
	        } else if(getSkipAction().equals(action)) {
	        	skip();
	        } else if(getStopAction().equals(action)) {
	        	stop();
	        } else if(getRewindAction().equals(action)) {
	        	rewind();
	        } else if("com.alroria.maha.soundboard.action.URL".equals(action)) {
	        	playUrl(intent);
	        } else if("com.alroria.maha.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
	            pauseIfPlaying();
	        } else if("com.alroria.maha.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
	            playIfPaused(intent);
	        }
	    }
      
		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#onServiceStarted()
	 */
	@Override
	protected final void onServiceStarted() {
		// No op
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#onServiceStopped()
	 */
	@Override
	protected final void onServiceStopped() {
		// No op
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#onPlaybackResumed()
	 */
	@Override
	protected final void onPlaybackResumed() {
		// No op
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#onPlaybackPaused()
	 */
	@Override
	protected final void onPlaybackPaused() {
		// No op
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#onTrackTitleChanged(java.lang.String)
	 */
	@Override
	protected final void onTrackTitleChanged(String trackName) {
		// No op
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#onTrackProgress(java.lang.String, long)
	 */
	@Override
	protected final void onTrackProgress(String trackName, long trackPositionMillisecs) {
		// No op
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#getServiceType()
	 */
	@Override
	final int getServiceType() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#getServiceKind()
	 */
	@Override
	final int getServiceKind() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#updateFocusState()
	 */
	@Override
	final void updateFocusState() {
		// Focus is requested only when not already held. The state changes only on success, so a
		// refused request is tried again on the next call.
		if(focusState != FocusState.Focused && focusHelper != null) {
			if(focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.Focused;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#playFromStart(android.content.Intent)
	 */
	@Override
	final void playFromStart(Intent intent) {
		// When a clip is already playing, it is rewound to 0 so that play restarts it. The rewind
		// happens only if the player supports seeking.
		if(playbackState == PlaybackState.Playing && player != null) {
			if(player.supports(MediaAction.SEEK_TO)) {
				player.seekTo(0);
			}
		}
		super.playFromStart(intent);
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#getPlayAction()
	 */
	@Override
	public final String getPlayAction() {
		return "com.alroria.maha.soundboard.action.PLAY";
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#getPauseAction()
	 */
	@Override
	public final String getPauseAction() {
		return "com.alroria.maha.soundboard.action.PAUSE";
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#getStopAction()
	 */
	@Override
	public final String getStopAction() {
		return "com.alroria.maha.soundboard.action.STOP";
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#getSkipAction()
	 */
	@Override
	public final String getSkipAction() {
		return "com.alroria.maha.soundboard.action.SKIP";
	}

	/* (non-Javadoc)
	 * @see com.alroria.maha.AudioService#getRewindAction()
	 */
	@Override
	public final String getRewindAction() {
		return "com.alroria.maha.soundboard.action.REWIND";
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder.
		return new ServiceBinder(this);
	}
}
