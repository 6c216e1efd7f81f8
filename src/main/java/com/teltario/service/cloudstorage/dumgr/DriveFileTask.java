/*
 * A TaskGroup that keeps the local path given at construction; DriveIOTask.getTaskKey returns that
 * path as the transfer's key.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

final class DriveFileTask extends TaskGroup {
	
	final GoogleDrive drive;
	private String localPath = null;

	public DriveFileTask(GoogleDrive drive, Context context,
			String taskParentPath, String taskPath) {
		super(context, drive.getServiceType(), taskParentPath);
		this.drive = drive;
		this.localPath = taskPath;
	}
	
	public String getLocalPath() {
		return localPath;
	}

}
