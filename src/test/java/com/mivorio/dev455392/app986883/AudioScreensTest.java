/*
 * Starts the audio screens as the launcher would, all bound to one SoundboardService instance, and
 * checks each screen's list, the PLAY intent a tap sends, the info dialog a long tap shows and the
 * playback notification. The bind is wired to the service's own binder, so the screens work with
 * the same object the tests inspect. Playlist jobs that the screens start are run through
 * TestServices.runStarted before the lists are read. A long tap first shows a ProgressDialog;
 * showInfo polls the main looper until an AlertDialog replaces it. Every screen started is
 * destroyed after the test.
 */
package com.mivorio.dev455392.app986883;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private SoundboardService service;
	/**
	 * Every screen started, so that each one can be destroyed after the test and does not carry
	 * into later tests.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void bindService()
	{
		service = Robolectric.buildService(SoundboardService.class).create().get();
		// Any bind to SoundboardService gets this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.onBind(null));
	}

	@After
	public void destroyScreens()
	{
		for (ActivityController<?> screen : screens)
			screen.destroy();
	}

	@Test
	public void eachScreenListsItsPlaylistPlaysATrackAndShowsItsTags() throws Exception
	{
		for (String name : new String[] { "Audio545303", "Audio545310", "Audio545363", "Audio545503", "Audio545717" })
		{
			String[] titles = array(name, "titles"), files = array(name, "files");
			// The first start finds nothing saved, so the screen expands its arrays (and saves them); the second loads them
			AudioScreen screen = null;
			for (int run = 0; run < 2; run++)
			{
				screen = start(name);
				// Clears the playlist in memory, so the screen must load one or expand its arrays.
				screen.setCurrentPlaylist(null);
				// Run 0 sends LOAD and EXPAND (more if screens of other tests are still registered); run 1 only LOAD
				int started = TestServices.runStarted();
				assertTrue(name, run == 0 || started == 1);
				ListView list = list(screen);
				assertEquals(name, titles.length, list.getAdapter().getCount());
				for (int i = 0; i < titles.length; i++)
					assertEquals(titles[i], list.getAdapter().getItem(i));
			}
			assertTrue(shadowOf(list(screen)).performItemClick(1));
			Intent play = shadowOf(app).getNextStartedService();
			assertEquals(SoundboardService.INTENT_ACTION_PLAY, play.getAction());
			// Tapping row 1 sends PLAY, with track 1's file as the data and its title as an extra.
			assertEquals(Uri.parse(files[1]), play.getData());
			assertEquals(titles[1], play.getStringExtra(AudioService.EXTRA_TITLE));

			// Track 0 is chime.wav or beep.wav; 503 shows the genre for the year
			AlertDialog info = showInfo(screen, 0);
			String text = shadowOf(info).getMessage().toString();
			assertEquals(titles[0], shadowOf(info).getTitle());
			assertTrue(text, text.endsWith(array(name, "descriptions")[0]));
			// The dialog shows artist, album and then year (the genre for Audio545503), one per
			// line, with the description last.
			assertTrue(text, text.matches(name.equals("Audio545503") ? "(?s)Tone Workshop\nSmall Sounds\nAmbient\n.*" : "(?s)(Tone Workshop\nSmall Sounds\n2016|Signal Band\nShort Signals\n2018)\n.*"));
			// The action bar subtitle follows the track whose info is shown.
			assertEquals(shadowOf(info).getTitle(), screen.getSupportActionBar().getSubtitle());
		}
	}

	@Test
	public void aTrackWithoutTagsShowsItsDescriptionAndAFailedFetchAToast() throws Exception
	{
		Audio545303 screen = (Audio545303) start("Audio545303");
		TestServices.runStarted();
		File plain = new File(app.getCacheDir(), "plain.wav");
		try (FileOutputStream out = new FileOutputStream(plain))
		{
			out.write("no tags".getBytes());
		}
		// A file with no RIFF header yields no tags, so the dialog shows only the description.
		screen.getCurrentPlaylist().tracks.add(new AudioItem(Uri.fromFile(plain).toString(), "Plain", "Only a description", "audio/wav"));
		AlertDialog info = showInfo(screen, 2);
		assertEquals("Plain", shadowOf(info).getTitle());
		assertEquals("Only a description", shadowOf(info).getMessage().toString());
		assertEquals("Plain", screen.getSupportActionBar().getSubtitle());
		info.dismiss();

		// A raw resource that does not exist cannot be fetched: the screen is expected to show a
		// toast and keep the error.
		screen.getCurrentPlaylist().tracks.add(new AudioItem("android.resource://" + app.getPackageName() + "/raw/missing", "Gone", "", "audio/wav"));
		screen.onItemLongClick(null, null, 3, 3);
		// Polls up to 500 times, about 10 ms apart, because the fetch runs off the main thread.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++)
			idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNotNull(screen.downloadError);
	}

	@Test
	public void skipOnAFirstStartMovesOnInTheListOfThePlayingTrack() throws Exception
	{
		ListView list = list(start("Audio545310"));
		TestServices.runStarted();
		play(list, 0);
		start("Audio545303"); // its manager hands its own playlist to the service
		TestServices.runStarted();
		// Skip moves on from track 0 in Audio545310's list, the list of the playing track, and not
		// in the list of the newer screen.
		service.onStartCommand(new Intent(SoundboardService.INTENT_ACTION_SKIP), 0, 2);
		// Idles for 1 ms so the playback steps that were posted can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("Cat Purr", service.getCurrentTitle());
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
	}

	@Test
	public void theNotificationNamesThePlayingTrackAndOnlyItsDetails() throws Exception
	{
		AudioScreen screen = start("Audio545303");
		TestServices.runStarted();
		play(list(screen), 0);
		showInfo(screen, 1);
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_playback_notification);
		assertEquals("Wind Chime (Playing)", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Showing the info of a track that is not playing leaves the notification text unset.
		assertNull(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
		showInfo(screen, 0);
		shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_playback_notification);
		// Showing the info of the playing track puts its artist in the notification text.
		assertEquals("Tone Workshop", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private void play(ListView list, int track)
	{
		// Every media source reports a length of 5000 ms and a preparation delay of 1 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1));
		assertTrue(shadowOf(list).performItemClick(track));
		// The PLAY intent the tap started is delivered to the bound service by hand.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
	}

	private AlertDialog showInfo(AudioScreen screen, int track) throws Exception
	{
		screen.onItemLongClick(null, null, track, track);
		// The long tap shows a progress dialog at once; the loop then waits up to about five
		// seconds for the info dialog to replace it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++)
			idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void idle() throws InterruptedException
	{
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(AudioScreen screen)
	{
		// The list is the first child of the screen's content view.
		return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	private String[] array(String name, String kind)
	{
		// Arrays are named from the lowercased screen name and the kind, as in audio545303_titles.
		return app.getResources().getStringArray(app.getResources().getIdentifier(name.toLowerCase() + "_" + kind, "array", app.getPackageName()));
	}

	private AudioScreen start(String name) throws Exception
	{
		// A launcher intent for the screen class in the app's package.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, app.getPackageName() + "." + name);
		screens.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(AudioScreen.class), launch).setup());
		return (AudioScreen) screens.get(screens.size() - 1).get();
	}
}
