/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250273$18
  implements Runnable
{
  final Radio250273 owner;

  Radio250273$18(Radio250273 radio250273)
  {
    this.owner = radio250273;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
