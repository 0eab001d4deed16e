/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250288$18 implements Runnable
{
   final Radio250288 radio;
   
   Radio250288$18(Radio250288 radio)
   {
      this.radio = radio;
   }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      // The radio itself is the toast's context.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
   
}
