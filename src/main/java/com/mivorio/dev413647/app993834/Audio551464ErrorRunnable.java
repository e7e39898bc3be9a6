/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev413647.app993834;

import android.widget.Toast;

final class Audio551464ErrorRunnable implements Runnable {
    final Audio551450 owner;

    Audio551464ErrorRunnable(final Audio551450 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
