/*
 * Drives the multi-select action mode of the search result list. Creation colours the status bar,
 * installs a custom title view showing the selected count, and inflates the edit menu. Each
 * prepare refreshes that count and switches between select all and deselect all, while destroy
 * clears the fragment's mode reference. Item clicks go to the fragment's shared menu handler.
 */
package com.teltario.filemanager.activity;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.ListState;
import com.teltario.filemanager.utility.ThemeHelper;

class EditModeCallback3 implements ActionMode.Callback {

	final SearchResultFragment fragment;
	/**
	 * Set in onCreateActionMode and reused by onPrepareActionMode, so prepare relies on create
	 * having run first.
	 */
	private TextView selectionText;
	
   EditModeCallback3(final SearchResultFragment searchResultFragment)
	{
		fragment = searchResultFragment;
	}
	
   	public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
		if (SearchResultFragment.handleMenuItem(fragment, item.getItemId()))
			return true;
		else
			return false;
	}

	
	public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
		ThemeHelper.setStatusBarColor(fragment.activity, R.color.theme_color);
		// Published on the fragment while the mode is live; onDestroyActionMode sets it back to
		// null.
		fragment.actionMode = mode;
		View view = fragment.activity.getLayoutInflater().inflate(R.layout.editmode_actionbar, null);
		mode.setCustomView(view);
		selectionText = (TextView) view.findViewById(R.id.actionbar_text);
		ListState liststate = fragment.adapter.getSelectionState();
		// The selected count (liststate.index) both picks the plural form and fills it, e.g. 3
		// gives the plural text for three items.
		String text = fragment.getResources().getQuantityString(R.plurals.number_selected_items, liststate.index,
				Integer.valueOf(liststate.index));
		selectionText.setText(text);
		((FileManagerActivity) fragment.getActivity()).applyTextStyle(selectionText, 3);
		fragment.getActivity().getMenuInflater().inflate(R.menu.edit_mode, menu);
		fragment.onEditModeStarted();
		return true;
	}

	public void onDestroyActionMode(android.view.ActionMode mode) {
		fragment.onEditModeFinished();
		fragment.actionMode = null;
	}

	public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
		menu.findItem(R.id.share_action);
		ListState liststate = fragment.adapter.getSelectionState();
		String text = fragment.getResources().getQuantityString(R.plurals.number_selected_items, liststate.index,
				Integer.valueOf(liststate.index));
		selectionText.setText(text);
		MenuItem selectitem = menu.findItem(R.id.select_all_action);
		// When every row is selected, e.g. 12 of 12, the button offers deselect all; otherwise it
		// offers select all.
		if (liststate.index == fragment.adapter.getCount()) {
			selectitem.setTitle(R.string.deselect_all);
			selectitem.setIcon(R.drawable.asus_ep_ic_unselect_all);
		} else {
			selectitem.setTitle(R.string.select_all);
			selectitem.setIcon(R.drawable.asus_ep_ic_select_all);
		}
		MenuItem deleteitem = menu.findItem(R.id.delete_action);
		deleteitem.setIcon(R.drawable.asus_ep_ic_delete);
		return false;
	}
}
