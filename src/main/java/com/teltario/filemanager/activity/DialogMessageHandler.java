/*
 * Routes messages to dialog actions on the file-operation fragment. One code dismisses the delete
 * dialog, one dismisses the restore dialog, and one shows a conflict dialog passed in as the
 * message object.
 */
package com.teltario.filemanager.activity;

import android.os.Handler;
import android.os.Message;

import com.teltario.filemanager.dialog.ConflictDialogState;

class DialogMessageHandler extends Handler {

	final FileOperationFragment operationFragment;

	DialogMessageHandler(FileOperationFragment fileOperationFragment) {
		super();
		operationFragment = fileOperationFragment;
	}

	public void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			operationFragment.dismissDialogFragment("DeleteDialogFragment");
			break;

		case 2048: {
			ConflictDialogState sdcardConflictNotice = (ConflictDialogState) message.obj;
			// Skips showing when the dialog is already added, so a repeated message adds no second
			// copy.
			if (!sdcardConflictNotice.isAdded())
				sdcardConflictNotice.show(operationFragment.getFragmentManager(), "MoveDstExistDialogFragment");
		}
			break;
		case 115:
			operationFragment.dismissDialogFragment("RestoreDialogFragment");
			break;
		}
	}
}
