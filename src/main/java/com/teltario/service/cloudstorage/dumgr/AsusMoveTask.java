/*
 * Moves a local file to a destination that the caller passes as the first AsyncTask parameter,
 * then hands the task on to upload. doInBackground runs doMove off the main thread. doMove picks a
 * free name, records the destination on the shared task info, and tries a rename before falling
 * back to a copy through the storage. onPostExecute passes the result to onMoveResult on the main
 * thread, which updates the cache and the task status. The error code and message fields carry a
 * failure from the background step to the result step.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;

class AsusMoveTask extends AsyncTask<File, Long, Boolean> {
    /**
     * Set only when both the rename and the copy fail, and read later in onMoveResult.
     */
    private int errorCode;
    private String errorMessage;
    private File destFile;
    final AsusWebStorage storage;
    final AsusWebStorageIOTask curTask;
    final File origFile;

    AsusMoveTask(AsusWebStorage storage, AsusWebStorageIOTask task, File origFile) {
        this.storage = storage;
        this.curTask = task;
        this.origFile = origFile;
    }

    protected Boolean doMove(File... params) {
        // Only the first parameter is used, so executing with no parameters throws
        // ArrayIndexOutOfBoundsException here.
        this.destFile = params[0];

        if (this.destFile.exists()) 
        {
            // pick a copy name that is not taken yet
            this.destFile = new File(FileUtils.makeCopyName(this.destFile.getAbsolutePath()));
            // Each round derives a new name from the last candidate, so the loop ends only at a
            // path that does not exist yet.
            while (this.destFile.exists()) 
            {
                this.destFile = new File(FileUtils.makeCopyName(this.destFile.getAbsolutePath()));
            }
            String message = "executeMoveTask destFile.getName():" + this.destFile.getName();
            Log.d("AsusWebStorage.java", message);
            FileObj[] files = this.curTask.taskInfo.getFileObjs();
            if (files != null) 
            {
                for (FileObj file : files) {
                    // Only the FileObj whose id equals the task's remote path (the entry's id) takes
                    // the new name, so the file list shows the name actually written.
                    if (file.getFileId().equals(this.curTask.taskInfo.getRemotePath())) {
                        if (AsusWebStorage.debug) {
                            Log.d("AsusWebStorage.java", "executeMoveTask equals");
                        }
                        file.setFileName(this.destFile.getName());
                    }
                }
                curTask.taskInfo.setFileObjs(files);
            }
        }
        // The destination is recorded before the move is tried, so the task info holds the new
        // path even if the move then fails.
        curTask.taskInfo.setDstPath(this.destFile.getAbsolutePath());

        Boolean moved;
        // renameTo reports failure by returning false rather than throwing, for example across
        // file systems; the copy through the storage is the fallback.
        boolean renameSuccess = origFile.renameTo(destFile);
        if (AsusWebStorage.debug) {
            Log.d("AsusWebStorage.java", "executeMoveTask renameSuccess:" + renameSuccess);
        }
        if (renameSuccess) {
            moved = true;
        } else if (storage.copyFile(origFile, destFile)) {
            moved = true;
        } else {
            this.errorCode = 206;
            this.errorMessage = "copy error!";
            moved = false;
        }
        return moved;
    }

    protected void onMoveResult(Boolean result) {
        if (AsusWebStorage.debug) {
            Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute start ------");
            Log.d("AsusWebStorage.java", "  fileName = " + this.curTask.taskInfo.getFileName());
            Log.d("AsusWebStorage.java", "  status = " + this.curTask.taskInfo.getState());
            Log.d("AsusWebStorage.java", "  oriFilePath = " + this.origFile.getAbsolutePath());
            if (this.destFile != null)
                Log.d("AsusWebStorage.java", "  dstFilePath = " + this.destFile.getAbsolutePath());
            Log.d("AsusWebStorage.java", "  task.isCancel():" + this.curTask.isCancelled() + " task.isPause():" + this.curTask.isPaused());
            Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute end ------");
        }
        // If the task was cancelled (state 2) or paused (state 3) while the move ran, the result
        // is dropped: no cache entry, status change or upload follows.
        if ((!this.curTask.isCancelled()) && (!this.curTask.isPaused())) {
            if (AsusWebStorage.debug) {
                Log.d("AsusWebStorage.java", " result:" + result);
            }
            if (result) {
                // The cache entry is built from the task info as it stands, including the
                // destination path recorded in doMove.
                DownloadUploadCache.getInstance().saveFileToCache(this.curTask.taskInfo.getDstPath(), this.curTask.taskInfo.getTaskId(), this.curTask.taskInfo.getRemotePath(), this.curTask.taskInfo.getTotalSize(), this.curTask.taskInfo.getSrcPath(), this.curTask.taskInfo.getId(), this.curTask.taskInfo.getFileName());
                this.curTask.taskInfo.setFileName(this.destFile.getName());

                this.curTask.setStatus(5, true);

                // copy file success, execute upload task.
                storage.executeUploadTask(this.curTask);
            } else {
                // On failure the error code goes into the retry count field and the message into
                // the tag, before status 6 is set.
                this.curTask.taskInfo.setRetryCount(this.errorCode);
                this.curTask.taskInfo.setTag(this.errorMessage);
                this.curTask.setStatus(6, true);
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
