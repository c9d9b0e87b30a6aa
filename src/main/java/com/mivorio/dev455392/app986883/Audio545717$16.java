package com.mivorio.dev455392.app986883;

/**
 * Relays download events for one item to its Audio545717.
 */
final class Audio545717$16 implements Downloader.ResultListener {
    final Audio545717 audio;
    final AudioItem item;

    Audio545717$16(Audio545717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        Audio545717.access$2900(audio, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 record the message; other codes are ignored.
        if (i == -3 || i == -1)
            audio.errorMessage = s;
    }
}
