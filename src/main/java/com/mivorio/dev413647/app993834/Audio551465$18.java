package com.mivorio.dev413647.app993834;

final class Audio551465$18 implements Runnable {
	Audio551465$18(Audio551465 that, AudioItem audioItem) {
		this.audio = that;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.ensureBlankBorderHidden();
		audio.ensureListDimmerDisplayed();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fixVolumeControls();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	private final Audio551465 audio;
	private final AudioItem item;
}
