/*
 * Handles a choice in the unzip encoding list. It stores the chosen index and encoding on the
 * fragment and closes its dialog, then asks the activity to show dialog 15 with an UnZipInfo built
 * from the fragment's state.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

import com.teltario.filemanager.activity.FileManagerActivity;

class EncodingSelectListener implements DialogInterface.OnClickListener {
	final UnZipDialogFragment fragment;

	EncodingSelectListener(UnZipDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.fragment.encodingIndex = which;
		// The list position which is used directly as an index into encodings.
		this.fragment.encoding = this.fragment.encodings[this.fragment.encodingIndex];
		this.fragment.getDialog().cancel();

		UnZipInfo unZipInfo = new UnZipInfo(
				this.fragment.zipFile, this.fragment.folderName, 0L,
				this.fragment.encoding, this.fragment.unzipOption);
		((FileManagerActivity) this.fragment.getActivity()).displayDialog(15, unZipInfo);
		// The chosen encoding is also set as the system property prop.unzip.encode once the dialog
		// request is made.
		System.setProperty("prop.unzip.encode", this.fragment.encoding);
	}
}
