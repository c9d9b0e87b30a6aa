/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and rejects it if it is too old, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. The loaded or expanded playlist is
 * kept in a static field, so EXPAND and SAVE need an earlier LOAD, EXPAND or setCurrentPlaylist to
 * have filled it. Each setStatus call stores the status both in a volatile field and in private
 * SharedPreferences, where the static helpers read it from other components. Results go out as
 * local broadcasts, while CANCEL is acted on in onStartCommand on the main thread so it can stop a
 * job that is already running.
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

public class Audio545503_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is written on the worker thread and read
     * by getCurrentPlaylist from other code.
     */
    private static Playlist currentPlaylist;
    /**
     * The file object for the load or save in progress. It is volatile because onStartCommand and
     * onDestroy set its loadState from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread. LOAD checks it after loading, and EXPAND checks
     * it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio545503_PlaylistManager() {
        super("Audio545503_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast below depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left alone so the write is never marked cancelled. A pending or
        // running load is marked CANCELLED so that loadPlaylist sees isCancelled and returns null.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning())
                    storage.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // A builder is cancelled whatever the status, including one left over from an earlier
        // EXPAND that has already finished.
        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
     * behind the current job; this is why CANCEL can reach a job that is already running.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Asks the service to stop, which leads to onDestroy; the CANCEL intent is still
                // queued by the super call and is ignored later in onHandleIntent.
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent, including a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        final String action;
        Playlist original, playlist;
        Resources resources;
        int filesId, titlesId, descriptionsId, trackTypesId;
        String[] files, titles, descriptions, trackTypes;
        String filename;
        long maxAgeMillis;
        Intent retBroadcast;
        String playlistId;
        boolean saveAfterExpanding;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, which is 24 hours. createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename gives an ERROR broadcast with no filename extra, while an empty
                // one gives the extra with the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked whatever loadPlaylist returned, so a playlist that
                // loaded just before a CANCEL is dropped rather than published.
                if (cancelled ||
                    (storage != null && storage.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {

                    if (playlist != null) {
                        retBroadcast = new Intent();
                        retBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                        retBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so that a receiver calling getCurrentPlaylist
                        // already sees the new playlist.
                        currentPlaylist = playlist;
                        retBroadcast.putExtra(EXTRA_FILENAME, filename);
                        retBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(retBroadcast);
                    }

                    return;
                }

                // Reached when loadPlaylist returned null; the status then is STALE, NOT_FOUND or
                // ERROR_LOADING.
                retBroadcast = new Intent();
                // The status name lets receivers tell a stale file from a missing or unreadable
                // one.
                retBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                retBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                retBroadcast.putExtra(EXTRA_STATUS, status.name());
                retBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(retBroadcast);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already held in the static field.
                original = getCurrentPlaylist();
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = original.id;
                // All four array IDs must come with the intent; each one is passed to
                // getStringArray below.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty. A null filename
                // still passes this test, so with the flag set, savePlaylist later reports
                // ERROR_SAVING after the EXPANDED broadcast.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    playlist = null;
                    return;
                }
                else if (original != null && (resources = getResources()) != null) {
                    // Kept in a field so that CANCEL or onDestroy can cancel it from the main
                    // thread while it builds. The result keeps the original's id, name, artist,
                    // album, genre and image URL, and its tracks come from the four resource
                    // arrays.
                    builder = new Playlist.PlaylistBuilder(original.id, original.name);
                    if (builder != null) {
                        files = resources.getStringArray(filesId);
                        titles = resources.getStringArray(titlesId);
                        descriptions = resources.getStringArray(descriptionsId);
                        trackTypes = resources.getStringArray(trackTypesId);
                        builder.artist = original.artist;
                        builder.album = original.album;
                        builder.genre = original.genre;
                        builder.imageUrl = original.imageUrl;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else playlist = null;
                } else playlist = null;
                // A cancel during the build wins: even if build returned a playlist, it is neither
                // stored nor broadcast.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        retBroadcast = new Intent();
                        retBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        retBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        retBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(retBroadcast);
                    }
                    // The save runs in the same worker job after the broadcast, so the status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its inputs, so onDestroy leaves storage
                // alone from this point on.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh. With maxAgeMillis > 0, a timestamp in the future or older than the limit means STALE
     * and a null result. Example: limit 86400000, now 100000000, timestamp 10000000 gives an age
     * of 90000000, which is over the limit, so the file is STALE. With zero or less, any timestamp
     * is accepted.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Replaces the field so the cancel paths reach this load rather than an earlier file.
        storage = new Playlist.PlaylistFile();
        if (storage != null)
            try {
                // Taken before the read, so the age is measured from the moment of the request and
                // not from the end of a slow load.
                long nowMillis = System.currentTimeMillis();

                storage.load(this, filename);
                // On cancellation the status stays LOADING and null is returned.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    if (maxAgeMillis > 0 && (nowMillis < storage.timestamp
                            || (nowMillis - storage.timestamp) > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Needs a playlist and a filename that is not empty; otherwise it sets ERROR_SAVING and sends
     * an ERROR broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds the save, and because the status is SAVING, onDestroy will not
            // mark it cancelled.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field comes first because broadcastError reads it. The preferences copy is what the
     * static helpers see from other components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if ((preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null
            && (editor = preferences.edit()) != null) {
            editor.putString(key, value.name());
            // commit writes before it returns, so a getStatus call right after setStatus sees the
            // new value. It runs on the worker thread, since every setStatus call comes from
            // onHandleIntent or its helpers.
            editor.commit();
        }
    }

    /**
     * Gives UNKNOWN when no status has ever been stored. Otherwise it gives the last value
     * written, which stays in preferences until the next setStatus, even after the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences preferences;

        status = PlaylistStatus.UNKNOWN;
        if ((preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null
                && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * LOADING and EXPANDING are the states in which currentPlaylist may still be about to change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check, so any stored file that loads without error
     * is accepted, whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_LOAD);
        intent.setClass(context, Audio545503_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so callers set the status first. The filename and
     * playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static private final String PACKAGE_PREFIX = "com.mivorio.dev455392.app986883.";
    static public final String ACTION_PREFIX = PACKAGE_PREFIX + "Audio545503.PlaylistManager.";
    static public String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * The preferences file shared by putStatus and getStatus for the "STATUS" key.
     */
    static private final String PREFS_NAME = PACKAGE_PREFIX + "Audio545503.PlaylistManager";
    static private final String
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
        ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR"
    ;
    /**
     * An extra used when broadcasting PLAYLIST_LOADED and PLAYLIST_NOT_LOADED,
     * indicating the file name (a String) of the playlist.
     */
    static public final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    /**
     * An extra used when broadcasting PLAYLIST_LOADED and PLAYLIST_EXPANDED,
     * indicating the unique ID (a String) of the playlist.
     */
    static public final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * An extra used when broadcasting ERROR and PLAYLIST_NOT_LOADED, holding
     * the name of the current PlaylistStatus.
     */
    static public final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    /**
     * Request extras read by onHandleIntent. EXTRA_MAX_AGE_MILLISECS is a long in milliseconds,
     * and zero or less turns off the staleness check.
     */
    static private final String
        EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS"
    ;
    /**
     * The action that is broadcast when a playlist has been saved.
     */
    static public final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

}
