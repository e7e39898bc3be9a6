/*
 * Helpers for the screen tests that act on an activity the way a user would: they lay out its
 * RecyclerView so rows exist, read a row's title, send a context menu pick, and wait through
 * ServiceHost for a support AlertDialog to show.
 */
package com.mivorio.dev413647.app993834;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** What the screen tests do to a screen: read its list, pick a row's context item, await a dialog. */
final class Screens {
    private Screens() {
    }

    /** The screen's track list, laid out so its rows exist. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Zero measure specs mean unspecified, and then a fixed 1080 by 1920 layout follows.
        // Without the layout pass the list has no child rows and getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String rowTitle(Activity screen, int index) {
        // index counts the rows attached after layout, not adapter positions.
        return ((TextView) list(screen).getChildAt(index).findViewById(R.id.title)).getText().toString();
    }

    /** Picks an item of a row's context menu: group = action, item id = row. */
    static void contextItem(Activity screen, int group, int index) {
        // RoboMenu.add gives an item with the group and id set, order 0 and an empty title, which
        // is enough for a handler that reads only those.
        screen.onContextItemSelected(new RoboMenu().add(group, index, 0, ""));
    }

    /** Waits for the track info dialog (dialog 2) to show. */
    static Dialog awaitTrackInfo(ServiceHost host) throws InterruptedException {
        // Checked on each pass of runUntil, after started services have run and the main looper
        // has idled.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
