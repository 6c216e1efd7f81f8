package com.teltario.filemanager.activity;

import android.widget.AbsListView;

class SearchScrollListener implements android.widget.AbsListView.OnScrollListener {

	final SearchResultFragment fragment;

	SearchScrollListener(SearchResultFragment searchResultFragment) {
		fragment = searchResultFragment;
	}

	public void onScroll(AbsListView abslistview, int i, int j, int k) {
	}

	public void onScrollStateChanged(AbsListView abslistview, int i) {
		// 0 is SCROLL_STATE_IDLE: once scrolling stops, the adapter is refreshed with its own
		// files; any other state counts as scrolling.
		if (i == 0) {
			if (fragment.adapter != null)
				fragment.adapter.updateAdapter(fragment.adapter.getFiles(), false);
			fragment.isScrolling = false;
		} else {
			fragment.isScrolling = true;
		}
	}
}
