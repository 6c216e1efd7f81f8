/*
 * Click handler for RemoteDialogFragment. It disconnects the remote connection through
 * ConnectionHelper, then dismisses the dialog.
 */
package com.teltario.remote.dialog;

import android.view.View;

import com.teltario.remote.utility.ConnectionHelper;

class RemoteDialogClickListener implements View.OnClickListener{
	
	final RemoteDialogFragment dialog;
	
	RemoteDialogClickListener(RemoteDialogFragment dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onClick(View v) {
		ConnectionHelper.getInstance(dialog.getActivity()).disconnect();
        dialog.dismiss();
	}

}
