/*
 * Receives the LiveConnect upload events for one SkyDriveIOTask and turns them into state changes.
 * Progress and outcome handling is posted to the main thread as small runnables that share this
 * object's task, drive and progress counters. A service error also has its code mapped here, and
 * for mapped states 0 and 2 the group is removed directly in the callback rather than inside the
 * runnable. A finished upload stores the new remote file id, reports full progress and hands the
 * task to UploadSuccessRunnable.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.skydrive.CloudFile;

import org.json.JSONObject;

class UploadCallback implements com.microsoft.live.LiveUploadOperationListener {
    final SkyDrive drive;
    final SkyDriveIOTask task;
    /**
     * Bytes sent at the last dispatched progress report and at the latest progress event; only
     * UploadProgressRunnable2 updates them.
     */
    long lastReported;
    long currentProgress;

    UploadCallback(final SkyDrive drive, final SkyDriveIOTask task) {
        this.drive = drive;
        this.task = task;
        this.lastReported = 0L;
        this.currentProgress = 0L;
    }

    @Override
    public void onUploadProgress(final int totalBytes, final int bytesRemaining, final com.microsoft.live.LiveOperation operation) {
        // The listener's remaining-bytes count is passed on unchanged; UploadProgressRunnable2
        // converts it to bytes sent.
        this.drive.runOnMainThread(new UploadProgressRunnable2(this, totalBytes, bytesRemaining));
    }

    @Override
    public void onUploadCompleted(final com.microsoft.live.LiveOperation operation) {
        final JSONObject result = operation.getResult();
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "----- [executeUploadTask] onUploadCompleted start ------");
            Log.d("SkyDrive.java", "  result = " + operation.getResult());
            Log.d("SkyDrive.java", "  dstPath = " + this.task.taskInfo.getDstPath());
            Log.d("SkyDrive.java", "  fileName = " + this.task.taskInfo.getFileName());
            Log.d("SkyDrive.java", "  fileId = " + this.task.taskInfo.getRemotePath());
            Log.d("SkyDrive.java", "  status = " + this.task.taskInfo.getState());
            Log.d("SkyDrive.java", "----- [executeUploadTask] onUploadCompleted end ------");
        }
        // A result with no error key counts as success even if parsing the id fails, in which case
        // the remote path is left unchanged.
        if (!result.has("error")) {
            try {
                final CloudFile file = CloudFile.fromJson(result);
                final String fileId = file.getId();
                this.task.taskInfo.setRemotePath(fileId);
            } catch (Exception e) {
                Log.e("SkyDrive.java", "onUploadCompleted Exception:" + e.toString());
            }
            // Full progress is dispatched before the success runnable is posted, with totalSize as
            // both the total and the done value.
            this.drive.dispatchRangeProgress(this.task.taskInfo, this.task.taskInfo.totalSize, this.task.taskInfo.totalSize);
            this.drive.runOnMainThread(new UploadSuccessRunnable(this));
        } else {
            final JSONObject error = result.optJSONObject("error");
            if (SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java", "onUploadCompleted error:" + error);
            }
            if (error != null) {
                final String errMessage = error.optString("message");
                final String code = error.optString("code");
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "onUploadCompleted code:" + code + " message:" + errMessage);
                }
                // The runnable records the code and message. The removal below happens here,
                // whether or not the task is cancelled or paused.
                this.drive.runOnMainThread(new UploadCompletedErrorRunnable(this, code, errMessage));
                final int errCode = this.drive.transformErrorCode(code);
                // Codes whose mapped state is neither 0 nor 2 leave the group in place.
                if (this.drive.mapErrorCodeToState(errCode) == 0) {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REMOVE_TASK");
                    }
                    this.drive.removeGroup(this.task.getTask());
                } else if (this.drive.mapErrorCodeToState(errCode) == 2) {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REFRESH_TOKEN");
                    }
                    this.drive.removeGroup(this.task.getTask());
                }
            } else if (SkyDrive.debugEnabled) {
                // An error key without an object value is only logged, so the task's status is
                // left untouched.
                Log.d("SkyDrive.java", "onUploadCompleted error == null");
            }
        }
    }

    @Override
    public void onUploadFailed(final com.microsoft.live.LiveOperationException exception, final com.microsoft.live.LiveOperation operation) {
        if (SkyDrive.debugEnabled) {
            Log.e("SkyDrive.java", "----- [executeUploadTask] onUploadFailed start ------");
            Log.e("SkyDrive.java", "  fileName = " + this.task.taskInfo.getFileName());
            Log.e("SkyDrive.java", "  status = " + this.task.taskInfo.getState());
            Log.e("SkyDrive.java", "  isfirst = " + this.task.taskInfo.isFirstInGroup());
            if (exception != null) {
                Log.e("SkyDrive.java", "  LiveOperationException = " + exception.getMessage());
            }
            Log.e("SkyDrive.java", "----- [executeUploadTask] onUploadFailed end ------");
        }
        if (operation == null || operation.getResult() == null) {
            // Without an operation or a result only the exception is available, so
            // UploadFailureRunnable records code 206 and the exception message and removes the
            // group.
            Log.d("SkyDrive.java", "onUploadFailed arg1 == null || arg1.getResult() == null");
            this.drive.runOnMainThread(new UploadFailureRunnable(this, exception));
        } else {
            if (SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java", "onUploadFailed LiveOperation  = " + operation.getResult().toString());
            }
            final JSONObject result = operation.getResult();
            if (result.has("error")) {
                final JSONObject error = result.optJSONObject("error");
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "onUploadFailed error:" + error);
                }
                if (error != null) {
                    final String errMessage = error.optString("message");
                    final String code = error.optString("code");
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "onUploadFailed code:" + code + " message:" + errMessage);
                    }
                    // Same handling as an error in onUploadCompleted, but through
                    // UploadErrorRunnable.
                    this.drive.runOnMainThread(new UploadErrorRunnable(this, code, errMessage));
                    final int errCode = this.drive.transformErrorCode(code);
                    if (this.drive.mapErrorCodeToState(errCode) == 0) {
                        if (SkyDrive.debugEnabled) {
                            Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REMOVE_TASK");
                        }
                        this.drive.removeGroup(this.task.getTask());
                    } else if (this.drive.mapErrorCodeToState(errCode) == 2) {
                        if (SkyDrive.debugEnabled) {
                            Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REFRESH_TOKEN");
                        }
                        this.drive.removeGroup(this.task.getTask());
                    }
                } else {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "onUploadFailed error == null");
                    }
                    // An error key without an object value, or a result with no error key, falls
                    // back to UploadFailureRunnable as if there were no result.
                    this.drive.runOnMainThread(new UploadFailureRunnable(this, exception));
                }
            } else {
                this.drive.runOnMainThread(new UploadFailureRunnable(this, exception));
            }
        }
    }
}
