/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND adds tracks from four string-array resources to the current playlist and can save
 * the result, and SAVE writes the current playlist to a file. EXPAND and SAVE start from the
 * static currentPlaylist, so a successful load or a setCurrentPlaylist call must come first. Every
 * status change goes through setStatus, which also writes it to shared preferences so other
 * components can read it through getStatus and the is* helpers. Results go out as local broadcasts
 * carrying the status name, filename or playlist id. CANCEL is handled on the main thread in
 * onStartCommand, so it can flag the active loader and expander while onHandleIntent is still
 * busy.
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
 * PlaylistManager
 * Runs as an IntentService, loads and saves playlists asynchronously.
 * When loading, it will load from the supplied file into memory.
 * It may also expand the current playlist from string array resources
 * and optionally save the result.
 * 
 * @see IntentService
 *
 */
public class Audio545310_PlaylistManager 
	extends IntentService {
	
	/**
	 * Preference key under which setStatus stores the status name; getStatus reads the same key.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * CANCEL is acted on in onStartCommand; the other three actions are dispatched in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.action.CANCEL";

	/**
	 * Sent only through the local broadcast manager; NOT_LOADED and ERROR carry EXTRA_STATUS so
	 * listeners can tell which failure happened.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app986883.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app986883.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app986883.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app986883.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app986883.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app986883.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app986883.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app986883.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app986883.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// The playlist most recently loaded or expanded
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError also reads it, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	/**
	 * Holds the reader during a load and the writer during a save, because savePlaylist replaces
	 * it; onDestroy checks for SAVING so it doesn't cancel a write.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * Reassigned on each EXPAND; read from the main thread by onStartCommand and onDestroy to
	 * cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by a CANCEL intent and never cleared here, so later LOAD and EXPAND intents handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast method can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Allow anything to set the playlist we have loaded.
	static void setCurrentPlaylist (Playlist playlist) {
		// Replaces what EXPAND and SAVE work on; successful LOAD and EXPAND intents also overwrite
		// it.
		currentPlaylist = playlist;
	}
	
	// Allow anything to read the current playlist we have loaded.
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
		
	public Audio545310_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio545310_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// While saving, the loader is the writer, so it is left alone; the expander is cancelled
		// in every case.
		if (status != PlaylistStatus.SAVING) {		
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					// A cancelled load is marked by setting the state directly, while the expander
					// has its own cancel method.
					this.loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}	
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
    	// waits until earlier intents have finished.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // Without a start id, stopSelf stops the service even if more intents are queued;
            // onDestroy then cancels any loader or expander still running.
            stopSelf();
		}

		// CANCEL is still queued, but onHandleIntent has no branch for it, so it does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Select the appropriate option from the action field
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 86400000 ms (24 hours); createLoadIntent passes 0,
				// which turns off the age check.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if ((filename != null) && !("".equals(filename))) {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load
					// stays LOADING and is turned into CANCELLED_LOADING below.
					playlist = loadPlaylist(filename, maxAgeMs);
					// Broadcast
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
						// Alert any listeners we have loaded a valid playlist
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist changes only on a successful load, so a
								// failed or stale load keeps the earlier one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// The status extra tells listeners why: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}							
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails before any file access, and the broadcast
					// carries no filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist can't swap the playlist in
				// the middle of the expansion.
				final Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					Playlist playlist = null;
					final String playlistId = existingPlaylist.id;
					// Resource ids of the string arrays to expand from
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Optionally save to the specified file after expanding
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder starts from the existing id and name; the current track,
							// repeat, shuffle and position are copied onto it before the resource
							// tracks are added and built.
							this.expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
							if (this.expander != null) {
								// A missing resource-id extra defaults to 0, and getStringArray
								// then throws Resources.NotFoundException, which this method
								// doesn't catch.
								final String[] newFiles = res.getStringArray(filesResId);
								final String[] newTitles = res.getStringArray(titlesResId);
								final String[] newDescriptions = res.getStringArray(descriptionsResId);
								final String[] newTrackTypes = res.getStringArray(trackTypesResId);
								this.expander.currentTrack = existingPlaylist.currentTrack;
								this.expander.repeat = existingPlaylist.repeat;
								this.expander.shuffle = existingPlaylist.shuffle;
								this.expander.position = existingPlaylist.position;															
								playlist= this.expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
							}
						}
					} 
					// Cancellation is checked before the result, because a CANCEL arriving during
					// build marks the expander even when build returned a playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// We have an expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before listeners get the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Alert any listeners we have expanded a playlist
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so a failed save sends
						// ERROR afterwards and leaves the status at ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error broadcast carries neither filename
					// nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or set, the playlist is null and savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	private Playlist loadPlaylist (final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// Taken before the load, so time spent reading doesn't add to the file's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long age = now - this.loader.timestamp;
					// maxAgeMs <= 0 accepts any age. With 86400000, a timestamp 2 hours old (age
					// 7200000) is FRESH, 25 hours old is STALE, and a timestamp in the future
					// (negative age) is STALE.
					if ((maxAgeMs <= 0) || ((age >= 0L) && (age <= maxAgeMs))) {
						playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called on the worker thread, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Stale
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}	
				} else {
					// A cancelled load keeps LOADING here; the caller reports it.
					playlist = null;
					if (this.loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist (final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails without touching the file system.
		final boolean ok = (playlist != null) && (filename != null) && !("".equals(filename));
		if (ok) {
			this.setStatus(PlaylistStatus.SAVING);
			// The writer replaces the loader field, so a CANCEL during a save marks this writer
			// rather than a previous reader.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					// SAVED is broadcast only after save returns without an IOException.
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	private void setStatus (PlaylistStatus status) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		this.status = status;
		// Anyone can find out what status we are in by reading prefs
		putStatusPref(STATUS, status);
	}

	private void putStatusPref (final String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is in the preferences before the
				// worker thread continues.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus (ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		// Reads the stored preference, not the service field, so it works from any context even
		// when the service isn't running.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent (Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio545310_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastSaved (final String playlistFilename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError (final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must already be set by the caller, since this only reports it.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Used both as the shared preferences file name and as the base of getActionPrefix.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev455392.app986883.Audio545310.PlaylistManager";
	
	public static String getActionPrefix () {
		// The ACTION_* strings all begin with this prefix; the EXTRA_* strings don't, because they
		// lack the Audio545310 segment.
		return PREFS_NAME + ".";
	}

}
