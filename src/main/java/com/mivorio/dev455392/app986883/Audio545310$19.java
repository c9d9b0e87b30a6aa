package com.mivorio.dev455392.app986883;

import android.widget.Toast;

final class Audio545310$19 implements Runnable
{
  final Audio545310 owner;

  Audio545310$19(Audio545310 owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    // Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
