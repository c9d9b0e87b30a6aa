/*
 * Callback for a download that yields no track info. The owner's title and description come from
 * the item, every other track field is blanked, and dialog 2 opens.
 */
package com.mivorio.dev455392.app986883;

final class Audio545503_NoInfoRunnable implements Runnable {
	final Audio545503 outer;
	final AudioItem item;

	Audio545503_NoInfoRunnable(Audio545503 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the no-info path: same steps as the track-info listener, but with empty
		// metadata.
		this.outer.removeDialog(3);
		this.outer.cancelProgressTimer();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackDescription = this.item.description;
		
		// Called only after every field is written, so the service gets the values the view and
		// dialog show.
		this.outer.setMetaAndAlbumDataOnService();
		
		this.outer.trackInfoLoaded = true;
		this.outer.updateItemView();
		this.outer.showDialog(2);
	}
}
