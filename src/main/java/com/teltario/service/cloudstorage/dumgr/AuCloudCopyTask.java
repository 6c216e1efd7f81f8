/*
 * Copies the cached file at cachePath to the task's destination path on a background thread, then
 * passes the task back to the cloud to continue. doCopy checks free space, picks an unused name,
 * and records it on the task info. It then tries a rename before falling back to a buffered byte
 * copy that publishes progress after each chunk. onCopyProgress, on the main thread, updates the
 * transferred count and forwards throttled progress to the cloud, and onCopyResult sets the final
 * status. The error code and message are written in the background and read in onCopyResult, so
 * they are volatile.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class AuCloudCopyTask extends AsyncTask<Void, Long, Boolean> {
    private volatile int errorCode;
    private volatile String errorMessage;
    final AuCloud cloud;
    final String cachePath;
    final AuCloudIoTask task;
    /**
     * These progress counters are touched only in onCopyProgress, which AsyncTask runs on the main
     * thread.
     */
    private long copiedBytes;
    private long lastReportedBytes;

    AuCloudCopyTask(AuCloud cloud, String cacheFilePath, AuCloudIoTask task) {
        this.cachePath = cacheFilePath;
        this.copiedBytes = 0L;
        this.lastReportedBytes = 0L;
        this.cloud = cloud;
        this.task = task;
    }

    protected Boolean doCopy(Void... params) {
        long copied = 0L;
        File srcFile = new File(this.cachePath);
        File dstFile = new File(task.taskInfo.getDstPath());
        // file size in KB, compared with the available space
        long fileSize = srcFile != null ? srcFile.length() >> 10 : 0L;
        Boolean ret;
        if (fileSize > cloud.getAvailSpace(task.context, task.taskInfo.dstPath)) {
            Log.e("AuCloud.java", "executeCopyTask insufficient storage");
            this.errorCode = 3;
            this.errorMessage = "insufficient storage";
            ret = false;
            return ret;
        }
        if (dstFile.exists()) {
            // pick a copy name that is not taken yet
            for (dstFile = new File(FileUtils.makeCopyName(dstFile.getAbsolutePath())); dstFile.exists(); dstFile = new File(FileUtils.makeCopyName(dstFile.getAbsolutePath()))) {}
            String message = "executeMoveTask dstFile.getName():" + dstFile.getName();
            Log.d("AuCloud.java", message);
            FileObj[] fileObjs = task.taskInfo.getFileObjs();
            if (fileObjs != null) {
                for (FileObj file : fileObjs) {
                    // The FileObj whose full path equals the task's remote path takes the new
                    // name, so the file list shows the name actually written.
                    if (file.getFullPath().equals(task.taskInfo.getRemotePath())) {
                        if (AuCloud.DEBUG_LOG) {
                            Log.d("AuCloud.java", "executeMoveTask equals");
                        }
                        file.setFileName(dstFile.getName());
                    }
                }
                task.taskInfo.setFileObjs(fileObjs);
            }
        }

        // Both path and name are set before any copying, so they remain on the task info even when
        // the copy fails.
        task.taskInfo.setDstPath(dstFile.getAbsolutePath());
        task.taskInfo.setFileName(dstFile.getName());
        boolean renameSuccess = srcFile.renameTo(dstFile);
        if (AuCloud.DEBUG_LOG) {
            Log.d("AuCloud.java", "executeCopyTask renameSuccess:" + renameSuccess);
        }
        // A successful rename publishes no progress; onCopyResult still reports the full size.
        if (renameSuccess) {
            ret = true;
            return ret;
        }
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(
                    new FileInputStream(srcFile));
            outputStream = new BufferedOutputStream(
                    new FileOutputStream(dstFile));
            byte[] buffer = new byte[4096];
            long totalSize = srcFile.length();
            int i = 0;
            for (;;) {
                i = inputStream.read(buffer);
                // isCancelled here is the AsyncTask's own flag. A cancelled copy stops early, and
                // Android then calls onCancelled instead of onPostExecute, so onCopyResult does
                // not run for it.
                if ((i == -1) || (isCancelled())) {
                    break;
                }
                outputStream.write(buffer, 0, i);
                copied += i;
                // One update is published per 4096-byte chunk; onCopyProgress decides which of
                // them reach the cloud.
                publishProgress(new Long[] { copied, totalSize });
            }
            outputStream.flush();
            ret = true;
        } catch (FileNotFoundException e1) {
            Log.e("AuCloud.java", e1.toString());
            errorCode = 104;
            errorMessage = e1.getMessage();
            ret = false;
        } catch (IOException e1) {
            Log.e("AuCloud.java", e1.toString());
            errorCode = 206;
            errorMessage = e1.getMessage();
            ret = false;
        } catch (Exception e1) {
            Log.e("AuCloud.java", e1.toString());
            errorCode = 999;
            errorMessage = e1.getMessage();
            ret = false;
        } finally {
            // Errors on close are swallowed so they cannot replace the result already set.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Only an I/O error during the copy (206) deletes the partial destination; codes 104 and
        // 999 leave whatever exists there.
        if (!ret && errorCode == 206) {
            dstFile.delete();
        }
        return ret;
    }

    protected void onCopyResult(Boolean result) {
        if (AuCloud.DEBUG_LOG) {
            Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
            Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getState());
            Log.d("AuCloud.java", "  cachePath = " + this.cachePath);
            Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
            Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
        }
        // Cleared in every case, including cancelled or paused tasks, so the task no longer refers
        // to this finished copy.
        task.extraOperation = null;
        if ((!task.isCancelled()) && (!task.isPaused())) {
            if (result) {
                // Sends the total size as both total and done, so listeners reach the end even
                // after a rename that published nothing.
                cloud.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
                task.setStatus(5, true);

                cloud.restartTask(task);
            } else {
                // On failure the error code is stored in the retry count field and the message as
                // the tag, before status 6 is set.
                task.taskInfo.setRetryCount(this.errorCode);
                task.taskInfo.setTag(this.errorMessage);
                task.setStatus(6, true);
            }
        }
    }

    protected void onCopyProgress(Long[] values) {
        if ((!task.isCancelled()) && (!task.isPaused())) {
            this.copiedBytes = values[0].longValue();
            if (AuCloud.DEBUG_LOG) {
              Log.d("AuCloud.java", "executeCopyTask curProcess:" + this.copiedBytes + " values[1]:" + values[1]);
            }
            // The transferred count follows every chunk, including chunks that are not reported.
            task.taskInfo.transferred = this.copiedBytes;

            // report at most every 1% of the file or every 512 KB
            if ((this.copiedBytes - this.lastReportedBytes > values[1].longValue() * 0.01D) || (this.copiedBytes - this.lastReportedBytes > 524288L)) {
                cloud.dispatchRangeProgress(task.taskInfo, values[1].longValue(), this.copiedBytes);
                this.lastReportedBytes = this.copiedBytes;
            }
        }
    }

    protected Boolean doInBackground(Void... params) {
        return doCopy(params);
    }

    protected void onPostExecute(Boolean result) {
        onCopyResult(result);
    }

    protected void onProgressUpdate(Long[] values) {
        onCopyProgress(values);
    }
}
