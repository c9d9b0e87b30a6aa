/*
 * Supplies AudioScreen with this screen's playlist manager, title and track resource arrays, and
 * its own listener classes. Playlist reads and writes pass straight to static methods of
 * Audio545303_PlaylistManager. A finished download goes from the download listener to
 * handleDownloadResult, which gives downloadComplete three callbacks: info loaded, no info, and
 * failure. The first two write the info fields and set showingTrackInfo.
 */
package com.mivorio.dev455392.app986883;

import android.content.Intent;

/**
 * The "Nature Sounds" audio screen (see AudioScreen); its track info listeners use the members below.
 */
public class Audio545303 extends AudioScreen
{
	/**
	 * Written by Audio545303_DownloadListener.onError, and only for error codes -3 and -1.
	 */
	String downloadError;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	boolean showingTrackInfo;

	public Audio545303()
	{
		super("Audio545303", Audio545303_PlaylistManager.class, R.string.Audio545303_activity_title, R.array.audio545303_files, R.array.audio545303_titles, R.array.audio545303_descriptions, R.array.audio545303_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio545303_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio545303_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio545303_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.ResultListener createDownloadListener(AudioItem item)
	{
		return new Audio545303_DownloadListener(this, item);
	}

	@Override
	Runnable createFailedRunnable()
	{
		return new Audio545303_InfoFailedRunnable(this);
	}

	@Override
	String[] getTrackInfo()
	{
		// Five entries in the order title, artist, album, year, description; infoComment is left
		// out.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoDescription };
	}

	static void handleDownloadResult(Audio545303 owner, AudioItem item, DownloadResult result)
	{
		owner.downloadComplete(result, new Audio545303_InfoLoadedListener(owner, item), new Audio545303_NoInfoRunnable(owner, item), new Audio545303_InfoFailedRunnable(owner));
	}
}
