/*
 * Runs after the modified-time lookup succeeds and decides how the download starts. It clears the
 * task's operation. Unless the task was cancelled or paused, it then looks up a cache entry keyed
 * by remote path, srcPath (which ModifiedTimeListener has just set to the modified time) and task
 * id. With no entry, the file is downloaded. Files over 20 MB go to startSubTask, and smaller ones
 * either reuse an existing cache file or are downloaded again.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import java.io.File;

class ModifiedTimeCompletedRunnable implements Runnable {
    final ModifiedTimeListener listener;

    ModifiedTimeCompletedRunnable(ModifiedTimeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.task.operation = null;
        if (!this.listener.task.isCancelled() && !this.listener.task.isPaused()) {
            // Because srcPath now holds the server's modified time, a file changed on the server
            // no longer matches an older cache entry.
            CacheData cacheData = DownloadUploadCache.getInstance().getCacheFilePath(this.listener.task.taskInfo.getRemotePath(), this.listener.task.taskInfo.getSrcPath(), this.listener.task.taskInfo.getId());
            if (cacheData == null) {
                Log.d("HomeCloud.java", "cacheData == null, begin to download");
                this.listener.cloud.executeDownloadFile(this.listener.task);
                return;
            }
            if (HomeCloud.debugLog) {
                Log.d("HomeCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                Log.d("HomeCloud.java", "  fileName = " + this.listener.task.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  status = " + this.listener.task.taskInfo.getState());
                Log.d("HomeCloud.java", "  cachePath = " + cacheData.cachePath);
                Log.d("HomeCloud.java", "  time = " + this.listener.task.taskInfo.getSrcPath());
                Log.d("HomeCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
            }
            // Files larger than 20 MB are verified against the cache in the background
            if (this.listener.task.taskInfo.totalSize > 20971520) {
                this.listener.cloud.startSubTask(this.listener.task, cacheData);
            } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || !new File(cacheData.cachePath).exists()) {
                this.listener.cloud.executeDownloadFile(this.listener.task);
            } else {
                // The task is flagged active before the cached file is handed to startPathTask.
                this.listener.task.taskInfo.active = true;
                this.listener.cloud.startPathTask(this.listener.task, cacheData.cachePath);
            }
        }
    }
}
