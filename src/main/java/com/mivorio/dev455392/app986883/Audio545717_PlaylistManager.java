/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. A load reads a saved playlist file and keeps it
 * only if it is young enough. An expansion builds a new playlist from the current one plus tracks
 * read from four string-array resources, and may then save it. A save writes the current playlist
 * to a file. The last loaded or expanded playlist sits in a static field that later expand and
 * save requests read, and each status change is also written to shared preferences so other
 * components can poll it through the static checks.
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

public class Audio545717_PlaylistManager extends IntentService {

	/**
	 * Every broadcast action is this prefix followed by one of the broadcast names below, so
	 * receivers can rebuild them from getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev455392.app986883.Audio545717.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	/**
	 * Preferences file that holds the single "STATUS" entry written by saveStatus().
	 */
	private static final String PREFS_NAME = "com.mivorio.dev455392.app986883.Audio545717.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app986883.PlaylistManager.extra.";
	private static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Static so it outlives the service instance, which an IntentService stops once its queue is
	 * empty; EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread in onHandleIntent() assigns these while onStartCommand()
	 * and onDestroy() on the main thread read them and change their cancel state.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used to fill the STATUS extra of broadcasts; setStatus()
	 * keeps it in step with the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio545717_PlaylistManager() {
		// Name given to the worker thread.
		super("Audio545717_PlaylistManager");
	}
	
	/**
	 * Lets other code set the playlist that EXPAND and SAVE use without a load.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flag a load still in progress as cancelled (the file is left alone
		// while saving) and cancel any running expansion.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			// Only flag the work as cancelled here; onHandleIntent() is busy with
			// the current intent and checks these flags as it goes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still handed to super, which queues it like any other intent;
		// onHandleIntent() does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Stored before any checks, so isLoadingOrExpanding() reports true from this point
				// on.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// Without the extra the maximum age is 86400000 ms, one day; createLoadIntent()
				// sets 0 instead.
				long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over the result: even a playlist that did load is dropped,
					// and an error broadcast with CANCELLED_LOADING goes out instead.
					if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl == null) {
						// A null result without cancellation leaves the status that loadPlaylist()
						// set (STALE, NOT_FOUND or ERROR_LOADING), and receivers read it from the
						// STATUS extra.
						Intent bIntent = new Intent();
						bIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bIntent.putExtra(STATUS_KEY, status.name());
						bIntent.putExtra(FILENAME_KEY, filename);
						broadcastManager.sendBroadcast(bIntent);
					} else {
						Intent bIntent = new Intent();
						bIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out, so a receiver reacting to it finds
						// the new playlist through getCurrentPlaylist().
						currentPlaylist = pl;
						bIntent.putExtra(FILENAME_KEY, filename);
						bIntent.putExtra(PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(bIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist() call from another thread
				// cannot swap the source partway through.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					String filename = intent.getStringExtra(FILENAME_KEY);
					// An empty filename turns saving off whatever the extra says; a missing
					// filename leaves the choice to the extra.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
						SAVE_AFTER_EXPANDING_KEY, false);
					Playlist pl = null;
					// Checked before building, so a cancel that arrived earlier skips the resource
					// reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						pl = null;
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(
									descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the source playlist's settings over to the expander.
								expander.artist = source.artist;
								expander.imageUrl = source.imageUrl;
								expander.album = source.album;
								expander.genre = source.genre;
								pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						pl = null;
					}
					// A cancel during addTracks() or build() shows up through the builder even
					// when a playlist came back, and that playlist is then dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist before the broadcast is sent and
						// before it becomes the current one.
						AudioService.onPlaylistExpanded(pl);
						Intent bIntent = new Intent();
						bIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						bIntent.putExtra(PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(bIntent);
						// Saving comes after the expanded broadcast, so receivers get EXPANDED
						// first and then either a saved or an error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no loaded playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or set,
				// savePlaylist() reports ERROR_SAVING.
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_KEY);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;
		// Kept in the field rather than a local, so a cancel from the main thread can mark this
		// very load as cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before load(), so the time spent reading does not count
				// towards the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// A non-positive maximum age means any age is accepted.
					long ageMilliSecs = now - playlistFile.timestamp;
					
					// With the one-day default, a file stamped 30 hours ago has an age of
					// 108000000 > 86400000 and is STALE; a timestamp in the future gives a
					// negative age and is STALE too.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh load notifies AudioService.
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename skips straight to the error path below.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier file object, including one left by a load; onDestroy() does not
			// mark it cancelled while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad input or when save() throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		// Each status change is also written to preferences, so getStatus() called from another
		// component sees it.
		saveStatus("STATUS", aStatus);
	}
		
	private void saveStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				// commit() writes synchronously, so the value is stored before the worker moves
				// on.
				editor.commit();
			}
		}
	}
		
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf() throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio545717_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Goes only by the stored value, so it stays true until a later setStatus() call overwrites
	 * it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio545717_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio545717_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this service as its component, so it is delivered here when the service
		// is started with it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio545717_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		// A maximum age of 0 accepts the saved playlist whatever its age.
		intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}
	
	/**
	 * Receivers need this prefix to rebuild broadcast actions, for example the prefix followed by
	 * "broadcast.PLAYLIST_SAVED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The saved broadcast carries only the filename, with no status or playlist id.
		intent.putExtra(FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends an error broadcast carrying the current status.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcasts an error carrying the current status.
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the in-memory field, so the status must be set first; every caller here calls
		// setStatus() just before.
		intent.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
