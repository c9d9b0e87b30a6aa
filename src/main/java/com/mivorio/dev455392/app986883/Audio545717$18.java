package com.mivorio.dev455392.app986883;

/**
 * Shows the track info dialog with only title and location filled.
 */
final class Audio545717$18 implements Runnable {
    final Audio545717 audio;
    final AudioItem item;

    Audio545717$18(Audio545717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: track info loading, dialog 2: track info
        audio.removeDialog(3);
        Audio545717.access$4500(audio);
        audio.infoTitle = item.title;
        // The other fields are blanked so values from the previous track are not shown.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoDetails = "";
        audio.infoExtra = "";
        audio.infoLocation = item.description;
        Audio545717.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio545717.access$4700(audio);
        audio.showDialog(2);
    }
}
