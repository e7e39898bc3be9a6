package com.mivorio.dev413647.app993834;

/**
 * Keeps the failing stream address from some load errors on the owner, and passes loaded stats to
 * the owner for display.
 */
final class Audio551464LoadCallback implements BadHtmlLoader.LoadCallback {
    final Audio551450 owner;

    final AudioItem item;

    Audio551464LoadCallback(final Audio551450 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only an unreadable page or one that is not statistics stores the failing address; any
        // other error code is dropped.
        switch (errorCode) {
            case BadHtmlLoader.ERROR_NOT_STATISTICS:
            case BadHtmlLoader.ERROR_UNREADABLE:
                owner.lastHtml = url;
                break;
            default:
        }
    }

    @Override
    public final void onLoaded(final ListenerStats result) {
        owner.showTrackInfo(item, result);
    }
}
