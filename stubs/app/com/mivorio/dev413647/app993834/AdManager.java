/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ads and keeps the
 * screens' ad space empty, so the screens run as they do when no ad is served.
 */
package com.mivorio.dev413647.app993834;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Leaves the screen's ad space empty and out of the way. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh. */
    public static void refresh() {
    }
}
