/*
 * Downloads a remote file into a local file on a background thread, resuming from the local file's
 * length, and routes the result back into the task and the drive. downloadFile opens the file for
 * random access, checks free space for the remaining bytes, streams client.download output onto
 * the file and publishes progress; failures set errorCode and errorMessage. onDownloadProgress
 * throttles progress into drive.dispatchRangeProgress. onDownloadResult clears task.downloadTask
 * and, on success, moves the file to the destination path. On failure it uses
 * drive.mapErrorCodeToState to choose between a final failure and a retry, with the taskInfo
 * status counting attempts.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.json.JSONObject;

class DownloadTask7 extends AsyncTask<Void, Long, Boolean> {
    /**
     * Starts at 999, so a failure that never assigns a code, such as a LiveOperationException
     * whose message lacks an error object, reports 999.
     */
    private int errorCode = 999;
    private String errorMessage = "";
    /**
     * Downloaded byte count at the last progress dispatch; onDownloadProgress measures from here.
     */
    private long lastProgress = 0;
    final File file;
    final SkyDriveIOTask task;
    final com.microsoft.live.LiveConnectClient client;
    final SkyDrive drive;


    DownloadTask7(SkyDrive drive, File file, SkyDriveIOTask task, com.microsoft.live.LiveConnectClient client){
        this.drive = drive;
        this.file = file;
        this.task = task;
        this.client = client;
    }


    protected Boolean downloadFile(Void... params) {
		if(SkyDrive.debugEnabled) { 
			Log.d("SkyDrive.java", "downloadOperation doInBackground start"); 
		}
		Boolean result = true;
        RandomAccessFile output = null;
        InputStream inputStream = null;
        try {

            long progress = 0;

            // Mode rw creates the file if absent and keeps existing content, which is what lets a
            // partial earlier download be continued.
            output = new RandomAccessFile(file, "rw");

            // Here the taskInfo status acts as the attempt counter raised in onDownloadResult.
            // While it is 3 or less, the local length becomes the resume offset; otherwise the
            // offset stays 0 and writing starts at the beginning of the file.
            if (task.taskInfo.getStatus() <= 3) {
                progress = output.length();// 本地值
                output.seek(progress);
                if(SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "seek progress:" + progress + " task.taskInfo.getTransferred():" + task.taskInfo.getTransferred());
                }
            } else {
                if(SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "downloadOperation download from scratch");
                }
            }
            // Only the bytes still missing are checked against free space, shifted right by 10
            // (divided by 1024); e.g. a total of 10,000,000 with 4,000,000 already local compares
            // as 5859.
            if (((task.taskInfo.getTotalSize() - progress) >> 10) <= drive.getAvailSpace(task.context, task.taskInfo.getDstPath())) {
                // progress goes along with the source URL (filePath; srcPath holds the remote updated
                // time). Whatever the stream yields is written from that same file offset onward.
                com.microsoft.live.LiveDownloadOperation downloadResponse = client.download(task.taskInfo.getFilePath(), progress);
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "operation.getContentLength() : " + downloadResponse.getContentLength());
                }
                inputStream = downloadResponse.getStream();

                // A null stream gives a plain failure with errorCode left at its default.
                if (inputStream != null) {
                    int nRead = 0;
                    byte[] bytes = new byte[10240];
                    // each chunk read is written before a cancel is honoured; a cancelled download fails
                    while ((nRead = inputStream.read(bytes, 0, 10240)) != -1) {
                        output.write(bytes, 0, nRead);
                        progress += nRead;
                        // The total used for progress is taskInfo.getTotalSize(), not the response's content
                        // length.
                        publishProgress(progress, task.taskInfo.getTotalSize());
                        if (isCancelled()) {
                            // Returning inside try still runs the finally block, so both streams
                            // are closed.
                            return false;
                        }
                    }
                    if(SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "nRead:" + nRead + " task.taskInfo.getTransferred():" + task.taskInfo.getTransferred() + " task.taskInfo.getTotalSize():" + task.taskInfo.getTotalSize()+",total:"+progress);
                    }
                } else {
                	if(SkyDrive.debugEnabled) { 
            			Log.d("SkyDrive.java", "downloadOperation - inputStream is null"); 
            		}
                    result = false;
                }
            } else {
                Log.e("SkyDrive.java", "executeDownloadFile insufficient storage");
                errorCode = 3;
                errorMessage = "insufficient storage";
                // Returns early with code 3; the finally block still closes the file.
                return false;
            }
        } catch (com.microsoft.live.LiveOperationException e) {
            result = false;
            Log.e("SkyDrive.java", e.toString());
            errorMessage = e.getMessage();
            try {
                // The exception message is parsed as JSON. When it holds an error object, that
                // object's message replaces errorMessage and its code is mapped through
                // drive.transformErrorCode. If the message is not valid JSON, the code becomes 206
                // while errorMessage keeps the raw message.
                JSONObject nodejson = new JSONObject(e.getMessage());
                if (nodejson.has("error")) {
                   JSONObject error = nodejson.optJSONObject("error");
                   if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "downloadOperation error:"+error);
                   if(error != null){
                       errorMessage = error.optString("message");
                       String code = error.optString("code");
                       if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "downloadOperation code:"+code + " message:"+errorMessage);
                       errorCode = drive.transformErrorCode(code);
                   }else{
                       if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "downloadOperation error == null");
                   }
                }
            } catch (Exception ex) {
               errorCode = 206;
            }
        } catch (FileNotFoundException e) {
            result = false;
            Log.e("SkyDrive.java", e.toString());
            // 201 marks a local file that could not be opened; other I/O errors get 206 and
            // anything else 999.
            errorCode = 201;
            errorMessage = e.getMessage();
        } catch (IOException e) {
            result = false;
            Log.e("SkyDrive.java", e.toString());
            errorCode = 206;
            errorMessage = e.getMessage();
        } catch (Exception e) {
            result = false;
            Log.e("SkyDrive.java", e.toString());
            errorCode = 999;
            errorMessage = e.getMessage();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e2) {
                }
            }
        }
        if(SkyDrive.debugEnabled) {
			Log.d("SkyDrive.java", "downloadOperation doInBackground return at "
					+ System.currentTimeMillis());
		}
        return result;
    }

    protected void onDownloadCancelled(Boolean result){
    	Log.d("SkyDrive.java", "downloadOperation onCancelled at " + System.currentTimeMillis());
        // A cancelled download resets the attempt counter to 0.
        task.taskInfo.setStatus(0);
        super.onCancelled(result);
    }

    protected void onDownloadProgress(Long... progress){
        if(task.isCancelled() || task.isPaused()) return;

        final long downloadProgress = progress[0];
        final long downloadSize = progress[1];

        task.taskInfo.setTransferred(downloadProgress);
        // The drive's current task is updated as well, so both references show the same
        // transferred count.
        drive.currentTask.taskInfo.setTransferred(downloadProgress);

        // Dispatches when more than 1% of the total or more than 512 KiB has arrived since the
        // last dispatch. For a 200 MiB total, 1% is about 2 MiB, so the 512 KiB limit decides and
        // about every 52nd 10,240-byte chunk is reported.
        if((downloadProgress - lastProgress) > (downloadSize * 0.01) || (downloadProgress - lastProgress) > (512 * 1024)){
            drive.dispatchRangeProgress(task.taskInfo, downloadSize, downloadProgress);
            lastProgress = downloadProgress;
        }
        super.onProgressUpdate(progress);
    }

    protected void onDownloadResult(Boolean result){
        if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "downloadOperation onPostExecute result = "  + result);

        // Cleared before the cancel/pause check, so the task drops its reference to this finished
        // download either way.
        task.downloadTask=null;
        if(task.isCancelled() || task.isPaused()) return;

        if (result) {
            if(SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted start ------");
                Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted end ------");
            }
            // Success resets the attempt counter and reports the full total before the file is
            // moved.
            task.taskInfo.setStatus(0);
            drive.dispatchRangeProgress(task.taskInfo,task.taskInfo.getTotalSize(), task.taskInfo.getTotalSize());

            File dstFile = new File(task.taskInfo.getDstPath());
            String dstParent = dstFile.getParent();
            File dstParentDir = new File(dstParent);
            // The destination's parent directories are created first so moveTaskFile has a folder
            // to move into.
            if(!dstParentDir.exists()){
                dstParentDir.mkdirs();
            }

            drive.moveTaskFile(task, file, dstFile);

        } else {
            if(SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed start ------");
                Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.getRemotePath());
                Log.d("SkyDrive.java", "  errorcode = " + errorCode);
                Log.d("SkyDrive.java", "  errorMsg = " + errorMessage);
                Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed end ------");
            }
            // State 0 is a final failure that also deletes the path at getCacheDir; state 2 is
            // final but leaves that path; any other state is treated as retriable.
            if (drive.mapErrorCodeToState(errorCode) == 0) {
                task.taskInfo.setStatus(0);
                task.taskInfo.setRetryCount(errorCode);
                task.taskInfo.setTag(errorMessage);
                task.setStatus(6, true);

                // File.delete only succeeds on a file or an empty directory; the result is only
                // logged.
                boolean isSuccess = new File(task.taskInfo.getCacheDir()).delete();
                if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                // After a final failure the drive removes this task's group and starts another.
                drive.removeGroupAndStartNewOne(task.getTask());

            } else if (drive.mapErrorCodeToState(errorCode) == 2) {
                task.taskInfo.setStatus(0);
                task.taskInfo.setRetryCount(errorCode);
                task.taskInfo.setTag(errorMessage);
                task.setStatus(6, true);
                drive.removeGroupAndStartNewOne(task.getTask());

            } else {
                // The counter rises on each retriable failure. Starting from 0, failures raise it
                // to 1, 2 and 3 and are retried; the fourth raises it to 4 and is recorded as
                // final. While it stays at 3 or less, the next attempt resumes from the local file
                // length.
                task.taskInfo.setStatus(task.taskInfo.getStatus() + 1);
                if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "downloadOperation tryCounter:" + task.taskInfo.getStatus() + " mCurTask.taskInfo.taskId:" + drive.currentTask.taskInfo.taskId);
                if (drive.isNetworkConnected(task.context) && (task.taskInfo.getStatus() <= 3)) {
                    // Status 6 is set with false here, unlike the true used for final failures,
                    // and deleteFile is called with the current task's id.
                    task.setStatus(6, false);
                    drive.deleteFile(drive.currentTask.taskInfo.taskId);
                } else {
                    // With no network or too many attempts, the counter is reset and the error is
                    // stored as a final failure, as for state 2 but without removing the group.
                    task.taskInfo.setStatus(0);
                    task.taskInfo.setRetryCount(errorCode);
                    task.taskInfo.setTag(errorMessage);
                    task.setStatus(6, true);
                }
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Runs on the background thread; the three overrides below run on the main thread and only
     * delegate.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return downloadFile(params);
    }

    @Override
    protected void onCancelled(Boolean result) {
        onDownloadCancelled(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onDownloadResult(result);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        onDownloadProgress(progress);
    }
}
