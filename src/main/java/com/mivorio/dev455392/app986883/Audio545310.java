/*
 * Supplies AudioScreen with this screen's playlist manager, title and track resource arrays, and
 * its own listener classes. Playlist reads and writes pass straight to static methods of
 * Audio545310_PlaylistManager. A finished download goes from the download listener to
 * handleDownloadResult, which gives downloadComplete three callbacks: info loaded, no info, and
 * failure. The first two write the info fields and set showingTrackInfo.
 */
package com.mivorio.dev455392.app986883;

import android.content.Intent;

/**
 * The "Animal Sounds" audio screen (see AudioScreen); its track info listeners use the members below.
 */
public class Audio545310 extends AudioScreen
{
	/**
	 * Written by Audio545310_DownloadListener.onError, and only for error codes -3 and -1.
	 */
	String downloadError;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	boolean showingTrackInfo;

	public Audio545310()
	{
		super("Audio545310", Audio545310_PlaylistManager.class, R.string.Audio545310_activity_title, R.array.audio545310_files, R.array.audio545310_titles, R.array.audio545310_descriptions, R.array.audio545310_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio545310_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio545310_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio545310_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.ResultListener createDownloadListener(AudioItem item)
	{
		return new Audio545310_DownloadListener(this, item);
	}

	@Override
	Runnable createFailedRunnable()
	{
		return new Audio545310_InfoFailedRunnable(this);
	}

	@Override
	String[] getTrackInfo()
	{
		// Five entries in the order title, artist, album, year, description; infoComment is left
		// out.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoDescription };
	}

	static void handleDownloadResult(Audio545310 owner, AudioItem item, DownloadResult result)
	{
		owner.downloadComplete(result, new Audio545310_InfoLoadedListener(owner, item), new Audio545310_NoInfoRunnable(owner, item), new Audio545310_InfoFailedRunnable(owner));
	}
}
