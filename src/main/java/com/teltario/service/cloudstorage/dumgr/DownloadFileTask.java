/*
 * Downloads one Dropbox file into a local file in the background, resuming from whatever that file
 * already holds, then updates the owning DropBoxIOTask and the DropBox queue. doInBackground
 * streams the remote bytes and publishes cumulative progress. onProgressUpdate and onPostExecute
 * run on the UI thread and forward to updateProgress and onDownloadCompleted. errorCode and
 * errorMessage are written by the background step and read by the completion step to choose
 * between giving up and retrying.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

class DownloadFileTask extends AsyncTask<Void, Long, Boolean> {
    
    /**
     * Stays 0 when a failure sets no code, such as a null stream; onDownloadCompleted passes it to
     * removalStatusForError.
     */
    private int errorCode;
    private String errorMessage;
    final DropBoxIOTask task; 
    final DropBox dropBox;
    final File targetFile ;
    String[] credentials;
    AppKeyPair appKeyPair;
    AccessTokenPair accessPair;
    AndroidAuthSession authSession;
    DropboxAPI<AndroidAuthSession> api;
    private long downloadedBytes = 0;
    /**
     * Transferred count at the last dispatched progress report; the throttle in updateProgress
     * measures from here.
     */
    private long lastReportedBytes = 0;
    
    DownloadFileTask(DropBox droboxs, DropBoxIOTask droboxiotask, File file){
        super();
        dropBox = droboxs;
        task  = droboxiotask ;
        targetFile = file ;
        // parseTokens must return at least two entries; they become the access token pair of an
        // API session built only for this download.
        credentials = dropBox.parseTokens(task.getRemotePath()); 
        appKeyPair = new AppKeyPair(DropBox.appKey, DropBox.appSecret);
        accessPair = new AccessTokenPair(credentials[0], credentials[1]);
        authSession = new AndroidAuthSession(appKeyPair, DropBox.accessType, accessPair);
        api = new DropboxAPI<AndroidAuthSession>(authSession);
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
           
        Boolean result =  false ;  
        RandomAccessFile output = null;
        DropboxAPI.DropboxInputStream inputStream = null ;
        
        try {
                // Opening in rw mode keeps existing bytes and seeking to the current length
                // resumes after them. Example: a 4 MiB partial file of a 10 MiB download continues
                // writing at byte 4194304.
                output = new RandomAccessFile(targetFile, "rw");
                long progress = output.length();
                output.seek(progress);
                if(DropBox.DEBUG2) {
                    Log.d("DropBox.java", "seek progress:"+progress+" task.taskInfo.progress:"+task.taskInfo.transferred);
                }
                // remaining bytes in KB against the free space at the destination
                if (((task.taskInfo.totalSize - progress) >> 10) > dropBox.getAvailSpace(task.context, task.taskInfo.dstPath)) {
                    Log.e("DropBox.java", "executeDownloadFile insufficient storage");
                    errorCode = 3;
                    errorMessage = "insufficient storage";
                    result = false;
                } else {
                    // The stream is requested from offset progress so only the missing bytes come
                    // back; a null stream fails with errorCode still 0.
                    inputStream = dropBox.getFileStream(api, task.taskInfo.getFilePath(), null, progress);
                    if (inputStream == null) {
                        if (DropBox.DEBUG2) {
                            Log.d("DropBox.java", "downloadOperation - inputStream is null");
                        }
                        result = false;
                    } else {
                        
                        if (progress == 0)
                            progress = 0;
                        byte[] buf = new byte[20480];
                        int nRead = 0;
                        // Each pass writes up to 20480 bytes and publishes the running total
                        // together with the file size.
                        do {
                            nRead = inputStream.read(buf, 0, buf.length);                        
                            if (nRead == -1) { //EOF
                                if (DropBox.DEBUG2) {
                                Log.d("DropBox.java", "nRead:"+nRead+" total:"+progress+" task.taskInfo.size:"+task.taskInfo.totalSize);
                                }
                                // A stream that ends before totalSize counts as failure; reaching
                                // or passing it counts as success. Both returns still run the
                                // finally block, whose repeated close calls have their exceptions
                                // ignored.
                                if (nRead == -1 && progress < task.taskInfo.totalSize) {
                                    //EOF but progress is smaller than filesizex
                                    inputStream.close();
                                    output.close();
                                    result = false;
                                    return result;
                                } else {
                                    result = true;
                                    return result;
                                }
                            }
                            output.write(buf, 0, nRead);
                            progress += nRead;
                            publishProgress(progress, task.taskInfo.totalSize);
    
                            // Cancellation is checked only after a chunk is written, so a cancel
                            // takes effect within one 20480-byte block; leaving the loop returns
                            // false.
                            if(isCancelled()){
                                inputStream.close();
                                output.close();
                                result = false ;
                                break ;
                            }
                        }while(true) ;
                    }
                }
        } catch (DropboxServerException serverException) {
            Log.e("DropBox.java", serverException.toString());            
            // Only server errors are translated through transformErrorCode; the handlers below
            // store fixed codes.
            errorCode = dropBox.transformErrorCode(serverException.error);
            Log.e("DropBox.java", "DropboxServerException e.error:"+serverException.error+" errorCode:"+ errorCode);
            errorMessage = serverException.getMessage();
            result = false;
        } catch (DropboxException ex) {
            Log.e("DropBox.java", ex.toString());
            errorCode = 208;
            errorMessage = ex.getMessage();
            result = false;
        } catch (DropboxIOException e) {
            Log.e("DropBox.java", e.toString());
            errorCode = 206;
            errorMessage = e.getMessage();
            result = false;
        } catch (Exception e) {
            Log.e("DropBox.java", e.toString());
            // result keeps its initial false, so any other exception also reports failure.
            errorCode = 999;
            errorMessage = e.getMessage();
        } finally {
            // Closing here covers every exit, including the early returns, and close failures are
            // swallowed so they cannot replace the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignore) {
                }
            }
        }
        
        return result ;
    }
    
    
    protected void onDownloadCompleted(Boolean result) {
        if (DropBox.DEBUG2) {
            Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
            Log.d("DropBox.java", "  result = "+result);
            Log.d("DropBox.java", "  fileName = "+task.taskInfo.getFileName());
            Log.d("DropBox.java", "  status = "+task.taskInfo.getState());
            Log.d("DropBox.java", "  isfirst = "+(task.taskInfo == task.getOperation().getTaskInfo(0)));
            Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
        }
        boolean isSuccess = false;
        // Cleared before the early return, so the task stops pointing at this finished runner even
        // when it was cancelled or paused.
        task.downloadTask = null;
        // A cancelled or paused task gets no status change, cleanup or file move.
        if(task.isCanceled() || task.isPaused()) {
            return;
        }
        if(result == true) {
            task.taskInfo.setStatus(0);            
            dropBox.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
            
            // The destination's parent directory is created if needed before startFileMove moves
            // the downloaded file from targetFile to the destination path.
            File file_afterCopy = new File(task.taskInfo.getDstPath());
            
            String pathActually = file_afterCopy.getParent();
            File parent = new File(pathActually);
            if(!parent.exists()) {
                parent.mkdirs();
            }   
            
            dropBox.startFileMove(task, targetFile, file_afterCopy);
                                      
        } else {  
                // removalStatusForError picks the outcome: 0 gives up and also deletes the cache
                // directory entry, 2 gives up without deleting, anything else retries. Both
                // give-up paths store the error code and message and remove the whole operation
                // group.
                if(dropBox.removalStatusForError(errorCode) == 0) {                        
                    task.taskInfo.setStatus(0);
                    task.taskInfo.setRetryCount(errorCode);
                    task.taskInfo.setTag(errorMessage);
                    task.setStatus(6, true);  
                    isSuccess = new File(task.taskInfo.getCacheDir()).delete();
                    if(DropBox.DEBUG2) {
                        Log.d("DropBox.java","isSuccess:"+isSuccess);
                    }
                    dropBox.removeGroup(task.getOperation());
                } else if(dropBox.removalStatusForError(errorCode) == 2) {
                    task.taskInfo.setStatus(0);
                    task.taskInfo.setRetryCount(errorCode);
                    task.taskInfo.setTag(errorMessage);
                    task.setStatus(6, true);
                    dropBox.removeGroup(task.getOperation());

                } else {
                    // Here taskInfo.status is a retry counter: it grows by one per failure. While
                    // the network is up and it is at most 100, the task gets setStatus(6, false)
                    // and deleteFile runs for the current task's id; otherwise the error is
                    // recorded as in the give-up paths.
                    task.taskInfo.setStatus(task.taskInfo.status+1);
                    Log.d("DropBox.java", "downloadOperation tryCounter:"+task.taskInfo.status+" mCurTask.taskInfo.taskId:"+dropBox.currentTask.taskInfo.taskId);
                    if(dropBox.isNetworkConnected(task.context) && task.taskInfo.status <= 100) {
                        task.setStatus(6, false);
                        dropBox.deleteFile(dropBox.currentTask.taskInfo.taskId);
                    } else {
                        task.taskInfo.setStatus(0);
                        task.taskInfo.setRetryCount(errorCode);
                        task.taskInfo.setTag(errorMessage);
                        task.setStatus(6, true);  
                    }
                }
        }

    }    
    
    protected void updateProgress(Long... progress) {       
        if (task.isCanceled() || task.isPaused())
            return;
        // progress[0] is the cumulative byte count and progress[1] the file size, as published by
        // doInBackground.
        downloadedBytes = progress[0];
        task.taskInfo.transferred = downloadedBytes;
        dropBox.currentTask.taskInfo.transferred = downloadedBytes;
        // Reports fire once the gain passes 1% of the size or 512 KiB, whichever comes first.
        // Example: a 200 MB file has a 2 MB 1% step, so the 512 KiB rule fires after 26 chunks of
        // 20480 bytes (532480 bytes).
        if(downloadedBytes - lastReportedBytes > progress[1] * 0.01 || downloadedBytes - lastReportedBytes > 512 * 1024) {           
            dropBox.dispatchRangeProgress(task.taskInfo, progress[1], downloadedBytes);
            lastReportedBytes = downloadedBytes;
        }
    }    
    
    @Override
    protected void onProgressUpdate(Long... progress) {
       updateProgress(progress);
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        onDownloadCompleted(result);
    }
    
    @Override
    protected void onCancelled() {
        Log.d("DropBox.java", "downloadOperation  onCancelled");
        task.taskInfo.setStatus(0);
  
        super.onCancelled();
    }
}
