/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250276$18 implements Runnable {
    final Radio250276 radio;

    Radio250276$18(Radio250276 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
