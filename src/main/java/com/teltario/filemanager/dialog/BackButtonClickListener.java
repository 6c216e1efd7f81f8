/*
 * Handles the back button of the folder browser: unless the path text is exactly "/", it clears
 * the selected position, flags a refresh, has the hosting FolderSelection activity reload its
 * folder and then redraws the fragment's path text.
 */
package com.teltario.filemanager.dialog;

import android.util.Log;
import android.view.View;

class BackButtonClickListener implements View.OnClickListener {
    final FolderBrowseFragment fragment;

    BackButtonClickListener(FolderBrowseFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.pathView.getText().equals("/")) {
            FolderSelection.position = -1;
            FolderSelection.refreshFlag = true;
            ((FolderSelection) fragment.getActivity()).loadFolder(true, false, null);
            fragment.updatePath();
        } else {
            Log.v("FolderSelection", "current path is root, we don't do anything when clicking back button");
        }
    }
}
