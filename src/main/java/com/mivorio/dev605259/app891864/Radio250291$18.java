/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250291$18 implements Runnable {
	final  Radio250291 activity;
	Radio250291$18(final Radio250291 activity) { this.activity = activity; }
	@Override
	public final void run() { 
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
