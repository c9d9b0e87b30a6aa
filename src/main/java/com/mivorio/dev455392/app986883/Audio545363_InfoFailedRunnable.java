/*
 * Failure callback for Audio545363's track info: it removes dialog 3, then shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.mivorio.dev455392.app986883;

import android.widget.Toast;

final class Audio545363_InfoFailedRunnable
    implements Runnable {
	final Audio545363 audio;
	
	Audio545363_InfoFailedRunnable (Audio545363 audio) {
		super();
		
		this.audio = audio;
	}

	@Override
	public final void run () {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    }
