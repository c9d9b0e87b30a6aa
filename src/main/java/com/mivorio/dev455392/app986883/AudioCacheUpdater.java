package com.mivorio.dev455392.app986883;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: in its registered
 * map if there is one, else in the map read from the file (or a new one), then saves the file.
 * Answers with SAVED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY...).
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev455392.app986883.extra.PATH");
		AudioCacheMap map = AudioCacheService.getMap(name);
		boolean saved = false;
		try
		{
			if (map == null) map = AudioCacheLoader.load(this, name);
		}
		catch (FileNotFoundException e)
		{
			map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (map != null)
		{
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			saved = AudioCacheSaver.save(this, name, map);
		}
		Intent result = new Intent("com.mivorio.dev455392.app986883.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
