package com.mivorio.dev455392.app986883;

/**
 * One entry of the audio cache: the local file name of a URL, its size, whether the file is
 * downloaded, and where its download stands.
 */
final class CacheItem
{
	enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String fileName = "";
	int size;
	boolean downloaded;
	Status status = Status.READY;

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
