package com.mivorio.dev413647.app993834;

final class BadHtmlLoadCallback implements BadHtmlLoader.LoadCallback {

    final Audio551492 owner;
    final AudioItem item;
	
	BadHtmlLoadCallback(Audio551492 art_callback, AudioItem item)
    {
        this.owner = art_callback;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats result)
        {
            owner.showTrackInfoDialog(item, result);
        }
        
    @Override
    public final void onError(String result, int status)
    {
        // Only statuses -3 and -1 keep the address in owner.lastBadHtml. Other error codes
        // are ignored.
        if ((status == -3) || (status == -1))  {
            owner.lastBadHtml = result;
        }
    }
}
