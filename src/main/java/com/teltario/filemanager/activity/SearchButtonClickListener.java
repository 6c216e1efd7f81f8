/*
 * Click listener that opens the search fragment's popup list; picks in it are handled by
 * SearchItemClickListener.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class SearchButtonClickListener implements android.view.View.OnClickListener {

	final SearchResultFragment fragment;

	SearchButtonClickListener(SearchResultFragment searchResultFragment) {
		fragment = searchResultFragment;
	}

	public void onClick(View view) {
		fragment.listPopupWindow.show();
	}
}
