/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class Radio250283$18
implements Runnable {
    final /* synthetic */ Radio250283 this$0;

    Radio250283$18(Radio250283 radio250283) {
        this.this$0 = radio250283;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
