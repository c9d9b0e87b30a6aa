/*
 * Download listener for one item of Audio545363. A result goes, together with the stored item, to
 * handleDownloadResult. An error message is kept in downloadError only for some codes.
 */
package com.mivorio.dev455392.app986883;

final class Audio545363_DownloadListener
    implements Downloader.ResultListener {
	final Audio545363 audio;
	final AudioItem item;

	Audio545363_DownloadListener (final Audio545363 audio, final AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult (DownloadResult result) {
		Audio545363.handleDownloadResult(this.audio, this.item, result);
	}
	
	@Override
	public final void onError (String message, int code) {
		// Only these two codes record the message; all other codes are ignored.
		if ((code == -3) || (code == -1)) {
			this.audio.downloadError = message;
		}
	}
}
