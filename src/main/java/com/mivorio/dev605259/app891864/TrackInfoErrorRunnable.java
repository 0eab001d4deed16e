/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  private final Radio250274 radio;

  TrackInfoErrorRunnable(Radio250274 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
