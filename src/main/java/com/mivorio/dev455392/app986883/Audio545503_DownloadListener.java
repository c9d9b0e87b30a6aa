package com.mivorio.dev455392.app986883;

final class Audio545503_DownloadListener implements Downloader.ResultListener {
	final Audio545503 outer;
	final AudioItem item;
	
	Audio545503_DownloadListener(Audio545503 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio545503.handleDownloadResult(outer,item,result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message. All other codes are ignored.
		switch (code) {
			// Remember why the track could not be fetched:
			case -3:
			case -1:
				this.outer.downloadError = message;
				break;
		}
	}
}
