/*
 * Supplies AudioScreen with this screen's playlist manager, title and track resource arrays, and
 * its own listener classes. Playlist reads and writes pass straight to static methods of
 * Audio545717_PlaylistManager. A finished download goes from the download listener to
 * handleDownloadResult, which gives downloadComplete three callbacks: info loaded, no info, and
 * failure. The first two write the info fields and set showingTrackInfo.
 */
package com.mivorio.dev455392.app986883;

import android.content.Intent;

/**
 * The "Sound Effects" audio screen (see AudioScreen); its track info listeners use the members below.
 */
public class Audio545717 extends AudioScreen
{
	/**
	 * Written by Audio545717_DownloadListener.onError, and only for error codes -3 and -1.
	 */
	String errorMessage;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	boolean showingTrackInfo;

	public Audio545717()
	{
		super("Audio545717", Audio545717_PlaylistManager.class, R.string.Audio545717_activity_title, R.array.audio545717_files, R.array.audio545717_titles, R.array.audio545717_descriptions, R.array.audio545717_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio545717_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio545717_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio545717_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.ResultListener createDownloadListener(AudioItem item)
	{
		return new Audio545717_DownloadListener(this, item);
	}

	@Override
	Runnable createFailedRunnable()
	{
		return new Audio545717_InfoFailedRunnable(this);
	}

	@Override
	String[] getTrackInfo()
	{
		// Five entries in the order title, artist, album, year, description; infoComment is left
		// out.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoDescription };
	}

	static void handleDownloadResult(Audio545717 owner, AudioItem item, DownloadResult result)
	{
		owner.downloadComplete(result, new Audio545717_InfoLoadedListener(owner, item), new Audio545717_NoInfoRunnable(owner, item), new Audio545717_InfoFailedRunnable(owner));
	}
}
