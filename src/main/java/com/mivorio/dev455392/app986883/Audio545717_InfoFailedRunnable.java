/*
 * Removes the track-info loading dialog and shows a long toast with the unable_to_get_track_info
 * text. Run it on the UI thread, since it works with dialogs and toasts.
 */
package com.mivorio.dev455392.app986883;

import android.widget.Toast;

final class Audio545717_InfoFailedRunnable implements Runnable {
    final Audio545717 audio;

    Audio545717_InfoFailedRunnable(Audio545717 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // dialog 3: track info loading
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
