/*
 * Removes dialog 3 and shows a toast that track info could not be obtained; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250280$18
    implements Runnable
{
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio250280$18(Radio250280 activity)
    {
        this$0 = activity;
    }

    final Radio250280 this$0;
}
