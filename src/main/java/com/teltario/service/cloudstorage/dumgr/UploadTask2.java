/*
 * Uploads one local file to Dropbox as a background AsyncTask, or, for tasks flagged to show a
 * notification, only creates the destination folder. doInBackground checks the account quota, then
 * either sends the whole file with putFile or sends it in chunks through uploadFile and putChunk,
 * then joins them with commitChunkedUpload. The chunk offset and upload id live in task.taskInfo
 * (startTime and uploadId), so a later run can resume where an earlier one stopped. Failures
 * become errorCode and errorMessage, which onPostExecute reads on the UI thread to finish, fail or
 * retry the task. Progress flows from the listeners through reportProgress to onProgressUpdate,
 * which throttles what reaches the DropBox client.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

/**
 * The type arguments mean no input, Long progress values (onProgressUpdate reads progress[0] as
 * bytes sent and progress[1] as the total) and a Boolean result that onPostExecute receives.
 */
class UploadTask2 extends AsyncTask<Void, Long, Boolean> {
    final File localFile;
    final long fileSize;
    
    /**
     * Set only in doInBackground's failure paths and read by onPostExecute to choose between
     * ending the task and retrying it.
     */
    private int errorCode;
    final String remotePath;
    /**
     * Starts equal to remotePath and can gain a time suffix when folder creation fails; it is the
     * path committed to and stored on success.
     */
    String destPath;

    String[] credentials;
    private String errorMessage;
    
    final DropBoxIOTask task;
    
    //for upload progress
    private int bytesInChunk = 0;
    private long progress = 0;
    /**
     * Progress value at the last dispatch, the baseline for the throttle in onProgressUpdate.
     */
    private long lastReportedProgress =0;
    /**
     * Written by onProgressUpdate on the UI thread and read in doInBackground's finally block on
     * the worker thread; volatile makes that write visible across the threads.
     */
    volatile long startTime;   
    final DropBox dropBox;

    //for authenticate
    AppKeyPair appKeyPair;
    AccessTokenPair accessTokenPair;
    AndroidAuthSession session;
    DropboxAPI<AndroidAuthSession> api;
    
    /**
     * Builds a complete Dropbox session up front from the tokens parsed out of the task's remote
     * path; parseTokens must return at least two elements, used as the access token key and
     * secret.
     */
    UploadTask2(DropBox dropBoxClient, String rp, DropBoxIOTask tasks, File lf, long fileSizes) {

        this.dropBox = dropBoxClient;
        this.remotePath = rp;
        this.task = tasks;
        this.localFile = lf;
        this.fileSize = fileSizes;
        
        this.destPath = this.remotePath;
        this.credentials = dropBox.parseTokens(task.getRemotePath());

        this.appKeyPair = new AppKeyPair(DropBox.appKey, DropBox.appSecret);
        this.accessTokenPair = new AccessTokenPair(credentials[0], credentials[1]);
        this.session = new AndroidAuthSession(appKeyPair, DropBox.accessType, accessTokenPair);
        this.api = new DropboxAPI<AndroidAuthSession>(session);
        this.startTime = fileSize;
    }
    
