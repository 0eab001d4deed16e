/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250277$18 implements Runnable {
	final Radio250277 radio;

	Radio250277$18(Radio250277 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
