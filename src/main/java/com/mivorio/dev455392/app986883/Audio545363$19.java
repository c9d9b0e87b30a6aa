package com.mivorio.dev455392.app986883;

import android.widget.Toast;

final class Audio545363$19
    implements Runnable {
	final Audio545363 audio;
	
	Audio545363$19 (Audio545363 audio) {
		super();
		
		this.audio = audio;
	}

	@Override
	public final void run () {
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
    }
