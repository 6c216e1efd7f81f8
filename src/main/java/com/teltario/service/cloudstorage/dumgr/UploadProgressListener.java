/*
 * Reports upload progress only when the byte count has not gone backwards against
 * taskInfo.transferred. The new count is stored first, then forwarded to the owning UploadTask2.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.dropbox.client2.ProgressListener;

class UploadProgressListener extends ProgressListener
{
	private static final String TAG = "DropBox.java";

	final UploadTask2 owner;
	
	UploadProgressListener(UploadTask2 uploadOperation)
	{
		owner = uploadOperation;
	}
	
	@Override
	public void onProgress(long bytes,  long total) 
	{
		if(DropBox.DEBUG2) Log.d(TAG, "uploadOperation resume arg0:"+bytes+" arg1:"+total);
		// Smaller counts are ignored, so the shown progress never drops: after 2,000,000 bytes are
		// recorded, a restarted count reporting 500,000 is skipped until it reaches 2,000,000.
		if(bytes>=owner.task.taskInfo.transferred){
			owner.task.taskInfo.transferred = bytes;
			owner.reportProgress(new Long[]{bytes,total});
		}
	}
}
