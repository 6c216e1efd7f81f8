/*
 * Passes every upload progress callback straight to the owning UploadTask2's reportProgress, as a
 * two-element array of bytes sent and total.
 */
package com.teltario.service.cloudstorage.dumgr;

import com.dropbox.client2.ProgressListener;

class UploadProgressForwarder extends ProgressListener {

	final UploadTask2 owner;
	
	UploadProgressForwarder(UploadTask2 uploadOperation) {
		owner = uploadOperation;
	}
	
	@Override
	public void onProgress(long bytes, long total) {
		
		if(!owner.task.isCanceled() && owner.task.isPaused()) {
		}
		owner.reportProgress(new Long[]{bytes, total});
		
	}
}
