/*
 * Places a finished cache file at a task's destination on a background thread, first by renaming
 * and otherwise by a buffered byte copy. doInBackground checks free space, picks a destination
 * path that does not exist yet and records it on the task info, then moves or copies the data
 * while publishing progress. onProgressUpdate throttles those updates before passing them to
 * cloud.dispatchRangeProgress. onPostExecute clears task.downloadTask, then either sets status 5
 * and calls resumeTaskOrNext or stores the error and sets status 6.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CopyFileTask3 extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "HomeCloud.java";

    /**
     * These are set only on failure paths in doInBackground. onPostExecute stores them on the task
     * info through setRetryCount and setTag.
     */
    private int errorCode;
    private String errorMessage;
    final HomeCloud cloud;
    final TransferTask task;
    final String cachePath;
    private long progressBytes = 0L;
    private long lastReportedBytes = 0L;

    CopyFileTask3(HomeCloud cloud, TransferTask task, String cachePath) {
        this.cloud = cloud;
        this.task = task;
        this.cachePath = cachePath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The total size is shifted right by 10 (divided by 1024) before it is compared with
        // getAvailSpace for the destination. When it is larger, the task fails with code 3 before
        // anything on disk is touched.
        if (task.taskInfo.totalSize >> 10 > cloud.getAvailSpace(task.context, task.taskInfo.dstPath)) {
            Log.e(TAG, "executeCopyTask insufficient storage");
            this.errorCode = 3;
            this.errorMessage = "insufficient storage";
            return false;
        }
        boolean result = true;
        File srcFile = new File(cachePath);
        File dstFile = new File(task.taskInfo.getDstPath());
        // An existing destination is never overwritten. makeCopyName is applied to each candidate
        // in turn until a path that does not exist is found.
        if(dstFile.exists()){
            dstFile = new File(FileUtils.makeCopyName(dstFile.getAbsolutePath()));
            while(dstFile.exists()){
                dstFile = new File(FileUtils.makeCopyName(dstFile.getAbsolutePath()));
            }
            Log.d(TAG, "executeMoveTask dstFile.getName():" + dstFile.getName());

            // File objects whose full path equals the remote path take the new name, so what gets
            // reported matches the file actually written.
            MsgObj.FileObj[] fileObjs = task.taskInfo.getFileObjs();
            if (fileObjs != null) {
                for (MsgObj.FileObj obj : fileObjs) {
                    if (obj.getFullPath().equals(task.taskInfo.getRemotePath())) {
                        if(HomeCloud.debugLog) Log.d(TAG, "executeMoveTask equals");
                        obj.setFileName(dstFile.getName());
                    }
                }
                task.taskInfo.setFileObjs(fileObjs);
            }
        }
        // The chosen path and name are stored before the move, so onPostExecute sees them even if
        // the move fails.
        task.taskInfo.setDstPath(dstFile.getAbsolutePath());
        task.taskInfo.setFileName(dstFile.getName());
        // File.renameTo avoids copying but can fail, for example across file systems. Only then
        // does the stream copy below run.
        boolean renameSuccess = srcFile.renameTo(dstFile);
        if(HomeCloud.debugLog) Log.d(TAG, "executeCopyTask renameSuccess:" + renameSuccess);

        if (!renameSuccess) {
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(srcFile));
                out = new BufferedOutputStream(new FileOutputStream(dstFile));
                byte[] data = new byte[4096];
                long current = 0;
                long count = srcFile.length();
                int len;
                // The copy runs in 4096-byte chunks and publishes the running total and the source
                // length after each write. A cancel stops the loop at the next chunk.
                while ((len = in.read(data)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    out.write(data, 0, len);
                    current += len;
                    publishProgress(current, count);
                }
                out.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.toString());
                result = false;
                this.errorCode = 104;
                this.errorMessage = e.getMessage();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                result = false;
                this.errorCode = 206;
                this.errorMessage = e.getMessage();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                result = false;
                this.errorCode = 999;
                this.errorMessage = e.getMessage();
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception e) {
                    // ignore.
                }
                try {
                    if (out != null) out.close();
                } catch (Exception e) {
                    // ignore.
                }
            }
            // Only an I/O failure (code 206) deletes the partly written destination.
            if (!result && this.errorCode == 206) {
                dstFile.delete();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (HomeCloud.debugLog) {
            Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getState());
            Log.d(TAG, "  cachePath = " + cachePath);
            Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
            Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
        }
        // This is cleared before the cancel/pause check, so the task drops its reference to this
        // job in every case.
        task.downloadTask = null;
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        if (result) {
            // A final report of total over total shows completion even when the throttle skipped
            // the last chunk.
            cloud.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
            task.setStatus(5, true);
            cloud.resumeTaskOrNext(task);
        } else {
            task.taskInfo.setRetryCount(this.errorCode);
            task.taskInfo.setTag(this.errorMessage);
            task.setStatus(6, true);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        progressBytes = values[0];
        task.taskInfo.transferred = progressBytes;
        // A report goes out once progress has moved by more than 1% of the total or by more than
        // 524288 bytes. For a 104857600-byte file, 1% is 1048576, so the byte limit applies first.
        // With 4096-byte chunks, the first report comes after 129 chunks, at 528384 bytes.
        if (progressBytes - lastReportedBytes > (0.01d * values[1]) || progressBytes - lastReportedBytes > 524288L) {
            if ( !isCancelled()) {
                cloud.dispatchRangeProgress(task.taskInfo, values[1], progressBytes);
            }
            lastReportedBytes = progressBytes;
        }
    }
}
