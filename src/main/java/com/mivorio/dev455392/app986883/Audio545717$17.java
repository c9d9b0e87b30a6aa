package com.mivorio.dev455392.app986883;

final class Audio545717$17 implements InfoListener {
    final Audio545717 audio;
    final AudioItem item;

    Audio545717$17(Audio545717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        // dialog 3: track info loading, dialog 2: track info
        audio.removeDialog(3);
        Audio545717.access$4500(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoDetails = trackinfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoDetails = "";
        }
        // Every info field is reassigned, so nothing from a previous track remains.
        audio.infoExtra = "";
        audio.infoLocation = item.description;
        Audio545717.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio545717.access$4700(audio);
        audio.showDialog(2);
    }
}
