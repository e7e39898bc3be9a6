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
    public final void onError(final String htmlStr, final int errorCode) {
        // Only codes -3 and -1 store the failing address; any other error code is dropped.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastHtml = htmlStr;
                break;
            default:
        }
    }

    @Override
    public final void onLoaded(final ListenerStats result) {
        owner.showTrackInfo(item, result);
    }
}
