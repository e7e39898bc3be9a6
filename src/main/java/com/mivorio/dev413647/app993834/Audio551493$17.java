package com.mivorio.dev413647.app993834;

final class Audio551493_17 implements LoadListener {
	final Audio551493 audio;
	final AudioItem item;

	Audio551493_17(Audio551493 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	/**
	 * Every info field is reset and then reassigned, so nothing carries over from a previous item.
	 * A null trackInfo gives empty artist, album and year instead of nulls.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoYear = trackInfo.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}

		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		this.audio.applyTrackInfo();
		// The flag is set before updateViews so that the refreshed views reflect it.
		this.audio.showingTrackInfo = true;
		this.audio.updateViews();

		this.audio.showDialog(2);
	}
}
