/*
 * Receives the outcome of a space check made before restoring files. On failure it shows a
 * no-space toast and closes the restore dialog. On success it starts restoring the captured files,
 * reporting through the fragment's restore handler.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.R;
import com.teltario.filemanager.functionaldirectory.ResultCallback;
import com.teltario.filemanager.paste.PasteController;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.VFile;

class RestoreSpaceCallback2 implements ResultCallback {

	final FileOperationFragment operationFragment;
	final VFile[] files;

	RestoreSpaceCallback2(FileOperationFragment fileOperationFragment, VFile[] filesToRestore) {
		operationFragment = fileOperationFragment;
		files = filesToRestore;
	}


	public void onResult(boolean result) {
		if (!result) {
			ToastUtils.show(operationFragment.getActivity(), R.string.no_space_fail, 1);
			operationFragment.dismissDialogFragment("RestoreDialogFragment");
		} else {
			PasteController.restore(files, operationFragment.restoreHandler);
		}

	}

}
