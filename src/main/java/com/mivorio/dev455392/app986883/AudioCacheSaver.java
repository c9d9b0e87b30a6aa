/*
 * Persists the audio cache through an AtomicFile, so a failed write leaves the previous file in
 * place. Each start is put in the foreground first, then handled on the worker thread, where the
 * map is looked up by file name and the outcome is sent as a local broadcast. save and
 * notification are static so that AudioCacheUpdater reuses both.
 */
package com.mivorio.dev455392.app986883;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name into the app file of that name, and answers
 * with SAVED or ERROR. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	static final String EXTRA_FILENAME = "com.mivorio.dev455392.app986883.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start command enters the foreground before the intent is queued.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(name);
		// With no map registered, the answer is ERROR and the file is left untouched.
		Intent result = new Intent("com.mivorio.dev455392.app986883.AudioCacheSaver.broadcast." + (map != null && save(this, name, map) ? "SAVED" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name goes back so receivers can tell which cache file the answer concerns.
		result.putExtra(EXTRA_FILENAME, name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	static boolean save(Context context, String name, AudioCacheMap map)
	{
		AtomicFile file = new AtomicFile(context.getFileStreamPath(name));
		FileOutputStream out = null;
		try
		{
			out = file.startWrite();
			map.write(new DataOutputStream(out));
			file.finishWrite(out);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Discards the partial write so the earlier contents of the file survive.
			file.failWrite(out);
			return false;
		}
	}

	/**
	 * Uses the channel that AudioCacheService creates.
	 */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_audio_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setShowWhen(false)
				.build();
	}
}
