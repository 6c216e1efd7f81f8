/*
 * Checks free space, then downloads through a TransportClient built from the group's remote path
 * and key. The client reports through updateProgress, which publishes to onProgressUpdate, and it
 * polls hasCancelled so that a cancel or pause stops the transfer. Errors go into errorCode and
 * errorMessage on the background thread and are read in onPostExecute. On success, onPostExecute
 * passes the temporary file to executeFileTask; otherwise removedByErrorCode chooses between
 * failing the task and dropping its group, or retrying.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.yandex.disk.client.Credentials;

import java.io.File;
import java.io.IOException;

/**
 * Downloads one Yandex file into the task's temporary file, going on after the bytes it already
 * holds, then has LocalFileTask move it to its destination. Progress reaches listeners after more
 * than 1% of the file or 512 KiB since the last report.
 */
class DownloadFileTask3 extends AsyncTask<Void, Long, Boolean> implements com.yandex.disk.client.ProgressListener {
    final Yandex yandex;
    final YandexIOTask task;
    final File tmpFile;
    private int errorCode;
    private String errorMessage;
    private long lastProgress;

    DownloadFileTask3(Yandex yandex, YandexIOTask task, File tmpFile) {
        this.yandex = yandex;
        this.task = task;
        this.tmpFile = tmpFile;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        com.yandex.disk.client.TransportClient client = null;
        try {
            // remaining bytes in KB against the free space at the destination
            if (((task.taskInfo.getTotalSize() - tmpFile.length()) >> 10)
                    > yandex.getAvailSpace(task.context, task.taskInfo.getDstPath())) {
                // Example: a total of 50 MiB with 10 MiB already in tmpFile leaves 40 MiB, which
                // shifts to 40,960. The task fails with code 3 if less space is reported.
                errorCode = 3;
                errorMessage = "insufficient storage";
                return false;
            }
            // The finally block shuts the client down on every exit path, including the early
            // storage return, where client is still null.
            client = com.yandex.disk.client.TransportClient.getInstance(yandex.context,
                    new Credentials(task.getGroup().getRemotePath(), task.getGroupKey()));
            client.downloadFile(task.taskInfo.getFilePath(), tmpFile, this);
            return true;
        } catch (com.yandex.disk.client.exceptions.WebdavException e) {
            Log.e("Yandex.java", "download: " + e);
            // WebDAV errors are mapped to the app's codes, while other I/O errors get 206.
            errorCode = yandex.transformErrorCode(e);
            errorMessage = e.getMessage();
        } catch (IOException e) {
            Log.e("Yandex.java", "download: " + e);
            errorCode = 206;
            errorMessage = e.getMessage();
        } finally {
            com.yandex.disk.client.TransportClient.shutdown(client);
        }
        return false;
    }

    @Override
    public void updateProgress(long bytes, long total) {
        publishProgress(bytes, total);
    }

    @Override
    public boolean hasCancelled() {
        // The client polls this, so pausing or cancelling the task stops the transfer, not only
        // cancelling this AsyncTask.
        return isCancelled() || task.isCancelled() || task.isPaused();
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        task.taskInfo.transferred = progress[0];
        if (progress[0] - lastProgress > progress[1] * 0.01 || progress[0] - lastProgress > 512 * 1024) {
            yandex.dispatchRangeProgress(task.taskInfo, progress[1], progress[0]);
            lastProgress = progress[0];
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This is cleared before the cancel check, so a paused or cancelled task no longer points
        // at this operation.
        task.downloadOperation = null;
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        if (result) {
            // Resetting status to 0 clears the retry counter kept in it.
            task.taskInfo.setStatus(0);
            yandex.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
            File destFile = new File(task.taskInfo.getDstPath());
            destFile.getParentFile().mkdirs();
            yandex.executeFileTask(task, destFile, tmpFile);
        } else if (yandex.removedByErrorCode(errorCode) != 1) {
            // a failure that a retry can't mend: the task fails and its group is dropped
            task.taskInfo.setStatus(0);
            task.taskInfo.setRetryCount(errorCode);
            task.taskInfo.setTag(errorMessage);
            task.setStatus(6, true);
            yandex.removeGroupAndStartNext(task.getGroup());
        } else {
            // status counts the retries: up to 100 while the network is there
            task.taskInfo.setStatus(task.taskInfo.status + 1);
            // Example: after the 101st retryable failure, status becomes 101, so the task fails
            // with its error even while the network is up.
            if (yandex.isNetworkConnected(task.context) && task.taskInfo.status <= 100) {
                task.setStatus(6, false);
                yandex.deleteFile(task.taskInfo.taskId);
            } else {
                // With no network or past the limit, the counter is cleared and the error is
                // recorded on the task.
                task.taskInfo.setStatus(0);
                task.taskInfo.setRetryCount(errorCode);
                task.taskInfo.setTag(errorMessage);
                task.setStatus(6, true);
            }
        }
    }
}
