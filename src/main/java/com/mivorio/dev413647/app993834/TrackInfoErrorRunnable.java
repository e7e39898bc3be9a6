package com.mivorio.dev413647.app993834;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of opening the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio551492 owner;

    TrackInfoErrorRunnable(Audio551492 art_callback)
    {
        this.owner = art_callback;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
