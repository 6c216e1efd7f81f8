/*
 * Continues a hidden-zone restore once a boolean result arrives. On true it pastes the stored
 * files into the fragment's targetFolder, read when the callback runs. On false it shows the
 * no-space failure toast and dismisses the restore dialog.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.R;
import com.teltario.filemanager.functionaldirectory.ResultCallback;
import com.teltario.filemanager.paste.PasteController;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.VFile;

class RestoreSpaceCallback implements ResultCallback {
    final HiddenZoneFragment fragment;
    final VFile[] files;

    RestoreSpaceCallback(HiddenZoneFragment fragment, VFile[] files) {
        this.fragment = fragment;
        this.files = files;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            PasteController.paste(this.files, this.fragment.targetFolder);
        } else {
            ToastUtils.show(this.fragment.getActivity(),
                    R.string.no_space_fail, 1);
            this.fragment.dismissDialog("RestoreDialogFragment");
        }
    }
}
