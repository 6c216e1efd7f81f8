/*
 * Moves a downloaded file from srcFile to the destination passed to execute, on a background
 * thread, and reports the result to HomeCloud. doInBackground picks a destination name that does
 * not exist yet and records it on the task info. If renaming fails, it falls back to
 * cloud.copyFile. onPostExecute then saves a cache entry and advances the queue, or stores the
 * error and sets status 6.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;

class MoveFileTask3 extends AsyncTask<File, Void, Boolean> {

    private static final String TAG = "HomeCloud.java";

    private int errorCode;
    private String errorMessage;
    final HomeCloud cloud;
    final TransferTask task;
    final File srcFile;
    /**
     * This is set in doInBackground from params[0], possibly renamed, and read in onPostExecute.
     */
    private File destFile;

    MoveFileTask3(HomeCloud cloud, TransferTask task, File srcFile) {
        this.cloud = cloud;
        this.task = task;
        this.srcFile = srcFile;
    }

    @Override
    protected Boolean doInBackground(File... params) {
        this.destFile = params[0];
        // An existing file is never overwritten. makeCopyName is reapplied to each candidate until
        // an unused path is found, and the file objects that match the remote path take the new
        // name.
        if(destFile.exists()){
            this.destFile = new File(FileUtils.makeCopyName(destFile.getAbsolutePath()));
            while(destFile.exists()){
                this.destFile = new File(FileUtils.makeCopyName(destFile.getAbsolutePath()));
            }
            Log.d(TAG, "executeMoveTask destFile.getName():" + destFile.getName());

            MsgObj.FileObj[] fileObjs = task.taskInfo.getFileObjs();
            if (fileObjs != null) {
                for (MsgObj.FileObj obj : fileObjs) {
                    if (obj.getFullPath().equals(task.taskInfo.getRemotePath())) {
                        if(HomeCloud.debugLog) Log.d(TAG, "executeMoveTask equals");
                        obj.setFileName(destFile.getName());
                    }
                }
                task.taskInfo.setFileObjs(fileObjs);
            }
        }
        task.taskInfo.setDstPath(this.destFile.getAbsolutePath());
        boolean renameSuccess = this.srcFile.renameTo(this.destFile);
        if(HomeCloud.debugLog) Log.d(TAG, "executeMoveTask renameSuccess:" + renameSuccess);
        boolean result = true;
        // Data is copied only when the rename fails. A failed copy gives code 206.
        if (!renameSuccess) {
            if (!cloud.copyFile(this.srcFile, this.destFile)) {
                result = false;
                this.errorCode = 206;
                this.errorMessage = "copy error!";
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (HomeCloud.debugLog) {
            Log.d(TAG, "----- [executeMoveTask] onPostExecute start ------");
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getState());
            Log.d(TAG, "  oriFilePath = " + srcFile.getAbsolutePath());
            if (this.destFile != null) Log.d(TAG, "  dstFilePath = " + this.destFile.getAbsolutePath());
            Log.d(TAG, "  task.isCancel():" + task.isCancelled() + " task.isPause():" + task.isPaused());
            Log.d(TAG, "----- [executeMoveTask] onPostExecute end ------");
        }
        // A cancelled or paused task is left untouched: no cache entry is saved and no status
        // changes.
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        if (HomeCloud.debugLog) Log.d(TAG, " result:" + result);
        if (result) {
            // The call reads getFileName before setFileName below runs, so the cache entry gets
            // the name held before the move.
            DownloadUploadCache.getInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getRemotePath(),
                    task.taskInfo.getTotalSize(), task.taskInfo.getSrcPath(), task.taskInfo.getId(), task.taskInfo.getFileName());
            task.taskInfo.setFileName(this.destFile.getName());
            task.setStatus(5, true);
            cloud.resumeTaskOrNext(task);
        } else {
            task.taskInfo.setRetryCount(this.errorCode);
            task.taskInfo.setTag(this.errorMessage);
            task.setStatus(6, true);
        }
    }
}
