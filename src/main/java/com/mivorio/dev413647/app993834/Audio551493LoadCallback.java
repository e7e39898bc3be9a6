package com.mivorio.dev413647.app993834;

/**
 * Load callback bound to one item. The loaded listener statistics are shown in that item's
 * track info dialog.
 */
final class Audio551493LoadCallback implements BadHtmlLoader.LoadCallback {
	final Audio551493 audio;
	final AudioItem item;

	Audio551493LoadCallback(Audio551493 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	// only the messages for codes -3 and -1 are kept
	@Override
	public final void onError(String message, int code) {
		if ((code != -3) && (code != -1))
			return;
		this.audio.lastBadHtml = message;
	}

	@Override
	public final void onLoaded(ListenerStats result) {
		this.audio.showTrackInfo(this.item, result);
	}
}
