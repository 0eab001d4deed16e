/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250285$18 implements Runnable {

    final /* synthetic */ Radio250285 this$0;

    Radio250285$18(Radio250285 loadradioactivity)
    {
        this$0 = loadradioactivity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
