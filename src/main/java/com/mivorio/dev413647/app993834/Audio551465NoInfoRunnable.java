/*
 * Opens dialog 2 for an item that has no loaded info. It closes dialog 3, clears loadingTask and
 * pendingItem, takes the title and description from the item and blanks every other field.
 */
package com.mivorio.dev413647.app993834;

final class Audio551465NoInfoRunnable implements Runnable {
	Audio551465NoInfoRunnable(Audio551450 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.loadingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Every field is assigned before showDialog(2) is called.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	private final Audio551450 audio;
	private final AudioItem item;
}
