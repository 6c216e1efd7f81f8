/*
 * Lets the search action view expand only when fragment.canExpandSearch() allows it; returning
 * false cancels the expansion. An analytics event is sent only for allowed expansions, and
 * collapsing is always allowed.
 */
package com.teltario.filemanager.activity;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import com.teltario.filemanager.utility.GATracker;

class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {

    final FileListFragment fragment;

    SearchExpandListener(FileListFragment fragment){
        this.fragment = fragment;
    }

    public boolean onMenuItemActionCollapse(MenuItem item) {

        return true;
    }

    public boolean onMenuItemActionExpand(MenuItem item) {

        boolean canExpand = fragment.canExpandSearch();

        if(!canExpand){

            return false;

        } else {
            // Analytics event
            GATracker.sendEvents(fragment.activity, "search_file", "click_search_icon", null, null);
            return true;
        }
    }
}
