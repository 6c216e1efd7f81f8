/*
 * Moves a cached file to a task's destination path on a background thread, then reports the
 * outcome back into the task. copyFile runs in doInBackground: it checks free space, picks a
 * destination name that does not clash, updates taskInfo, and tries a rename before falling back
 * to a byte-stream copy that publishes progress. onCopyProgress throttles those updates into
 * drive.dispatchRangeProgress. onCopyComplete runs on the main thread, clears task.moveTask, and
 * then either marks the task status 5 and restarts it or records the error code and message with
 * status 6.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CopyTask2 extends AsyncTask<Void, Long, Boolean> {
    /**
     * Set only on failure paths and read by onCopyComplete: 3 for insufficient space, 104 when a
     * stream cannot be opened, 206 for other I/O errors, 999 for anything else.
     */
    private int errorCode;
    private String errorMessage;
    private long progress = 0;
    /**
     * Transferred byte count at the last dispatched progress event; the throttle in onCopyProgress
     * measures from here.
     */
    private long lastProgress = 0;
    final SkyDriveIOTask task;
    final String cachePath;
    final SkyDrive drive;


    CopyTask2(final SkyDrive skydrive, final SkyDriveIOTask task, String cache) {
        this.drive = skydrive;
        this.task = task;
        this.cachePath = cache;
    }

    protected Boolean copyFile(Void... params) {
        boolean result = false;
        // Shifting right by 10 divides the total size by 1024 before it is compared with
        // getAvailSpace at the destination; e.g. 5,000,000 bytes compares as 4882, and any
        // remainder under 1024 bytes is dropped.
        if (task.taskInfo.getTotalSize() >> 10 <= drive.getAvailSpace(task.context, task.taskInfo.getDstPath())) {
            File srcFile = new File(cachePath);
            File dstFile = new File(task.taskInfo.getDstPath());

            if (dstFile.exists()) {
                // On a name clash makeCopyName is applied repeatedly, each time to the previous
                // candidate, until it yields a path that does not exist.
                dstFile = new File(com.teltario.service.cloudstorage.FileUtils.makeCopyName(dstFile.getAbsolutePath()));
                while (dstFile.exists()) {
                    dstFile = new File(com.teltario.service.cloudstorage.FileUtils.makeCopyName(dstFile.getAbsolutePath()));
                }
                Log.d("SkyDrive.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
                MsgObj.FileObj[] updateFileArray = task.taskInfo.getFileObjs();
                if (updateFileArray != null) {
                    // The file object whose id equals the task's remote path is renamed to the
                    // chosen destination name, so the listed name matches the file actually
                    // written.
                    for(MsgObj.FileObj fileObj : updateFileArray){
                        if(fileObj.getFileId().equals(task.taskInfo.getRemotePath())){
                            if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "executeMoveTask equals");
                            fileObj.setFileName(dstFile.getName());
                        }
                    }
                    task.taskInfo.setFileObjs(updateFileArray);
                }
            }
            // taskInfo gets the final path and name before the move, so later callbacks and logs
            // see the renamed destination.
            task.taskInfo.setDstPath(dstFile.getAbsolutePath());
            task.taskInfo.setFileName(dstFile.getName());

            // A rename is tried first; it can fail, for example across file systems, and then the
            // bytes are copied by stream instead.
            boolean renameSuccess = srcFile.renameTo(dstFile);
            if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "executeCopyTask renameSuccess:" + renameSuccess);

            if (renameSuccess) {
                result = true;
            } else {
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(srcFile));
                    out = new BufferedOutputStream(new FileOutputStream(dstFile));

                    byte[] buffer = new byte[4096];
                    long currentProgress = 0;
                    final long size = srcFile.length();

                    int n;
                    // The loop ends at end of stream or once the task is cancelled.
                    while (((n = in.read(buffer)) != -1) && !isCancelled()) {
                        out.write(buffer, 0, n);
                        currentProgress += n;
                        // The total here is the source file's length, not taskInfo.getTotalSize().
                        publishProgress(currentProgress,size);
                    }
                    out.flush();
                    result = true;
                } catch (FileNotFoundException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 104;
                    errorMessage = e.getMessage();
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorMessage = e.getMessage();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e2) {
                    }
                    try {
                        if (out != null)
                            out.close();
                    } catch (Exception e2) {
                    }
                    // Only an IOException (code 206) removes the destination, which may hold a
                    // partial copy; other failures leave it in place.
                    if (!result && errorCode == 206) {
                        dstFile.delete();
                    }
                }
            }
        } else {
            Log.e("SkyDrive.java", "executeCopyTask insufficient storage");
            errorCode = 3;
            errorMessage = "insufficient storage";
        }

        return result;
    }


    protected void onCopyComplete(Boolean result){
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute start ------");
            Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("SkyDrive.java", "  cachePath = " + cachePath);
            Log.d("SkyDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
            Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute end ------");
        }

        // Cleared before the cancel/pause check, so a cancelled or paused task also drops its
        // reference to this finished task.
        task.moveTask = null;
        if(task.isCancelled() || task.isPaused()) return;
        if (result) {
            // Success reports the whole task total as transferred, because the copy's own progress
            // events are throttled and use the source length instead.
            drive.dispatchRangeProgress(task.taskInfo, task.taskInfo.getTotalSize(), task.taskInfo.getTotalSize());
            task.setStatus(5, true);
            drive.restartTask(task);
        } else {
            // The retry count field carries the error code and the tag carries the message for
            // whatever handles status 6.
            task.taskInfo.setRetryCount(errorCode);
            task.taskInfo.setTag(errorMessage);
            task.setStatus(6, true);
        }
    }

    protected void onCopyProgress(Long... progress){
        if(task.isCancelled() || task.isPaused()) return;

        this.progress = progress[0];
        task.taskInfo.setTransferred(progress[0]);
        // Dispatches only when progress has advanced more than 1% of the total or more than 512
        // KiB since the last dispatch. With a 10,000,000-byte file, 1% is 100,000, so with
        // 4096-byte chunks about every 25th chunk is reported.
        if((this.progress - lastProgress) > (progress[1] * 0.01) || (this.progress - lastProgress) > (512 * 1024)){
            drive.dispatchRangeProgress(task.taskInfo, progress[1], this.progress);
            lastProgress = this.progress;
        }
    }

    /**
     * Runs on the AsyncTask background thread; the two overrides below run on the main thread, so
     * progress and lastProgress are only touched there.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return copyFile(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCopyComplete(result);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        onCopyProgress(progress);
    }

}
