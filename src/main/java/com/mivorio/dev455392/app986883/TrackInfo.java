package com.mivorio.dev455392.app986883;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * The tags of a track, read from the LIST/INFO chunk of a RIFF (WAV) file.
 */
final class TrackInfo
{
	private static final Charset ASCII = Charset.forName("US-ASCII");

	String artist = "";
	String album = "";
	String year = "";
	String genre = "";

	/**
	 * Returns null when the file is not a RIFF file or carries no INFO chunk.
	 */
	static TrackInfo read(File file) throws IOException
	{
		final byte[] data = new byte[(int) file.length()];
		final RandomAccessFile in = new RandomAccessFile(file, "r");
		try
		{
			in.readFully(data);
		}
		finally
		{
			in.close();
		}
		if (data.length < 12 || !"RIFF".equals(new String(data, 0, 4, ASCII)))
		{
			return null;
		}
		final ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// Chunks are an id, a length and the data, padded to an even length
		for (int at = 12; at + 12 <= data.length; at += 8 + ((bytes.getInt(at + 4) + 1) & ~1))
		{
			if ("LISTINFO".equals(new String(data, at, 4, ASCII) + new String(data, at + 8, 4, ASCII)))
			{
				final TrackInfo info = new TrackInfo();
				final int end = at + 8 + bytes.getInt(at + 4);
				for (int tag = at + 12; tag + 8 <= end; tag += 8 + ((bytes.getInt(tag + 4) + 1) & ~1))
				{
					final String value = new String(data, tag + 8, bytes.getInt(tag + 4), "UTF-8").trim();
					switch (new String(data, tag, 4, ASCII))
					{
					case "IART":
						info.artist = value;
						break;
					case "IPRD":
						info.album = value;
						break;
					case "ICRD":
						info.year = value;
						break;
					case "IGNR":
						info.genre = value;
						break;
					}
				}
				return info;
			}
		}
		return null;
	}
}
