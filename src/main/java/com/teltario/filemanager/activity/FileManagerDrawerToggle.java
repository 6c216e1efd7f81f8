/*
 * Drawer toggle that keeps FileManagerActivity in step with its navigation drawer. On open and
 * close it records the slide offset in the activity, rebuilds the options menu unless the activity
 * has set skipInvalidateOptionsMenu, and forwards the event to the activity's own drawer
 * callbacks. On close it also brings back the action bar's home button and title.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.View;

class FileManagerDrawerToggle extends ActionBarDrawerToggle {

    final FileManagerActivity activity;

    FileManagerDrawerToggle(FileManagerActivity activity, Activity hostActivity, DrawerLayout drawerLayout, int openDescription, int closeDescription) {
        super(hostActivity, drawerLayout, openDescription, closeDescription);
        this.activity = activity;
    }

    public void onDrawerClosed(View view) {
        // The offset is pinned to 0 when closed and 1 when open, so code reading drawerSlideOffset
        // sees an exact end value.
        activity.drawerSlideOffset = 0.0F;
        if (!activity.skipInvalidateOptionsMenu) {
            activity.invalidateOptionsMenu();
        }
        Log.d("drawer", "closed");
        ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
        }
        activity.onNavigationDrawerClosed();
    }

    public void onDrawerOpened(View view) {
        activity.drawerSlideOffset = 1.0F;
        if (!activity.skipInvalidateOptionsMenu) {
            activity.invalidateOptionsMenu();
        }
        activity.onNavigationDrawerOpened();
        Log.d("drawer", "opened");
    }

    /**
     * Runs on every drag state change (idle, dragging, settling), so the drawer view is repainted
     * with the activity's background color throughout a gesture.
     */
    public void onDrawerStateChanged(int newState) {
        activity.drawerView.setBackgroundColor(activity.drawerBackgroundColor);
    }
}
