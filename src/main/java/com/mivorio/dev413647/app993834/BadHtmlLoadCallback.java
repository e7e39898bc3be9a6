package com.mivorio.dev413647.app993834;

final class BadHtmlLoadCallback implements BadHtmlLoader.LoadCallback {

    final Audio551492 owner;
    final AudioItem item;
	
	BadHtmlLoadCallback(Audio551492 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats result)
        {
            owner.showTrackInfoDialog(item, result);
        }
        
    @Override
    public final void onError(String url, int code)
    {
        // Only an unreadable page or one that is not statistics keeps the address in
        // owner.lastBadHtml. Other error codes are ignored.
        if ((code == BadHtmlLoader.ERROR_NOT_STATISTICS) || (code == BadHtmlLoader.ERROR_UNREADABLE))  {
            owner.lastBadHtml = url;
        }
    }
}
