/*
 * Checks the SkyDrive quota before an upload runs, and then either starts the upload or records
 * why it cannot. doInBackground calls checkQuota off the UI thread. checkQuota queries the quota
 * endpoint and leaves errorCode and errorMessage set when it fails. onPostExecute passes the
 * Boolean to onQuotaChecked, which reads those two fields to choose between a final failure, a
 * counted retry and removal of the group. Both halves work on the same SkyDriveIOTask and its
 * taskInfo.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.skydrive.CloudFile;

import org.json.JSONObject;

class QuotaCheckTask extends AsyncTask {
    final SkyDrive drive;
    final com.microsoft.live.LiveConnectClient client;
    final SkyDriveIOTask task;
    /**
     * Starts at 999 and is only changed to 3 by the storage check, so a service error or an
     * exception reaches onQuotaChecked with 999 and only errorMessage set.
     */
    private int errorCode = 999;
    private String errorMessage = "";

    QuotaCheckTask(final SkyDrive drive, final com.microsoft.live.LiveConnectClient client, final SkyDriveIOTask task) {
        this.drive = drive;
        this.client = client;
        this.task = task;
    }

    /**
     * Returns true only when the quota response has no error and the remaining bytes fit; every
     * other path returns false after setting errorMessage.
     */
    protected Boolean checkQuota(Void... params) {
        boolean returnResult = false;
        try {
            final com.microsoft.live.LiveOperation liveOperation = client.get("/me/skydrive/quota");
            final JSONObject result = liveOperation.getResult();
            if (drive.debugEnabled) {
                Log.d("SkyDrive.java", "executeUploadOperation operationResult:" + result);
            }
            if (result.has("error")) {
                final JSONObject error = result.optJSONObject("error");
                this.errorMessage = error.optString("message");
                final String errCodeString = error.optString("code");
                Log.e("SkyDrive.java", "errCodeString:" + errCodeString + " errorCode:" + this.drive.transformErrorCode(errCodeString));
                return returnResult;
            }
            final CloudFile file = CloudFile.fromJson(result);
            final long quota = file.getQuota();
            final long availableSpace = file.getAvailable();
            if (drive.debugEnabled) {
                Log.d("SkyDrive.java", "quota:" + quota + " availableSpace:" + availableSpace);
            }
            // The bytes still to upload must fit into the free space.
            if (this.task.taskInfo.totalSize - this.task.taskInfo.transferred > availableSpace) {
                // Example: totalSize 500 and transferred 200 leave 300 bytes to send, so 250
                // available fails with code 3, while exactly 300 available passes because the test
                // is strictly greater.
                Log.e("SkyDrive.java", "executeUploadTask resume insufficient storage");
                this.errorCode = 3;
                this.errorMessage = "insufficient storage";
                return returnResult;
            }
            returnResult = true;
            return returnResult;
        } catch (com.microsoft.live.LiveOperationException e) {
            e.printStackTrace();
            this.errorMessage = "LiveOperationException";
            return returnResult;
        } catch (Exception e2) {
            e2.printStackTrace();
            this.errorMessage = "Exception";
            return returnResult;
        }
    }

    protected void onQuotaChecked(final Boolean result) {
        if (drive.debugEnabled) {
            Log.d("SkyDrive.java", "executeUploadTask result:" + result);
        }
        // The handle is cleared first, so it is dropped even when the task was cancelled or paused
        // in the meantime.
        this.task.quotaCheckTask = null;
        if (this.task.isCancelled() || this.task.isPaused()) {
            return;
        }
        if (result) {
            this.drive.executeUploadTask(this.task, this.client);
            return;
        }
        // Mapped states 0 and 2 end the task at once: the counter kept in taskInfo's status goes
        // back to 0, the code and message are stored as retry count and tag, status 6 is
        // dispatched and the group is removed.
        if (this.drive.mapErrorCodeToState(this.errorCode) == 0) {
            this.task.taskInfo.setStatus(0);
            this.task.taskInfo.setRetryCount(this.errorCode);
            this.task.taskInfo.setTag(this.errorMessage);
            this.task.setStatus(6, true);
            this.drive.removeGroup(this.task.getTask());
            return;
        }
        if (this.drive.mapErrorCodeToState(this.errorCode) == 2) {
            this.task.taskInfo.setStatus(0);
            this.task.taskInfo.setRetryCount(this.errorCode);
            this.task.taskInfo.setTag(this.errorMessage);
            this.task.setStatus(6, true);
            this.drive.removeGroup(this.task.getTask());
            return;
        }
        // taskInfo's status serves as a try counter here: counts 1 to 3 retry while the network is
        // up, so a fourth failure in a row, or any failure offline, falls through to the final
        // failure below, which keeps the group.
        this.task.taskInfo.setStatus(this.task.taskInfo.getStatus() + 1);
        if (drive.debugEnabled) {
            Log.d("SkyDrive.java", "executeUploadTask tryCounter:" + this.task.taskInfo.getStatus() + " mCurTask.taskInfo.taskId:" + this.drive.currentTask.taskInfo.taskId);
        }
        if (this.drive.isNetworkConnected(this.task.context) && this.task.taskInfo.getStatus() <= 3) {
            // Status 6 is set without a dispatch, and the drive's current task id, which the log
            // above also prints, is passed to deleteFile.
            this.task.setStatus(6, false);
            this.drive.deleteFile(this.drive.currentTask.taskInfo.taskId);
            return;
        }
        this.task.taskInfo.setStatus(0);
        this.task.taskInfo.setRetryCount(this.errorCode);
        this.task.taskInfo.setTag(this.errorMessage);
        this.task.setStatus(6, true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkQuota((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onQuotaChecked((Boolean) obj);
    }
}
