/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250282$18 implements Runnable {
	final Radio250282 val$radio;

	Radio250282$18(Radio250282 radio) {
		val$radio = radio;
	}

	@Override
	public final void run() {
		val$radio.removeDialog(3);
		Toast.makeText(val$radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
