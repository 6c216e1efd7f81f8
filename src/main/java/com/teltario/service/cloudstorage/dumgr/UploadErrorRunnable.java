/*
 * Does for a failed upload's service error what UploadCompletedErrorRunnable does for a completed
 * one, with the same choice of code and only a different log line. It runs on the main thread and
 * leaves the group in place; UploadCallback removes it for mapped states 0 and 2.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

class UploadErrorRunnable implements Runnable {
    final com.teltario.service.cloudstorage.dumgr.UploadCallback owner;
    final String errorCode;
    final String errorMessage;

    UploadErrorRunnable(UploadCallback owner, String code, String message) {
        this.owner = owner;
        errorCode = code;
        errorMessage = message;
    }

    @Override
    public void run() {
        owner.task.uploadOperation = null;
        if (owner.task.isCancelled() || owner.task.isPaused()) {
            return;
        }
        // A null or empty code gives 206, the matching user_forbidden case gives 6009, and
        // anything else goes through transformErrorCode.
        if (errorCode != null && errorCode.length() > 0) {
            if (errorCode.equals("user_forbidden") && errorMessage != null
                    && errorMessage.length() > 0 && errorMessage.contains("The user doesn't have permission to perform this operation on resource")) {
                Log.e("SkyDrive.java", "jdoe file name error");
                owner.task.taskInfo.setRetryCount(6009);
            } else {
                owner.task.taskInfo.setRetryCount(owner.drive.transformErrorCode(errorCode));
            }
        } else {
            owner.task.taskInfo.setRetryCount(206);
        }
        owner.task.taskInfo.setTag(errorMessage);
        owner.task.setStatus(6, true);
    }
}
