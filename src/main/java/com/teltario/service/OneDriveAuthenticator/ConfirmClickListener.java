/*
 * Dialog button handler that, on confirm, asks the activity to show the no-network dialog again if
 * the network is still unavailable.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

	final SDAuthenticatorActivity activity;

	ConfirmClickListener(SDAuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		activity.showNoNetworkError();
	}
	
}
