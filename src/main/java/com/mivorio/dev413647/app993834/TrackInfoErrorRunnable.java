package com.mivorio.dev413647.app993834;

import android.widget.Toast;

/**
 * Closes the waiting dialog and shows a long toast instead of opening the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio551492 owner;

    TrackInfoErrorRunnable(Audio551492 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio551492.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
