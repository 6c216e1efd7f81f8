/*
 * Handles a pick in the encoding chooser by storing the index and the matching entry from
 * fragment.encodings, then cancelling the chooser. It asks the activity to show dialog 28 with an
 * UnZipInfo built from the archive, the folder name, zero and that encoding, and also writes the
 * encoding to the prop.unzip.encode system property.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

import com.teltario.filemanager.activity.FileManagerActivity;

class EncodingClickListener implements DialogInterface.OnClickListener{
	final UnRarDialogFragment fragment;
	EncodingClickListener(UnRarDialogFragment dialog){
		this.fragment = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.fragment.encodingIndex = which;
		this.fragment.encoding = this.fragment.encodings[this.fragment.encodingIndex];
		this.fragment.getDialog().cancel();
		UnZipInfo uInfo = new UnZipInfo(this.fragment.rarFile, this.fragment.folderName, 0L, this.fragment.encoding, this.fragment.unzipMode);
		((FileManagerActivity) this.fragment.getActivity()).displayDialog(28, uInfo);
		System.setProperty("prop.unzip.encode", this.fragment.encoding);
	}

}
