/*
 * Callback that, once track info has loaded, copies the item's title and description and the
 * info's artist, album and year onto the fields of the Audio545363 it holds. It then pushes that
 * data to the service, marks the info loaded, refreshes the item view, and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev455392.app986883;

final class Audio545363_InfoLoadedListener
    implements InfoListener {
	final Audio545363 audio;
	final AudioItem item;
	
	Audio545363_InfoLoadedListener (Audio545363 audio, AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded (TrackInfo info) {
		audio.removeDialog(3);
		audio.cancelProgressTimer();
				
		audio.trackInfoTitle = item.title;
		
		// A null info still finishes the flow, leaving artist, album and year empty.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		
		audio.setMetaAndAlbumDataOnService();
		// Set only after the service has the data.
		audio.trackInfoLoaded = true;
		
		audio.updateItemView();
		
		audio.showDialog(2);
	}
    }
