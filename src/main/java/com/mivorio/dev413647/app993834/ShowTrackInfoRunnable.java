package com.mivorio.dev413647.app993834;

/**
 * Opens the track info dialog with the item's title and description. Artist, album, year and listener
 * statistics are blanked so nothing from an earlier track remains.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio551492 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio551492 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio551492.DIALOG_GETTING_TRACK_INFO);

        owner.trackInfoLoader = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoShoutcast = "";
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(Audio551492.DIALOG_TRACK_INFO);
    }
}
