/*
 * Removes dialog 3 on the outer object and shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250279$18 implements Runnable {
    final Radio250279 outer;


    Radio250279$18(Radio250279 radio) {
        outer = radio;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
