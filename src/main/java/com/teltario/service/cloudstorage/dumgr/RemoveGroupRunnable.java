/*
 * Deletes a group's database record and then its tasks, keyed by the group's file path. It reaches
 * DropBox through the owning UploadGroupTask. handleUploadGroup posts it to dbExecutor when the
 * account is gone.
 */
package com.teltario.service.cloudstorage.dumgr;

class RemoveGroupRunnable implements Runnable{

	final UploadGroupTask owner;
	
	final DropBoxOperation group;
	
	RemoveGroupRunnable(UploadGroupTask task, DropBoxOperation gro)
	{
		owner = task;
		group = gro;
	}
	
	@Override
	public void run(){
		owner.box.removeGroupFromDbByUuid(group.getFilePath());
		owner.box.removeTasksByGroupId(group.getFilePath());
	}
}
