/*
 * Shows dialog 2 for an item without fetched details: closes dialog 3, drops the owner's loading
 * task and pending item, then fills the track fields from the item's title and description with
 * everything else blank.
 */
package com.mivorio.dev413647.app993834;

final class Audio551462NoInfoRunnable implements Runnable {
    final Audio551450 owner;

    final AudioItem item;

    Audio551462NoInfoRunnable(final Audio551450 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.loadingTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
