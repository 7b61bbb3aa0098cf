/*
 * Base for the app's screens: onCreate has the subclass set its layout, then shows the toolbar's
 * up arrow only when the toolbar is enabled and the subclass reports a reachable parent.
 * ParentChecker decides reachability by trying to load each parent class name the activity lists.
 */
package com.dormelio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view and the toolbar title.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before getSupportActionBar, so a toolbar the subclass sets up with its layout is
        // in place when the action bar is read.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected void onToolbarSwatchReady(int swatchIndex, int swatchResId) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The inflater and inflateDefault go unused here; the default defers to the platform's
     * onCreateOptionsMenu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * A parent screen is reachable when one of the classes the activity names as its parents
     * exists in the app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                // The first name that loads returns true; names that fail to load are skipped, so
                // an empty list ends in false.
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            // Activities that are not AndromoActivity are never reachable.
            return false;
        }
    }
}
