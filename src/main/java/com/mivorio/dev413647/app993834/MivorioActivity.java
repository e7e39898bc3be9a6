/*
 * Provides the shared onCreate for the app's screens. The subclass lays out its view, an optional
 * toolbar becomes the action bar, and a message posted to the main thread later reports the
 * toolbar colours and triggers ad loading. Subclasses steer this through overridable hooks,
 * chiefly isToolbarEnabled, isParentReachable and getParentClassNamesArray. With the defaults a
 * toolbar is used, no Up arrow shows and no parent counts as reachable.
 */
package com.mivorio.dev413647.app993834;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lays the screen out through the setContentView() hook, sets up
 * the toolbar and Up navigation, and tells the screen the toolbar's colours and when to load its ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, named in getParentClassNamesArray(), is a screen of this app. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // Only screens built on this base list parent class names, so any other activity
            // counts as having none.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    // Returns true at the first name the package manager resolves as an activity
                    // in this app's package. Unknown names are skipped, and an empty list gives
                    // false.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the lookup below. A layout without R.id.toolbar leaves toolbar null, so
        // no action bar is set and both colours come out as -1.
        setContentView();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow shows only when the subclass says its parent is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Once the screen is created, its toolbar colours are told and its ad may load: before a
        // bound service answers, so that the screen's own tints for its state come after these.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The message runs after onCreate has returned, so the screen may already be
                // closing; in that case neither hook is called.
                if (isFinishing()) {
                    return;
                }
                int background = -1;
                Drawable drawable = toolbar == null ? null : toolbar.getBackground();
                // Only a plain colour background yields a colour; any other drawable leaves both
                // colours at -1.
                if (drawable instanceof ColorDrawable) {
                    background = ((ColorDrawable) drawable).getColor();
                }
                onToolbarSwatchReady(background, background == -1 ? -1 : ThemeUtils.getContrastColor(background));
                onDelayedAdLoad();
            }
        });
    }

    /** Lays the screen out. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's own onCreateOptionsMenu once it has inflated its items; the app adds no items
     * of its own to any screen, whatever the last argument asks.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up finishes this screen and returns to whatever lies beneath it in the back stack,
            // rather than starting the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The toolbar's background and text colours, -1 for either when it has none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once the screen is up, for it to load its ad. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        // Reads the current title, so it reflects any setToolbarTitle call made before it.
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
