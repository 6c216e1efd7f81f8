/*
 * Records a service error from a completed upload on the main thread. The handle is cleared even
 * for a cancelled or paused task. Otherwise the code becomes the retry count, the message becomes
 * the tag and status 6 is dispatched.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

class UploadCompletedErrorRunnable implements Runnable {
    final com.teltario.service.cloudstorage.dumgr.UploadCallback owner;
    final String errorCode;
    final String errorMessage;

    UploadCompletedErrorRunnable(UploadCallback owner, String code, String message) {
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
        // A null or empty code gives 206; a user_forbidden code whose message holds the permission
        // text gives 6009; any other code goes through transformErrorCode.
        if (errorCode != null && errorCode.length() > 0) {
            if (errorCode.equals("user_forbidden") && errorMessage != null
                    && errorMessage.length() > 0 && errorMessage.contains("The user doesn't have permission to perform this operation on resource")) {
                Log.e("SkyDrive.java", "jdoe onUploadCompleted file name error");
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
