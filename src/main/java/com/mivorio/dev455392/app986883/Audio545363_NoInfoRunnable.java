/*
 * Does what the info-loaded callback does when its info is null: title and description come from
 * the item, the other fields are empty, then dialog 3 is removed and dialog 2 is shown.
 */
package com.mivorio.dev455392.app986883;

final class Audio545363_NoInfoRunnable
    implements Runnable {
	final Audio545363 audio;
	final AudioItem item;
	
	Audio545363_NoInfoRunnable (Audio545363 audio, AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run () {
		audio.removeDialog(3);
		audio.cancelProgressTimer();
			
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.setMetaAndAlbumDataOnService();
		audio.trackInfoLoaded = true;
		audio.updateItemView();
		audio.showDialog(2);
	}
    }
