/*
 * Fills the activity's track info fields from a loaded TrackInfo, closes dialog 3, clears the
 * loading task and pending item, then shows dialog 2. A null result leaves artist, album and year
 * empty.
 */
package com.mivorio.dev413647.app993834;

/**
 * Shows the loaded track info of an item in the track info dialog.
 *
 */
final class TrackInfoListener implements LoadListener
{
  final private Audio551450 audio;
  final private AudioItem item;
  
  TrackInfoListener(final Audio551450 activity, final AudioItem item)
  {
      this.audio = activity;
      this.item = item;
  }

  @Override
  public void onLoaded(final TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.loadingTask = null;
    audio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    // The title and description always come from the item, whatever the load returned.
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(2);
  }
}
