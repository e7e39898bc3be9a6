/*
 * Runnable that dismisses dialog 3 on the given Audio551450 screen and shows a long toast saying
 * track info could not be got.
 */
package com.mivorio.dev413647.app993834;

import android.widget.Toast;

final class Audio551465ErrorRunnable implements Runnable {
	Audio551465ErrorRunnable(Audio551450 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio551450 audio;
}
