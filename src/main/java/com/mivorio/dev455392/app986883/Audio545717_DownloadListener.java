/*
 * Passes Downloader callbacks for one AudioItem on to an Audio545717 instance. Results go to
 * Audio545717.handleDownloadResult, and errors with code -1 or -3 store their message in the
 * instance's errorMessage.
 */
package com.mivorio.dev455392.app986883;

final class Audio545717_DownloadListener implements Downloader.ResultListener {
    final Audio545717 audio;
    final AudioItem item;

    Audio545717_DownloadListener(Audio545717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        Audio545717.handleDownloadResult(audio, item, downloadresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code leaves errorMessage as it was.
        if (code == -3 || code == -1)
            audio.errorMessage = message;
    }
}
