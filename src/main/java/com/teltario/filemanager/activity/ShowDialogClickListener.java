/*
 * Shows the fragment's popupMenu on click; popupMenu must already be set, because it is used
 * without a null check.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener {


    final FileListFragment fragment;

    ShowDialogClickListener(FileListFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.popupMenu.show();
    }
}
