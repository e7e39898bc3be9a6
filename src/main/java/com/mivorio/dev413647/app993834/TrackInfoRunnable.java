package com.mivorio.dev413647.app993834;

/**
 * Shows the track info dialog with only the track title and description of the item.
 *
 */
final class TrackInfoRunnable implements Runnable
{
  final private Audio551450 audio;
  final private AudioItem item;
  
  TrackInfoRunnable(final Audio551450 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public void run()
  {
    // This follows the same steps as TrackInfoListener with no track info, except that the pending
    // item is cleared before the data is set.
    audio.removeDialog(3);
    audio.loadingTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    
    // The flag is set before dialog 2 is shown.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

}
