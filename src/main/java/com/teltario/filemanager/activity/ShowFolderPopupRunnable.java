/*
 * On each run, builds a new folder popup from the home fragment's current activity and the
 * fragment itself, then shows it.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.ui.FolderPopup;

class ShowFolderPopupRunnable implements Runnable {
	final HomePageFragment fragment;

	ShowFolderPopupRunnable(HomePageFragment context) {
		this.fragment = context;
	}

	@Override
	public void run() {
        FolderPopup folderPopup = new FolderPopup(fragment.getActivity(), fragment);
		if (folderPopup != null)
			folderPopup.show();
	}
}
