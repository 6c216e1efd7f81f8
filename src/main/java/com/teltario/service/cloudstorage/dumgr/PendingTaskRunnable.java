/*
 * Restarts the box's current task only when it exists and is not canceled, paused or already
 * running: its status is reset to 0 and executeTask2 is called with false.
 */
package com.teltario.service.cloudstorage.dumgr;

class PendingTaskRunnable implements Runnable {
	
	final DropBox box;
	
	PendingTaskRunnable(DropBox db) {
		box = db;
	}
	
	@Override
	public void run(){
	    if(box.currentTask!=null && !box.currentTask.isCanceled() && !box.currentTask.isPaused() && !box.currentTask.isRunning3()){
	    	box.currentTask.taskInfo.setStatus(0);
	    	box.executeTask2(box.currentTask, false);
	    }
	}
}
