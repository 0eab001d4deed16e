/*
 * When run, removes dialog 3 from the held activity and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class ClearPendingRunnable implements Runnable {
	final Radio250281 radio;
	
	ClearPendingRunnable(Radio250281 radio) {
		this.radio = radio;
	};
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
