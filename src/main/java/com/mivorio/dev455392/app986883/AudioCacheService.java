/*
 * Keeps one AudioCacheMap as the current audio cache, selected by a file name, and coordinates its
 * downloads, saves and loads with the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Work is requested by start intents through onStartCommand or by
 * direct calls through the binder, and each helper service reports back with local broadcasts that
 * the four inner receivers registered in onCreate handle. Those receivers update the current map,
 * clear the pending markers (pendingSaveName, pendingLoadName, pendingUrls) and send AudioCache
 * broadcasts on to the app. Maps reach the saver and loader by name through the static registry
 * rather than inside intents. The current map is saved only when lastChangeTime is later than
 * lastSaveTime, and the activeDownloads count keeps a foreground notification up until it falls
 * back to zero, at which point a save is also triggered.
 */
package com.mivorio.dev455392.app986883;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {
	/**
	 * Static name-to-map registry shared by every instance and read by name through getMap. It is
	 * created lazily in registerMap and stays null until the first registration.
	 */
	private static Map<String, AudioCacheMap> mapRegistry;

	/**
	 * Reacts only to the outcome of the save named in pendingSaveName, so results for any other
	 * file name are ignored. Any outcome (saved, cancelled or error) clears the marker and then
	 * starts a load that was queued in queuedLoadName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app986883.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
				if (name != null && name.equals(pendingSaveName)) {
					// lastSaveTime moves only on success, so after a cancel or error isSaveNeeded
					// stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(name);
					// The marker is cleared before the queued load starts, so a new save of the
					// same name is no longer refused by requestSave.
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						requestLoad(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.mivorio.dev455392.app986883.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
				if (name != null && name.equals(pendingSaveName)) {
					broadcastCancelled(name);
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						requestLoad(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.mivorio.dev455392.app986883.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
				if (name != null && name.equals(pendingSaveName)) {
					// The save error is reported with an empty FILE extra, so listeners cannot
					// tell which file failed.
					broadcastError();
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						requestLoad(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or "" when there is none. requestSave refuses a second save of
	 * this same name until the receiver clears it.
	 */
	private String pendingSaveName;
	/**
	 * Millisecond timestamps compared by isSaveNeeded. A change counts as unsaved while
	 * lastChangeTime is greater than lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Handles two kinds of load. A normal load adopts the file for currentName. A merge-and-delete
	 * load, flagged with MERGE_AND_DELETE by mergeAndDelete, folds another file into the current
	 * cache and then removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
				if (name != null && name.length() > 0) {
					boolean complete = false;
					// Merge-and-delete is handled only for a name other than currentName whose map
					// can be found in the registry. Otherwise nothing happens and no LOADED
					// broadcast is sent.
					boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev455392.app986883.extra.MERGE_AND_DELETE", false);
					if (mergeDelete) {
						if (name != null && name.length() > 0 && !name.equals(currentName)) {
							AudioCacheMap map = AudioCacheService.getMap(name);
							if (map != null) {
								if (map != null) {
									map.deleteListener = mapListener;
									map.statusListener = cacheListener;
									// Entries of the current cache are merged into the loaded map,
									// not the other way round. The loaded map then becomes cache
									// and is registered under currentName, so a later save writes
									// the combined data.
									if (map != cache && cache != null) map.mergeFrom(cache);
									cache = map;
									AudioCacheService.registerMap(currentName, cache);
								}
								complete = true;
								// the merged file is no longer needed
								File file = getFileStreamPath(name);
								String absolutePath = file.getAbsolutePath();
								if (file.exists()) {
									// The merged file is deleted on a background task whose result
									// is ignored.
									new DeleteFilesTask(new DeleteFilesTask.Callback() {
										@Override
										public void onFinished(boolean success) {
										}
									}).execute(absolutePath);
								}
								// Flagging the name makes mergeAndDelete skip it from now on.
								// Removing it from the registry drops the stale entry, which now
								// refers to the adopted map.
								AudioCacheService.markNotFound(AudioCacheService.this, name);
								if (mapRegistry != null) mapRegistry.remove(name);
							}
						}
						if (complete) {
							// Marking a change makes isSaveNeeded true, so the merged result is
							// written at the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(name);
						}
					} else {
						// A normal load is adopted only while its name is still currentName.
						// selectCache with merge takes the map registered under that name and
						// folds the interim cache into it when the two differ. A result for a name
						// that is no longer current only clears pendingLoadName.
						if (name.equals(currentName)) {
							selectCache(name, true);
							if (name.equals(queuedLoadName)) queuedLoadName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(name);
							pendingLoadName = "";
						} else if (name.equals(pendingLoadName)) pendingLoadName = "";
					}
				}
			} else if ("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancel is reported only for the load still pending. Cancels for older,
				// replaced requests are dropped.
				String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
				if (name != null && name.equals(pendingLoadName)) {
					broadcastCancelled(name);
					pendingLoadName = "";
				}
			} else if ("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
				// When the merge-and-delete file is missing, it is flagged so mergeAndDelete never
				// requests it again. A missing file on a normal pending load becomes an error
				// broadcast.
				boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev455392.app986883.extra.MERGE_AND_DELETE", false);
				if (mergeDelete) AudioCacheService.markNotFound(AudioCacheService.this, name);
				else if (name != null && name.equals(pendingLoadName)) {
					broadcastError();
					pendingLoadName = "";
				}
			} else if ("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
				boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev455392.app986883.extra.MERGE_AND_DELETE", false);
				// Errors on merge-and-delete loads are silently dropped and the name is not
				// flagged, so a later mergeAndDelete call retries that file.
				if (!mergeDelete) {
					if (name != null && name.equals(pendingLoadName)) {
						broadcastError();
						pendingLoadName = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or "" when there is none. requestLoad drops a request whose name
	 * equals it.
	 */
	private String pendingLoadName;

	/**
	 * Handles AudioCacheUpdater's reports for downloads that finished while tagged with a cache
	 * file other than the current one. Such a download reaches the updater from the DOWNLOADED
	 * branch of FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app986883.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app986883.extra.AUTOPLAY", false);
					// The autoplay intent is sent before the pending check, so it fires even for a
					// URL this service is not tracking.
					if (autoplay) {
						PendingIntent onSuccess = intent.getParcelableExtra("com.mivorio.dev455392.app986883.extra.AUTOPLAY_INTENT");
						if (onSuccess != null) try {
							onSuccess.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
					// SAVED is broadcast as downloaded in both branches, but only a tracked URL
					// ends its wait and lowers activeDownloads.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						// When the last tracked download ends, the count is clamped to 0, the
						// cache is saved if it changed and the foreground notification is removed.
						// For example, with two downloads running, the second completion takes the
						// count from 1 to 0 and does all three steps.
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else broadcastDownloaded(key, path);
				}
			} else if ("com.mivorio.dev455392.app986883.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancel and error reports from the updater only end the wait for a pending key.
				// Nothing is broadcast for them.
				String key = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev455392.app986883.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Optional in-process listener, told about each status change after the STATUS_CHANGE
	 * broadcast has been sent.
	 */
	private AudioCacheProvider.StatusListener listener;

	/**
	 * Given to every map created or adopted here. It turns the map's file-deletion results into
	 * DELETED or error broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) broadcastDeleted(key, path);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Every status change counts as a modification, so isSaveNeeded becomes true. The change is
	 * then broadcast and passed to listener.
	 */
	private AudioCacheProvider.StatusListener cacheListener = new AudioCacheProvider.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Built by the field initializer before onCreate runs, with the capacity from
	 * getDefaultCapacity. cacheListener is attached later, in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
	/**
	 * "" means no cache file is selected. Saves and loads with an empty name are ignored, and
	 * downloads are tagged with "".
	 */
	private String currentName = "";
	/**
	 * Load waiting for an outstanding save. Each save outcome starts it and resets it to "", and
	 * requestLoad clears it when it starts the same name.
	 */
	private String queuedLoadName = "";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a notification channel is required before startForeground can use the
		// "audio_cache" channel. This one is created quiet: low importance, hidden on the lock
		// screen, no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Rebuilds the map if it is missing or is the shared EMPTY map, then attaches
		// cacheListener, which the field initializer does not do.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
		cache.statusListener = cacheListener;

		// Each receiver is registered once, guarded by its null check, and is unregistered and
		// nulled again in onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app986883.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev455392.app986883.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev455392.app986883.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev455392.app986883.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app986883.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app986883.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev455392.app986883.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app986883.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				pendingLoadName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app986883.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev455392.app986883.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app986883.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM only start the service and do nothing else. Every other recognised
		// action maps to one method, and an unknown action is ignored.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev455392.app986883.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev455392.app986883.AudioCache.action.SAVE_CACHE")) {
			String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentName. If both are empty,
			// requestSave later ignores the call.
			if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) name = currentName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev455392.app986883.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save is skipped when nothing has changed since the last
			// successful save.
			if (!onlyIfChanged || isSaveNeeded()) saveCache(name);
		} else if (action.equals("com.mivorio.dev455392.app986883.AudioCache.action.LOAD_CACHE")) {
			String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FILENAME");
			if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) name = currentName;
			requestLoad(name);
		} else if (action.equals("com.mivorio.dev455392.app986883.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev455392.app986883.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FROM_URI"),
						  intent.getBooleanExtra("com.mivorio.dev455392.app986883.extra.OVERWRITE", false),
						  intent.getBooleanExtra("com.mivorio.dev455392.app986883.extra.AUTOPLAY", false),
						  intent.getParcelableExtra("com.mivorio.dev455392.app986883.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev455392.app986883.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FROM_URI"));
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Number of downloads started with the foreground notification that have not yet finished.
	 * Each completion, cancel or error for a tracked URL lowers it, and it is clamped at 0.
	 */
	private int activeDownloads;
	private void showForegroundNotification(Notification foregroundNotification) {
		++activeDownloads;
		// Every download reuses one notification id, so repeated calls update a single foreground
		// notification instead of stacking new ones.
		startForeground(R.id.audio_download_notification, foregroundNotification);
	}

	/**
	 * Saves under currentName only when a change is newer than the last successful save.
	 */
	private void saveIfChanged() {
		if (isSaveNeeded()) {
			requestSave(currentName, cache);
		}
	}

	private void saveCache(String filename) {
		requestSave(filename, cache);
	}

	/**
	 * The map goes to AudioCacheSaver through the static registry, and the intent carries only the
	 * file name. A save of a different name replaces pendingSaveName, so the saver receiver then
	 * ignores the earlier save's result.
	 */
	private void requestSave(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() == 0) return;
		if (cache == null) return;
		// A repeated request for a save already in flight is dropped without re-registering the
		// map.
		if (filename.equals(pendingSaveName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerMap(filename, cache);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FILENAME", filename);
		pendingSaveName = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Starts AudioCacheLoader for the file unless a load of the same name is pending. A newer name
	 * replaces pendingLoadName, and the older load's result is then adopted only if it matches
	 * currentName.
	 */
	final void requestLoad(String filename) {
		if (filename == null || filename.length() == 0) return;
		if (filename.equals(pendingLoadName)) return; // already pending
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FILENAME", filename);
		pendingLoadName = filename;
		startService(intent);
		if (filename.equals(queuedLoadName)) queuedLoadName = "";
	}

	public static void registerMap(String name, AudioCacheMap cache) {
		if (name == null || name.length() == 0) return;
		// ConcurrentHashMap rejects null keys and values, which is why a null cache removes the
		// entry instead of being stored.
		if (mapRegistry == null) mapRegistry = new ConcurrentHashMap<>();
		if (mapRegistry == null) return;
		if (cache != null) {
			mapRegistry.put(name, cache);
		} else mapRegistry.remove(name);
	}

	/**
	 * Returns null for an empty name, before the first registration, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getMap(String name) {
		if (name == null || name.length() == 0) return null;
		if (mapRegistry == null) return null;
		return mapRegistry.get(name);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set, and the loader
	 * receiver then merges and deletes it. Names already flagged not found and the current name
	 * are skipped, and filename must not be null.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev455392.app986883.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev455392.app986883.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Registers the map under currentName even when requestSave returns early because a save of
	 * that name is pending, so the saver finds the map now in use.
	 */
	private void saveCurrent() {
		AudioCacheService.registerMap(currentName, cache);
		saveCache(currentName);
	}

	/**
	 * For an unknown name, a map is registered at once (an empty one, or the current one when
	 * merging) and a load is requested, and the LOADED handler merges the two maps later. For a
	 * known name, the registered map is reused.
	 * currentName changes in both cases.
	 */
	private void selectCache(String filename, boolean merge) {
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map == null) {
			// When merging, the current map object itself is kept and registered under the new
			// name, so its entries carry over. Otherwise a fresh empty map is started.
			if (!merge || cache == null) cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
			cache.statusListener = cacheListener;
			AudioCacheService.registerMap(filename, cache);
			requestLoad(filename);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = cacheListener;
			// The registered map gains the current entries and replaces cache, after both
			// listeners are moved onto it.
			if (merge && cache != null && map != cache) map.mergeFrom(cache);
			cache = map;
		}
		currentName = filename;
	}

	/**
	 * Does nothing for an empty or unchanged name, and name must not be null. Leaving a named
	 * cache saves it first and then selects the new name without merging. Leaving the unnamed
	 * cache ("") selects with merge, so items gathered before any file was chosen carry over into
	 * the new file.
	 */
	public final void setCurrent(String name) {
		if (name.length() > 0) {
			if (cache != null) {
				if (name.equals(currentName)) return;
				if (currentName != null && currentName.length() > 0) {
					saveCurrent();
				} else {
					selectCache(name, true);
					return;
				}
			}
			selectCache(name, false);
		}
	}

	/**
	 * Example: a status change at time 1000 after a save received at 900 gives true. Once a SAVED
	 * broadcast arrives at 1200, lastSaveTime becomes 1200 and it gives false.
	 */
	private boolean isSaveNeeded() {
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind again, when clients
		// bind later.
		return true;
	}

	/**
	 * URLs whose download this service waits for. It is added on start or on a DOWNLOADING
	 * broadcast, removed when the download finishes, and reset to null once empty.
	 */
	private Set<String> pendingUrls;
	private void addPending(String url) {
		if (pendingUrls == null) pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}
	/**
	 * Gives false for a null URL or when nothing is pending.
	 */
	final boolean isPending(String url) {
		boolean result = false;
		if (pendingUrls != null && url != null) result = pendingUrls.contains(url);
		return result;
	}

	/**
	 * Shortcut for startDownload with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean enqueueDownload(String url) {
		return startDownload(url, false, false, null);
	}

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * One builder is reused for every download. Progress updates change its text and progress bar
	 * in place, which is why startDownload resets the content text to "".
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URL is already pending, when a downloaded copy exists on disk, or when
	 * a download was started. Returns false for a null cache, an empty URL or storage that is not
	 * writable.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(url)) return true;
		if (cache != null && url != null && url.length() > 0) {
			// A URL marked downloaded whose file has disappeared falls through and is downloaded
			// again.
			if (!overwrite && cache.isDownloaded(url)) {
				String localPath = cache.getPath(url);
				if (new File(localPath).exists()) {
					cache.setStatus(url, CacheItem.Status.READY);
					broadcastAlreadyInCache(url, localPath);
					return true;
				}
			}
			if (StorageState.isWritable()) {
				cache.setStatus(url, CacheItem.Status.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				// A new local file name is assigned before the intent is built, so TO_PATH points
				// at the new file.
				String localPath = cache.newFileName(url);
				cache.setFileName(url, localPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev455392.app986883.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev455392.app986883.extra.TO_PATH", cache.getPath(url));
				intent.putExtra("com.mivorio.dev455392.app986883.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev455392.app986883.extra.AUTOPLAY", autoplay);
				// The download is tagged with the current cache name, so FileDownloaderReceiver
				// can tell whether the result belongs to the current cache or must be forwarded to
				// AudioCacheUpdater.
				intent.putExtra("com.mivorio.dev455392.app986883.extra.AUDIO_CACHE_FILENAME", currentName);
				intent.putExtra("com.mivorio.dev455392.app986883.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) intent.putExtra("com.mivorio.dev455392.app986883.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader always receives OVERWRITE false. The overwrite argument only
				// decides whether the already-downloaded shortcut above is skipped.
				intent.putExtra("com.mivorio.dev455392.app986883.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev455392.app986883.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Raising the notification also increments activeDownloads, and it happens before
				// the downloader starts.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				addPending(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a queued or downloading item can be cancelled. The pending marker and count are updated
	 * later, in FileDownloaderReceiver's CANCELLED branch, when that broadcast arrives.
	 */
	public final void cancelDownload(String url) {
		if (cache != null && url != null && url.length() > 0) {
			CacheItem.Status status = cache.getStatus(url);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev455392.app986883.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev455392.app986883.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev455392.app986883.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev455392.app986883.extra.AUDIO_CACHE_FILENAME", currentName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true as soon as deletion is accepted, before the file is actually gone. The outcome
	 * arrives as a DELETED or error broadcast, and the item is reset to not downloaded with status
	 * READY.
	 */
	public final boolean deleteCached(final String key) {
		if (cache != null && key != null && key.length() > 0 && StorageState.isWritable() && cache.isDownloaded(key)) {
			final String path = cache.getPath(key);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new DeleteFilesTask(new DeleteFilesTask.Callback() {
						@Override
						public void onFinished(boolean success) {
							if (success) {
								cache.setDownloaded(key, false);
								cache.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// When the file is already missing, only the flags are reset and no broadcast
					// is sent.
					cache.setDownloaded(key, false);
					cache.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final String getCacheDirectory() {
		String result = "";
		if (cache != null) result = cache.getDirectory();
		return result;
	}

	/**
	 * After onDestroy has nulled the cache, each of these accessors returns a neutral value ("",
	 * false or CacheItem.empty()) or does nothing.
	 */
	public final CacheItem getItem(String key) {
		if (cache != null) return cache.getItem(key);
		return CacheItem.empty();
	}

	public final boolean containsItem(String key) {
		boolean result = false;
		if (cache != null) result = cache.contains(key);
		return result;
	}

	public final boolean isItemDownloaded(String key) {
		boolean result = false;
		if (cache != null) result = cache.isDownloaded(key);
		return result;
	}

	public final void setItemDownloaded(String key, boolean downloaded) {
		if (cache != null) cache.setDownloaded(key, downloaded);
	}

	public final void setItemSize(String key, int size) {
		if (cache != null) cache.setSize(key, size);
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (cache != null) cache.setStatus(key, status);
	}

	public final void setItemSizeStatus(String key, int size, CacheItem.Status status) {
		if (cache != null) cache.setSizeAndStatus(key, size, status);
	}

	public final String getItemPath(String key) {
		String result = "";
		if (cache != null) result = cache.getPath(key);
		return result;
	}

	public final String getItemTempPath(String key) {
		String result = "";
		if (cache != null) result = cache.getTempPath(key);
		return result;
	}

	/**
	 * Receivers are unregistered first so no broadcast reaches a cache being torn down. The save
	 * check runs before the listeners are detached, and because the map stays in the static
	 * registry, the saver can still read it after cache is nulled.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Actions this service sends to app listeners through LocalBroadcastManager. The DOWNLOADING
	 * action is sent from a literal in broadcastDownloading.
	 */
	static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app986883.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev455392.app986883.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_SAVED = "com.mivorio.dev455392.app986883.AudioCache.broadcast.SAVED";
	static final String BROADCAST_LOADED = "com.mivorio.dev455392.app986883.AudioCache.broadcast.LOADED";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app986883.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_DELETED = "com.mivorio.dev455392.app986883.AudioCache.broadcast.DELETED";
	static final String BROADCAST_ERROR = "com.mivorio.dev455392.app986883.AudioCache.broadcast.ERROR";
	static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev455392.app986883.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Tracks FileDownloader results. A result tagged with the current cache name, a URL already in
	 * the current map, or, for cancel and error, a pending URL updates this cache. A finished
	 * download tagged with another cache is also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String downloadCacheName = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.AUDIO_CACHE_FILENAME");
			// True when the broadcast was tagged with the currently selected cache file. Otherwise
			// only URLs already present in the current cache are handled, and a cancel or error
			// still ends the wait for a URL that is pending.
			boolean forCurrentCache = downloadCacheName != null && downloadCacheName.equals(currentName);
			if ("com.mivorio.dev455392.app986883.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FROM_URI");
				if (url != null && url.length() > 0 && (forCurrentCache || cache.contains(url))) {
					String path = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.TO_PATH");
					cache.setStatus(url, CacheItem.Status.DOWNLOADING);
					// A download seen only through its DOWNLOADING broadcast also becomes pending,
					// so a later cancel or error ends its wait.
					addPending(url);
					broadcastDownloading(url, path);
				}
			}
			if ("com.mivorio.dev455392.app986883.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FROM_URI");
				if (url != null && url.length() > 0 && (forCurrentCache || cache.contains(url))) {
					String path = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.TO_PATH");
					cache.setDownloaded(url, true);
					cache.setStatus(url, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app986883.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent onSuccess = intent.getParcelableExtra("com.mivorio.dev455392.app986883.extra.AUTOPLAY_INTENT");
						if (onSuccess != null) try {
							onSuccess.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
					// Only downloads for the current cache or pending ones lower activeDownloads.
					// A URL that merely appears in the map is updated and broadcast without
					// touching the count.
					boolean weAreDownloading = false;
					if (forCurrentCache || isPending(url)) weAreDownloading = true;
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					broadcastDownloaded(url, path);
					if (weAreDownloading) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A file downloaded for another cache file is handed to AudioCacheUpdater. The
				// original extras are copied and the cache name, KEY and PATH are added, and the
				// updater's reply is handled by updaterReceiver.
				if (!forCurrentCache) { // downloaded from another cache
					String path = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.TO_PATH");
					if (downloadCacheName != null && !downloadCacheName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
						Intent updaterIntent = new Intent("com.mivorio.dev455392.app986883.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.mivorio.dev455392.app986883.extra.AUDIO_CACHE_FILENAME", downloadCacheName);
						updaterIntent.putExtra("com.mivorio.dev455392.app986883.extra.KEY", url);
						updaterIntent.putExtra("com.mivorio.dev455392.app986883.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			if ("com.mivorio.dev455392.app986883.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FROM_URI");
				if (url != null && url.length() > 0 && (forCurrentCache || cache.contains(url))) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app986883.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app986883.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.TO_PATH");
					String title = "";
					if (path != null) {
						// Shows the last path segment, after '/' or else after '\\'. For example,
						// "/files/audio/a.mp3" gives "a.mp3", and a path with no separator is
						// shown whole.
						int offset = path.lastIndexOf('/');
						if (offset < 0) offset = path.lastIndexOf('\\');
						if (offset >= 0) title = path.substring(offset+1);
						else title = path;
					}
					// Missing byte counts default to 0. The counts are cast to int for
					// setProgress.
					Notification notification = getNotificationBuilder()
							.setContentText(title)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Notifying with the foreground id updates that same notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.mivorio.dev455392.app986883.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FROM_URI");
				if (url != null && url.length() > 0 && (forCurrentCache || cache.contains(url) || isPending(url))) {
					// The item's status changes only when the cancel belongs to the current cache.
					// A pending URL from elsewhere only ends its wait.
					if (forCurrentCache || cache.contains(url)) cache.setStatus(url, CacheItem.Status.CANCELLED);
					boolean weAreCancelling = false;
					if (forCurrentCache || isPending(url)) weAreCancelling = true;
					if (weAreCancelling) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev455392.app986883.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.FROM_URI");
				if (url != null && url.length() > 0 && (forCurrentCache || cache.contains(url) || isPending(url))) {
					if (forCurrentCache || cache.contains(url)) cache.setStatus(url, CacheItem.Status.ERROR);
					// A downloader message is sent in the FILE extra of the error broadcast,
					// unlike broadcastErrorMessage, which puts it in ERROR_MESSAGE and the key in
					// FILE.
					String message = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev455392.app986883.extra.FILE", message);
						broadcastManager.sendBroadcast(errorIntent);
					} else broadcastError();
					boolean weAreCancelling = false;
					if (forCurrentCache || isPending(url)) weAreCancelling = true;
					if (weAreCancelling) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built around this service, through which clients
		// reach the public methods.
		return new ServiceBinder<>(this);
	}

	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app986883.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the generic error with an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name string, so receivers must map it back to
	 * CacheItem.Status by name.
	 */
	void broadcastStatusChange(String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app986883.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev455392.app986883.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Assigned in onCreate. Every broadcast method depends on it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Private preferences file holding one boolean flag per cache file name, stored under the key
	 * "notfound_" followed by the name.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String PREFIX_NOTFOUND = "notfound_";

	private static void markNotFound(Context context, String key) {
		if (key == null || key.length() == 0) return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putBoolean(PREFIX_NOTFOUND + key, true);
			// apply writes the flag asynchronously, but the in-memory preferences that
			// isMarkedNotFound reads see it at once.
			editor.apply();
		}
	}

	/**
	 * Gives false for an empty name or an unflagged one.
	 */
	private static boolean isMarkedNotFound(Context context, String key) {
		boolean result = false;
		if (key == null || key.length() == 0) return result;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return result;
		result = prefs.getBoolean(PREFIX_NOTFOUND + key, false);
		return result;
	}

	/**
	 * Capacity given to each new AudioCacheMap this service creates.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}
}
