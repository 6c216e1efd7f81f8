/*
 * Holds one progress update: the percent done and the size handled so far.
 */
package com.teltario.filemanager.dialog;

class ProgressMessage{
	public int progress;
	public double size;
	final UnZipDialogFragment fragment;
	ProgressMessage(UnZipDialogFragment fragment){
		this.fragment = fragment;
		
	}
}
