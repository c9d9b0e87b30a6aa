/*
 * Drives SoundboardService through onStartCommand with explicit intents and checks the service's
 * playbackState, the shadow player's state, the posted notification's title and the audio-focus
 * requests seen by the shadow AudioManager. Two raw sounds are registered with ShadowMediaPlayer,
 * and their preparation completes only when the main looper advances, so tests idle it between a
 * PLAY and any check of Playing. Each test begins with a new service and no loaded playlist.
 */
package com.mivorio.dev455392.app986883;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives SoundboardService with the intents the screens and its notification send, and reads the
 * player, the playback state, the notification and the audio focus.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
	private static final String RAW = "android.resource://com.mivorio.dev455392.app986883/raw/";
	/**
	 * Raw resource URIs for the two sounds the tests play.
	 */
	private static final String BEEP = RAW + "beep", CHIME = RAW + "chime";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
	private ServiceController<SoundboardService> controller;
	private SoundboardService service;

	@Before
	public void setUp()
	{
		for (String url : new String[] { BEEP, CHIME })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(5000, 1));
		// The loaded playlist is static, so it is cleared to keep earlier tests from deciding what
		// skip does.
		AudioService.onPlaylistLoaded(null);
		// Created without a start command; each test then sends its own intents to this one
		// instance.
		controller = Robolectric.buildService(SoundboardService.class, null).create();
		service = controller.get();
	}

	private void send(String action, String url, String title)
	{
		// A null url leaves the intent without data; every send reuses start id 1.
		controller.withIntent(new Intent(action, url == null ? null : Uri.parse(url), app, SoundboardService.class)
				.putExtra(AudioService.EXTRA_TITLE, title)).startCommand(0, 1);
	}

	private void play(String url, String title)
	{
		send(SoundboardService.INTENT_ACTION_PLAY, url, title);
		prepared();
	}

	private void prepared()
	{
		// Advancing 1 ms matches the preparation delay registered in setUp, so this completes
		// preparation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
	}

	private State player()
	{
		return shadowOf(service.player).getState();
	}

	private Notification notification()
	{
		// The service posts its notification under R.id.audio_playback_notification; null means
		// none is shown.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_playback_notification);
	}

	private String shown()
	{
		return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void playPreparesThenStartsWithFocusAndRestartsFromZero()
	{
		send(SoundboardService.INTENT_ACTION_PLAY, BEEP, "Beep");
		// Right after PLAY the player is still preparing, since the looper has not advanced.
		assertEquals(AudioService.PlaybackState.Preparing, service.playbackState);
		assertEquals(State.PREPARING, player());

		prepared();
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
		assertEquals(State.STARTED, player());
		assertEquals("Beep (Playing)", shown());
		assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, service.focusRequest.getFocusGain());
		assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);

		// 1000 ms of looper time moves the shadow player to position 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1000, service.player.getCurrentPosition());
		// Playing the same sound again restarts it at 0 and it is already STARTED, with no new
		// preparation.
		send(SoundboardService.INTENT_ACTION_PLAY, BEEP, "Beep");
		assertEquals(0, service.player.getCurrentPosition());
		assertEquals(State.STARTED, player());
	}

	@Test
	public void pauseFromTheNotificationAndResumeMirrorTheFocusRequest()
	{
		play(BEEP, "Beep");
		// The notification's second action carries the pause intent; getSavedIntent returns the
		// intent inside its PendingIntent.
		Intent pause = shadowOf(notification().actions[1].actionIntent).getSavedIntent();
		assertEquals(SoundboardService.INTENT_ACTION_PAUSE, pause.getAction());
		controller.withIntent(pause).startCommand(0, 2);
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
		assertEquals(State.PAUSED, player());
		assertEquals("Beep (Paused)", shown());
		// Pausing abandons focus with the same request object that was granted.
		assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
		assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);

		// New metadata changes the title on the notification while playback stays paused.
		service.setMetadata(BEEP, "Bell", "Artist", "Album");
		assertEquals("Bell (Paused)", shown());

		send("com.mivorio.dev455392.app986883.soundboard.action.PLAY_IF_PAUSED", null, null);
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
		assertEquals(State.STARTED, player());
		assertEquals("Bell (Playing)", shown());
		// The request built for the first start is the one asked for again
		assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
		assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
	}

	@Test
	public void pauseIfPlayingAndPlayIfPausedActOnlyInTheirState()
	{
		// With nothing playing, PLAY_IF_PAUSED does not create a player.
		send("com.mivorio.dev455392.app986883.soundboard.action.PLAY_IF_PAUSED", BEEP, "Beep");
		assertNull(service.player);

		send(SoundboardService.INTENT_ACTION_PLAY, BEEP, "Beep");
		// PAUSE_IF_PLAYING arrives while the sound is still preparing, so it has no effect and the
		// sound starts once prepared.
		send("com.mivorio.dev455392.app986883.soundboard.action.PAUSE_IF_PLAYING", null, null);
		prepared();
		assertEquals(State.STARTED, player());

		send("com.mivorio.dev455392.app986883.soundboard.action.PAUSE_IF_PLAYING", null, null);
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
		assertEquals(State.PAUSED, player());
	}

	@Test
	public void stopOrTheEndOfTheSoundReleasesEverything()
	{
		play(BEEP, "Beep");
		// Kept because the service drops its player reference on stop.
		ShadowMediaPlayer released = shadowOf(service.player);
		send(SoundboardService.INTENT_ACTION_STOP, null, null);
		assertEquals(State.END, released.getState());
		assertNull(service.player);
		assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
		assertNull(notification());
		assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
		assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);
		assertTrue(shadowOf(service).isStoppedBySelf());

		play(BEEP, "Beep");
		// 6000 ms is past the 5000 ms length, so the sound completes and the service releases the
		// player and removes the notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertNull(service.player);
		assertNull(notification());
	}

	@Test
	public void skipFollowsThePlaylistOfThePlayedTrackAndRewindRestartsTheSound()
	{
		// Empty descriptions and types for both tracks.
		String[] none = { "", "" };
		AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("p", "P")
				.addTracks(new String[] { BEEP, CHIME }, new String[] { "Beep", "Chime" }, none, none).build());
		play(BEEP, "Beep");
		// A second playlist loaded after BEEP started does not change what skip follows: in p,
		// BEEP at index 0 is followed by CHIME titled Chime, while q's titles are empty.
		AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("q", "Q")
				.addTracks(new String[] { CHIME, BEEP }, none, none, none).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Rewind moves the 1000 ms position back to 0 and keeps playing.
		send(SoundboardService.INTENT_ACTION_REWIND, null, null);
		assertEquals(0, service.player.getCurrentPosition());
		assertEquals(State.STARTED, player());

		send(SoundboardService.INTENT_ACTION_SKIP, null, null);
		prepared();
		assertEquals("Chime (Playing)", shown());

		// CHIME is the last track of p, so skipping again stops playback and releases the player.
		send(SoundboardService.INTENT_ACTION_SKIP, null, null);
		assertNull(service.player);
		assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
	}

	@Test
	public void focusLossAndUnpluggedHeadphonesPause()
	{
		play(BEEP, "Beep");
		// The listener of the last focus request is called directly, as the system would on a
		// transient loss.
		audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(State.PAUSED, player());
		assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);

		play(BEEP, "Beep");
		assertEquals(State.STARTED, player());
		// Unplugged headphones are signalled by this broadcast, delivered once the main looper
		// idles.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
		assertEquals(State.PAUSED, player());
	}

	@Test
	public void urlOpensTheLinkAndBindingHandsOutTheService()
	{
		// The URL action opens the link in an ACTION_VIEW activity rather than playing it.
		send(SoundboardService.INTENT_ACTION_URL, "https://example.com/sound", null);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/sound", view.getDataString());

		// The binder from onBind hands out this same service instance.
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(app, SoundboardService.class))).getService());
	}
}
