package com.mivorio.dev455392.app986883;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches a URL (http(s) directly, anything else through the ContentResolver) to a temporary
 * file on its own thread. A failure is reported to onError (-3: not found, -1: other) before
 * onResult, which always comes last.
 */
final class Downloader extends Thread
{
	interface ResultListener
	{
		void onResult(DownloadResult result);

		void onError(String message, int code);
	}

	private final Context context;
	private final String url;
	private final ResultListener listener;

	Downloader(Context context, String url, ResultListener listener)
	{
		this.context = context;
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		File file = null;
		try
		{
			file = File.createTempFile("track", null, context.getCacheDir());
			final InputStream in = url.startsWith("http") ? new URL(url).openStream() : context.getContentResolver().openInputStream(Uri.parse(url));
			final OutputStream out = new FileOutputStream(file);
			try
			{
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch (IOException e)
		{
			if (file != null)
			{
				file.delete();
				file = null;
			}
			this.listener.onError(e.getMessage(), e instanceof FileNotFoundException ? -3 : -1);
		}
		this.listener.onResult(new DownloadResult(file));
	}
}
