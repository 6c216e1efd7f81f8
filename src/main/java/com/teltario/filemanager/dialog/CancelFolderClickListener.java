/*
 * Dialog button listener that forwards any click to the hosting FolderSelection activity's
 * cancelFolder, so the fragment must be attached to that activity.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

class CancelFolderClickListener implements DialogInterface.OnClickListener {
    final PathFragment fragment;

    CancelFolderClickListener(PathFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FolderSelection) fragment.getActivity()).cancelFolder();
    }
}
