/*
 * Handles a pick in the search popup list by closing the popup first. It then maps the row
 * position through popupItemIds to a menu id for the fragment's menu handler.
 */
package com.teltario.filemanager.activity;

import android.view.View;
import android.widget.AdapterView;

class SearchItemClickListener implements android.widget.AdapterView.OnItemClickListener {

	final SearchResultFragment fragment;

	SearchItemClickListener(SearchResultFragment searchResultFragment) {
		fragment = searchResultFragment;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		fragment.listPopupWindow.dismiss();
		SearchResultFragment.handleMenuItem(fragment, fragment.popupItemIds.get(position));
	}

}
