/*
 * Carries one info job: the file and callback in, with FileInfo filled in before delivery.
 */
package com.teltario.filemanager.adapter;

import com.teltario.filemanager.utility.FileInfo;
import com.teltario.filemanager.utility.VFile;

class InfoRequest {
	public IconLoadCallback callback;
	public VFile            file;
	public FileInfo         info;
	
	final InfoLoader loader;
	InfoRequest(InfoLoader _loader) {
		loader = _loader;
	}
}
