package com.mivorio.dev413647.app993834;

/**
 * Opens dialog 2 with the item's title and description. Artist, album, year and listener
 * statistics are blanked so nothing from an earlier track remains.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio551492 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio551492 art_callback, AudioItem item)
    {
        this.owner = art_callback;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.trackInfoLoader = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoDescription = item.description;
        owner.trackInfoShoutcast = "";
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
