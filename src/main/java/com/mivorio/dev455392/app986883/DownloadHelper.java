package com.mivorio.dev455392.app986883;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file.
 */
final class DownloadHelper
{
	interface ProgressListener
	{
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		boolean onProgress(long downloadedBytes);
	}

	/**
	 * The body goes into a temporary file beside toFile, which becomes toFile only when all of it
	 * has arrived. The listener hears of the progress each time another getBufferSize() bytes have
	 * arrived and once at the end; when it answers true the download stops and nothing is kept.
	 * A response of one of the unacceptable MIME types fails before anything is written.
	 */
	static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try
		{
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			String contentType = connection.getContentType();
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
			listener.setTotalBytes(connection.getContentLength());
			long step = listener.getBufferSize();
			InputStream in = connection.getInputStream();
			File tempFile = new File(toFile.getPath() + ".tmp");
			boolean complete = false;
			try
			{
				OutputStream out = new FileOutputStream(tempFile);
				try
				{
					byte[] buffer = new byte[8192];
					long downloaded = 0, reported = 0;
					boolean stopped = false;
					for (int count; !stopped && (count = in.read(buffer)) != -1; )
					{
						out.write(buffer, 0, count);
						downloaded += count;
						if (downloaded - reported >= step)
						{
							reported = downloaded;
							stopped = listener.onProgress(downloaded);
						}
					}
					complete = !stopped && !listener.onProgress(downloaded);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
				if (!complete) tempFile.delete();
			}
			if (complete && !tempFile.renameTo(toFile)) throw new IOException("Unable to rename " + tempFile + " to " + toFile);
		}
		finally
		{
			connection.disconnect();
		}
	}
}
