/*
 * Exercises the five playlist manager services end to end: each test builds explicit intents whose
 * action strings and extra keys follow a scheme derived from the class name, starts a fresh
 * service through Robolectric, and takes the next broadcast from a shared queue to check its
 * action and STATUS extra. roundTrip expands string-array resources into the static current
 * playlist, checks that the result was handed to AudioService, saves it, reloads it and compares
 * every field, then corrupts the saved file. The error tests use Paused, a subclass that blocks
 * its worker on two latches so that a CANCEL intent arrives while a job is in flight. One receiver
 * is registered per test instance, on its first start, and feeds the received list.
 */
package com.mivorio.dev455392.app986883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the playlist managers with intents as Android does; their jobs run on the real worker
 * thread and answer with local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Package prefix shared by every action, extra and preferences name built below.
	 */
	private static final String X = "com.mivorio.dev455392.app986883.";
	private static final String EXTRA = X + "PlaylistManager.extra.";
	/**
	 * Order matters: index 0 holds the track URLs, 1 the titles, 2 the descriptions and 3 the
	 * types, matching the url|title|description|type strings built by tracks().
	 */
	private static final String[] ARRAYS = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
	private static final Class<Audio545303_PlaylistManager> P303 = Audio545303_PlaylistManager.class;
	/**
	 * Every manager whose static playlist forgetPlaylists clears.
	 */
	private static final Class<?>[] MANAGERS = {P303, Audio545310_PlaylistManager.class, Audio545363_PlaylistManager.class,
		Audio545503_PlaylistManager.class, Audio545717_PlaylistManager.class};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private boolean listening;

	/**
	 * The current playlists are static, and Robolectric keeps them for the next test class.
	 */
	@After
	public void forgetPlaylists() throws Exception
	{
		for (Class<?> c : MANAGERS)
		{
			// The cast makes the varargs array hold one null argument; a bare null would make args
			// itself null, and invoke would then see no arguments at all.
			call(c, "setCurrentPlaylist", (Object) null);
		}
	}

	@Test
	public void audio545303ExpandsSavesAndLoadsBack() throws Exception
	{
		// The four names are Playlist fields that roundTrip sets on the old playlist and expects
		// to find unchanged on the expanded one.
		roundTrip(P303, "fileTemplate", "titleTemplate", "descriptionTemplate", "trackTypeTemplate");
	}

	@Test
	public void audio545310ExpandsSavesAndLoadsBack() throws Exception
	{
		roundTrip(Audio545310_PlaylistManager.class, "currentTrack", "repeat", "shuffle", "position");
	}

	@Test
	public void audio545363ExpandsSavesAndLoadsBack() throws Exception
	{
		roundTrip(Audio545363_PlaylistManager.class, "description", "imageUrl", "artist", "link");
	}

	@Test
	public void audio545503ExpandsSavesAndLoadsBack() throws Exception
	{
		roundTrip(Audio545503_PlaylistManager.class, "artist", "album", "genre", "imageUrl");
	}

	@Test
	public void audio545717ExpandsSavesAndLoadsBack() throws Exception
	{
		roundTrip(Audio545717_PlaylistManager.class, "artist", "imageUrl", "album", "genre");
	}

	@Test
	public void loadReportsStaleMissingBadNameAndCancel() throws Exception
	{
		Audio545303_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "P").build());
		start(P303, intent(P303, "SAVE", "p.json"));
		expect(P303, "PLAYLIST_SAVED");
		start(P303, intent(P303, "LOAD", "p.json"));
		expect(P303, "PLAYLIST_LOADED");
		// Waiting 20 ms makes the saved file older than the 10 ms maximum age given next, so that
		// load must report STALE.
		Thread.sleep(20);
		start(P303, intent(P303, "LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", expect(P303, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		start(P303, Audio545303_PlaylistManager.createLoadIntent(app, "none.json"));
		assertEquals("NOT_FOUND", expect(P303, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// The NOT_FOUND status is also kept where readStatus can read it after the broadcast.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio545303_PlaylistManager.readStatus(app));
		// An empty file name is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
		start(P303, intent(P303, "LOAD", ""));
		expectError("ERROR_LOADING");

		// Paused blocks in openFileInput, so the load is still running while the three state
		// queries below run.
		ServiceController<Paused> paused = startPaused(Audio545303_PlaylistManager.createLoadIntent(app, "p.json"));
		assertTrue(Audio545303_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Audio545303_PlaylistManager.isExpanding(app));
		assertFalse(Audio545303_PlaylistManager.isSavingOrExpanding(app));
		cancel(paused);
		expectError("CANCELLED_LOADING");
	}

	@Test
	public void expandAndSaveReportErrorsAndCancel() throws Exception
	{
		// With no current playlist, both expanding and saving have nothing to work on and must
		// fail.
		Audio545303_PlaylistManager.setCurrentPlaylist(null);
		start(P303, expandIntent(P303));
		expectError("ERROR_EXPANDING");
		start(P303, intent(P303, "SAVE", "p.json"));
		expectError("ERROR_SAVING");
		Audio545303_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "P").build());
		// A playlist is present but the file name extra is null, so the save still fails.
		start(P303, intent(P303, "SAVE", null));
		expectError("ERROR_SAVING");

		// Paused blocks the expand job in getStringArray on the worker thread.
		ServiceController<Paused> paused = startPaused(expandIntent(P303));
		assertTrue(Audio545303_PlaylistManager.isExpanding(app));
		assertTrue(Audio545303_PlaylistManager.isSavingOrExpanding(app));
		cancel(paused);
		expectError("CANCELLED_EXPANDING");
		// After the cancelled expansion, the current playlist is expected to hold no tracks.
		assertEquals(0, Audio545303_PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	/**
	 * Sets the copied fields on a playlist with no tracks, expands and saves it in one job, checks
	 * the tracks against the resource arrays, reloads the file and compares every field, then
	 * checks that a corrupt file fails to load.
	 */
	private void roundTrip(Class<? extends Service> c, String... copied) throws Exception
	{
		Playlist old = new Playlist.PlaylistBuilder("pl1", "Mix").build();
		for (String name : copied)
		{
			Field f = Playlist.class.getDeclaredField(name);
			// Each field gets a value by its type: String fields get their own name, int fields
			// get 7, and any other type gets true; for example repeat and shuffle become true and
			// position becomes 7 if they are boolean and int. f.set without setAccessible needs
			// these fields to be reachable from this package.
			f.set(old, f.getType() == String.class ? name : f.getType() == int.class ? (Object) 7 : true);
		}
		call(c, "setCurrentPlaylist", old);
		// SAVE_AFTER_EXPANDING makes the one job broadcast PLAYLIST_EXPANDED and then
		// PLAYLIST_SAVED, the order in which they are taken below.
		Intent expand = expandIntent(c).putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		start(c, expand);
		assertEquals("pl1", expect(c, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = (Playlist) call(c, "getCurrentPlaylist");
		// AudioService keeps the playlist in a static field, so get(null) reads it; assertSame
		// requires the very object the manager holds, not a copy.
		Field handedToPlayback = AudioService.class.getDeclaredField("playlist");
		handedToPlayback.setAccessible(true);
		assertSame(expanded, handedToPlayback.get(null));
		String[][] arrays = new String[4][];
		for (int k = 0; k < 4; k++)
		{
			// The resource ids are read back from the intent that expandIntent filled, so they are
			// the ones the service expanded.
			arrays[k] = app.getResources().getStringArray(expand.getIntExtra(EXTRA + ARRAYS[k] + "_RES_ID", 0));
		}
		List<String> want = new ArrayList<>();
		for (int i = 0; i < arrays[0].length; i++)
		{
			// Expected tracks come from parallel arrays, one per index of the files array, so each
			// of the other three arrays must be at least as long.
			want.add(arrays[0][i] + "|" + arrays[1][i] + "|" + arrays[2][i] + "|" + arrays[3][i]);
		}
		assertEquals(want, tracks(expanded));
		for (String name : copied)
		{
			Field f = Playlist.class.getDeclaredField(name);
			assertEquals(f.get(old), f.get(expanded));
		}
		expect(c, "PLAYLIST_SAVED");
		assertTrue(new File(app.getFilesDir(), "saved.json").exists());

		// Clearing the playlist means the loaded one can only come from the file.
		call(c, "setCurrentPlaylist", (Object) null);
		start(c, (Intent) call(c, "createLoadIntent", app, "saved.json"));
		assertEquals("pl1", expect(c, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// dump compares every declared Playlist field, tracks included, between the expanded and
		// the reloaded playlist.
		assertEquals(dump(expanded), dump((Playlist) call(c, "getCurrentPlaylist")));
		// The preferences name is the prefix without its final dot, for example
		// com.mivorio.dev455392.app986883.Audio545303.PlaylistManager.
		assertEquals("FRESH", app.getSharedPreferences(prefix(c).replaceAll("\\.$", ""), 0).getString("STATUS", null));

		// Mode 0 replaces the file, leaving the single byte x, which the load cannot parse.
		try (FileOutputStream out = app.openFileOutput("saved.json", 0))
		{
			out.write('x');
		}
		start(c, (Intent) call(c, "createLoadIntent", app, "saved.json"));
		assertEquals("ERROR_LOADING", expect(c, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * For Audio545303_PlaylistManager this gives X followed by Audio545303.PlaylistManager., with
	 * a trailing dot.
	 */
	private static String prefix(Class<?> c)
	{
		return X + c.getSimpleName().replace('_', '.') + ".";
	}

	private Intent intent(Class<?> c, String action, String fileName)
	{
		// Explicit intent to class c; the FILENAME extra is put even when fileName is null, so
		// tests can pass a null or empty name.
		return new Intent(prefix(c) + "action." + action, null, app, c).putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expandIntent(Class<?> c)
	{
		Intent i = new Intent(prefix(c) + "action.EXPAND", null, app, c);
		for (String a : ARRAYS)
		{
			// The first 11 characters of the class name are the screen part:
			// Audio545303_PlaylistManager with FILES gives audio545303_files.
			String name = c.getSimpleName().substring(0, 11).toLowerCase() + "_" + a.toLowerCase();
			// getIdentifier returns 0 when no such array exists, and that 0 is stored as the id.
			i.putExtra(EXTRA + a + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
		}
		return i;
	}

	private void start(Class<? extends Service> c, Intent i)
	{
		// The receiver is registered once per test instance, and its filter uses the prefix of the
		// first class started, so only that class's broadcasts are heard.
		if (!listening)
		{
			listening = true;
			IntentFilter filter = new IntentFilter();
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			{
				filter.addAction(prefix(c) + "broadcast." + b);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					received.add(intent);
				}
			}, filter);
		}
		// Each call builds a new service instance and starts it with flags 0 and start id 1.
		Robolectric.buildService(c, i).create().startCommand(0, 1);
	}

	/**
	 * Waits for the next broadcast, which must be the one named.
	 */
	private Intent expect(Class<?> c, String broadcast) throws InterruptedException
	{
		// Polls up to 2000 times at 5 ms, about 10 seconds, idling the main looper each time so
		// that broadcasts posted from the worker are delivered to the receiver.
		for (int t = 0; received.isEmpty() && t < 2000; t++)
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If nothing arrived in time, the list is empty and remove throws instead of returning.
		Intent i = received.remove(0);
		assertEquals(prefix(c) + "broadcast." + broadcast, i.getAction());
		return i;
	}

	private void expectError(String status) throws InterruptedException
	{
		// All error statuses in these tests come from Audio545303's ERROR broadcast, Paused
		// included.
		assertEquals(status, expect(P303, "ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	private ServiceController<Paused> startPaused(Intent i) throws InterruptedException
	{
		// The latches are static, so each paused start needs new ones before the service can reach
		// pause().
		Paused.reached = new CountDownLatch(1);
		Paused.resume = new CountDownLatch(1);
		ServiceController<Paused> s = Robolectric.buildService(Paused.class, i).create().startCommand(0, 1);
		// Returns only once the worker is blocked inside the job, up to 10 seconds.
		assertTrue(Paused.reached.await(10, TimeUnit.SECONDS));
		return s;
	}

	private void cancel(ServiceController<Paused> s)
	{
		// CANCEL is delivered to the same service instance, with start id 2, before the worker is
		// released, so the job sees the cancel when it resumes.
		s.withIntent(intent(P303, "CANCEL", null)).startCommand(0, 2);
		Paused.resume.countDown();
	}

	private static Object call(Class<?> c, String method, Object... args) throws Exception
	{
		// Takes the first declared method with that name, so overloads are not told apart;
		// invoke(null, ...) means only static methods work.
		for (Method m : c.getDeclaredMethods())
		{
			if (m.getName().equals(method))
			{
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private static List<String> tracks(Playlist p)
	{
		List<String> list = new ArrayList<>();
		for (AudioItem t : p.tracks)
		{
			list.add(t.url + "|" + t.title + "|" + t.description + "|" + t.type);
		}
		return list;
	}

	private static String dump(Playlist p) throws IllegalAccessException
	{
		StringBuilder s = new StringBuilder();
		// Every declared field is written as name=value; any field of type List is written as the
		// tracks() strings, so AudioItem objects are compared by content.
		for (Field f : Playlist.class.getDeclaredFields())
		{
			s.append(f.getName()).append('=').append(f.getType() == List.class ? tracks(p) : f.get(p)).append(';');
		}
		return s.toString();
	}

	/**
	 * Audio545303's manager whose worker stops when it opens the playlist file or reads an array,
	 * until the test has sent its CANCEL.
	 */
	public static class Paused extends Audio545303_PlaylistManager
	{
		/**
		 * Set by startPaused before each paused start.
		 */
		static CountDownLatch reached, resume;

		private static void pause()
		{
			// Tells the test the job has reached this point, then blocks the worker until cancel
			// releases it.
			reached.countDown();
			try
			{
				resume.await();
			}
			catch (InterruptedException e)
			{
				// The checked exception cannot pass through the overridden methods, so it is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException
		{
			// Blocks before the file is opened, so a cancelled load has not read anything yet.
			pause();
			return super.openFileInput(name);
		}

		@Override
		public Resources getResources()
		{
			Resources r = super.getResources();
			// Calls on the main thread get the plain resources so the service's own setup is not
			// blocked; calls from other threads get a wrapper whose getStringArray pauses first.
			return Looper.myLooper() == Looper.getMainLooper() ? r : new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration())
			{
				@Override
				public String[] getStringArray(int id)
				{
					pause();
					return super.getStringArray(id);
				}
			};
		}
	}
}
