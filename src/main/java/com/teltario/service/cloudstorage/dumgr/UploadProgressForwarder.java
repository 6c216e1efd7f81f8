package com.teltario.service.cloudstorage.dumgr;

import com.dropbox.client2.r;

class UploadProgressForwarder extends r {

	final UploadTask2 owner;
	
	UploadProgressForwarder(UploadTask2 uploadOperation) {
		owner = uploadOperation;
	}
	
	/**
	 * Forwards every report unchanged, with no check against earlier counts.
	 */
	@Override
	public void a(long a1, long total) {
		long progress = a1;
		
		if(!owner.task.isCanceled() && owner.task.isPaused()) {
		}
		owner.reportProgress(new Long[]{progress, total});
		
	}
}
