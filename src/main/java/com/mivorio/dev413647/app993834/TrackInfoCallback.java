package com.mivorio.dev413647.app993834;

/**
 * Callback for the loading of a track's info.
 *
 */
final class TrackInfoCallback implements BadHtmlLoader.LoadCallback
{
  final private Audio551450 audio;
  final private AudioItem item;
  
  TrackInfoCallback(final Audio551450 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public void onLoaded(ListenerStats result)
  {
    audio.showTrackInfo(item, result);
  }

  @Override
  public void onError(String url, int code)
  {
    // Only an unreadable page or one that is not statistics stores the failing stream address in
    // lastHtml; every other code is ignored.
    switch (code)
    {
      case BadHtmlLoader.ERROR_NOT_STATISTICS:
      case BadHtmlLoader.ERROR_UNREADABLE:
        audio.lastHtml = url;
        break;
    }
  }

}
