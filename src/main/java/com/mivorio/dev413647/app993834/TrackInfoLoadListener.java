package com.mivorio.dev413647.app993834;

final class TrackInfoLoadListener implements LoadListener {

    final Audio551492 owner;
    final AudioItem item;
	
    TrackInfoLoadListener(Audio551492 art_callback, AudioItem item)
    {
        this.owner = art_callback;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Removes dialog 3 before setting the fields and showing dialog 2.
        owner.removeDialog(3);

        owner.resetTrackInfoDialog();
        owner.infoTitle = item.title;

        // A null trackinfo still opens the dialog, with blank artist, album and year rather than
        // values left from an earlier track.
        if(trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoDescription = "";
        owner.infoUrl = item.url;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        // Refreshed after all fields are set and before showing.
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }
}
