/*
 * Runnable for a failed track info lookup on the Audio551493 screen. It removes the
 * getting-track-info dialog, then shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev413647.app993834;

import android.widget.Toast;

final class Audio551493ErrorRunnable implements Runnable {
	final Audio551493 audio;

	Audio551493ErrorRunnable(Audio551493 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio551493.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
