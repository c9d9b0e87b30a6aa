package com.mivorio.dev455392.app986883;

/**
 * What the audio cache offers; its listeners hear of every status change of an item.
 */
interface AudioCacheProvider
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
