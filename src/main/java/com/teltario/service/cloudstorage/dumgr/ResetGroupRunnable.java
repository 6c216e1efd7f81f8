/*
 * Clears a group from the database by its file path: first the group record, then every task
 * stored under that group id.
 */
package com.teltario.service.cloudstorage.dumgr;

class ResetGroupRunnable implements Runnable{

	final DropBox box;
	
	final DropBoxOperation group;
	
	ResetGroupRunnable(DropBox db, DropBoxOperation gro)
	{
		box = db;
		group = gro;
	}
	
	@Override
	public void run(){
		box.removeGroupFromDbByUuid(group.getFilePath());
		box.removeTasksByGroupId(group.getFilePath());
	}
}
