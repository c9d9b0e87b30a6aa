/*
 * Runnable that closes dialog 3 on its Audio545503 and shows a long toast saying that track info
 * could not be fetched.
 */
package com.mivorio.dev455392.app986883;

import android.widget.Toast;

final class Audio545503_InfoFailedRunnable implements Runnable {
	final Audio545503 outer;

	Audio545503_InfoFailedRunnable(Audio545503 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3); 
		Toast.makeText(
				this.outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
