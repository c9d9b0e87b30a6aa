/*
 * Callback for when track info cannot be obtained; Audio545303 passes it to downloadComplete and
 * also returns it from createFailedRunnable.
 */
package com.mivorio.dev455392.app986883;

import android.widget.Toast;

final class Audio545303_InfoFailedRunnable implements Runnable
{
  final Audio545303 owner;

  Audio545303_InfoFailedRunnable(Audio545303 owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    // Closes dialog 3 and shows a long toast.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
