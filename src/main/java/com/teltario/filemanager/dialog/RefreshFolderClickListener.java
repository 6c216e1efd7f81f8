/*
 * Dialog button listener that forwards any click to the hosting FolderSelection activity's
 * refreshFolder, so the fragment must be attached to that activity.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

class RefreshFolderClickListener implements DialogInterface.OnClickListener{
    final FolderBrowseFragment fragment;

    RefreshFolderClickListener(FolderBrowseFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FolderSelection) fragment.getActivity()).refreshFolder();
    }
}
