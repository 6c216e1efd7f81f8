/*
 * Moves the file at cachePath to the task's destination path on a background thread and reports
 * progress and a final status to the owning DriveIOTask. doInBackground checks free space, picks a
 * destination name that is not taken, records it on the task info, then tries a rename and falls
 * back to a buffered byte copy. onProgressUpdate throttles calls to dispatchRangeProgress, and
 * onPostExecute either marks the task done and calls retryOrNextTask or records the error.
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

class CopyTask extends AsyncTask<Void, Long, Boolean>{
    private static final String TAG = "GoogleDrive.java";
    final GoogleDrive drive;
    final DriveIOTask task;
    final String cachePath;
    /**
     * Written on the background thread and read in onPostExecute on the main thread. Codes used: 3
     * no space, 104 file not found, 206 I/O error, 999 anything else.
     */
    private volatile int errorCode;
    private volatile String errorMessage;
    /**
     * Used only in onProgressUpdate; lastReported is the byte count at the last dispatched report.
     */
    private long curProgress = 0;
    private long lastReported = 0;

    CopyTask(GoogleDrive drive, DriveIOTask task, String cachePath) {
        this.drive = drive;
        this.task = task;
        this.cachePath = cachePath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        long available;
        File topFile, destFile;
        boolean retVal;

        available = drive.getAvailSpace(task.context, task.taskInfo.dstPath);
        // The total size shifted right by 10 bits (divided by 1024, rounded down) is compared with
        // getAvailSpace's figure; 5,242,880 bytes become 5120.
        if (task.taskInfo.totalSize >> 10 > available) {
            Log.e(TAG, "executeCopyTask insufficient storage");
            errorCode = 3;
            errorMessage = "insufficient storage";
            retVal = false;
        }
        else {
            topFile = new File(cachePath);
            destFile = new File(task.taskInfo.getDstPath());
            if (destFile.exists()) {
                // Find a copy name that is not taken yet
                destFile = new File(FileUtils.makeCopyName(destFile.getAbsolutePath()));
                // Each pass applies makeCopyName to the previous candidate until a name that does
                // not exist is found.
                while (destFile.exists()) {
                    destFile = new File(FileUtils.makeCopyName(destFile.getAbsolutePath()));
                }

                Log.d(TAG, "executeMoveTask dstFile.getName():" + destFile.getName());

                // The FileObj whose id equals the remote path takes the chosen name, and the array
                // is stored back.
                MsgObj.FileObj[] fileObjs = task.taskInfo.getFileObjs();
                if (fileObjs != null) {
                    for (MsgObj.FileObj fileObj : fileObjs) {
                        if (fileObj.getFileId().equals(task.taskInfo.getRemotePath())) {
                            if (GoogleDrive.debugLog) Log.d(TAG, "executeMoveTask equals");
                            fileObj.setFileName(destFile.getName());
                        }
                    }
                    task.taskInfo.setFileObjs(fileObjs);
                }
            }

            task.taskInfo.setDstPath(destFile.getAbsolutePath());
            task.taskInfo.setFileName(destFile.getName());

            // A successful rename returns at once, with no stream copy and no progress updates.
            boolean renameSuccess = topFile.renameTo(destFile);
            if (GoogleDrive.debugLog) Log.d(TAG, "executeCopyTask renameSuccess:" + renameSuccess );
            if (renameSuccess) {
                return true;
            }

            BufferedInputStream bufferInStream = null;
            BufferedOutputStream bufferOutStream = null;
            try {
                bufferInStream = new BufferedInputStream(new FileInputStream(topFile));
                bufferOutStream = new BufferedOutputStream(new FileOutputStream(destFile));
                int length = -1;
                byte[] buffer = new byte[4096];
                long copiedProcess = 0;
                long totalLength = topFile.length();
                // Each read of up to 4096 bytes is written and published as (bytes so far, source
                // length).
                while ((length = bufferInStream.read(buffer)) != -1) {
                    if (this.isCancelled()) break;

                    bufferOutStream.write(buffer, 0, length);
                    copiedProcess += length;
                    publishProgress(copiedProcess, totalLength);
                }
                bufferOutStream.flush();
                retVal = true;
            } catch (FileNotFoundException fe) {
                Log.e(TAG, fe.toString());
                errorCode = 104;
                errorMessage = fe.getMessage();
                retVal = false;
            } catch (IOException ie) {
                Log.e(TAG, ie.toString());
                errorCode = 206;
                errorMessage = ie.getMessage();
                retVal = false;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                errorCode = 999;
                errorMessage = e.getMessage();
                retVal = false;
            } finally {
                try {
                    if (bufferInStream != null) {
                        bufferInStream.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (bufferOutStream != null) {
                        bufferOutStream.close();
                    }
                } catch (Exception e) {
                }
            }
            // Only an I/O failure deletes the partly written destination.
            if (!retVal && errorCode == 206) {
                destFile.delete();
            }
        }
        return Boolean.valueOf(retVal);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Runs on the main thread; while the task is cancelled or paused, neither transferred nor
        // lastReported changes.
        if (task.isCancelled() || task.isPaused()) return;
        curProgress = progress[0].longValue();
        if (GoogleDrive.debugLog) Log.d(TAG, "executeCopyTask curProcess:" + curProgress + " values[1]:" + progress[1]);
        task.taskInfo.transferred = curProgress;
        // Reports when growth since the last report exceeds 1% of the total or 512 KiB. For
        // 10,000,000 bytes the 1% limit, 100,000, is first passed after 25 chunks (102,400 bytes);
        // above 50 MiB the 524,288 limit wins.
        if (curProgress - lastReported > progress[1] * 0.01 ||
                curProgress - lastReported > 524288L) {
            drive.dispatchRangeProgress(task.taskInfo, progress[1], curProgress);
            lastReported = curProgress;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (GoogleDrive.debugLog) {
            Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getState());
            Log.d(TAG, "  cachePath = " + cachePath);
            Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
            Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
        }

        // Cleared before the cancel/pause check, so it is dropped on every completion.
        task.secondaryOperation = null;
        if (task.isCancelled() || task.isPaused()) return;
        // Success forces a full-size report, since throttling may have skipped the last chunks.
        if (result) {
            drive.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
            task.setStatus(5, true);
            drive.retryOrNextTask(task);
        } else {
            // The error code goes into the retry count field and the message into the tag.
            task.taskInfo.setRetryCount(errorCode);
            task.taskInfo.setTag(errorMessage);
            task.setStatus(6, true);
        }
    }
}
