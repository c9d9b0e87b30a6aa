package com.mivorio.dev455392.app986883;

import java.io.File;

/**
 * The outcome of a Downloader: the fetched file, or null when the fetch failed.
 */
final class DownloadResult
{
	final File file;

	DownloadResult(File file)
	{
		this.file = file;
	}
}
