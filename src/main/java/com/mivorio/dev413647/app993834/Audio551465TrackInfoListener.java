/*
 * Runs when a track info load for one item ends on the Audio551450 screen. It closes dialog 3,
 * drops the finished loadingTask, fills the screen's track info fields from the item and the
 * loaded tags, clears pendingItem and shows dialog 2.
 */
package com.mivorio.dev413647.app993834;

/**
 * Listener that shows the track info dialog once the track info has been fetched
 */
final class Audio551465TrackInfoListener implements LoadListener {
	Audio551465TrackInfoListener(Audio551450 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// Cleared at once, so the screen no longer holds the finished load.
		audio.loadingTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog. Artist, album and year are blanked so values
		// from an earlier track are not shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank on this path, whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position goes back to 0 for each newly shown item.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		// Called last, after every track info field and the flag have been assigned.
		audio.showDialog(2);
	}
	
	private final Audio551450 audio;
	private final AudioItem item;
}
