package com.mivorio.dev455392.app986883;

final class Audio545503$18 implements Runnable {
	final Audio545503 outer;
	final AudioItem item;

	Audio545503$18(Audio545503 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the no-info path: same steps as the track-info listener, but with empty
		// metadata.
		this.outer.removeDialog(3);
		Audio545503.resetTrackInfo(this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackName = this.item.description;
		
		Audio545503.loadAudioItem(this.outer);
		
		this.outer.trackInfoLoaded = true;
		Audio545503.updateDisplay(this.outer);
		this.outer.showDialog(2);
	}
}
