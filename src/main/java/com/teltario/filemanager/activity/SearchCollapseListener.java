/*
 * Reacts to the search action view being expanded or collapsed. Expanding only logs, while
 * collapsing returns from search results to the normal file list.
 */
package com.teltario.filemanager.activity;

import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.MenuItem;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;

class SearchCollapseListener implements MenuItemCompat.OnActionExpandListener {

	final SearchResultFragment fragment;

	SearchCollapseListener(SearchResultFragment searchResultFragment) {
		fragment = searchResultFragment;
	}

	public boolean onMenuItemActionCollapse(MenuItem item) {
		Log.i("SearchResultFragment",
				(new StringBuilder("onMenuItemActionCollapse ")).append(item.getItemId()).toString());
		Log.i("SearchResultFragment",
				(new StringBuilder("onMenuItemActionCollapse ")).append(item.getItemId()).toString());
		FileListFragment fileListFragment = (FileListFragment) fragment.getFragmentManager().findFragmentById(R.id.filelist);
		// Acts only when the file list fragment exists and is hidden behind the results: search
		// mode is turned off, and the current folder, if there is one, is rescanned.
		if (fileListFragment != null && fileListFragment.isHidden()){
			fragment.activity.setSearchMode(PageType.NORMAL_SEARCH, false);
			VFile vfile = fileListFragment.getCurrentFolder();
			if (vfile != null)
				fileListFragment.startScanFile(vfile, 1, false);
		}
		// Returning true lets the collapse proceed.
		return true;
	}

	public boolean onMenuItemActionExpand(MenuItem item) {
		Log.i("SearchResultFragment",
				(new StringBuilder("onMenuItemActionExpand ")).append(item.getItemId()).toString());
		return true;
	}
}
