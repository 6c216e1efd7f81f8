/*
 * Performs one queued upload on a worker thread and applies the outcome on the main thread.
 * doInBackground opens an upload client for the group's account. It then either creates a remote
 * folder, when the task's showNotification flag is set, or uploads the local file with
 * UploadProgressListener3 reporting progress, and it always shuts the client down. Exceptions
 * become errorCode values. onPostExecute clears the task's uploadOperation, then either finishes
 * the task and moves on through restartTask, or records the error and in some cases removes the
 * whole group.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.yandex.disk.client.Credentials;

import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

class UploadFileTask extends AsyncTask<Void, Long, Boolean> {
    /**
     * errorCode is set by the catch blocks on the worker thread and read in onPostExecute; it
     * stays 0 after success.
     */
    private volatile int errorCode;
    private volatile String errorString;
    /**
     * Remote path of the created folder or uploaded file; on success it becomes the task's remote
     * path.
     */
    private volatile String fileId;
    /**
     * Transferred byte count at the last progress report; UploadProgressListener3 reads and
     * updates it to throttle reports.
     */
    long lastProgress;
    final Yandex yandex;
    final YandexIOTask task;

    UploadFileTask(final Yandex yandex, final YandexIOTask task) {
        super();
        this.lastProgress = 0L;
        this.yandex = yandex;
        this.task = task;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        com.yandex.disk.client.TransportClient wSClient = null;
        boolean succeeded = false;

        try {
            Log.d("Yandex.java", "task.getGroup().getAccountName():" + this.task.getGroup().getRemotePath());
            // The group's getRemotePath() value, which UploadTask7 fills with the account name, is
            // the credential user, with getGroupKey() as the second credential.
            final Credentials cr = new Credentials(task.getGroup().getRemotePath(), task.getGroupKey());
            wSClient = com.yandex.disk.client.TransportClient.getUploadInstance(this.yandex.context, cr);

            if (this.task.taskInfo.showNotification) {
                // need create folder only
                if (this.task.taskInfo.getDstPath().equals("/")) {
                    this.fileId = "" + this.task.taskInfo.getDstPath() + this.task.taskInfo.getFileName();
                    Log.d("Yandex.java", "is root folderId:" + fileId);
                } else {
                    this.fileId = "" + this.task.taskInfo.getDstPath() + "/" + this.task.taskInfo.getFileName();
                    Log.d("Yandex.java", "is other folderId:" + fileId);
                }
                wSClient.makeFolder(fileId);
            } else {

                try {
                    final SSLContext sslContext = SSLContext.getInstance("SSL");
                    final TrustManager[] trustManagers = common.ssl.util.SslHelper.getTrustManagers();
                    sslContext.init(null, trustManagers, new SecureRandom());
                } catch (Exception throwables) {
                    // A failure in this SSL setup is rethrown as IOException and so ends with
                    // error code 206.
                    throw new IOException(throwables);
                }


                // The root gets no extra slash: "/" plus "photos" gives "/photos", while "/backup"
                // gives "/backup/photos"; the folder branch above builds its path the same way.
                if (this.task.taskInfo.getDstPath().equals("/")) {
                    this.fileId = "" + this.task.taskInfo.getDstPath() + this.task.taskInfo.getFileName();
                    Log.d("Yandex.java", "is root fileId:" + fileId);
                } else {
                    this.fileId = "" + this.task.taskInfo.getDstPath() + "/" + this.task.taskInfo.getFileName();
                    Log.d("Yandex.java", "is other fileId:" + fileId);
                }

                // uploading
                wSClient.uploadFile(this.task.taskInfo.getFilePath(), this.task.taskInfo.getDstPath(), new UploadProgressListener3(this));


            }

            // Reached only when makeFolder or uploadFile returned without throwing.
            succeeded = true;

        } catch (com.yandex.disk.client.exceptions.CancelledUploadingException e) {
            Log.d("Yandex.java", "CancelledUploadingException:" + e.toString());
            succeeded = false;
            // Cancellation is mapped through transformErrorCode, as are WebdavExceptions other
            // than a duplicate folder.
            this.errorCode = this.yandex.transformErrorCode(e);
        } catch (IOException e) {
            Log.d("Yandex.java", "IOException:" + e.toString());
            succeeded = false;
            // Any I/O failure, including a wrapped SSL setup error, gets 206; other unexpected
            // exceptions get 999 below.
            this.errorCode = 206;
        } catch (com.yandex.disk.client.exceptions.WebdavException e) {
            Log.d("Yandex.java", "WebdavException:" + e.toString());
            // The DuplicateFolderException subtype of this exception is counted as success and sets no error code.
            if (e instanceof com.yandex.disk.client.exceptions.DuplicateFolderException) {
                succeeded = true;
            } else {
                succeeded = false;
                this.errorCode = this.yandex.transformErrorCode(e);
            }
        } catch (Exception e) {
            Log.d("Yandex.java", "Exception:" + e.toString());
            succeeded = false;
            this.errorCode = 999;
        } finally {
            // Runs on every exit path; wSClient is still null here if getUploadInstance failed.
            com.yandex.disk.client.TransportClient.shutdown(wSClient);
        }

        return succeeded;
    }


    protected void onPostExecute(Boolean result) {
        if (Yandex.DEBUG) {
            Log.d("Yandex.java", "----- [uploadOperation] onPostExecute start ------");
            Log.d("Yandex.java", "  result:" + result);
            Log.d("Yandex.java", "  fileName = " + this.task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + this.task.taskInfo.getState());
            Log.d("Yandex.java", "  dstFilePath = " + this.task.taskInfo.getDstPath());
            Log.d("Yandex.java", "  errorCode   = " + this.errorCode);
            Log.d("Yandex.java", "  errorString = " + this.errorString);
            Log.d("Yandex.java", "----- [uploadOperation] onPostExecute end ------");
        }
        // Cleared on every outcome, before the result is looked at.
        this.task.uploadOperation = null;
        // A cancelled or paused task gets no progress, status or group change here.
        if (this.task.isCancelled() || this.task.isPaused()) {

        } else if (result) {
            // Success reports the full size as both total and transferred, then sets status 5.
            // When showNotification is set (folder entries), it calls updateDirectory with the new
            // remote path. It then calls restartTask.
            this.task.taskInfo.setRemotePath(fileId);
            this.yandex.dispatchRangeProgress(this.task.taskInfo, this.task.taskInfo.totalSize, this.task.taskInfo.totalSize);
            this.task.setStatus(5, true);
            if (this.task.taskInfo.isShowNotification()) {
                this.yandex.updateDirectory(this.task, fileId);
            }
            this.yandex.restartTask(this.task);
        } else if (this.yandex.removedByErrorCode(this.errorCode) == 0) {
            this.task.taskInfo.setRetryCount(this.errorCode);
            this.task.taskInfo.setTag(this.errorString);
            this.task.setStatus(6, true);
            this.yandex.removeGroup(this.task.getGroup());
        } else if (this.yandex.removedByErrorCode(this.errorCode) == 2) {
            this.task.taskInfo.setRetryCount(this.errorCode);
            this.task.taskInfo.setTag(this.errorString);
            this.task.setStatus(6, true);
            this.yandex.removeGroup(this.task.getGroup());
        } else {
            this.task.taskInfo.setRetryCount(this.errorCode);
            this.task.taskInfo.setTag(this.errorString);
            this.task.setStatus(6, true);
        }
    }

}
