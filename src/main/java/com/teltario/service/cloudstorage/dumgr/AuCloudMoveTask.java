/*
 * Moves a source file to a destination given as the first AsyncTask parameter by copying it
 * through the cloud, then lets the cloud continue the task. doMove, in the background, finds an
 * unused name, records it on the task info and calls copyAuCloudFile. No rename is tried, so the
 * move depends on that call alone. onMoveResult, on the main thread, either caches the result,
 * updates the name and status and calls restartTask, or stores the error.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;

class AuCloudMoveTask extends AsyncTask<File, Long, Boolean> {
    private volatile int errorCode;
    private volatile String errorMessage;
    private File destFile;
    final AuCloud cloud;
    final AuCloudIoTask task;
    final File srcFile;

    AuCloudMoveTask(AuCloud cloud, AuCloudIoTask task, File origFile) {
        this.cloud = cloud;
        this.task = task;
        this.srcFile = origFile;
    }

    protected Boolean doMove(File... params) {
        // Only params[0] is read, so executing with no parameters throws here.
        this.destFile = params[0];

        if (this.destFile.exists()) 
        {
            // pick a copy name that is not taken yet
            this.destFile = new File(FileUtils.makeCopyName(this.destFile.getAbsolutePath()));
            // Each new name is derived from the previous candidate until one is free.
            while (this.destFile.exists()) 
            {
                this.destFile = new File(FileUtils.makeCopyName(this.destFile.getAbsolutePath()));
            }
            String message = "executeMoveTask destFile.getName():" + this.destFile.getName();
            Log.d("AuCloud.java", message);
            FileObj[] files = this.task.taskInfo.getFileObjs();
            if (files != null) 
            {
                for (FileObj file : files) {
                    // The FileObj whose full path equals the task's remote path takes the new
                    // name, so the file list shows the name written.
                    if (file.getFullPath().equals(this.task.taskInfo.getRemotePath())) {
                        if (AuCloud.DEBUG_LOG) {
                            Log.d("AuCloud.java", "executeMoveTask equals");
                        }
                        file.setFileName(this.destFile.getName());
                    }
                }
                task.taskInfo.setFileObjs(files);
            }
        }

        // Recorded before copying, so the task info keeps this path even if the copy fails.
        task.taskInfo.setDstPath(this.destFile.getAbsolutePath());

        Boolean moved;
        if (cloud.copyAuCloudFile(srcFile, destFile)) {
            moved = true;
        } else {
            // The code and message are picked up by onMoveResult after this thread finishes; the
            // volatile fields make them visible across threads.
            this.errorCode = 206;
            this.errorMessage = "copy error!";
            moved = false;
        }
        return moved;
    }

    protected void onMoveResult(Boolean result) {
        if (AuCloud.DEBUG_LOG) {
            Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
            Log.d("AuCloud.java", "  fileName = " + this.task.taskInfo.getFileName());
            Log.d("AuCloud.java", "  status = " + this.task.taskInfo.getState());
            Log.d("AuCloud.java", "  oriFilePath = " + this.srcFile.getAbsolutePath());
            if (this.destFile != null)
                Log.d("AuCloud.java", "  dstFilePath = " + this.destFile.getAbsolutePath());
            Log.d("AuCloud.java", "  errorCode   = " + this.errorCode);
            Log.d("AuCloud.java", "  errorString = " + this.errorMessage);
            Log.d("AuCloud.java", "  task.isCancel():" + this.task.isCancelled() + " task.isPause():" + this.task.isPaused());
            Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
        }
        // A cancelled or paused task gets no status change and does not move on.
        if ((!this.task.isCancelled()) && (!this.task.isPaused())) {
            if (AuCloud.DEBUG_LOG) {
                Log.d("AuCloud.java", "executeMoveTask result:" + result);
            }
            if (result) {
                // The cache entry is built from the task info as it stands, including the
                // destination path set in doMove.
                DownloadUploadCache.getInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getRemotePath(), task.taskInfo.getTotalSize(), task.taskInfo.getSrcPath(), task.taskInfo.getId(), task.taskInfo.getFileName());
                task.taskInfo.setFileName(this.destFile.getName());

                task.setStatus(5, true);

                cloud.restartTask(task);
            } else {
                // On failure the error code is stored through setRetryCount and the message as the
                // tag, before status 6 is set.
                task.taskInfo.setRetryCount(this.errorCode);
                task.taskInfo.setTag(this.errorMessage);
                task.setStatus(6, true);
            }
        }
    }

    protected Boolean doInBackground(File... params) {
        return doMove(params);
    }

    protected void onPostExecute(Boolean result) {
        onMoveResult(result);
    }
}
