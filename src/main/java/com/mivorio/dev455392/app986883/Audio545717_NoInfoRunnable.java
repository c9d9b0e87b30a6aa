package com.mivorio.dev455392.app986883;

/**
 * Shows the track info dialog with only title and description filled.
 */
final class Audio545717_NoInfoRunnable implements Runnable {
    final Audio545717 audio;
    final AudioItem item;

    Audio545717_NoInfoRunnable(Audio545717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: track info loading, dialog 2: track info
        audio.removeDialog(3);
        audio.cancelProgressTimer();
        audio.infoTitle = item.title;
        // The other fields are blanked so values from the previous track are not shown.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.setMetaAndAlbumDataOnService();
        audio.showingTrackInfo = true;
        audio.updateItemView();
        audio.showDialog(2);
    }
}
