/*
 * Sends a search-click analytics event when the search action expands. Both callbacks return true,
 * so expanding and collapsing go ahead as normal.
 */
package com.teltario.filemanager.activity;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import com.teltario.filemanager.utility.GATracker;

class SearchActionExpandListener implements MenuItemCompat.OnActionExpandListener {
    final HomePageFragment fragment;

	SearchActionExpandListener(HomePageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        GATracker.sendEvents(fragment.context, "search_file",
                "click_search_icon", null, null);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }
}
