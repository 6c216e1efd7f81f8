/*
 * Moves a finished transfer's file from its source path to the destination passed to execute, on
 * the AsyncTask worker thread, then updates the shared task state on the main thread. moveFile
 * picks a free destination name, records it in the task info, and tries a rename before falling
 * back to the drive's copy. errorCode and errorMessage carry a failure from moveFile to
 * onMoveResult. onMoveResult then either caches the file and calls the drive's restartTask, or
 * marks the task failed.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;

class MoveTask extends AsyncTask {
    /**
     * The final destination, which differs from the requested one when a copy name had to be made;
     * set in moveFile and read in onMoveResult.
     */
    private File destFile;
    /**
     * Written on the worker thread and read in onPostExecute; both error fields stay at 0 and null
     * when the move succeeds.
     */
    private int errorCode;
    private String errorMessage;
    final File sourceFile;
    final SkyDriveIOTask task;
    final SkyDrive drive;

    MoveTask(final SkyDrive drive, final SkyDriveIOTask task, final File file) {
        this.drive = drive;
        this.task = task;
        this.sourceFile = file;
    }

    /**
     * Only the first array element is used, as the requested destination.
     */
    protected Boolean moveFile(final File... array) {
        this.destFile = array[0];
        if (this.destFile.exists()) {
            // The first copy name is derived before the loop, and each further one from the
            // previous copy name, until a path that does not exist is found.
            this.destFile = new File(FileUtils.makeCopyName(this.destFile.getAbsolutePath()));
            while (this.destFile.exists()) {
                this.destFile = new File(FileUtils.makeCopyName(this.destFile.getAbsolutePath()));
            }
            Log.d("SkyDrive.java", "executeMoveTask destFile.getName():" + this.destFile.getName());

            final FileObj[] fileObjs = this.task.taskInfo.getFileObjs();
            if (fileObjs != null) {
                final int length = fileObjs.length;
                int value = 0;
                while (true) {
                    if (value >= length) {
                        // The entries were changed in place, and the array is stored back on the
                        // task info after the scan.
                        this.task.taskInfo.setFileObjs(fileObjs);
                        break;
                    }
                    final FileObj fileObj = fileObjs[value];
                    // Only entries whose full path equals the task's remote path take the new
                    // name, so they describe the file name actually written.
                    if (fileObj.getFullPath().equals(this.task.taskInfo.getRemotePath())) {
                        if (SkyDrive.debugEnabled) {
                            Log.d("SkyDrive.java", "executeMoveTask equals");
                        }
                        fileObj.setFileName(this.destFile.getName());
                    }
                    ++value;
                }
            }
        }
        // dstPath is set before the move is tried, so it holds the chosen path even when the move
        // fails.
        this.task.taskInfo.setDstPath(this.destFile.getAbsolutePath());
        final boolean renameSuccess = this.sourceFile.renameTo(this.destFile);
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "executeMoveTask renameSuccess:" + renameSuccess);
        }
        // renameTo can fail, for example across file systems; a copy is then tried, and only a
        // failed copy reports error 206.
        if (!renameSuccess) {
            if (this.drive.copyFile(this.sourceFile, this.destFile)) {
                return true;
            }
            this.errorCode = 206;
            this.errorMessage = "copy error!";
            return false;
        }
        return true;
    }

    protected void onMoveResult(final Boolean success) {
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute start ------");
            Log.d("SkyDrive.java", "  fileName = " + this.task.taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status = " + this.task.taskInfo.getState());
            Log.d("SkyDrive.java", "  oriFilePath = " + this.sourceFile.getAbsolutePath());
            if (this.destFile != null) {
                Log.d("SkyDrive.java", "  dstFilePath = " + this.destFile.getAbsolutePath());
            }
            Log.d("SkyDrive.java", "  errorCode = " + this.errorCode);
            Log.d("SkyDrive.java", "  errorString = " + this.errorMessage);
            Log.d("SkyDrive.java", "  task.isCancel():" + this.task.isCancelled() + " task.isPause():" + this.task.isPaused());
            Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute end ------");
        }
        // A cancelled or paused task gets no cache entry and no status change, whatever the move
        // result.
        if (this.task.isCancelled() || this.task.isPaused()) {
            return;
        }
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "executeMoveTask, result:" + success);
        }
        if (success) {
            // The cache entry is written before the file name is replaced below, so it records the
            // name held before the move.
            DownloadUploadCache.getInstance().saveFileToCache(this.task.taskInfo.getDstPath(), this.task.taskInfo.getTaskId(), this.task.taskInfo.getRemotePath(), this.task.taskInfo.getTotalSize(), this.task.taskInfo.getSrcPath(), this.task.taskInfo.getId(), this.task.taskInfo.getFileName());
            this.task.taskInfo.setFileName(this.destFile.getName());
            // Status 5 is set with the flag true, then this task is passed to the drive's
            // restartTask.
            this.task.setStatus(5, true);
            this.drive.restartTask(this.task);
            return;
        }
        // On failure the retry count field carries the error code and the tag carries the message,
        // before status 6 is set.
        this.task.taskInfo.setRetryCount(this.errorCode);
        this.task.taskInfo.setTag(this.errorMessage);
        this.task.setStatus(6, true);
    }

    @Override
    protected Object doInBackground(final Object[] array) {
        // Runs on the AsyncTask worker thread.
        return this.moveFile((File[]) array);
    }

    @Override
    protected void onPostExecute(final Object success) {
        // Runs on the main thread after moveFile returns, so all status changes happen there.
        this.onMoveResult((Boolean) success);
    }
}
