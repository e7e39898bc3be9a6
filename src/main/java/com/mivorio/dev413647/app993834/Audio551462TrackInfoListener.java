/*
 * Fills the owner's track fields when a TrackInfo load finishes, then shows dialog 2: it closes
 * dialog 3, clears the loading task and pending item, and takes title and description from the
 * item but artist, album and year from the result.
 */
package com.mivorio.dev413647.app993834;

final class Audio551462TrackInfoListener implements LoadListener {
    final Audio551450 owner;

    final AudioItem item;

    Audio551462TrackInfoListener(final Audio551450 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo result) {
        owner.removeDialog(3);
        owner.loadingTask = null;
        owner.trackInfoTitle = item.title;
        if(result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
