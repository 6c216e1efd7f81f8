/*
 * Runs on the main thread after a download succeeds. It resets the retry counter and, unless the
 * task was cancelled or paused, creates the destination's parent directories and hands the cache
 * file to HomeCloud.startFileCopy.
 */
package com.teltario.service.cloudstorage.dumgr;

import java.io.File;

class DownloadStarter implements Runnable {
	final DownloadCallback callback;

	DownloadStarter(DownloadCallback cb) {
		this.callback = cb;
	}

	@Override
	public void run() {
		callback.task.downloadOperation = null;
	    callback.task.taskInfo.setStatus(0);
          if(callback.task.isCancelled()|| callback.task.isPaused())
          {
              return;
          }	    
          // Copy the file from download cache
          File dstFile= new File(callback.task.taskInfo.getDstPath());
          String parentDirPath= dstFile.getParent();
          File parentDir= new File(parentDirPath);
          if(!parentDir.exists())
          	parentDir.mkdirs();
          callback.homeCloud.startFileCopy(callback.task, callback.file, dstFile);
	}
}
