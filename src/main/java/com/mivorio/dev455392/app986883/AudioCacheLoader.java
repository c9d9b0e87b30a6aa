/*
 * An IntentService that answers each request with a single local broadcast. onHandleIntent takes
 * the file name from the intent and builds a map through load. It registers that map with
 * AudioCacheService and names the broadcast action after the outcome. The merge-and-delete flag is
 * copied onto the broadcast and nothing else is done with it here.
 */
package com.mivorio.dev455392.app986883;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from the app file of the given name, registers it with AudioCacheService
 * under that name, and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing the file name and
 * the merge-and-delete flag.
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app986883.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// Stays LOADED unless load throws; registerMap is reached only when load returned a map.
		String result = "LOADED";
		try
		{
			AudioCacheService.registerMap(name, load(this, name));
		}
		catch (FileNotFoundException e)
		{
			// This catch has to come before the IOException catch, since FileNotFoundException is
			// a subclass of IOException.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// The action ends in the result, e.g. "...AudioCacheLoader.broadcast.FILE_NOT_FOUND" when
		// the file is absent.
		Intent broadcast = new Intent("com.mivorio.dev455392.app986883.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, name);
		// Defaults to false when the request carried no flag.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static AudioCacheMap load(Context context, String name) throws IOException
	{
		// The map starts with the default capacity and no delete listener; if the file holds more
		// entries than the capacity, the earliest ones are evicted while reading.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		InputStream in = new AtomicFile(context.getFileStreamPath(name)).openRead();
		try
		{
			map.read(new DataInputStream(in));
		}
		finally
		{
			// Closed in finally so the stream is released even when read throws partway through.
			in.close();
		}
		return map;
	}
}
