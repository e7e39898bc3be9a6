/*
 * Gives the app's display name: the string resource behind the manifest label when there is one,
 * otherwise the label the package manager reports.
 */
package com.mivorio.dev413647.app993834;

import android.content.Context;

/** The app's own name, for texts shared with others. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The resource id of the app's name, 0 when the manifest gives a plain label. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        // An id of 0 means there is no resource to read, so the label text comes from the package
        // manager.
        return appNameId != 0 ? context.getString(appNameId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
