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
	public void onProgress(long arg0,  long arg1) 
	{
		if(DropBox.DEBUG2) Log.d(TAG, "uploadOperation resume arg0:"+arg0+" arg1:"+arg1);
		// Counts below the recorded transferred value are dropped, so reported progress never goes
		// backward.
		if(arg0>=owner.task.taskInfo.transferred){
			owner.task.taskInfo.transferred = arg0;
			owner.reportProgress(new Long[]{arg0,arg1});
		}
	}
}
