package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

/**
 * Task group that carries a second remote path. DropBoxIOTask.getRemotePath reads it back, and it
 * may be null.
 */
final class DropBoxOperation extends TaskGroup {
	final DropBox owner;
	private String remotePath2 = null;

	public DropBoxOperation(DropBox paramDropBox, Context paramContext, String paramString1,
			String paramString2) {
		super(paramContext, paramDropBox.getServiceType(), paramString1);
		this.owner = paramDropBox;

		remotePath2 = paramString2;
	}

	public String getRemotePath2() {
		return remotePath2;
	}
}
