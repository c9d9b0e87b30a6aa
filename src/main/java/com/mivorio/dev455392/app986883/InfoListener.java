package com.mivorio.dev455392.app986883;

/**
 * Receives a track's tags (or null) on the UI thread.
 */
interface InfoListener
{
	void onInfoLoaded(TrackInfo info);
}
