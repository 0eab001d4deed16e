/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{

    final Radio250292 owner;

    UnableToGetInfoRunnable(Radio250292 parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
