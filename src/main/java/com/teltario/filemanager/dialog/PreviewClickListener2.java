package com.teltario.filemanager.dialog;

import android.view.View;

import com.teltario.filemanager.utility.ArchiveEntry;

class PreviewClickListener2 implements View.OnClickListener {
	final UnZipDialogFragment fragment;

	PreviewClickListener2(UnZipDialogFragment paramUnZipDialogFragment) {
		this.fragment = paramUnZipDialogFragment;
	}

	@Override
	public void onClick(View paramView) {
		// Moves up one folder. Ignored before loading, while a file opens, or at the root, which
		// has no parent.
		if ((this.fragment.isLoaded) && (!this.fragment.isOpening)) {
			ArchiveEntry localUnArchiveFile = this.fragment.entryAdapter
					.getSelectedEntry();
			if ((localUnArchiveFile != null)
					&& (localUnArchiveFile.getParentEntry() != null)) {
				this.fragment.showFolder(localUnArchiveFile.getParentEntry());	
				this.fragment.entryAdapter.showEntry(localUnArchiveFile.getParentEntry());
			}
		}
	}
}
