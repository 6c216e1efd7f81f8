/*
 * Moves the preview up one level by showing, in both the fragment and its adapter, the parent of
 * the adapter's selected entry. This happens only once the list is loaded and no preview
 * extraction is running; an entry without a parent does nothing.
 */
package com.teltario.filemanager.dialog;

import android.view.View;

import com.teltario.filemanager.utility.ArchiveEntry;

class PreviewClickListener implements View.OnClickListener{
	final UnRarDialogFragment fragment;
	PreviewClickListener(UnRarDialogFragment dialog) {
		this.fragment = dialog;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.isListLoaded && !this.fragment.isLoading) {
		ArchiveEntry entry = this.fragment.adapter.getSelectedEntry();
		// go up to the parent entry
		if (entry != null && entry.getParentEntry() != null){
			this.fragment.showEntry(entry.getParentEntry());
			 this.fragment.adapter.showEntry(entry.getParentEntry());
			}
		}
	}

}
