/*
 * Tracks whether the search result list is scrolling, in the fragment's isScrolling flag.
 */
package com.teltario.filemanager.activity;

import android.widget.AbsListView;

class SearchScrollListener implements android.widget.AbsListView.OnScrollListener {

	final SearchResultFragment fragment;

	SearchScrollListener(SearchResultFragment searchResultFragment) {
		fragment = searchResultFragment;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// State 0 is SCROLL_STATE_IDLE: once scrolling stops, the adapter is refreshed with its
		// own file list, then the flag is cleared.
		if (scrollState == 0) {
			if (fragment.adapter != null)
				fragment.adapter.updateAdapter(fragment.adapter.getFiles(), false);
			fragment.isScrolling = false;
		} else {
			fragment.isScrolling = true;
		}
	}
}
