package com.mivorio.dev413647.app993834;

/**
 * Fallback when no track info is available. Only title and description come from the item; every
 * other field is emptied.
 */
final class Audio551493_18 implements Runnable {
	final Audio551493 audio;
	final AudioItem item;

	Audio551493_18(Audio551493 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.updateViews();

		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		this.audio.applyTrackInfo();
		this.audio.showingTrackInfo = true;

		this.audio.showDialog(2);
	}
}
