/*
 * Supplies AudioScreen with this screen's playlist manager, title and track resource arrays, and
 * its own listener classes. Playlist reads and writes pass straight to static methods of
 * Audio545363_PlaylistManager. A finished download goes from the download listener to
 * handleDownloadResult, which gives downloadComplete three callbacks: info loaded, no info, and
 * failure. The first two write the trackInfo fields and set trackInfoLoaded.
 */
package com.mivorio.dev455392.app986883;

import android.content.Intent;

/**
 * The "City Sounds" audio screen (see AudioScreen); its track info listeners use the members below.
 */
public class Audio545363 extends AudioScreen
{
	/**
	 * Written by Audio545363_DownloadListener.onError, and only for error codes -3 and -1.
	 */
	String downloadError;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
	boolean trackInfoLoaded;

	public Audio545363()
	{
		super("Audio545363", Audio545363_PlaylistManager.class, R.string.Audio545363_activity_title, R.array.audio545363_files, R.array.audio545363_titles, R.array.audio545363_descriptions, R.array.audio545363_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio545363_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio545363_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio545363_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.ResultListener createDownloadListener(AudioItem item)
	{
		return new Audio545363_DownloadListener(this, item);
	}

	@Override
	Runnable createFailedRunnable()
	{
		return new Audio545363_InfoFailedRunnable(this);
	}

	@Override
	String[] getTrackInfo()
	{
		// Five entries in the order title, artist, album, year, description; trackInfoComment is
		// left out.
		return new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription };
	}

	static void handleDownloadResult(Audio545363 owner, AudioItem item, DownloadResult result)
	{
		owner.downloadComplete(result, new Audio545363_InfoLoadedListener(owner, item), new Audio545363_NoInfoRunnable(owner, item), new Audio545363_InfoFailedRunnable(owner));
	}
}
