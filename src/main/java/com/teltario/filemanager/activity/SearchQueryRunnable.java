/*
 * Puts a given query into the search view: it expands the search menu item, fills in the query
 * without submitting it, and clears focus from the field.
 */
package com.teltario.filemanager.activity;

import android.support.v4.view.MenuItemCompat;

class SearchQueryRunnable implements Runnable {

	final String query;
	final SearchResultFragment fragment;

	SearchQueryRunnable(SearchResultFragment searchResultFragment, String queryText) {
		fragment = searchResultFragment;
		query = queryText;
	}

	public void run() {
		MenuItemCompat.expandActionView(fragment.getSearchMenuItem());
		fragment.searchView.setQuery(query, false);
		fragment.searchView.clearFocus();
	}
}
