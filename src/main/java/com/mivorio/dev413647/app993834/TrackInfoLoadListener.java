package com.mivorio.dev413647.app993834;

final class TrackInfoLoadListener implements LoadListener {

    final Audio551492 owner;
    final AudioItem item;
	
    TrackInfoLoadListener(Audio551492 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo) {
        // Removes the waiting dialog before setting the fields and showing the track info dialog.
        owner.removeDialog(Audio551492.DIALOG_GETTING_TRACK_INFO);

        owner.trackInfoLoader = null;
        owner.trackInfoTitle = item.title;

        // A null trackinfo still opens the dialog, with blank artist, album and year rather than
        // values left from an earlier track.
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoDescription = item.description;
        owner.trackInfoShoutcast = "";
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared after all fields are set and before showing.
        owner.gettingTrackInfoItem = null;
        owner.showDialog(Audio551492.DIALOG_TRACK_INFO);
    }
}
