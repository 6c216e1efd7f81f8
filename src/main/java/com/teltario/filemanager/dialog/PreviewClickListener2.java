/*
 * Moves the unzip preview one level up. When the listing is loaded and no entry is being opened,
 * it shows the selected entry's parent folder in both the fragment and its adapter.
 */
package com.teltario.filemanager.dialog;

import android.view.View;

import com.teltario.filemanager.utility.ArchiveEntry;

class PreviewClickListener2 implements View.OnClickListener {
	final UnZipDialogFragment fragment;

	PreviewClickListener2(UnZipDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if ((this.fragment.isLoaded) && (!this.fragment.isOpening)) {
			ArchiveEntry selectedEntry = this.fragment.entryAdapter
					.getSelectedEntry();
			// A null parent means the selected entry is at the top level, so the click does
			// nothing.
			if ((selectedEntry != null)
					&& (selectedEntry.getParentEntry() != null)) {
				this.fragment.showFolder(selectedEntry.getParentEntry());	
				this.fragment.entryAdapter.showEntry(selectedEntry.getParentEntry());
			}
		}
	}
}
