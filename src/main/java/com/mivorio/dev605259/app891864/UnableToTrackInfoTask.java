/*
 * Runnable that removes dialog 3 from the radio and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class UnableToTrackInfoTask implements Runnable {
	final Radio250290 radio;

	UnableToTrackInfoTask(Radio250290 myRadio) {
		radio = myRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
