/*
 * Passes the outcome of a BadHtmlLoader load for one item back to the Audio551493 screen. Results
 * go to showTrackInfo with that item, and an address that failed as unreadable or not statistics
 * goes to lastBadHtml.
 */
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

	// only the addresses for an unreadable page or one that is not statistics are kept
	@Override
	public final void onError(String url, int code) {
		// Any other code returns without touching lastBadHtml, so the address recorded last stays.
		if ((code != BadHtmlLoader.ERROR_NOT_STATISTICS) && (code != BadHtmlLoader.ERROR_UNREADABLE))
			return;
		this.audio.lastBadHtml = url;
	}

	@Override
	public final void onLoaded(ListenerStats result) {
		this.audio.showTrackInfo(this.item, result);
	}
}
