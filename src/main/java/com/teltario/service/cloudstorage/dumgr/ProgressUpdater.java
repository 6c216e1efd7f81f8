/*
 * Runs on the main thread for each progress event. It records the byte count on both the task and
 * HomeCloud's current task, and reports progress and speed only once enough bytes have arrived
 * since the last report.
 */
package com.teltario.service.cloudstorage.dumgr;

class ProgressUpdater implements Runnable {
	final DownloadCallback callback;
	final long downloaded;
	
	ProgressUpdater(DownloadCallback cb, long downloaded) {
		this.callback = cb;
		this.downloaded = downloaded;
	}

	@Override
	public void run() {
      if (callback.task.isCancelled() || callback.task.isPaused()) {
          return;
      }
      callback.downloadedBytes = downloaded;
      callback.currentTime = System.currentTimeMillis();
      callback.task.taskInfo.transferred = callback.downloadedBytes;
      callback.homeCloud.currentTask.taskInfo.transferred = callback.downloadedBytes;

      // A report needs more than 1% of totalSize or more than 524288 bytes; for a 10,000,000-byte
      // file the 100,000-byte limit is reached first, while for a 100,000,000-byte file the
      // 524288-byte limit is.
      if (callback.downloadedBytes - callback.lastBytes > callback.task.taskInfo.totalSize
              * 0.01
              || (callback.downloadedBytes - callback.lastBytes > 524288L)) {
          callback.elapsedTime = callback.currentTime - callback.lastTime;

          // avoid dividing by zero when no time has passed
          if (callback.elapsedTime != 0) {
              // Speed is whole bytes per millisecond; when elapsedTime is 0 the previous speed is
              // reported again.
              callback.speed = (callback.downloadedBytes - callback.lastBytes) / callback.elapsedTime;
          }
          callback.task.taskInfo.duration = callback.speed;
          callback.homeCloud.dispatchRangeProgress(callback.task.taskInfo, callback.task.taskInfo.totalSize, callback.downloadedBytes);
          callback.lastBytes = callback.downloadedBytes;
          callback.lastTime = callback.currentTime;
      }
	} // void run
} // class
