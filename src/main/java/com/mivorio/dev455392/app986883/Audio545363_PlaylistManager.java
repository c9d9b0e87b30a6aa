/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the shared current playlist with tracks from four string-array resources,
 * and SAVE writes the current playlist to a file. The static currentPlaylist is the state shared
 * between jobs and callers. LOAD and EXPAND replace it before broadcasting, and EXPAND and SAVE
 * read it, so a playlist must be loaded or set before either of those runs. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which the static query
 * methods read from other components. Results go out as local broadcasts, and CANCEL is caught in
 * onStartCommand, where it reaches the running file or build task through the shared volatile
 * fields.
 */
package com.mivorio.dev455392.app986883;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a background thread.
 *
 */
public class Audio545363_PlaylistManager extends IntentService {
	/**
	 * The service replaces this only after a successful load or expansion, so a failed job leaves
	 * the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this task
	 * cancelled while the worker thread is running it.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set by a CANCEL intent and never reset in this instance; LOAD checks it after loading and
	 * EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates an IntentService.  Invoked on our behalf by the system.
	 */
	public Audio545363_PlaylistManager() {
		super("Audio545363_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio545363_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio545363_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.fileTask != null) && (this.fileTask.isPending() || this.fileTask.isRunning())) {
				// Stop a file task that is still running, unless the playlist is being saved:
				this.fileTask.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if ((this.expandTask != null) && (this.expandTask.isPending() || this.expandTask.isRunning()))
			// Stop an expansion that is still running:
			this.expandTask.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread as soon as the intent arrives, so a CANCEL reaches tasks
		// that the worker thread is still busy with.
		if ((intent != null) && ((Audio545363_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			// Cancellation is handled in onStartCommand() so that it is not put in the queue:
			this.cancelled = true;
			if (this.fileTask != null)
				this.fileTask.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (this.expandTask != null)
				this.expandTask.cancel();
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service.
	 * When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// This method runs on a separate thread. Don't access the views directly.
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio545363_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME");
				// The default limit of 86,400,000 ms is 24 hours, while createLoadIntent sends 0,
				// which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An empty or missing filename skips loading and falls through to ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					// Load an existing playlist:
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result, so a playlist loaded just before CANCEL
					// is discarded and the shared broadcastError below reports CANCELLED_LOADING.
					if (this.cancelled
							|| ((this.fileTask != null) && this.fileTask.isCancelled())
							|| ((this.expandTask != null) && this.expandTask.isCancelled()))
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					else if (playlist != null) {
						if (playlist != null) {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(Audio545363_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio545363_PlaylistManager.currentPlaylist = playlist;
							intentBroadcast.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME", filename);
							intentBroadcast.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(intentBroadcast);
						}
						return;
					} else {
						// Reached when loadPlaylist returned null without a cancel (STALE,
						// NOT_FOUND or ERROR_LOADING), and the status extra tells receivers which
						// one.
						final Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(Audio545363_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.STATUS", this.status.name());
						intentBroadcast.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(intentBroadcast);
						return;
					}
				} else
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				// Runs only in the cancelled case and the missing-filename case, because the other
				// two branches return.
				this.broadcastError(filename, null);
			} else if ((Audio545363_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever the static current playlist holds; when it holds
				// nothing, the job ends in ERROR_EXPANDING with no playlist id.
				final Playlist playlistToExpand = Audio545363_PlaylistManager.currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					boolean isSaveAfterExpanding;
					final int filesResId = intent.getIntExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename_save = intent.getStringExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME");
					// A missing filename extra gives null, which does not equal the empty string,
					// so the flag is still read; savePlaylist then rejects the null name with
					// ERROR_SAVING.
					if (!"".equals(filename_save))
						isSaveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					else
						isSaveAfterExpanding = false;
					Playlist playlistExpanded;
					// A CANCEL that arrived before this point skips building entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlistExpanded = null;
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before building, so onStartCommand and onDestroy
							// can reach it while it builds.
							this.expandTask = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (this.expandTask != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the properties of the playlist being expanded to the new one:
								this.expandTask.description = playlistToExpand.description;
								this.expandTask.imageUrl = playlistToExpand.imageUrl;
								this.expandTask.artist = playlistToExpand.artist;
								this.expandTask.link = playlistToExpand.link;
								playlistExpanded = this.expandTask.addTracks(filenames, titles, descriptions, trackTypes).build();
							} else
								playlistExpanded = null;
						} else
							playlistExpanded = null;
					} else
						playlistExpanded = null;
					// A cancel during the build is checked first, so whatever build() returned is
					// not published.
					if ((this.expandTask != null) && this.expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlistExpanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before any receiver
						// hears of it.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null) {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(Audio545363_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist get the
							// expanded playlist and not the one it was built from.
							Audio545363_PlaylistManager.currentPlaylist = playlistExpanded;
							intentBroadcast.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
							this.broadcaster.sendBroadcast(intentBroadcast);
						}
						// Saving happens in the same job after the EXPANDED broadcast, so
						// receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (isSaveAfterExpanding)
							// Save the expanded playlist if requested:
							this.savePlaylist(playlistExpanded, filename_save);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ((Audio545363_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				// Setting SAVING first also stops onDestroy from cancelling the file task; with no
				// current playlist, or a null or empty filename, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audio545363_PlaylistManager.currentPlaylist, filename);
			} else if ((Audio545363_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
				// Cancellation is handled in onStartCommand() so that it is not put in the queue.
				;
		}
	}

	/**
	 * Returns null unless the file loads without cancellation or failure and passes the age check.
	 * Status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING; on cancel it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.fileTask = new Playlist.PlaylistFile();
		if (this.fileTask != null)
			try {
				// Load the playlist file and check its age before using it.
				final long now = System.currentTimeMillis();
				// The reference time is read before loading, so the time spent reading the file
				// does not count toward the age.
				this.fileTask.load(this, filename);
				if (!this.fileTask.isCancelled() && !this.fileTask.isFailed()) {
					final long ageMillisecs = now - this.fileTask.timestamp;
					// A limit of 0 or less disables the check. With the default of 86,400,000, a
					// file stamped 25 hours ago has an age of 90,000,000 and is STALE, and a
					// future timestamp gives a negative age, which is also STALE.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
						this.setStatus(PlaylistStatus.STALE);
					else {
						// This is the only place a playlist is created, so every other outcome
						// returns null.
						playlist = this.fileTask.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.fileTask.isFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
	 * IOException each end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.fileTask = new Playlist.PlaylistFile(playlist);
			if (this.fileTask == null)
				return;
			try {
				this.fileTask.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step, and every status change after
	 * construction goes through here.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatusToPrefs("STATUS", status);
	}

	private void saveStatusToPrefs(final String key, final PlaylistStatus status) {
		// Persist the status so that other components can query it:
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev455392.app986883.Audio545363.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status rather than a service field, so it works from any component and
	 * still holds the last value after the service is destroyed; with nothing stored it returns
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev455392.app986883.Audio545363.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio545363_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio545363_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio545363_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio545363_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio545363_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME", filename);
		// No age limit for the loaded playlist:
		intent.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio545363_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio545363_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets a single ERROR receiver tell a failed load, expansion or save
		// apart, and a cancel apart from a failure.
		intent.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev455392.app986883.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
	 * build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app986883.Audio545363.PlaylistManager.";
	}
}
