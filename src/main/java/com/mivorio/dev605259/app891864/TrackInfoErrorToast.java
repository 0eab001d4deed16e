/*
 * Runnable that closes dialog 3 on the owning Radio250289 and shows the track-info failure string
 * as a toast of duration 1 (Toast's long length).
 */
package com.mivorio.dev605259.app891864;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    private final Radio250289 owner;

    TrackInfoErrorToast(Radio250289 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
