package com.mivorio.dev455392.app986883;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist of an audio screen: its id, name, tracks and the data the screens keep with it.
 * PlaylistFile stores one as JSON in the app's private files; PlaylistBuilder makes one from the
 * screen's string arrays.
 */
final class Playlist
{
	final String id;
	final String name;
	final List<AudioItem> tracks = new ArrayList<>();

	// Playlist data, carried over when a playlist is expanded
	String fileTemplate, titleTemplate, descriptionTemplate, trackTypeTemplate;
	String description, imageUrl, artist, link, album, genre;
	int currentTrack, position;
	boolean repeat, shuffle;

	private Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads a playlist from, or saves one to, a private file. The manager's main thread cancels a
	 * load by setting loadState to CANCELLED, which load() polls.
	 */
	static final class PlaylistFile
	{
		enum LoadState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		private static final AtomicReferenceFieldUpdater<PlaylistFile, LoadState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoadState.class, "loadState");

		volatile LoadState loadState = LoadState.PENDING;
		// The time of the save, in epoch milliseconds, read by load()
		long timestamp;
		private Playlist playlist;

		PlaylistFile()
		{
		}

		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isPending()
		{
			return loadState == LoadState.PENDING;
		}

		boolean isRunning()
		{
			return loadState == LoadState.RUNNING;
		}

		boolean isFailed()
		{
			return loadState == LoadState.FAILED;
		}

		boolean isCancelled()
		{
			return loadState == LoadState.CANCELLED;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; unreadable content leaves
		 * the file failed, and a cancel leaves it cancelled.
		 */
		void load(Context context, String fileName) throws IOException
		{
			if (!STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING))
			{
				return;
			}
			StringBuilder text = new StringBuilder();
			try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))
			{
				char[] buffer = new char[8192];
				for (int n; !isCancelled() && (n = in.read(buffer)) != -1; )
				{
					text.append(buffer, 0, n);
				}
			}
			try
			{
				JSONObject json = new JSONObject(text.toString());
				Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
				p.fileTemplate = json.optString("fileTemplate", null);
				p.titleTemplate = json.optString("titleTemplate", null);
				p.descriptionTemplate = json.optString("descriptionTemplate", null);
				p.trackTypeTemplate = json.optString("trackTypeTemplate", null);
				p.description = json.optString("description", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.artist = json.optString("artist", null);
				p.link = json.optString("link", null);
				p.album = json.optString("album", null);
				p.genre = json.optString("genre", null);
				p.currentTrack = json.getInt("currentTrack");
				p.position = json.getInt("position");
				p.repeat = json.getBoolean("repeat");
				p.shuffle = json.getBoolean("shuffle");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && !isCancelled(); i++)
				{
					JSONObject t = tracks.getJSONObject(i);
					p.tracks.add(new AudioItem(t.optString("url", null), t.optString("title", null),
						t.optString("description", null), t.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
				playlist = p;
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
			}
			catch (JSONException e)
			{
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
			}
		}

		/**
		 * Writes the playlist with the current time. A save is not cancelled.
		 */
		void save(Context context, String fileName) throws IOException
		{
			JSONObject json = new JSONObject();
			try
			{
				JSONArray tracks = new JSONArray();
				for (AudioItem t : playlist.tracks)
				{
					tracks.put(new JSONObject().put("url", t.url).put("title", t.title)
						.put("description", t.description).put("type", t.type));
				}
				json.put("id", playlist.id).put("name", playlist.name).put("tracks", tracks)
					.put("fileTemplate", playlist.fileTemplate).put("titleTemplate", playlist.titleTemplate)
					.put("descriptionTemplate", playlist.descriptionTemplate)
					.put("trackTypeTemplate", playlist.trackTypeTemplate)
					.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
					.put("artist", playlist.artist).put("link", playlist.link)
					.put("album", playlist.album).put("genre", playlist.genre)
					.put("currentTrack", playlist.currentTrack).put("position", playlist.position)
					.put("repeat", playlist.repeat).put("shuffle", playlist.shuffle)
					.put("timestamp", System.currentTimeMillis());
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
			{
				out.write(json.toString());
			}
		}

		/**
		 * The playlist read by a load that is done.
		 */
		Playlist toPlaylist(Context context)
		{
			return playlist;
		}
	}

	/**
	 * Builds a playlist with one track per entry of the four arrays. cancel() may be called from
	 * another thread; build() then stops and returns null.
	 */
	static final class PlaylistBuilder
	{
		String fileTemplate, titleTemplate, descriptionTemplate, trackTypeTemplate;
		String description, imageUrl, artist, link, album, genre;
		int currentTrack, position;
		boolean repeat, shuffle;

		private final String id;
		private final String name;
		private String[] files = {}, titles, descriptions, trackTypes;
		private volatile boolean started, finished, cancelled;

		PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		Playlist build()
		{
			started = true;
			Playlist p = new Playlist(id, name);
			p.fileTemplate = fileTemplate;
			p.titleTemplate = titleTemplate;
			p.descriptionTemplate = descriptionTemplate;
			p.trackTypeTemplate = trackTypeTemplate;
			p.description = description;
			p.imageUrl = imageUrl;
			p.artist = artist;
			p.link = link;
			p.album = album;
			p.genre = genre;
			p.currentTrack = currentTrack;
			p.position = position;
			p.repeat = repeat;
			p.shuffle = shuffle;
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				p.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			finished = true;
			return cancelled ? null : p;
		}

		boolean isPending()
		{
			return !started;
		}

		boolean isRunning()
		{
			return started && !finished;
		}

		boolean isCancelled()
		{
			return cancelled;
		}

		void cancel()
		{
			cancelled = true;
		}
	}
}
