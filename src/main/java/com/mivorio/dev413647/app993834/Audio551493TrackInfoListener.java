/*
 * Runs when a track info load for one item finishes on the Audio551493 screen. It closes the
 * getting-track-info dialog and forgets trackInfoTask. It copies the item's title and description
 * and the loaded artist, album and year into the screen's fields, clears pendingItem and opens the
 * track info dialog.
 */
package com.mivorio.dev413647.app993834;

final class Audio551493TrackInfoListener implements LoadListener {
	final Audio551493 audio;
	final AudioItem item;

	Audio551493TrackInfoListener(Audio551493 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	/**
	 * Every info field is assigned, so nothing carries over from a previous item.
	 * A null trackInfo gives empty artist, album and year instead of nulls.
	 */
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		this.audio.removeDialog(Audio551493.DIALOG_GETTING_TRACK_INFO);
		// Cleared at once, so the screen no longer holds the finished task.
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// The shoutcast field is always emptied on this path, whatever the load returned.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The scroll position starts at 0 for every new item.
		this.audio.trackInfoScrollY = 0;
		// The flag is set before showDialog so that the dialog reflects it.
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;

		this.audio.showDialog(Audio551493.DIALOG_TRACK_INFO);
	}
}