    /**
     * Commits the chunks uploaded under the given upload id to the given path.
     *
     * @return The entry of the committed file.
     */
    private DropboxAPI.Entry commitChunkedUpload(String path, String uploadId, boolean overwrite, String parentRev)
            throws DropboxException
    {
        // Rejected before the link check, so an empty path fails even without a linked session.
        if (path == null || path.equals("")) {
            throw new IllegalArgumentException("path is null or empty.");
        }
        ensureAuthenticated();

        // A relative path gets a leading slash, so "photos/a.jpg" yields the target
        // "/commit_chunked_upload/<access type>/photos/a.jpg".
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String targetUrl = "/commit_chunked_upload/" + session.getAccessType() + path;
        String[] params = {
                "overwrite", String.valueOf(overwrite),
                "parent_rev", parentRev,
                "locale",session.getLocale().toString(),
                "upload_id",uploadId};
        String fullUrl = RESTUtility.buildURL(session.getContentServer(), 1, targetUrl, params);
        HttpPost post = new HttpPost(fullUrl);
        // The POST must be signed with the session tokens before it is executed.
        session.sign(post);

        // The JSON reply is parsed into a map and wrapped as the entry of the new file.
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>) RESTUtility.parseAsJSON(
                RESTUtility.execute(session,post));
        return new DropboxAPI.Entry(resultMap);
    }    

    // Sends the stream in chunks, resuming from the offset and upload id stored in the task info.
    private void uploadFile(InputStream inputStream, long targetLength, ProgressListener listener)
            throws DropboxException, DropboxIOException, IOException
    {
        if (DropBox.DEBUG2) {
            Log.d("DropBox.java", "---- upload file start ----");
            Log.d("DropBox.java", "  targetLength =" + targetLength);
            Log.d("DropBox.java", "  inputStream  =" + inputStream);
            Log.d("DropBox.java", "  offset         =" + task.taskInfo.startTime);
            Log.d("DropBox.java", "  uploadId       =" + task.taskInfo.uploadId);
            Log.d("DropBox.java", "---- upload file end ----");
        }

        // Without an upload id, a stored offset has nothing to resume, so the upload restarts from
        // byte 0.
        if (task.taskInfo.uploadId == null || task.taskInfo.uploadId.length() == 0) {
            task.taskInfo.startTime = 0;
        }
        
        // Resuming skips the bytes the server already holds; if skip returns fewer, the method
        // throws rather than send data at the wrong offset, e.g. a stored offset of 3145728 needs
        // exactly 3145728 bytes skipped.
        if (task.taskInfo.startTime > 0) {
            long skipped = inputStream.skip(task.taskInfo.startTime);
            if (skipped != task.taskInfo.startTime) {
                throw new IllegalStateException("error offset "+skipped+" bytes, expecting "+task.taskInfo.startTime+" bytes.");
            }
        }
        
        // With the offset at 0, bytesToRead is 0, the buffer is empty, read returns 0 so the
        // length check passes, and one empty chunk is sent, which gives the upload an id for the
        // commit.
        if (targetLength == 0) {
            if (DropBox.DEBUG2) Log.d("DropBox.java", "uploadFile targetLength == 0");
            int bytesToRead = (int)Math.min(
                                1048576L, 
                                targetLength - task.taskInfo.startTime);
    
            ProgressListener.Adjusted pel = null;
            
            if (listener != null) {
                pel = new ProgressListener.Adjusted(
                        listener, task.taskInfo.startTime, targetLength);
            }

            byte[] buffer = new byte[bytesToRead];
            int bytesInChunkToUpload = inputStream.read(buffer);

            if (bytesInChunkToUpload < buffer.length) {
                throw new IllegalStateException("InputStream ended after "+(task.taskInfo.startTime + bytesInChunkToUpload)+" bytes, expecting "+targetLength+" bytes.");
            }
            
            try {
                api.chunkedUploadRequest(new ByteArrayInputStream(buffer), buffer.length, pel, task.taskInfo.startTime, task.taskInfo.uploadId);
                DropboxAPI.ChunkedUploadResponse 
                    result = putChunk(new ByteArrayInputStream(buffer), buffer.length, pel, task.taskInfo.startTime, task.taskInfo.uploadId).execute();
                
                // The offset the server reports becomes the next resume point, and the upload id
                // is kept in taskInfo so a later run can continue the same upload.
                task.taskInfo.startTime = result.getOffset();
                task.taskInfo.uploadId = result.getUploadId();
                
                if (DropBox.DEBUG2) {
                    Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.offset ="+task.taskInfo.startTime);
                    Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.uploadId ="+task.taskInfo.uploadId);
                }

                
            } catch (DropboxServerException e) {
                // A server error that carries a larger offset than ours means the server already
                // holds those bytes, so that offset is adopted; any other server error propagates.
                if (!e.body.fields.containsKey("offset")) {
                    throw e;
                }
                long offset = (Long)e.body.fields.get("offset");
                if (offset <= task.taskInfo.startTime) {
                    throw e;
                }
                task.taskInfo.startTime = offset;
            }
            
        } else {
            // A length of -1 means read until the stream ends instead of toward a known size.
            boolean rest = (targetLength == -1);
            // Chunks are at most 1 MiB.
            byte[] buffer = new byte[1048576];
            
            // Stops when the offset reaches the target or the task is cancelled; on cancel,
            // startTime and uploadId stay in taskInfo for a resume.
            while (task.taskInfo.startTime < targetLength && !isCancelled()) {


                ProgressListener.Adjusted pel = null;
    
                if (listener != null) {
                    pel = new ProgressListener.Adjusted(
                            listener, task.taskInfo.startTime, targetLength);
                }
    
                if (bytesInChunk == 0) {
                    int bytesToRead;
                    
                    if (rest) {
                        bytesToRead = buffer.length;
                    } else {
                        // The last chunk is trimmed to what remains, e.g. a target of 2500000 with
                        // an offset of 2097152 reads min(1048576, 402848) = 402848 bytes.
                        bytesToRead = (int) Math.min(buffer.length,
                                targetLength - task.taskInfo.startTime);
                    }

                    // read may return fewer bytes than asked; that count is what is sent, and the
                    // server's reply, not this count, sets the next offset.
                    bytesInChunk = inputStream.read(buffer,0,bytesToRead);
                    if (DropBox.DEBUG2) Log.d("DropBox.java",
                            "uploadFile bytesToRead:" + bytesToRead +
                            " bytesInChunkToUpload:" + bytesInChunk);
                    // End of stream finishes an unknown-length upload normally, but ends a
                    // known-length one with an error.
                    if (bytesInChunk == -1) {
                        if (rest) {
                            bytesInChunk = 0;
                            return;
                        }
                        throw new IllegalStateException("InputStream ended after "+task.taskInfo.startTime+" bytes, expecting "+targetLength+" bytes.");
                    }
                }


                try {
                    api.chunkedUploadRequest(new ByteArrayInputStream(buffer), bytesInChunk, pel, task.taskInfo.startTime, task.taskInfo.uploadId);
                    DropboxAPI.ChunkedUploadResponse 
                        result = putChunk(new ByteArrayInputStream(buffer), bytesInChunk, pel, task.taskInfo.startTime, task.taskInfo.uploadId).execute();
                    
                    task.taskInfo.startTime = result.getOffset();
                    task.taskInfo.uploadId = result.getUploadId();
                    // Clearing this marks the chunk as done, so the next pass reads fresh data.
                    bytesInChunk = 0;
                    
                    if (DropBox.DEBUG2) {
                        Log.d("DropBox.java", " uploadFile task.taskInfo.progress ="+task.taskInfo.startTime);
                        Log.d("DropBox.java", " uploadFile task.taskInfo.uploadId ="+task.taskInfo.uploadId);
                    }
                    
                } catch (DropboxServerException e) {
                    if (!e.body.fields.containsKey("offset")) {
                        throw e;
                    }
                    // E.g. sending at offset 0 and getting back an offset of 1048576 moves
                    // startTime to 1048576 and drops the buffered chunk.
                    long offset = (Long)e.body.fields.get("offset");
                    if (offset <= task.taskInfo.startTime) {
                        throw e;
                    }
                    task.taskInfo.startTime = offset;
                    bytesInChunk = 0;
                }
                
            }
        }
    }  
    
    /**
     * Builds, but does not execute, a signed PUT to /chunked_upload/; at offset 0 no parameters
     * are sent, so the server starts a new upload and returns its id, while later chunks name
     * upload_id and offset.
     */
    public DropBoxRequest putChunk(InputStream data, long preferredSize, ProgressListener listener,
            long offset, String uploadId)
    {
        String[] params = (offset == 0) ? new String[0] : new String[] {
                "upload_id",uploadId,
                "offset",offset+""};
        
        String fullUrl = RESTUtility.buildURL(session.getContentServer(), 1,
                "/chunked_upload/", params);
        HttpPut req = new HttpPut(fullUrl);
        session.sign(req);

        // The entity sends exactly preferredSize bytes from data, and setChunked(false) gives the
        // request a fixed length rather than chunked transfer encoding.
        InputStreamEntity streamEntity = new InputStreamEntity(data, preferredSize);
        
        streamEntity.setContentEncoding("application/octet-stream");
        streamEntity.setChunked(false);

        HttpEntity entity = streamEntity;
        // With a listener, the entity is wrapped in ProgressEntity together with this task.
        if (listener != null) {
            ArrayList<ProgressListener> listenerList = new ArrayList<ProgressListener>();
            listenerList.add(listener);
            entity = new ProgressEntity(this, streamEntity, listenerList);
        }
        req.setEntity(entity);

        return new DropBoxRequest(req, session);
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;
        InputStream chunkedFileStream = null;
        FileInputStream directFileStream = null;
               
        if (DropBox.DEBUG2) Log.d("UploadDebug", "executeUploadTask task.taskInfo.getTryCounter():" + task.taskInfo.getStatus());
        
        // a task that is being retried waits before running again
        if (task.taskInfo.getStatus() != 0) {
            // An interrupted wait ends the attempt with code 999 before any network call is made.
            try{
                Thread.sleep(2000);
            }catch(InterruptedException e){
                Log.e("DropBox.java", "executeUploadTask error:" + e.toString());
                this.errorCode = 999;
                return false;
            }catch(Exception e){
                Log.e("DropBox.java", "executeUploadTask Exception error:" + e.toString());
                this.errorCode = 999;
                return false;
            }
        }
        
        try {
            //check account quota
            DropboxAPI.Account quota;
            quota = api.accountInfo();
            // E.g. a 2 GB quota with 1.5 GB normal and 0.2 GB shared use leaves 0.3 GB, which is
            // compared with the bytes not yet transferred.
            long freeSpace = quota.quota - quota.quotaNormal - quota.quotaShared;
            Log.d("DropBox.java", "account quota:" +
                    quota.quota + " quotaNormal:" +
                    quota.quotaNormal + " quotaShared:"+
                    quota.quotaShared + 
                    " freeSpace:" +freeSpace+ 
                    " name:" + quota.displayName);
            if (task.taskInfo.totalSize - task.taskInfo.transferred > freeSpace) {
                Log.e("DropBox.java", "executeUploadTask resume insufficient storage");
                this.errorCode = 3;
                this.errorMessage = "insufficient storage";
                return false;
            }
            
            // When this flag is set, only the folder at destPath is created and no file data is
            // sent.
            if (task.taskInfo.showNotification){
                if (DropBox.DEBUG2) Log.d("DropBox.java", "executeUploadTask destPath:" + destPath);
                try {
                    api.createFolder(destPath);
                } catch (DropboxServerException e) {
                    Log.e("DropBox.java", "e.error:"+e.error+", "+e.toString());
                    // On 403 a time suffix is appended and the call is tried once more, e.g.
                    // "/Photos" becomes "/Photos_143005". A second failure, or any other error, propagates.
                    if (e.error == 403){
                        SimpleDateFormat mDataFormat = new SimpleDateFormat("HH:mm:ss");
                        destPath = destPath + "_" + mDataFormat.format(new Date()).replaceAll(":", "");
                        
                        if (DropBox.DEBUG2) Log.d("DropBox.java", "newfoldername:"+destPath);
                        
                        api.createFolder(destPath);
                    } else {
                        throw e;
                    }
                } 
            } else {
                // isResumeUpload, given the task and the last measured speed, picks a chunked,
                // resumable upload or a single putFile request.
                if (dropBox.isResumeUpload(task, dropBox.historySpeed)) {
                    if (DropBox.DEBUG2) Log.d("DropBox.java", "resume upload");
                    task.taskInfo.running = false;
                    chunkedFileStream = new BufferedInputStream(new FileInputStream(localFile));
                } else {
                    if (DropBox.DEBUG2) Log.d("DropBox.java", "direct upload");
                    task.taskInfo.running = false;
                    directFileStream = new FileInputStream(localFile);
                }   
                
                if (directFileStream != null) {
                    // The whole file goes in one request, and progress reaches this task through
                    // UploadProgressForwarder.
                    api.putFile(remotePath, directFileStream, localFile.length(), null,
                            new UploadProgressForwarder(this));
                }else {
                    uploadFile(chunkedFileStream, localFile.length(),
                            new UploadProgressListener(this));
                           
                    // A cancelled chunked upload is not committed, so its chunks and the upload id
                    // in taskInfo remain for a later resume.
                    if (!isCancelled()) {
                        DropboxAPI.Entry entry =
                            commitChunkedUpload(destPath, task.taskInfo.uploadId, false, null);
                     
                        if (DropBox.DEBUG2) Log.d("DropBox.java","uploadFile finish!!! bytes= "+
                                entry.bytes + " size="+entry.size);
                    }
                }
            }
            // Reached only when no step above threw.
            result = true;
        } catch (DropboxServerException e) {
            Log.e("DropBox.java", e.toString());
            // Server error codes are mapped by the DropBox client; the other branches below assign
            // fixed codes.
            this.errorCode = dropBox.transformErrorCode(e.error);
            Log.e("DropBox.java", "DropboxServerException e.error:"+e.error+" errorCode:"+ errorCode);
            this.errorMessage = e.getMessage();
        } catch (DropboxException e) {
            Log.e("DropBox.java", e.toString());
            this.errorCode = 208;
            this.errorMessage = e.getMessage();
        } catch (DropboxIOException e) {
            Log.e("DropBox.java", e.toString());
            this.errorCode = 206;
            this.errorMessage = e.getMessage();
        } catch (Exception e) {
            Log.e("DropBox.java", e.toString());
            this.errorCode = 999;
            this.errorMessage = e.getMessage();            
        } finally {
            if (chunkedFileStream != null) {
                try { chunkedFileStream.close(); } catch (Exception e) { /* ignore */ }
            }
            if (directFileStream != null) {
                try { directFileStream.close(); } catch (Exception e) { /* ignore */ }
            }
                       
            // startTime is reset when progress reaches 2048, so the first 2048 bytes are left out
            // of the speed, e.g. 1050624 bytes in 512 ms gives (1050624 - 2048) / 512 = 2048 bytes
            // per millisecond.
            long usedTime = System.currentTimeMillis() - startTime;
            // Guards the integer divisions below against division by zero.
            if (usedTime != 0) {
                if (task.taskInfo.totalSize > 2048L) {
                    if (DropBox.DEBUG2) Log.d("DropBox.java", "task.taskInfo.size > FIRST_PROGRESS");
                    dropBox.historySpeed = (task.taskInfo.totalSize - 2048L) / usedTime;
                } else {
                    if (DropBox.DEBUG2) Log.d("DropBox.java", "task.taskInfo.size <= FIRST_PROGRESS");
                    dropBox.historySpeed = (task.taskInfo.totalSize / usedTime);
                }
            }
            
            if (DropBox.DEBUG2) Log.d("DropBox.java",
                    "onProgressUpdate size:" + task.taskInfo.totalSize + "B" +
                    ", usedTime:" + usedTime + "ms" +
                    ", mHistorySpeed:" + dropBox.historySpeed + "KB/s");
        }

        if (DropBox.DEBUG2) Log.d("DropBox.java", "executeUploadTask result:" + result + "  isCancelled:" + isCancelled());

        return result;
    }  

    /**
     * Throws a plain DropboxException when the session has no linked account; commitChunkedUpload
     * calls it before building its request.
     */
    protected void ensureAuthenticated() throws DropboxException {
        if (!this.session.isLinked()) {
            throw new DropboxException();
        }
    }    
    
    @Override
    protected void onPostExecute(Boolean result) {
        if (DropBox.DEBUG2) Log.d("DropBox.java", "uploadOperation onPostExecute result:"+ result
                        + " task.isCancel():" + task.isCanceled()
                        + " task.isPause():" + task.isPaused()
                        + " isCancelled():" + isCancelled());
        if (DropBox.DEBUG2) {
            Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute start ------");
            Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("DropBox.java", "  status = " + task.taskInfo.getState());
            Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
            Log.d("DropBox.java", "  errorCode   = " + this.errorCode);
            Log.d("DropBox.java", "  errorString = " + this.errorMessage);
            Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute end ------");
        }
        
        // Detaches this AsyncTask from the task whatever the outcome.
        task.uploadTask = null;

        // A cancelled or paused task resets its counter and skips all result handling.
        if (task.isCanceled() || task.isPaused()) {
            task.taskInfo.setStatus(0);
            return;
        }
        
        // On success the counter is reset, destPath becomes the stored remote path, progress is
        // dispatched as complete, a folder task passes its path on, and the next task is started.
        if (result) {
            task.taskInfo.setStatus(0);
            task.taskInfo.setRemotePath(destPath);
            dropBox.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
            task.setStatus(5, true);
            if (task.taskInfo.isShowNotification()) {
                dropBox.propagateDstPath(task, destPath);
            }   
            dropBox.startNewTask(task);
        } else {
            // Error classes 0 and 2 are handled alike: the error is recorded, the task gets status
            // 6 and the next group starts; any other class goes to the retry branch.
            if (dropBox.removalStatusForError(errorCode) == 0) {
                task.taskInfo.setRetryCount(this.errorCode);
                task.taskInfo.setTag(this.errorMessage);
                task.setStatus(6, true);   
                dropBox.removeGroupAndStartNewOne(task.getOperation());
            } else if (dropBox.removalStatusForError(errorCode) ==  2) {
                task.taskInfo.setRetryCount(this.errorCode);
                task.taskInfo.setTag(this.errorMessage);
                task.setStatus(6, true);                
                dropBox.removeGroupAndStartNewOne(task.getOperation());
            } else {
                // The status counter counts attempts, so with a network connection up to six
                // retries follow the first failure before the task gives up.
                task.taskInfo.setStatus(task.taskInfo.status+1);
                if (DropBox.DEBUG2) Log.d("DropBox.java", "uploadOperation tryCounter:" + task.taskInfo.status
                        + " mCurTask.taskInfo.taskId:" + dropBox.currentTask.taskInfo.taskId);  
                if (dropBox.isNetworkConnected(task.context) && task.taskInfo.status <= 6) {
                    task.setStatus(6, false);      
                    dropBox.deleteFile(dropBox.currentTask.taskInfo.taskId);
                } else { 
                    //reset counter
                    task.taskInfo.setStatus(0);
                    task.taskInfo.setRetryCount(this.errorCode);
                    task.taskInfo.setTag(this.errorMessage);
                    task.setStatus(6, true);
                }
            }
        }
    }

    // The progress listeners report through here: publishProgress is AsyncTask's own.
    void reportProgress(Long... progress) {
        publishProgress(progress);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Updates for a cancelled or paused task are dropped.
        if (task.isCanceled() || task.isPaused()) {
            return;
        }   

        this.progress = progress[0];
        
        // Only an update landing exactly on 2048 bytes restarts the clock used for the speed in
        // doInBackground.
        if( this.progress == 2048L) {
            if (DropBox.DEBUG2) Log.d("DropBox.java", "FIRST_PROGRESS, get current time again");
            startTime = System.currentTimeMillis();
        }
        
        // A clone carries the new byte count, so the stored taskInfo is not changed here.
        TaskInfo taskInfo = (TaskInfo) task.taskInfo.clone();
        taskInfo.transferred = this.progress;
        
        // Dispatches only after growth of over 1% of the total or over 512 KiB, e.g. for 10 MB the
        // 1% step of about 100 KB applies, and for 100 MB the 512 KiB step does.
        if (this.progress-this.lastReportedProgress 
                > (progress[1]*0.01)
                || this.progress-this.lastReportedProgress > 512*1024) {
            dropBox.dispatchRangeProgress(taskInfo, progress[1], this.progress);
            this.lastReportedProgress = this.progress;
        }
    }

}
