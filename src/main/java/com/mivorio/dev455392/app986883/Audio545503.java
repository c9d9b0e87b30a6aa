/*
 * Supplies AudioScreen with this screen's playlist manager, title and track resource arrays, and
 * its own listener classes. Playlist reads and writes pass straight to static methods of
 * Audio545503_PlaylistManager. A finished download goes from the download listener to
 * handleDownloadResult, which gives downloadComplete three callbacks: info loaded, no info, and
 * failure. The first two write the track fields and set trackInfoLoaded.
 */
package com.mivorio.dev455392.app986883;

import android.content.Intent;

/**
 * The "Music Loops" audio screen (see AudioScreen); its track info listeners use the members below.
 */
public class Audio545503 extends AudioScreen
{
	/**
	 * Written by Audio545503_DownloadListener.onError, and only for error codes -3 and -1.
	 */
	String downloadError;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean trackInfoLoaded;

	public Audio545503()
	{
		super("Audio545503", Audio545503_PlaylistManager.class, R.string.Audio545503_activity_title, R.array.audio545503_files, R.array.audio545503_titles, R.array.audio545503_descriptions, R.array.audio545503_track_types);
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio545503_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio545503_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio545503_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.ResultListener createDownloadListener(AudioItem item)
	{
		return new Audio545503_DownloadListener(this, item);
	}

	@Override
	Runnable createFailedRunnable()
	{
		return new Audio545503_InfoFailedRunnable(this);
	}

	@Override
	String[] getTrackInfo()
	{
		// The fourth entry is the genre, where the other audio screens return a year; trackComment
		// is left out.
		return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackDescription };
	}

	static void handleDownloadResult(Audio545503 owner, AudioItem item, DownloadResult result)
	{
		owner.downloadComplete(result, new Audio545503_InfoLoadedListener(owner, item), new Audio545503_NoInfoRunnable(owner, item), new Audio545503_InfoFailedRunnable(owner));
	}
}
