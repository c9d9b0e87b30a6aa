/*
 * Drives the audio cache service through its intents under Robolectric. setUp clears the static
 * map registry and the local broadcast manager, starts a loopback HTTP server that answers each
 * request with its own path as the body, and records every cache, downloader and loader broadcast
 * in got. send() hands one action to the service. run() then starts each service queued so far and
 * idles its worker looper, so a test's downloads are done before it asserts. A /slow request
 * counts down requested and blocks on release, which lets cancel tests act while a download is in
 * flight.
 */
package com.mivorio.dev455392.app986883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio cache jobs, run as Android runs them: each service started by an intent, the services
 * it starts run in turn, downloads fetched from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Package prefix shared by every action and extra name the tests build.
	 */
	static final String X = "com.mivorio.dev455392.app986883.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received, in arrival order; extras() filters it by action suffix.
	 */
	final List<Intent> got = new ArrayList<>();
	/**
	 * Both latches start at one and are new for each test, because JUnit makes a new instance per
	 * test; any /slow request waits until release is counted down.
	 */
	final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	HttpServer server;
	/**
	 * accept holds the Accept header of the last request; hits counts requests, which proves a
	 * cached URL is not fetched again.
	 */
	String base, accept;
	int hits;
	/**
	 * The download notification as it stood at the last PROGRESS broadcast.
	 */
	Notification shown;
	AudioCacheService acs;

	@Before
	public void setUp() throws Exception
	{
		// The cache writes only while external storage reads as mounted (StorageState.isWritable).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run on the calling thread, so their results are in place once the main looper
		// is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static state lives on between tests in one JVM; clearing the map registry and the
		// broadcast manager singleton keeps one test's maps and receivers out of the next.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "mapRegistry", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Port 0 lets the system pick a free port, and base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			accept = ex.getRequestHeaders().getFirst("Accept");
			hits++;
			// A slow request signals that it has arrived and then holds, so the item stays
			// DOWNLOADING until the test releases it.
			if (path.startsWith("/slow"))
			{
				requested.countDown();
				Uninterruptibles.awaitUninterruptibly(release);
			}
			// An .html path answers as text/html, which the cache treats as an error
			// (anHtmlAnswerIsAnError); any other path answers as audio.
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The body is the path itself, so its length is known up front: 6 bytes for /a.mp3,
			// the max and progress the notification is expected to show.
			ex.sendResponseHeaders(200, path.length());
			ex.getResponseBody().write(path.getBytes());
			ex.close();
		});
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		acs = Robolectric.buildService(AudioCacheService.class).create().get();
		IntentFilter filter = new IntentFilter();
		// Listens for every action the tests inspect; adding the DEFAULT category lets intents
		// that carry it still match the filter.
		for (String a : "DOWNLOADED DOWNLOADING ALREADY_IN_CACHE SAVED LOADED CANCELLED DELETED ERROR STATUS_CHANGE".split(" "))
			filter.addAction(X + "AudioCache.broadcast." + a);
		for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" "))
			filter.addAction(X + "FileDownloader.broadcast." + a);
		filter.addAction(X + "AudioCacheLoader.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent);
				// Keeps the notification from progress time, so a test can check the max and
				// progress shown during the download.
				if (intent.getAction().endsWith("PROGRESS"))
					shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Frees any request still blocked on /slow, so no server handler thread stays waiting
		// after the test.
		release.countDown();
		server.stop(0);
	}

	/** The given extra of every broadcast received whose action ends with the suffix. */
	List<String> extras(String suffix, String extra)
	{
		List<String> result = new ArrayList<>();
		for (Intent intent : got)
			if (intent.getAction().endsWith(suffix)) result.add(String.valueOf(intent.getExtras().get(X + "extra." + extra)));
		return result;
	}

	void send(String action, String extra, String value)
	{
		// Calls onStartCommand directly on the service already created, then idles the main looper
		// so the broadcasts it posts are delivered.
		acs.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, 1);
		idleMain();
	}

	static void idleMain()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Looper looper(Service service)
	{
		// Reads IntentService's private worker looper, on which onHandleIntent runs, so a test can
		// idle it.
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}

	/** Starts an IntentService as Android does and waits until it has handled the intent. */
	static <T extends Service> ServiceController<T> start(Class<T> type, Intent intent)
	{
		// startCommand queues the intent on the worker looper; idling that looper handles it, and
		// idling the main looper then delivers the broadcasts it sent.
		ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		shadowOf(looper(controller.get())).idle();
		idleMain();
		return controller;
	}

	Intent next()
	{
		return shadowOf(app).getNextStartedService();
	}

	/** Runs every service started so far, and those they start, in turn. */
	void run() throws Exception
	{
		idleMain();
		// A handled service may start further services, and the loop picks those up in turn until
		// none is queued.
		for (Intent intent; (intent = next()) != null; )
			start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
	}

	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	String download(String url) throws Exception
	{
		send("DOWNLOAD", "FROM_URI", url);
		run();
		// The path the service now records for the URL, inside its cache directory.
		return acs.getItemPath(url);
	}

	@Test
	public void downloadFetchesTheUrlIntoTheCache() throws Exception
	{
		String url = base + "/a.mp3", path = download(url);
		assertEquals("audio/*", accept);
		assertTrue(path.startsWith(acs.getCacheDirectory()));
		assertEquals(Arrays.asList(path), extras("AudioCache.broadcast.DOWNLOADING", "TO_PATH"));
		assertEquals(Arrays.asList(path), extras("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
		assertEquals("/a.mp3", read(path));
		// Six bytes, the length of the body /a.mp3.
		assertEquals(6, shadowOf(shown).getMax());
		assertEquals(6, shadowOf(shown).getProgress());
		// every status change of the map reaches the listeners
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras("STATUS_CHANGE", "STATUS"));
		assertTrue(acs.getItem(url).downloaded);
		assertEquals(CacheItem.Status.DOWNLOADED, acs.getItem(url).status);
		// Once no download is pending, the service leaves the foreground.
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void downloadOfACachedUrlAnswersAlreadyInCache() throws Exception
	{
		String url = base + "/a.mp3", path = download(url);
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(Arrays.asList(path), extras("ALREADY_IN_CACHE", "TO_PATH"));
		// No downloader is started, and the server has seen only the first request.
		assertNull(next());
		assertEquals(1, hits);
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerIsAnError() throws Exception
	{
		String url = base + "/p.html", path = download(url);
		assertEquals(1, extras("AudioCache.broadcast.ERROR", "FILE").size());
		assertEquals(CacheItem.Status.ERROR, acs.getItem(url).status);
		assertFalse(acs.isItemDownloaded(url));
		// The HTML body leaves no file behind in the cache directory.
		assertEquals(0, new File(acs.getCacheDirectory()).list().length);
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void cancelDownloadStopsTheRunningDownloadAndRunsThoseQueuedBehindIt() throws Exception
	{
		String url = base + "/slow.mp3";
		for (String queued : new String[] { url, base + "/a.mp3", base + "/b.mp3" })
			send("DOWNLOAD", "FROM_URI", queued);
		// The three downloader intents go to one FileDownloader, as Android delivers them to a
		// running IntentService; the two fast ones queue behind the slow first one on its worker
		// thread.
		ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class, next()).create().startCommand(0, 1);
		fd.get().onStartCommand(next(), 0, 2);
		fd.get().onStartCommand(next(), 0, 3);
		// Waits until the slow download is in flight on the worker thread.
		assertTrue(requested.await(20, TimeUnit.SECONDS));
		idleMain();
		assertEquals(CacheItem.Status.DOWNLOADING, acs.getItem(url).status);
		// cancelDownload starts a cancel intent for the downloader, which is handed to the same
		// instance as a fourth command.
		acs.cancelDownload(url);
		fd.get().onStartCommand(next(), 0, 4);
		// Lets the slow request finish; the downloader must drop it as cancelled and then go on
		// with a.mp3 and b.mp3.
		release.countDown();
		shadowOf(looper(fd.get())).idle();
		idleMain();
		assertEquals(CacheItem.Status.CANCELLED, acs.getItem(url).status);
		assertEquals(Arrays.asList(url), extras("FileDownloader.broadcast.CANCELLED", "FROM_URI"));
		assertEquals(0, extras("ERROR", "FILE").size());
		assertTrue(acs.isItemDownloaded(base + "/a.mp3") && acs.isItemDownloaded(base + "/b.mp3"));
		// Only the two finished files remain; the cancelled download left none.
		assertEquals(2, new File(acs.getCacheDirectory()).list().length);
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String url = base + "/a.mp3", path = download(url);
		send("DELETE", "FROM_URI", url);
		idleMain();
		assertFalse(new File(path).exists());
		assertEquals(Arrays.asList(path), extras("DELETED", "TO_PATH"));
		assertFalse(acs.isItemDownloaded(url));
	}

	@Test
	public void saveCacheAndLoadCacheKeepTheItems() throws Exception
	{
		String url = base + "/a.mp3", path = download(url);
		send("SAVE_CACHE", "FILENAME", "c1");
		run();
		assertEquals(Arrays.asList("c1"), extras("AudioCache.broadcast.SAVED", "FILENAME"));
		AudioCacheService.registerMap("c1", null); // as in a new process
		// A new service with no registered map has to read c1 back from its file.
		acs = Robolectric.buildService(AudioCacheService.class).create().get();
		send("LOAD_CACHE", "FILENAME", "c1");
		run();
		assertEquals(Arrays.asList("c1"), extras("AudioCacheLoader.broadcast.LOADED", "FILENAME"));
		AudioCacheMap loaded = AudioCacheService.getMap("c1");
		assertTrue(loaded.isDownloaded(url));
		assertEquals(path, loaded.getPath(url));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(url));
		// Loading a file that was never saved gives one ERROR broadcast.
		send("LOAD_CACHE", "FILENAME", "none");
		run();
		assertEquals(1, extras("AudioCache.broadcast.ERROR", "FILE").size());
	}

	@Test
	public void setCurrentSavesTheCurrentFileAndSwitches() throws Exception
	{
		String url = base + "/a.mp3";
		download(url);
		acs.setCurrent("a"); // no current name yet: the unnamed cache is merged into "a"
		run();
		assertTrue(acs.isItemDownloaded(url));
		acs.setCurrent("b"); // "a" is saved, "b" starts without merging
		run();
		assertEquals(Arrays.asList("a"), extras("AudioCache.broadcast.SAVED", "FILENAME"));
		// Reads file a straight from storage, which shows that the switch saved it.
		assertTrue(AudioCacheLoader.load(app, "a").isDownloaded(url));
		assertFalse(acs.containsItem(url));
		acs.setCurrent("a");
		// Switching back needs no run(): the item is seen at once.
		assertTrue(acs.isItemDownloaded(url));
	}

	@Test
	public void mergeAndDeleteTakesInAnotherFile() throws Exception
	{
		String url = base + "/a.mp3";
		download(url);
		// A separate map holding one READY item, saved under the name o for mergeAndDelete to take
		// in.
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setStatus("u2", CacheItem.Status.READY);
		AudioCacheSaver.save(app, "o", other);
		acs.mergeAndDelete("o");
		run();
		assertEquals(Arrays.asList("o"), extras("AudioCache.broadcast.LOADED", "FILENAME"));
		assertTrue(acs.containsItem("u2"));
		assertTrue(acs.isItemDownloaded(url));
		assertFalse(app.getFileStreamPath("o").exists());
		// With o deleted, a second merge starts no job.
		acs.mergeAndDelete("o");
		assertNull(next());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
	{
		String url = base + "/a.mp3";
		acs.setCurrent("a");
		run();
		send("DOWNLOAD", "FROM_URI", url);
		send("DOWNLOAD", "FROM_URI", base + "/p.html"); // fails after the switch, and is no longer waited on
		acs.setCurrent("b");
		run();
		// The download finished after the switch to b, yet it is recorded in a, the file that was
		// current when it was queued.
		String path = extras("AudioCache.broadcast.DOWNLOADED", "TO_PATH").get(0);
		AudioCacheMap a = AudioCacheLoader.load(app, "a");
		assertTrue(a.isDownloaded(url));
		assertEquals(path, a.getPath(url));
		assertFalse(acs.containsItem(url));
		assertFalse(acs.isPending(base + "/p.html"));
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void saveIfChangedSavesOnlyAfterAChange() throws Exception
	{
		// With ONLY_IF_CHANGED set, no save is started while the map is unchanged: first before
		// any change, and again right after a save.
		Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "s").putExtra(X + "extra.ONLY_IF_CHANGED", true);
		acs.onStartCommand(save, 0, 1);
		assertNull(next());
		acs.setItemStatus("k", CacheItem.Status.READY);
		acs.onStartCommand(save, 0, 1);
		run();
		assertEquals(Arrays.asList("s"), extras("AudioCache.broadcast.SAVED", "FILENAME"));
		acs.onStartCommand(save, 0, 1);
		assertNull(next());
	}

	@Test
	public void theServiceStaysInTheForegroundWhileADownloadIsPending() throws Exception
	{
		send("DOWNLOAD", "FROM_URI", base + "/1.mp3");
		send("DOWNLOAD", "FROM_URI", base + "/2.mp3");
		// The repeated 1.mp3 starts no second downloader, so only two intents are queued.
		send("DOWNLOAD", "FROM_URI", base + "/1.mp3");
		Intent first = next(), second = next();
		assertNull(next());
		start(FileDownloader.class, first);
		// The service stays in the foreground while 2.mp3 is pending and leaves it once that
		// download is done.
		assertFalse(shadowOf(acs).isForegroundStopped());
		start(FileDownloader.class, second);
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	Intent fd(String url, File to)
	{
		// An intent for FileDownloader alone, fetching a server path to a file or a directory.
		return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + url).putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
	}

	@Test
	public void fileDownloaderFetchesToAPathReportingProgress() throws Exception
	{
		File file = new File(app.getFilesDir(), "x.mp3");
		start(FileDownloader.class, fd("/x.mp3", file).putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*"));
		assertEquals("audio/*", accept);
		assertEquals("/x.mp3", read(file.getPath()));
		// One PROGRESS broadcast, with both counts at 6, the length of /x.mp3.
		assertEquals(Arrays.asList("6"), extras("PROGRESS", "PROGRESS_BYTES"));
		assertEquals(Arrays.asList("6"), extras("PROGRESS", "TOTAL_BYTES"));
		assertEquals(Arrays.asList(file.getPath()), extras("FileDownloader.broadcast.DOWNLOADED", "TO_PATH"));
		Files.write(file.toPath(), "old".getBytes());
		// With overwrite off, the existing file is kept and no request is made, so hits stays at
		// 1.
		start(FileDownloader.class, fd("/x.mp3", file).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
		assertEquals("old", read(file.getPath()));
		assertEquals(1, hits);
		// Without the overwrite extra, the file is fetched again and replaced.
		start(FileDownloader.class, fd("/x.mp3", file));
		assertEquals("/x.mp3", read(file.getPath()));
	}

	@Test
	public void fileDownloaderGuessesTheNameInADirectory() throws Exception
	{
		// Given a directory, the downloader names the file after the last path segment.
		start(FileDownloader.class, fd("/d/song.mp3", app.getFilesDir()));
		assertEquals("/d/song.mp3", read(new File(app.getFilesDir(), "song.mp3").getPath()));
	}

	@Test
	public void fileDownloaderCancelsByUriAndTimestamp() throws Exception
	{
		File file = new File(app.getFilesDir(), "s.mp3");
		// The job is tagged with timestamp 200; a cancel must match both its URI and its
		// timestamp.
		ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class, fd("/slow.mp3", file).putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L)).create().startCommand(0, 1);
		assertTrue(requested.await(20, TimeUnit.SECONDS));
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3");
		// A timestamp of 150 does not match 200.
		fd.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 150L), 0, 2);
		// A different URI does not match either.
		fd.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/other.mp3"), 0, 3);
		idleMain();
		assertEquals(0, extras("CANCELLED", "FROM_URI").size());
		// Both URI and timestamp match, so once released the download ends as cancelled, with no
		// file and no DOWNLOADED or ERROR broadcast.
		fd.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L), 0, 4);
		release.countDown();
		shadowOf(looper(fd.get())).idle();
		idleMain();
		assertEquals(Arrays.asList(base + "/slow.mp3"), extras("CANCELLED", "FROM_URI"));
		assertEquals(0, extras("DOWNLOADED", "TO_PATH").size() + extras("ERROR", "FROM_URI").size());
		assertFalse(file.exists());
	}
}
