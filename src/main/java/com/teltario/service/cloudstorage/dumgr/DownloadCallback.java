/*
 * Receives download events from the client library and hands each one to the main thread through
 * HomeCloud.runOnMainThread: a DownloadStarter on success, a DownloadFailureHandler on error and a
 * ProgressUpdater on progress. Those Runnables read and write this object's fields, so the byte
 * and timing counters are state shared by every event of one download.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.client.HcDownloadCallback;

import java.io.File;
import java.util.Date;

class DownloadCallback implements HcDownloadCallback {
    final HomeCloud homeCloud;
    final long fileSize;
    final TransferTask task;
    final File file;
    /**
     * ProgressUpdater keeps these in step: downloadedBytes and lastBytes hold the newest and last
     * reported byte counts, and currentTime and lastTime take System.currentTimeMillis readings
     * once updates arrive.
     */
    long downloadedBytes;
    long lastBytes;
    long currentTime;
    long elapsedTime;
    long speed;
    long lastTime;

    DownloadCallback(HomeCloud client, long sizeInBytes, TransferTask transferTask, File destinationFile) {
        this.homeCloud = client;
        this.fileSize = sizeInBytes;
        this.task = transferTask;
        this.file = destinationFile;
        downloadedBytes = 0;
        lastBytes = 0;
        currentTime = 0;
        elapsedTime = 0;
        speed = 0;
        lastTime = fileSize;
    }

	@Override
	public void onSuccess() {
	       if(HomeCloud.DEBUG) 
	       {
	        	Log.d("HomeCloud.java", "----- [executeDownLoadTask] onDownloadCompleted start ------"+" time:"+new Date(System.currentTimeMillis()));
	    	    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
	    	    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getState());
	        	Log.d("HomeCloud.java", "----- [executeDownLoadTask] onDownloadCompleted end ------");
	       }
	       
          // Update progress
	       homeCloud.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);

          // Copy the file from download cache
	       homeCloud.runOnMainThread(new DownloadStarter(this));
	}

	@Override
	public void onError(int errCode, String errMessage) {
        Log.e("HomeCloud.java", "onDownloadFailed  fileName = " + task.taskInfo.getFileName());
        Log.e("HomeCloud.java", "onDownloadFailed  status = " + task.taskInfo.getState());
        Log.e("HomeCloud.java", "onDownloadFailed  fileId = " + task.taskInfo.getRemotePath());
        homeCloud.runOnMainThread(new DownloadFailureHandler(this, errCode, errMessage));
	}

	@Override
	public void onProgress(long numBytes) {
        // Only the running byte count is passed on; the throttling and speed math run later on the
        // main thread.
        homeCloud.runOnMainThread(new ProgressUpdater(this, numBytes));
	}
}
