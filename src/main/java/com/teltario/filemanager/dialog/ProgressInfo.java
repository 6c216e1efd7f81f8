/*
 * Carries extraction progress from a worker to DialogHandler message 0: bytes done, total bytes
 * and the progress bar value.
 */
package com.teltario.filemanager.dialog;

class ProgressInfo {
	final UnRarDialogFragment fragment;
	public double currentSize;
	public int progress;
	public long totalSize;
	ProgressInfo(UnRarDialogFragment dialog) {
		this.fragment = dialog;
	}
}
