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
    // A duration of 1 is Toast.LENGTH_LONG, used after dialog 3 is removed.
    Toast.makeText(this_, R.string.unable_to_get_track_info, 1).show();
  }
}
