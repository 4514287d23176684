/*
 * Shared base for the app's screens that fixes the order of setup: the subclass's layout first,
 * then the optional toolbar, then the ad hook queued on the main looper. The subclass's abstract
 * answers are read in onCreate, for the toolbar and Up arrow, and again in onOptionsItemSelected
 * when Up is pressed. NavigationHelper lets other code run the same parent check from outside,
 * resolving the first parent name against the installed activities.
 */
package com.dorvezo.iza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the audio screens. onCreate lets the screen set its layout through setContentView(),
 * installs the layout's toolbar (R.id.toolbar) as the action bar when isToolbarEnabled(), with an
 * Up arrow when isParentReachable(), and posts onDelayedAdLoad() to run after the screen's own
 * onCreate. Up starts the first class of getParentClassNamesArray() and finishes this screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place here, because findViewById on the next line searches it.
        setContentView();
        // When the toolbar is disabled, or the layout has no view with that id, toolbar is null
        // and the window's default action bar is left alone.
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posting defers the call until the current main-thread message is done, so
        // onDelayedAdLoad runs after the subclass's onCreate has returned and can use the views it
        // set up there.
        new Handler(Looper.getMainLooper()).post(this::onDelayedAdLoad);
    }

    /** Sets the content view; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Class names of the parent screens; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    /** Whether Up navigation to the parent screen is offered. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Screen title for analytics; this build reports none. */
    protected abstract String getActivityTitleForAnalytics();

    /** Screen type for analytics; this build reports none. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours its window itself; the base colours nothing either way. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the screen shows one item of a list rather than a list. */
    protected abstract boolean isDetailActivity();

    /**
     * Colours taken from toolbar artwork: the background for the screen's controls and their
     * accent. The toolbar has no artwork here, so the base never calls it.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);

    /** Runs once after the screen is created; screens fill their ad container here. */
    public void onDelayedAdLoad() {
    }

    /** Shows the string resource as the screen's title, in the toolbar when there is one. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a screen's options menu that the screen has already inflated. The base adds no
     * items of its own, whatever addBaseItems says, so the menu always shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the screen says its parent is reachable; otherwise the
        // default handling applies.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task, removing the screens
            // above it and delivering the intent to it, rather than stacking a second copy.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // Finishing also closes this screen when the parent was not below it in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decides whether a screen's parent can be reached by Up. */
    public static class NavigationHelper {
        /**
         * True in the "material" style (an Up arrow in the toolbar) when the screen names a
         * parent class that is an activity of this app.
         */
        public boolean isReachable(Activity activity, String style) {
            // Any other style, or an activity that does not extend this base, has no parent to
            // offer.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity))
                return false;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // The length check guards index 0; resolveActivity is null when no activity of that
            // class name is declared for this package.
            return parents.length > 0 && new Intent().setClassName(activity, parents[0])
                    .resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
