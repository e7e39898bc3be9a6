/*
 * Closes the getting-track-info dialog on the Audio551493 screen and clears trackInfoTask and
 * pendingItem, so no load is left outstanding. It then opens the track info dialog filled only
 * from the item.
 */
package com.mivorio.dev413647.app993834;

/**
 * Fallback when no track info is available. Only title and description come from the item; every
 * other field is emptied.
 */
final class Audio551493NoInfoRunnable implements Runnable {
	final Audio551493 audio;
	final AudioItem item;

	Audio551493NoInfoRunnable(Audio551493 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio551493.DIALOG_GETTING_TRACK_INFO);
		this.audio.trackInfoTask = null;
		this.audio.pendingItem = null;

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The scroll position starts at 0 for every new item.
		this.audio.trackInfoScrollY = 0;
		// Set before showDialog, so the flag is already true when the dialog opens.
		this.audio.showingTrackInfo = true;

		this.audio.showDialog(Audio551493.DIALOG_TRACK_INFO);
	}
}
