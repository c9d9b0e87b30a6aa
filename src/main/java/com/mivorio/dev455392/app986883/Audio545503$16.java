package com.mivorio.dev455392.app986883;

final class Audio545503$16 implements Downloader.ResultListener {
	final Audio545503 outer;
	final AudioItem item;
	
	Audio545503$16(Audio545503 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio545503.handleDownloadResult(outer,item,result);
	}

	@Override
	public final void onError(String location, int reason) {
		// Only reasons -3 and -1 record the location. All other failure reasons are ignored.
		switch (reason) {
			// Remember the location that could not be fetched:
			case -3:
			case -1:
				this.outer.failedLocation = location;
				break;
		}
	}
}
