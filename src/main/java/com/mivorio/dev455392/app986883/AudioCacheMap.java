/*
 * Keeps, per URL, a CacheItem with file name, size, downloaded flag and status, in an
 * access-ordered LinkedHashMap. getItem never adds an entry, while the setters create one on first
 * use through item(). Going past capacity evicts the least recently accessed entry, deletes its
 * file if it was downloaded, and reports to deleteListener. write and read use the same field
 * order, so a map saved by one is restored by the other.
 */
package com.mivorio.dev455392.app986883;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one item per URL in least-recently-used order. Past its capacity the eldest
 * item is dropped and its file deleted. All files live in one directory on external storage.
 * The saver, loader and updater threads reach a map too, so every access is synchronized.
 */
final class AudioCacheMap
{
	/**
	 * With capacity 0 any put is evicted at once: after the insert removeEldestEntry sees size 1,
	 * which is greater than 0.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * volatile, so a listener set on one thread is seen by callbacks that run on another.
	 */
	public volatile DeleteListener deleteListener;
	public volatile AudioCacheProvider.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The third argument, true, selects access order, so get and put move a key to the tail
		// and the head is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Checked after each insert; with capacity 2, adding a third distinct key makes
				// the size 3 and removes the head.
				if (size() <= capacity) return false;
				// Only downloaded entries get a file delete and a listener call; other entries are
				// just removed.
				if (eldest.getValue().downloaded)
				{
					File file = new File(getDirectory(), eldest.getValue().fileName);
					boolean success = file.delete();
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) listener.onDeleted(eldest.getKey(), file.getPath(), success);
				}
				return true;
			}
		};
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		// Inserting here can evict another entry and delete that entry's file.
		if (item == null) items.put(key, item = new CacheItem());
		return item;
	}

	void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> entries;
		// The copy is made under other's lock and inserted under this lock, so the two locks are
		// never held together. The CacheItem objects are shared by both maps.
		synchronized (other)
		{
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			items.putAll(entries);
		}
	}

	synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() and is not inserted, so lookups alone never cause
		// an eviction.
		return item != null ? item : CacheItem.empty();
	}

	boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev455392.app986883/files/audio").getPath();
	}

	String getPath(String key)
	{
		String name = getItem(key).fileName;
		// A zero-length name gives "" rather than the bare directory path.
		return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	/**
	 * DownloadHelper fills this file and renames it to the path once the download is complete.
	 */
	String getTempPath(String key)
	{
		String path = getPath(key);
		// For example ".../audio/abc.mp3" becomes ".../audio/abc.mp3.tmp"; an item with no path
		// gets "".
		return path.length() > 0 ? path + ".tmp" : "";
	}

	/**
	 * A name no other download has had: the time and the URL's hash, with the URL's extension.
	 */
	String newFileName(String key)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		// For a time of 255 ms, a hash of 16 and a URL ending in ".mp3", the name is "ff10.mp3"; a
		// negative hash prints as eight hex digits.
		return Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(key.hashCode()) + (extension.length() > 0 ? "." + extension : "");
	}

	synchronized void setFileName(String key, String name)
	{
		item(key).fileName = name;
	}

	synchronized void setDownloaded(String key, boolean downloaded)
	{
		item(key).downloaded = downloaded;
	}

	synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}

	void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		// The listener is called outside the lock, through a local copy of the volatile field, so
		// a concurrent reset to null cannot cause a NullPointerException.
		AudioCacheProvider.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	void setSizeAndStatus(String key, int size, CacheItem.Status status)
	{
		setSize(key, size);
		setStatus(key, status);
	}

	/**
	 * Entries go out from least to most recently used, and each one is written as key, file name,
	 * size, downloaded flag and status name.
	 */
	synchronized void write(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeInt(item.size);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
		}
	}

	synchronized void read(DataInputStream in) throws IOException
	{
		// Items are inserted in file order, so the order matches what write produced. A status
		// name that CacheItem.Status does not know makes valueOf throw IllegalArgumentException.
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = item(in.readUTF());
			item.fileName = in.readUTF();
			item.size = in.readInt();
			item.downloaded = in.readBoolean();
			item.status = CacheItem.Status.valueOf(in.readUTF());
		}
	}
}
