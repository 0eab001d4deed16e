/*
 * When run, removes dialog 3 from the given Radio250278 and shows a long toast saying track info
 * could not be got.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class NoTrackItemRunnable implements Runnable
{
  final Radio250278 this_;

  NoTrackItemRunnable(Radio250278 radio)
  {
    this_ = radio;
  }

  @Override
  public final void run()
  {
    this_.removeDialog(3);
    Toast.makeText(this_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
