/*
 * A TaskGroup for Dropbox that also keeps the remote path, which DropBoxIOTask.getRemotePath reads
 * through getOperation.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

final class DropBoxOperation extends TaskGroup {
	final DropBox owner;
	private String remotePath2 = null;

	public DropBoxOperation(DropBox owner, Context context, String filePath,
			String remotePath2) {
		super(context, owner.getServiceType(), filePath);
		this.owner = owner;

		this.remotePath2 = remotePath2;
	}

	public String getRemotePath2() {
		return remotePath2;
	}
}
