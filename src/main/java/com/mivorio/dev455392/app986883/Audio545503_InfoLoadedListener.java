/*
 * When track info arrives, closes dialog 3 and stops the progress timer, then fills the track
 * fields of the owning Audio545503 from the stored AudioItem and the TrackInfo, using empty
 * strings when the info is null. It then passes the fields to the service, marks the info as
 * loaded, refreshes the item view and shows dialog 2.
 */
package com.mivorio.dev455392.app986883;

final class Audio545503_InfoLoadedListener implements InfoListener {
	final Audio545503 outer;
	final AudioItem item;

	Audio545503_InfoLoadedListener(Audio545503 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this.outer.removeDialog(3); 
		this.outer.cancelProgressTimer();
		this.outer.trackTitle = this.item.title;

		if(info!=null)
		{
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackGenre = info.genre;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		
		this.outer.trackComment = "";
		this.outer.trackDescription = this.item.description;
		
		this.outer.setMetaAndAlbumDataOnService();
		
		// The loaded flag is set after setMetaAndAlbumDataOnService() and before the display refresh
		// and dialog 2.
		this.outer.trackInfoLoaded = true;
		this.outer.updateItemView();
		this.outer.showDialog(2);
	}
}
