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
 * IntentService runs onHandleIntent one intent at a time on a worker thread, while onStartCommand
 * runs on the main thread. That is why cancel is handled there and why the shared state fields are
 * volatile.
 */
public class Audio545303_PlaylistManager extends IntentService
{
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * The currently loaded or expanded playlist. This field is static
   * so that the playlist can be shared between the app's activities
   * instead of being reloaded.
   */
  private static Playlist currentPlaylist = null;

  /**
   * All broadcasts go through LocalBroadcastManager, so only receivers in this app get them.
   */
  static final String INTENT_PREFIX = "com.mivorio.dev455392.app986883.Audio545303.PlaylistManager.";

  // The extras use a prefix without the activity name.
  static final String EXTRA_PREFIX = "com.mivorio.dev455392.app986883.PlaylistManager.";

  // The intent actions supported by this service.

  static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";

  static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";

  static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";

  static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

  // The broadcast string values

  static final String ACTION_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";

  static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  static final String ACTION_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  static final String ACTION_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";

  static final String ACTION_ERROR = INTENT_PREFIX + "broadcast.ERROR";

  // The generic string extras used by this service (more specific
  // extras may be intent-specific, see below).

  static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  // Extras used by the LOAD intent

  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  // Extras used by the EXPAND intent

  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  // The shared preferences file and preference names

  private static final String PREFS_NAME = "com.mivorio.dev455392.app986883.Audio545303.PlaylistManager";

  /**
   * The status is persisted so activities can read it through readStatus without binding, even
   * after the service stops. If the process dies mid-run, a stale LOADING or EXPANDING value
   * remains.
   */
  private static final String PREF_STATUS = "STATUS";

  public Audio545303_PlaylistManager()
  {
    super("Audio545303_PlaylistManager");
  }

