/*
 * A soundboard playback service built on AudioService that turns custom intent actions into play,
 * pause, skip, stop, rewind and URL calls inside onStartCommand. It restarts the current sound
 * when play arrives mid-playback. It asks for transient, duckable audio focus, using a different
 * platform API above and below Android O. While the service exists, a receiver registered in
 * onCreate and removed in onDestroy converts an "audio becoming noisy" broadcast into a pause. The
 * track and playback hooks are overridden with empty bodies.
 */
package com.mivorio.dev455392.app986883;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * onStartCommand matches incoming actions against these strings, and the get*Action overrides
	 * below return them to the base class.
	 */
	public static final String INTENT_ACTION_PLAY = "com.mivorio.dev455392.app986883.soundboard.action.PLAY";
	public static final String INTENT_ACTION_PAUSE = "com.mivorio.dev455392.app986883.soundboard.action.PAUSE";
	public static final String INTENT_ACTION_STOP = "com.mivorio.dev455392.app986883.soundboard.action.STOP";
	public static final String INTENT_ACTION_SKIP = "com.mivorio.dev455392.app986883.soundboard.action.SKIP";
	public static final String INTENT_ACTION_REWIND = "com.mivorio.dev455392.app986883.soundboard.action.REWIND";

	public static final String INTENT_ACTION_URL = "com.mivorio.dev455392.app986883.soundboard.action.URL";

	@Override
	protected final void onPlaybackStopped()
	{

	}

	@Override
	protected final void onTrackPosition(String url, long offset)
	{

	}

	@Override
	protected final void onPlaybackResumed()
	{

	}

	@Override
	protected final void onTrackStarted(String url)
	{

	}

	@Override
	protected final void onPlaybackSkipped()
	{

	}

	@Override
	protected final void onPlaybackPaused()
	{

	}

	@Override
	final int getPlaybackMode()
	{
		return 1;
	}

	@Override
	final int getTimingMode()
	{
		return 2;
	}

	@Override
	public final String getPlayAction()
	{
		return INTENT_ACTION_PLAY;
	}

	@Override
	public final String getPauseAction()
	{
		return INTENT_ACTION_PAUSE;
	}

	@Override
	public final String getStopAction()
	{
		return INTENT_ACTION_STOP;
	}

	@Override
	public final String getSkipAction()
	{
		return INTENT_ACTION_SKIP;
	}

	@Override
	public final String getRewindAction()
	{
		return INTENT_ACTION_REWIND;
	}

	@Override
	final void play(Intent intent)
	{
		// Restart from the beginning when a sound is already playing
		if (playbackState == PlaybackState.Playing && player != null &&
				player.hasCapability(PlayerCapabilities.Capability.SEEK_TO))
			player.seekTo(0);

		// Runs whether or not the seek happened, so a play intent always reaches the base
		// implementation.
		super.play(intent);
	}

	/**
	 * The request is built once and then cached, so abandonAudioFocus passes the same object that
	 * requestAudioFocus registered.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		if (focusRequest == null)
		{
			// With setWillPauseWhenDucked(true), the listener gets the duck event instead of
			// having the system lower the volume. Accepting delayed focus gain requires a
			// listener, and callers reach this method only after checking audioFocusHelper for
			// null.
			focusRequest =
					new AudioFocusRequest
							.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
							.setAudioAttributes(getAudioAttributes())
							.setAcceptsDelayedFocusGain(true)
							.setWillPauseWhenDucked(true)
							.setOnAudioFocusChangeListener(audioFocusHelper)
							.build();
		}

		return focusRequest;
	}

	@Override
	final void requestAudioFocus()
	{
		// Android O and later use the AudioFocusRequest path, and older versions use the legacy
		// call with the same gain type. audioFocus changes to Focused only when the helper reports
		// success, and an existing Focused state skips a second request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if ((audioFocus != AudioFocus.Focused) && (audioFocusHelper != null) &&
					audioFocusHelper.requestFocus(getAudioFocusRequest()))
				audioFocus = AudioFocus.Focused;
		}
		else if ((audioFocus != AudioFocus.Focused) && (audioFocusHelper != null) &&
				audioFocusHelper.requestLegacyFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
			audioFocus = AudioFocus.Focused;
	}

	@Override
	final void abandonAudioFocus()
	{
		// This mirrors requestAudioFocus: focus is abandoned only when it is held, and the state
		// returns to NoFocus only if the helper confirms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if ((audioFocus == AudioFocus.Focused) && (audioFocusHelper != null) &&
					audioFocusHelper.abandonFocusRequest(getAudioFocusRequest()))
				audioFocus = AudioFocus.NoFocus;
		}
		else if ((audioFocus == AudioFocus.Focused) && (audioFocusHelper != null) &&
				audioFocusHelper.abandonFocus())
			audioFocus = AudioFocus.NoFocus;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The state becomes Playing and the notification shows the title with the playing label
		// before the player actually starts.
		this.setPlaybackState(PlaybackState.Playing);

		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		startPlayer();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		try
		{
			// Registration uses the application context and ignores any exception. onDestroy then
			// unregisters the same receiver instance and also ignores failures, for example when
			// registration never succeeded.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception ignored)
		{ }
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception ignored)
		{ }
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// Calls onStartCommand directly rather than through the system, so the pause runs
				// synchronously on the receiver's thread.
				Intent i = new Intent(INTENT_ACTION_PAUSE, null, context, AudioService.class);
				i.putExtra("com.mivorio.dev455392.app986883.extra.IGNORE_PAUSE_IF_STOPPED", true);

				onStartCommand(i, 0, 0);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is skipped, and an unmatched action does nothing. START_NOT_STICKY tells
		// the system not to recreate the service after it is killed.
		if (intent != null)
		{
			String action = intent.getAction();

			if (INTENT_ACTION_PLAY.equals(action))
			{
				play(intent);
			}
			else if (INTENT_ACTION_PAUSE.equals(action))
			{
				pause(true);
			}
			else if (INTENT_ACTION_SKIP.equals(action))
			{
				skip();
			}
			else if (INTENT_ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (INTENT_ACTION_REWIND.equals(action))
			{
				rewind();
			}
			else if (INTENT_ACTION_URL.equals(action))
			{
				handleUrl(intent);
			}
			else if ("com.mivorio.dev455392.app986883.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev455392.app986883.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<>(this);
	}
}
