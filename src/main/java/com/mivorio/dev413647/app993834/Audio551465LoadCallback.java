/*
 * Passes the outcome of a BadHtmlLoader load for one item back to the Audio551450 screen. A result
 * opens that item's track info through showTrackInfo, and certain errors record the failing
 * address in lastHtml.
 */
package com.mivorio.dev413647.app993834;

/**
 * Tied to one AudioItem so that loaded listener stats show in that item's track info dialog.
 */
final class Audio551465LoadCallback implements BadHtmlLoader.LoadCallback {
	Audio551465LoadCallback(Audio551450 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}
	@Override
	public final void onLoaded(ListenerStats listenerStats) {
		audio.showTrackInfo(item, listenerStats);
	}
	@Override
	public final void onError(String url, int error) {
		// only these two error codes record the failing URL
		if ((error == BadHtmlLoader.ERROR_NOT_STATISTICS) || (error == BadHtmlLoader.ERROR_UNREADABLE)) {
			// Any other error code leaves lastHtml as it was.
			audio.lastHtml = url;
		}
	}
	
	private final Audio551450 audio;
	private final AudioItem item;
}
