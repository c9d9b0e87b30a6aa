package com.mivorio.dev455392.app986883;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the five audio screens share: their playlist (loaded by the screen's PlaylistManager, or
 * expanded from its string arrays and saved) in a list; a click plays a track, a long click shows
 * its info (dialog 3 while the track is fetched and its tags are read, then dialog 2). Each screen
 * keeps the info fields under its own names and hands them to the methods here.
 */
abstract class AudioScreen extends MivorioActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app986883.PlaylistManager.extra.";
	private static final String[] ARRAY_EXTRAS = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
	// The loading dialog gives up after this long
	private static final long INFO_TIMEOUT_MILLIS = 30000;

	private final String name;
	private final Class<?> manager;
	private final int titleId;
	private final int[] arrayIds;
	private final String actionPrefix;
	private final String filename;
	private final Handler handler = new Handler();
	private ListView list;
	private List<AudioItem> tracks;
	private Runnable progressTimer;
	private String infoUrl;
	private SoundboardService service;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
			{
				// Nothing saved yet: expand an empty playlist from the arrays and save it
				setCurrentPlaylist(new Playlist.PlaylistBuilder(name, getString(titleId)).build());
				final Intent expand = new Intent(actionPrefix + "action.EXPAND", null, AudioScreen.this, manager);
				for (int i = 0; i < ARRAY_EXTRAS.length; i++)
				{
					expand.putExtra(EXTRA_PREFIX + ARRAY_EXTRAS[i], arrayIds[i]);
				}
				startService(expand.putExtra(EXTRA_PREFIX + "FILENAME", filename).putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
			} else
			{
				showTracks(getCurrentPlaylist().tracks);
			}
		}
	};

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName component, IBinder binder)
		{
			service = ((ServiceBinder<SoundboardService>) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName component)
		{
			service = null;
		}
	};

	/**
	 * name is the screen's class name, which names its playlist and its manager's actions.
	 */
	AudioScreen(String name, Class<?> manager, int titleId, int filesId, int titlesId, int descriptionsId, int trackTypesId)
	{
		this.name = name;
		this.manager = manager;
		this.titleId = titleId;
		this.arrayIds = new int[] { filesId, titlesId, descriptionsId, trackTypesId };
		this.actionPrefix = "com.mivorio.dev455392.app986883." + name + ".PlaylistManager.";
		this.filename = name + ".playlist";
	}

	abstract Intent createLoadIntent(String filename);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/**
	 * The screen's download listener for the item.
	 */
	abstract Downloader.ResultListener createDownloadListener(AudioItem item);

	/**
	 * The screen's runnable for a failed fetch of the track info.
	 */
	abstract Runnable createFailedRunnable();

	/**
	 * The screen's info fields: title, artist, album, third tag, description.
	 */
	abstract String[] getTrackInfo();

	@Override
	protected void setContentView()
	{
		this.list = new ListView(this);
		this.list.setOnItemClickListener(this);
		this.list.setOnItemLongClickListener(this);
		setContentView(this.list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(this.titleId);
		final IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
		{
			filter.addAction(this.actionPrefix + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
		bindService(new Intent(this, SoundboardService.class), this.connection, Context.BIND_AUTO_CREATE);
		startService(createLoadIntent(this.filename));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		unbindService(this.connection);
		this.handler.removeCallbacks(this.progressTimer);
		super.onDestroy();
	}

	private void showTracks(List<AudioItem> tracks)
	{
		this.tracks = tracks;
		final List<String> titles = new ArrayList<>();
		for (AudioItem track : tracks)
		{
			titles.add(track.title);
		}
		this.list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final AudioItem item = this.tracks.get(position);
		AudioService.onPlaylistLoaded(getCurrentPlaylist());
		startService(new Intent(SoundboardService.INTENT_ACTION_PLAY, Uri.parse(item.url), this, SoundboardService.class).putExtra(AudioService.EXTRA_TITLE, item.title));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		final AudioItem item = this.tracks.get(position);
		this.infoUrl = item.url;
		showDialog(3);
		this.progressTimer = createFailedRunnable();
		this.handler.postDelayed(this.progressTimer, INFO_TIMEOUT_MILLIS);
		new Downloader(this, item.url, createDownloadListener(item)).start();
		return true;
	}

	/**
	 * Handles the download result on the download thread: reads the tags of the fetched file and
	 * hands them to loaded, or runs noInfo when the file carries none, or failed.
	 */
	void downloadComplete(DownloadResult result, final InfoListener loaded, Runnable noInfo, Runnable failed)
	{
		if (result.file == null)
		{
			cancelProgressTimer();
			runOnUiThread(failed);
			return;
		}
		try
		{
			final TrackInfo info = TrackInfo.read(result.file);
			runOnUiThread(info == null ? noInfo : new Runnable()
			{
				@Override
				public void run()
				{
					loaded.onInfoLoaded(info);
				}
			});
		}
		catch (IOException e)
		{
			cancelProgressTimer();
			runOnUiThread(failed);
		}
		result.file.delete();
	}

	/**
	 * Stops the loading dialog's time-out.
	 */
	void cancelProgressTimer()
	{
		this.handler.removeCallbacks(this.progressTimer);
	}

	/**
	 * Gives the track's title, artist and album to the playback service, which shows them
	 * while that track plays.
	 */
	void setMetaAndAlbumDataOnService()
	{
		if (this.service != null)
		{
			final String[] info = getTrackInfo();
			this.service.setMetadata(this.infoUrl, info[0], info[1], info[2]);
		}
	}

	/**
	 * Shows the title of the track whose info is open under the screen's title.
	 */
	void updateItemView()
	{
		getSupportActionBar().setSubtitle(getTrackInfo()[0]);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}
		// A message is set now so that onPrepareDialog can change it
		return new AlertDialog.Builder(this).setTitle("").setMessage("").setPositiveButton(android.R.string.ok, null).create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == 2)
		{
			final String[] info = getTrackInfo();
			final StringBuilder text = new StringBuilder();
			for (int i = 1; i < info.length; i++)
			{
				if (!TextUtils.isEmpty(info[i]))
				{
					text.append(info[i]).append('\n');
				}
			}
			dialog.setTitle(info[0]);
			((AlertDialog) dialog).setMessage(text.toString().trim());
		}
	}
}
