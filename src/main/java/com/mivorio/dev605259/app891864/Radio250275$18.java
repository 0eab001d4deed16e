/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250275$18 implements Runnable {
	final Radio250275 radio;
	
	
	Radio250275$18(Radio250275 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
