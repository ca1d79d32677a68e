/*
 * Base for the app's screens that runs a fixed start-up order: the subclass's content first, then
 * the up arrow, then an ad hook posted to run one second later. Once layout is done, it passes the
 * theme's primary colour to onToolbarSwatchReady. Up navigation restarts the first of the
 * subclass's parent class names that loads as another Activity, using CLEAR_TOP, and then finishes
 * this screen. Subclasses supply the content, the parent names, the reachability answer and the
 * analytics strings.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: sets the screen's content and toolbar, hands the toolbar colour to the screen
 * once it is laid out, starts the delayed ad load, and navigates up to a parent screen that the
 * screen names in its parent class names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Held in a field so onDestroy removes the same callback object that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Finds which of a screen's parent class names is a screen of this app other than itself. */
    public static class NavigationHelper {
        /**
         * A parent is reachable exactly when getParentClass finds one.
         */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            return getParentClass(activity) != null;
        }

        Class<?> getParentClass(AndromoActivity activity) {
            // Names are tried in array order and the first match wins. An empty array gives null.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(className);
                    // Skips classes that are not Activities, and this screen's own class, so up
                    // never restarts the current screen.
                    if (Activity.class.isAssignableFrom(parent) && (parent != activity.getClass())) {
                        return parent;
                    }
                } catch (ClassNotFoundException ex) {
                    // A name of a screen that this build doesn't hold is not reachable.
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so whatever the subclass sets up in its content is
        // already in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isToolbarEnabled()) {
            // The up arrow shows only when the subclass reports a reachable parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted on the window's root view, so onDelayedAdLoad runs on the main thread about 1000
        // ms after creation, unless onDestroy removes it first.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Passes the theme's colorPrimary, so the hook's default input matches the toolbar colour
        // that the theme gives.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Without this, a screen closed within the delay would still get onDelayedAdLoad
        // afterwards.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Called with the toolbar's colour, and -1 for its content colour to come from the theme. */
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** The menu that a screen has inflated; a detail screen has no menu of its own to show. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        // Returns false for a detail screen whatever the base class answers, which keeps that
        // screen's menu hidden.
        return super.onCreateOptionsMenu(menu) && !isDetail;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Resolves the parent again when the item is tapped, using the same rule that
            // NavigationHelper applies for reachability.
            Class<?> parent = new NavigationHelper().getParentClass(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing copy of the parent from the back stack and
                // removes the screens above it, instead of stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and an up tap with no parent class found, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        // A subclass returns false to leave the action bar's up arrow as it was.
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
