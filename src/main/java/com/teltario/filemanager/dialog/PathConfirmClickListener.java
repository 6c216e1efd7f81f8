/*
 * Confirms a path typed into the path fragment: it drops focus, hides the soft keyboard, flags a
 * refresh and makes the FolderSelection activity navigate to the typed path, falling back to the
 * root path when the activity says it is not writable.
 */
package com.teltario.filemanager.dialog;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class PathConfirmClickListener implements View.OnClickListener {
    final PathFragment fragment;

    PathConfirmClickListener(PathFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.inputView.clearFocus();
        FolderSelection.refreshFlag = true;
        InputMethodManager imm = (InputMethodManager) ((FolderSelection) fragment.getActivity())
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragment.inputView.getWindowToken(), 0);
        String path = null;
        // isWritablePath is the only check, so a path that exists but is not writable also falls
        // back to the root.
        if (((FolderSelection) fragment.getActivity()).isWritablePath(fragment.getPath())) {
            path = fragment.getPath();
        } else {
            //invalid path just enter root path;
            path = FolderSelection.rootPath;
        }

        ((FolderSelection) fragment.getActivity()).navigateTo(path);
        ((FolderSelection) fragment.getActivity()).setCurrentPath(path);
        ((FolderSelection) fragment.getActivity()).refreshList();
        fragment.onStop();
    }
}
