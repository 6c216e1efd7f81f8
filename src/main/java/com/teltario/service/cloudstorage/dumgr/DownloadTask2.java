/*
 * Downloads one remote media item into targetFile and then hands the result to the cloud.
 * doInBackground sends an authorized GET and takes the total size from the first chunk of the
 * body. It then checks free space, writes the rest of the stream and publishes progress, while
 * onProgressUpdate throttles the broadcasts. Unless the task was cancelled or paused,
 * onPostExecute copies the file to its destination or applies the error policy chosen by
 * cloud.toRemoveState. Failures reach onPostExecute through the volatile errorCode and
 * errorMessage fields.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.apache.http.HttpResponse;

class DownloadTask2 extends AsyncTask<Void, Long, Boolean> {

    final AuCloud cloud;
    final File targetFile;
    final AuCloudIoTask task;
    /**
     * Set only in onProgressUpdate; doInBackground counts with its own local. lastReportedBytes is
     * the count at the last broadcast.
     */
    private long progressBytes = 0;
    private long lastReportedBytes = 0;
    private volatile int errorCode;
    private volatile String errorMessage;

    DownloadTask2(AuCloud cloud, AuCloudIoTask task, File targetFile) {
        this.cloud = cloud;
        this.task = task;
        this.targetFile = targetFile;
    }

    protected Boolean doInBackground(Void... params) {
        boolean ret = false;
        RandomAccessFile outputStream = null;
        InputStream body = null;
        // The host comes from the aucloud.api.server system property, with a built-in default, and
        // the remote path is appended as media_id.
        String method = "https://" + System.getProperty("aucloud.api.server", "au-cloud-api.auone.jp") + "/v1/service?method=auone.photoapi.media.download&format=json&media_id=";
        String uri = method + task.taskInfo.remotePath;
        if(AuCloud.DEBUG_LOG)
            Log.d( "AuCloud.java", "downloadOperation uri:" + uri);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Connection","close");
        headers.put("Content-Type","text/plain");
        headers.put("Authorization", "Bearer "+ task.getTask().fileId );

        HttpClientHolder clHolder = new  HttpClientHolder();
        try {
            HttpResponse rsp = clHolder.get(uri, headers );

            if(rsp.getStatusLine().getStatusCode() == 200){
                body = rsp.getEntity().getContent();
                if (body == null) {
                    Log.e( "AuCloud.java", "download fail, response is null");
                    return false;
                }

                outputStream = new RandomAccessFile(targetFile, "rw");

                StringBuffer sBuffer = new StringBuffer();
                byte buffer[] = new byte[4 * 1024];
                // The first read, up to 4 KB, is treated as text. The size is read from the second
                // "Content-Length", after its 15-character label and the following space, up to
                // the character before the next newline. Example: "Content-Length: 2048\r\n" gives
                // i3 = 21, substring(15, 20) = " 2048", trimmed to 2048. If there is no second
                // occurrence, substring(-1) throws and the generic catch sets code 999.
                int read = body.read(buffer,0,buffer.length);
                sBuffer.append( new String(buffer,0, read) );
                String isString = sBuffer.toString();
                Log.d( "AuCloud.java", "isString: "+isString);
                int i1 = isString.indexOf("Content-Length");
                int i2 = isString.indexOf("Content-Length", i1 + 15);
                Log.d("AuCloud.java", "i1:"+i1 + ", i2:"+i2);
                String size = isString.substring(i2);
                int i3 = size.indexOf("\n");

                String sizeString = size.substring(15, i3-1).trim();
                Log.d("AuCloud.java", "sizeString: "+sizeString);
                long total = Long.parseLong(sizeString);

                task.taskInfo.setTotalSize(total);

                final long availSpace = cloud.getAvailSpace(task.context, task.taskInfo.dstPath);
                // Shifting by 10 divides by 1024, so availSpace is compared in 1024-byte units.
                // Example: 5,242,880 bytes gives 5120, which fails when availSpace is below 5120.
                if ((total >> 10) > availSpace) {
                    Log.e( "AuCloud.java", "executeDownloadFile insufficient storage");
                    // No enough space on the file system
                    errorCode = 3;
                    errorMessage = "insufficient storage";
                    return false;
                }

                // Offset i2+i3+3 skips the newline and the two characters after it. With
                // "2048\r\n\r\nDATA", writing starts at DATA.
                outputStream.write(buffer, i2+i3+3, read-(i2+i3+3));
                long progressBytes = read-(i2+i3+3);

                byte block[] = new byte[32*1024];
                int n;
                while ((n = body.read(block, 0, 32*1024)) > 0) {
                    outputStream.write(block, 0, n);
                    progressBytes += n;
                    // Bytes past the parsed total are still written but are not reported.
                    if (progressBytes <= task.taskInfo.totalSize) {
                        publishProgress(progressBytes, task.taskInfo.totalSize);
                    }

                    // The true result of a cancelled run is never used, because Android then calls
                    // onCancelled.
                    if (isCancelled()) {
                        return true;
                    }
                }

                ret = true;
            }else{
                final int errCode = rsp.getStatusLine().getStatusCode();
                Log.e( "AuCloud.java", "download fail, error code:" + errCode);
                errorCode = cloud.transformDownloadErrorCode(errCode);
                errorMessage = "exception code:" + errorCode;
                outputStream = null;
                ret = false;
            }
        } catch (IOException ex) {
            Log.e( "AuCloud.java", "IOException:"+ex.toString());
            errorCode = 206;
            errorMessage = "IOException";
        } catch (Exception ex) {
            Log.e( "AuCloud.java", "IOException:"+ex.toString());
            errorCode = 999;
            errorMessage = "Exception";
        } finally {
            // The finally block also runs on the early returns above, so the client is shut down
            // and both streams are closed; close errors are ignored.
            clHolder.shutdown();
            if (body != null) {
                try{ body.close(); }catch (IOException ignored) { }
            }
            if (outputStream != null) {
                try{ outputStream.close(); }catch (IOException ignored) { }
            }
        }
        return ret;
    }

    /**
     * Runs on the main thread and does nothing once the task is paused or cancelled. A broadcast
     * goes out when progress has grown by more than 1% of the total or by more than 512 KB since
     * the last one. Example: with 100 MB, 1% is about 1 MB, so the 512 KB rule fires first, about
     * every 17 full 32 KB reads.
     */
    protected void onProgressUpdate(Long... values) {
        if (!task.isCancelled() && !task.isPaused()) {
            progressBytes = values[0];
            task.taskInfo.transferred = progressBytes;
            cloud.currentTask.taskInfo.transferred = progressBytes;
            //broadcast progress
            if ((progressBytes - lastReportedBytes) > values[1] * 0.01
                    || (progressBytes - lastReportedBytes) > 512 * 1024) {
                cloud.dispatchRangeProgress(task.taskInfo, values[1], progressBytes);
                lastReportedBytes = progressBytes;
            }
        }
    }

    protected void onCancelled() {
        Log.d("AuCloud.java", "downloadOperation onCancelled");
        // Resets the counter that onPostExecute increments on each retryable failure.
        task.taskInfo.setStatus(0);
        super.onCancelled();
    }

    protected void onPostExecute(Boolean result) {
        Log.d( "AuCloud.java", "downloadOperation onPostExecute result:" + result);
        if (AuCloud.DEBUG_LOG) {
            Log.d( "AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
            Log.d( "AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d( "AuCloud.java", "  status = " + task.taskInfo.getState());
            Log.d( "AuCloud.java", "  isfirst = " + (task.taskInfo == task.getTask().getTaskInfo(0)));
            Log.d( "AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
        }

        // If the task was cancelled or paused meanwhile, nothing else happens and the data stays
        // in targetFile.
        task.downloadOperation = null;

        if ( !task.isCancelled() && !task.isPaused() ) {
            if ( result ) {
                task.taskInfo.setStatus(0);

                cloud.dispatchRangeProgress(
                        task.taskInfo,
                        task.taskInfo.totalSize,
                        task.taskInfo.totalSize);

                File dstPath = new File(task.taskInfo.getDstPath());
                String local_folder = dstPath.getParent();
                File dstFilePath = new File(local_folder);
                if(!dstFilePath.exists()){
                    // The parent directory is created first so the background copy has somewhere
                    // to write.
                    dstFilePath.mkdirs();
                }
                cloud.copyFileInBackground(task, targetFile, dstPath);
            }
            else {
                //error handling
                if (cloud.toRemoveState(errorCode) == 0) {
                    task.taskInfo.setStatus(0);
                    task.taskInfo.setRetryCount(errorCode);
                    task.taskInfo.setTag(errorMessage);
                    task.setStatus(6, true);
                    boolean isSuccess = new File(task.taskInfo.getCacheDir()).delete();
                    if(AuCloud.DEBUG_LOG)
                        Log.d("AuCloud.java", "isSuccess:"+isSuccess);

                    cloud.removeGroup(task.getTask());
                }
                else if (cloud.toRemoveState(errorCode) == 2) {
                    task.taskInfo.setStatus(0);
                    task.taskInfo.setRetryCount(errorCode);
                    task.taskInfo.setTag(errorMessage);
                    task.setStatus(6, true);
                    cloud.removeGroup(task.getTask());
                }
                else {
                    // Other values count as retryable. While the network is up and the counter is
                    // at most 100, state 6 is set silently and cloud.deleteFile gets the current
                    // task's id. Otherwise the task fails with a notification, for example on the
                    // 101st failure or on any failure while offline.
                    task.taskInfo.setStatus(task.taskInfo.status + 1);

                    if(AuCloud.DEBUG_LOG)
                        Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.status +
                                " mCurTask.taskInfo.taskId:" + cloud.currentTask.taskInfo.taskId);

                    if (cloud.isNetworkConnected(task.context) && (task.taskInfo.status <= 100)) {
                        task.setStatus(6, false);
                        cloud.deleteFile(cloud.currentTask.taskInfo.taskId);
                    }
                    else {
                        task.taskInfo.setStatus(0);
                        task.taskInfo.setRetryCount(errorCode);
                        task.taskInfo.setTag(errorMessage);
                        task.setStatus(6, true);
                    }
                }
            }
        }
    }
}
