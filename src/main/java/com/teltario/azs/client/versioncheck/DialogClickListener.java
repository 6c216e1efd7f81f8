/*
 * Routes alert dialog button clicks to a VersionCheckListener, passing along the mode given at
 * construction; VersionChecker.showUpdateDialog builds one per dialog using the check state.
 */
package com.teltario.azs.client.versioncheck;

import android.content.DialogInterface;

/* package */ final class DialogClickListener implements DialogInterface.OnClickListener {
	final VersionCheckListener listener;
	final int mode;

	DialogClickListener(VersionCheckListener l, int mode) {
		this.listener = l;
		this.mode = mode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Other buttons, such as neutral, are ignored, and a null listener makes every click do
		// nothing.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (listener != null) {
				listener.onPositive(mode);
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			if (listener != null) {
				listener.onNegative(mode);
			}
			break;
		}
	}
}
