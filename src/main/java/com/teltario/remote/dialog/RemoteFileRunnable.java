/*
 * Asks ConnectionHelper for the storage that matches the fragment's remote file type, passing the
 * fragment's requestData. The fields are read when the runnable runs, not when it is created.
 */
package com.teltario.remote.dialog;

import com.teltario.remote.utility.ConnectionHelper;
import com.teltario.remote.utility.RemoteVFile;

class RemoteFileRunnable implements Runnable{
	final RemoteFileFragment fragment;
	
	RemoteFileRunnable(RemoteFileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
        // remoteFile must be a RemoteVFile, or the cast throws ClassCastException.
        int mode = ((RemoteVFile) fragment.remoteFile).getStorageType();
		ConnectionHelper.getInstance(fragment.getActivity()).requestStorage(fragment.getActivity(), mode, fragment.requestData);
	}

}
