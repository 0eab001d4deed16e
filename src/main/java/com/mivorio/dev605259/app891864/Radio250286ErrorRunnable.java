/*
 * Removes dialog 3 and shows a long toast reporting that the track info could not be fetched.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250286ErrorRunnable implements Runnable {

    final Radio250286 activity;

    Radio250286ErrorRunnable(Radio250286 radio250286) {
        activity = radio250286;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
