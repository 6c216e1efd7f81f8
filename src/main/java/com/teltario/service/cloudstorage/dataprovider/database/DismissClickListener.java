/*
 * Closes a dialog when any of its buttons is pressed, whichever button it was, and keeps the
 * DatabaseAutoTester it was built with in outer.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final DatabaseAutoTester outer;

	DismissClickListener(DatabaseAutoTester mouter) {
		this.outer = mouter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
