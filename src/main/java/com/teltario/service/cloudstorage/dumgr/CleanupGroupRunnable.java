/*
 * Deletes a group's database record and then its task records, both looked up by the group's file
 * path, when run on an executor.
 */
package com.teltario.service.cloudstorage.dumgr;

class CleanupGroupRunnable implements Runnable
{

	final DropBox box;
	final DropBoxOperation group;

  	CleanupGroupRunnable(DropBox db, DropBoxOperation gro)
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
