package com.mivorio.dev455392.app986883;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports failure instead.
 */
final class Audio545717$19 implements Runnable {
    final Audio545717 audio;

    Audio545717$19(Audio545717 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // dialog 3: track info loading
        audio.removeDialog(3);
        int i = R.string.unable_to_get_track_info;
        // Duration 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(audio, i, 1).show();
    }
}
