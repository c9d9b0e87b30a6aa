package com.mivorio.dev455392.app986883;

final class Audio545363$16
    implements Downloader.ResultListener {
	final Audio545363 audio;
	final AudioItem item;

	Audio545363$16 (final Audio545363 audio, final AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult (DownloadResult result) {
		Audio545363.downloadComplete(this.audio, this.item, result);
	}
	
	@Override
	public final void onError (String url, int percentComplete) {
		// Only these two progress values record the url as failed; all other values are ignored.
		if ((percentComplete == -3) || (percentComplete == -1)) {
			this.audio.failedUrl = url;
		}
	}
}
