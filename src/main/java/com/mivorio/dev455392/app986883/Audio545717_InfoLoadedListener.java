/*
 * Callback for track info delivered after a download. It closes the loading dialog and fills
 * Audio545717's info fields from the item and the info. It then pushes those fields to the service
 * and opens the info dialog.
 */
package com.mivorio.dev455392.app986883;

final class Audio545717_InfoLoadedListener implements InfoListener {
    final Audio545717 audio;
    final AudioItem item;

    Audio545717_InfoLoadedListener(Audio545717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        // dialog 3: track info loading, dialog 2: track info
        audio.removeDialog(3);
        audio.cancelProgressTimer();
        audio.infoTitle = item.title;
        // A null trackinfo still takes the loaded path; only the three metadata fields differ from
        // the non-null case.
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Every info field is reassigned, so nothing from a previous track remains.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.setMetaAndAlbumDataOnService();
        // The flag is set after the service update and before updateItemView and showDialog(2)
        // run.
        audio.showingTrackInfo = true;
        audio.updateItemView();
        audio.showDialog(2);
    }
}
