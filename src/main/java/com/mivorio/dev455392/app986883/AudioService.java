package com.mivorio.dev455392.app986883;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Playback engine: plays one sound at a time through a MediaPlayer, shows it in a notification and
 * steps through the playlist that the playlist managers last handed over.
 */
abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	static final String EXTRA_TITLE = "com.mivorio.dev455392.app986883.extra.TITLE";

	private static final String CHANNEL = "audio_playback";

	enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	enum AudioFocus
	{
		NoFocus, Focused
	}

	// Written by the playlist managers on their worker threads, and by a screen as it plays a track.
	private static volatile Playlist playlist;
	// The list that the playing track came from, which SKIP steps through.
	private Playlist playingList;

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioFocus audioFocus = AudioFocus.NoFocus;
	Player player;
	AudioFocusHelper audioFocusHelper;

	private Uri currentUri;
	private String currentTitle;
	private String artist;
	private String album;

	protected abstract void onPlaybackStopped();

	protected abstract void onTrackPosition(String url, long offset);

	protected abstract void onPlaybackResumed();

	protected abstract void onTrackStarted(String url);

	protected abstract void onPlaybackSkipped();

	protected abstract void onPlaybackPaused();

	abstract int getPlaybackMode();

	abstract int getTimingMode();

	abstract String getPlayAction();

	abstract String getPauseAction();

	abstract String getStopAction();

	abstract String getSkipAction();

	abstract String getRewindAction();

	abstract AudioFocusRequest getAudioFocusRequest();

	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	// The next track played is taken to come from this playlist: a freshly loaded one, or that of
	// the screen that plays it.
	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	// Called with the expanded playlist, which replaces the one it was expanded from.
	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		audioFocusHelper = new AudioFocusHelper();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
			stop();

		super.onDestroy();
	}

	// Plays the sound named by the intent's data. The same sound resumes when paused and carries
	// on when playing (a subclass may have sought it back to the start); any other is loaded.
	void play(Intent intent)
	{
		Uri uri = intent.getData();

		if (playbackState == PlaybackState.Paused && uri.equals(currentUri))
			resume();
		else if (playbackState == PlaybackState.Playing && uri.equals(currentUri))
			onTrackStarted(uri.toString());
		else
		{
			playingList = playlist;
			load(uri, intent.getStringExtra(EXTRA_TITLE));
		}
	}

	private void load(Uri uri, String title)
	{
		if (player == null)
		{
			player = new Player();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
		}
		else
			player.reset();

		currentUri = uri;
		currentTitle = title;
		artist = null;
		album = null;
		setPlaybackState(PlaybackState.Preparing);

		try
		{
			player.setDataSource(this, uri);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			stop();
		}
	}

	// Called once the player is prepared, after the state is Playing.
	void startPlayer()
	{
		requestAudioFocus();
		player.start();
		onTrackStarted(currentUri.toString());
	}

	private void resume()
	{
		requestAudioFocus();
		player.start();
		setPlaybackState(PlaybackState.Playing);
		updateNotification();
		onPlaybackResumed();
	}

	// Pauses a playing sound; the focus is given up too when abandonFocus is set.
	void pause(boolean abandonFocus)
	{
		if (playbackState == PlaybackState.Playing)
		{
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			updateNotification();
			onPlaybackPaused();
		}

		if (abandonFocus)
			abandonAudioFocus();
	}

	void pauseIfPlaying()
	{
		if (playbackState == PlaybackState.Playing)
			pause(true);
	}

	// Resumes the paused sound, whatever the intent names.
	void playIfPaused(Intent intent)
	{
		if (playbackState == PlaybackState.Paused)
			resume();
	}

	void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}

		setPlaybackState(PlaybackState.Stopped);
		abandonAudioFocus();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.id.audio_playback_notification);
		onPlaybackStopped();
		stopSelf();
	}

	// Moves on to the track after the current one in the list it came from; with none, playback
	// stops.
	void skip()
	{
		AudioItem next = null;
		Playlist list = playingList;

		if (list != null && currentUri != null)
			for (int i = 0; i < list.tracks.size() - 1; i++)
				if (currentUri.toString().equals(list.tracks.get(i).url))
					next = list.tracks.get(i + 1);

		onPlaybackSkipped();

		if (next == null)
			stop();
		else
			load(Uri.parse(next.url), next.title);
	}

	// Back to the start of the current sound.
	void rewind()
	{
		if (player != null && player.hasCapability(PlayerCapabilities.Capability.SEEK_TO))
		{
			player.seekTo(0);
			onTrackPosition(currentUri.toString(), 0);
		}
	}

	// Opens the link given as the intent's data in an app that can view it.
	void handleUrl(Intent intent)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		stop();
	}

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
	}

	String getCurrentTitle()
	{
		return currentTitle;
	}

	// Track details from the screens' info lookup, shown in the notification when they are those of
	// the track at url.
	void setMetadata(String url, String title, String artist, String album)
	{
		if (!Uri.parse(url).equals(currentUri))
			return;

		currentTitle = title;
		this.artist = artist;
		this.album = album;

		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
			updateNotification();
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	private void updateNotification()
	{
		int state = (playbackState == PlaybackState.Playing) ? R.string.audio_notification_playing : R.string.audio_notification_paused;

		updateNotification(getCurrentTitle() + " (" + getString(state) + ")");
	}

	// Shows text as the title of the playback notification, with buttons for the transport actions.
	void updateNotification(String text)
	{
		boolean playing = playbackState == PlaybackState.Playing;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(text)
				.setContentText(artist)
				.setSubText(album)
				.setOngoing(playing)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), actionIntent(getRewindAction()))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
						actionIntent(playing ? getPauseAction() : getPlayAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), actionIntent(getSkipAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), actionIntent(getStopAction()));

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, builder.build());
	}

	private PendingIntent actionIntent(String action)
	{
		Intent intent = new Intent(action, currentUri, this, getClass()).putExtra(EXTRA_TITLE, currentTitle);

		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// The MediaPlayer, with what it can do in the service's current state.
	final class Player extends MediaPlayer
	{
		boolean hasCapability(PlayerCapabilities.Capability capability)
		{
			// SEEK_TO, the only capability, needs a prepared sound.
			return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
		}
	}

	// Asks the AudioManager for focus and keeps audioFocus in step with what it reports later.
	final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestLegacyFocus(int durationHint)
		{
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocusRequest(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		// A (delayed) grant marks the service focused; any loss pauses it, keeping the request.
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
				audioFocus = AudioFocus.Focused;
			else
			{
				audioFocus = AudioFocus.NoFocus;
				pause(false);
			}
		}
	}
}