  /**
   * Set the current playlist, so that it can be shared between
   * app activities instead of reloaded.
   */
  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist = p;
  }

  /**
   * Get the current playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A file load is cancelled through its state, but a save is left to finish. A pending or running
   * build is always cancelled.
   */
  @Override
  public void onDestroy()
  {
    // A playlist file that is being saved is not cancelled

    if (status != PlaylistStatus.SAVING)
    {
      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
      {
        playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }

    if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
    {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // CANCEL must act here: onHandleIntent would only reach it after the current job ends. The
      // cancelled flag stays true for the rest of this service instance's life.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistFile != null)
        {
          playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistBuilder != null)
        {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued to onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // Load a saved playlist from a file
      if (ACTION_LOAD.equals(action))
      {
        this.setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 24 h = 86,400,000 ms. createLoadIntent sends 0, which means
        // no limit.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        // A missing or empty file name reports ERROR_LOADING. A null name is left out of the error
        // broadcast.
        if (fileName == null || "".equals(fileName))
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist p = loadPlaylist(fileName, maxAge);
          // Cancellation is checked after loading returns, so a cancelled run reports
          // CANCELLED_LOADING even when a playlist came back.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
              (playlistBuilder != null && playlistBuilder.isCancelled()))
          {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (p != null)
          {
            if (p != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast so receivers can call
              // getCurrentPlaylist straight away.
              currentPlaylist = p;
              loadedIntent.putExtra(EXTRA_FILENAME, fileName);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      }

      // Expand the current playlist (optionally followed by a save)
      else if (ACTION_EXPAND.equals(action))
      {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist p = null;

        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null)
        {
          // The id of the playlist being expanded, used in error broadcasts.
          final String oldPlaylistId = oldPlaylist.id;

          final Resources r = this.getResources();
          // Each id defaults to 0. getStringArray throws Resources.NotFoundException for an id
          // with no array, so all four extras must be supplied.
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A save needs the flag and a non-empty name. A null name passes this test but is
          // refused in savePlaylist, which reports ERROR_SAVING.
          boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Report a cancel that happened before the build starts.

          if (cancelled)
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else
          {
            // Create the new playlist from the items in the string
            // resource arrays.

            if (oldPlaylist != null)
            {
              if (r != null)
              {
                // The builder keeps the old id and title, and the templates are copied over, so
                // the expanded playlist replaces the old one under the same id.
                this.playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                if (this.playlistBuilder != null)
                {
                  String[] files = r.getStringArray(filesId);
                  String[] titles = r.getStringArray(titlesId);
                  String[] descriptions = r.getStringArray(descriptionsId);
                  String[] trackTypes = r.getStringArray(trackTypesId);

                  this.playlistBuilder.fileTemplate = oldPlaylist.fileTemplate;
                  this.playlistBuilder.titleTemplate = oldPlaylist.titleTemplate;
                  this.playlistBuilder.descriptionTemplate = oldPlaylist.descriptionTemplate;
                  this.playlistBuilder.trackTypeTemplate = oldPlaylist.trackTypeTemplate;

                  p = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // Report a build that was cancelled while it ran.

          if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }

          // Publish the expanded playlist and save it if requested.

          else if (p != null)
          {
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(p);
            if (p != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = p;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The save runs after the EXPANDED broadcast. A failed save sends an ERROR broadcast
              // after it and leaves the status at ERROR_SAVING.
              this.savePlaylist(p, fileName);
            }
          }
          else
          {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        }
        else
        {
          // There is no current playlist to expand, so the error carries no playlist id.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      // Save the current playlist
      else if (ACTION_SAVE.equals(action))
      {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        this.setStatus(PlaylistStatus.SAVING);
        // currentPlaylist may be null. savePlaylist then reports ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      }

      // Cancelling is handled in onStartCommand, where it can
      // stop an ongoing operation.

      else if (ACTION_CANCEL.equals(action))
      {
        // Do nothing here
      }
    }
  }

  /**
   * Load a saved playlist from a file.
   *
   * @param fileName the file to load the playlist from
   * @param maxAgeMilliSecs the maximum age of the saved playlist, or
   *        zero or less for no limit
   * @return the loaded playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
  {
    Playlist p = null;

    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      try
      {
        // Load the playlist file and use it only if it is not
        // older than the maximum age.

        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        if (! this.playlistFile.isCancelled() && ! this.playlistFile.isFailed())
        {
          final long dateSaved = this.playlistFile.timestamp;
          final long ageInMilliSecs = now - dateSaved;
          // A negative age, meaning a saved time in the future, counts as stale unless there is no
          // limit. Example: limit 86,400,000 and a file saved 25 h ago give age 90,000,000, so
          // STALE.
          if (maxAgeMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMilliSecs))
          {
            p = this.playlistFile.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
          }
          else
          {
            this.setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.playlistFile.isFailed())
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // This must come before the IOException catch because FileNotFoundException is a subclass
        // of it.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * Save a playlist to a file.
   *
   * @param p the playlist to save
   * @param fileName the file to save the playlist to
   */

  private void savePlaylist(Playlist p, String fileName)
  {
    // A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING
    // with an error broadcast.
    if (p != null && fileName != null && ! "".equals(fileName))
    {
      this.setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(p);
      if (this.playlistFile != null)
      {
        try
        {
          this.playlistFile.save(this, fileName);
          this.setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
          // Returning here skips the error report below.
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        return;
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Set the status field and its shared preference.
   *
   * @param s the new status
   */
  private void setStatus(PlaylistStatus s)
  {
    // The field is set first so a broadcast sent next carries the new status name.
    status = s;
    storeStatus(PREF_STATUS, s);
  }

  /**
   * Store a shared preference status value.
   *
   * @param key the preference name
   * @param value the status to store
   */
  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (p != null)
    {
      SharedPreferences.Editor editor = p.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so readStatus sees the value as soon
        // as this returns.
        editor.commit();
      }
    }
  }

  /**
   * Read a status field's shared preference value.
   *
   * @param c the context to read the preferences with
   * @return the stored status, or UNKNOWN if none is stored
   */
  static PlaylistStatus readStatus(ContextWrapper c)
  {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (p != null && p.contains(PREF_STATUS))
    {
      // valueOf throws IllegalArgumentException if the stored text is not a current constant name,
      // so renaming a PlaylistStatus constant breaks reads of older stored values.
      s = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return s;
  }

  static boolean isExpanding(ContextWrapper c)
  {
    return readStatus(c) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper c)
  {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper c)
  {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context c, String file)
  {
    // The explicit intent targets this service. A maximum age of 0 loads the saved file whatever
    // its age.
    Intent intent = new Intent(ACTION_LOAD, null, c, Audio545303_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, file);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell which operation failed and whether it was cancelled.
    errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
    {
      errorIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null)
    {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  public static String getPrefix()
  {
    return INTENT_PREFIX;
  }
}
