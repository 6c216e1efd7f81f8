/*
 * Uploads one local file for an AuCloudIoTask as a multipart HTTPS POST and applies the outcome to
 * the task. On a worker thread, upload streams the request body and publishes progress after every
 * chunk. It then parses the JSON reply for the stored item's id, recording an error code and text
 * on failure. updateProgress and finishUpload run on the main thread through onProgressUpdate and
 * onPostExecute. The first throttles progress dispatches; the second sets the task's status and
 * either restarts the cloud's work or records the error and may remove the group.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import common.ssl.util.SslHelper;
import com.teltario.service.cloudstorage.api.AlbumListing;
import com.teltario.service.cloudstorage.api.ApiResponse;
import com.teltario.service.cloudstorage.api.MediaItem;

class UploadTask extends AsyncTask<Void, Long, Boolean> {
    /**
     * Set from the id of the last media item in a successful reply; finishUpload stores it as the
     * task's remote path.
     */
    private volatile String fileId;
    final AuCloud cloud;
    final AuCloudIoTask task;
    private volatile int errorCode;
    private volatile String errorString;
    /**
     * Used only by updateProgress on the main thread to throttle progress dispatches.
     */
    private long uploadedBytes = 0;
    private long lastReportedBytes = 0;

    UploadTask(AuCloud cloud, AuCloudIoTask task) {
        this.cloud = cloud;
        this.task = task;
    }

    /**
     * Returns true only when the server's reply has stat ok. Every exception path runs the shared
     * cleanup and returns false, with errorCode 206 for IOException or 999 otherwise.
     */
    protected Boolean upload(Void...params) {
        HttpsURLConnection connection = null;
        DataOutputStream dos = null;
        InputStream fileIn = null;
        InputStream responseIn = null;

        try {
            boolean result = false;

            if(cloud.DEBUG_LOG)
            {
                Log.d("AuCloud.java", "uploadOperation urlstr:" + "https://" + System.getProperty("aucloud.api.server", "au-cloud-api.auone.jp") + "/v1/service");
            }
            // The host can be overridden with the aucloud.api.server system property.
            URL url = new URL("https://" + System.getProperty("aucloud.api.server", "au-cloud-api.auone.jp") + "/v1/service");

            SSLContext sc = null;
            try {
                // Any failure to create or initialise the SSL context is rethrown as IOException,
                // so it is reported with code 206.
                sc = SSLContext.getInstance("SSL");
                sc.init(null, SslHelper.getTrustManagers(), new SecureRandom());
            } catch (Exception e) {
                throw new IOException(e);
            }

            connection = (HttpsURLConnection) url.openConnection();
            // The socket factory and hostname verifier come from SslHelper instead of the platform
            // defaults.
            connection.setSSLSocketFactory(sc.getSocketFactory());
            connection.setHostnameVerifier(SslHelper.getHostnameVerifier());

            /* set auth information */
            connection.setRequestProperty("Authorization", "Bearer " + task.getTask().getFileId());

            // Allow Inputs & Outputs
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Enable POST method
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            // This boundary must match the one written before every part below, or the server
            // cannot split the body.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "__boundary_au_smart_cloud_media_data__");
            // Chunked streaming sends the body as it is written, instead of buffering the whole
            // file to compute a Content-Length.
            connection.setChunkedStreamingMode(1024 * 1024); // 1MB block

            connection.connect();

            dos = new DataOutputStream(connection.getOutputStream());
            // Parts are written in a fixed order: method, format, media_title, then media_data
            // carrying the file bytes, and finally the closing boundary.
            dos.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");

            dos.writeBytes("Content-Disposition: form-data; name=\"method\"" + "\r\n");
            dos.writeBytes("\r\n");

            dos.write("auone.photoapi.media.upload".getBytes("utf-8"));
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");

            dos.writeBytes("Content-Disposition: form-data; name=\"format\"" + "\r\n");
            dos.writeBytes("\r\n");
            dos.write("json".getBytes("utf-8"));
            dos.writeBytes("\r\n");

            dos.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"media_title\"" + "\r\n");
            dos.writeBytes("\r\n");
            // The file name is encoded as UTF-8 bytes because writeBytes keeps only the low byte
            // of each char and would garble non-ASCII names.
            dos.write(task.taskInfo.fileName.getBytes("utf-8"));
            dos.writeBytes("\r\n");

            dos.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
            dos.write(("Content-Disposition: form-data; name=\"media_data\"" + ";filename=\"" + task.taskInfo.fileName + "\"\r\n").getBytes("utf-8"));
            dos.writeBytes("\r\n");

            // File bytes are copied in 8 KiB reads. Each read is flushed and followed by a
            // progress report of the bytes sent so far and the task's total size.
            byte[] chunk = new byte[8192];
            int bytesRead = 0;
            fileIn = new FileInputStream(task.taskInfo.filePath);

            long curPos = 0;
            while ((bytesRead = fileIn.read(chunk)) != -1) {
                dos.write(chunk, 0, bytesRead);
                curPos += bytesRead;
                dos.flush();

                // This isCancelled is the AsyncTask's own flag. A cancelled AsyncTask never calls
                // onPostExecute, so finishUpload does not run for it.
                if (isCancelled()) {
                    if(cloud.DEBUG_LOG)
                    {
                        Log.d("AuCloud.java", "upload task is cancelled!");
                    }
                    // the next read on the closed stream fails and ends the upload
                    fileIn.close();
                    dos.close();
                    continue;
                }

                publishProgress(curPos, task.taskInfo.totalSize);
            }

            // Ends the file part and closes the multipart body; the trailing dashes mark the last
            // boundary.
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "--" + "\r\n");
            fileIn.close();
            fileIn = null;

            dos.flush();
            dos.close();
            dos = null;

            // getInputStream completes the request and waits for the server's reply.
            responseIn = connection.getInputStream();
            if(cloud.DEBUG_LOG)
            {
                Log.d("AuCloud.java", "begin to analyze the response stream!");
            }

            if (responseIn != null) {
                StringBuffer sb = new StringBuffer();
                bytesRead = 0;
                byte[] data = new byte[4096];
                while ((bytesRead = responseIn.read(data)) != -1) {
                    sb.append(new String(data, 0, bytesRead));
                }

                String strResponse = sb.toString();
                if (cloud.DEBUG_LOG) {
                    Log.d("AuCloud.java", "response: " + strResponse);
                }

                // The reply is parsed as JSON. A stat other than ok leaves result false and
                // converts the server's code through transformUploadErrorCode.
                ApiResponse apiResponse = ApiResponse.fromJson(new JSONObject(strResponse));
                if (apiResponse.getStat().equals("ok")) {
                    AlbumListing auResponse = apiResponse
                            .getResponse();
                    if (cloud.DEBUG_LOG) {
                        Log.d("AuCloud.java", "auResponse: " + auResponse.toString());
                    }
                    Log.d("AuCloud.java", "media account: " + auResponse.getMediaCount());
                    MediaItem[] items = auResponse.getMedia();
                    // If several items come back, fileId ends up holding the last one's id.
                    if (items != null && items.length > 0) {
                        for (int i = 0; i < items.length; i++) {
                            String fileName = items[i].getTitle();
                            fileId = items[i].getId();
                            Log.d("AuCloud.java", "fileName:" + fileName + ", fileId:" + fileId);
                        }
                    }
                    // Resources closed here are set to null so the finally block does not close
                    // them again.
                    responseIn.close();
                    responseIn = null;
                    connection.disconnect();
                    connection = null;
                    result = true;
                } else {
                    Log.e("AuCloud.java", "stat is not ok");
                    errorCode = apiResponse.getCode();
                    String errorMessage = apiResponse.getMessage();
                    Log.e("AuCloud.java", "errorCode:" + errorCode + ", errorString:" + errorMessage);
                    errorCode = cloud.transformUploadErrorCode(errorCode);
                }
            } else {
                Log.e("AuCloud.java", "in is null");
            }
            return result;
        } catch (IOException e) {
            Log.e("AuCloud.java", "upload IOException");
            errorCode = 206;
            errorString = e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("AuCloud.java", "upload Exception");
            errorCode = 999;
            errorString = e.getMessage();
            e.printStackTrace();
        } finally {

            // Each resource is closed in its own try, so one failing close does not skip the
            // others. After a success, only the references still non-null are touched.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
            }
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fileIn != null) {
                    fileIn.close();
                }
            } catch (Exception e) {
            }
            try {
                if (responseIn != null) {
                    responseIn.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Runs on the main thread with upload's result. It first clears the task's uploadOperation
     * reference, then stops there if the task is cancelled or paused.
     */
    protected void finishUpload(Boolean result) {
        if(cloud.DEBUG_LOG)
        {
            Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute start ------");
            Log.d("AuCloud.java", "  result:" + result);
            Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getState());
            Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
            Log.d("AuCloud.java", "  errorCode   = " + errorCode);
            Log.d("AuCloud.java", "  errorString = " + errorString);
            Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute end ------");
        }
        task.uploadOperation = null;

        if (task.isCancelled()) {
            return;
        }

        if(task.isPaused())
        {
            return;
        }

        // On success, the task's remote path becomes the returned item id and progress is reported
        // at the full size. Status becomes 5, the directory is updated only when notifications are
        // shown, and restartTask resumes the cloud's work.
        if (result) {
            task.taskInfo.setRemotePath(fileId);
            cloud.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
            task.setStatus(5, true);

            if (task.taskInfo.isShowNotification()) {
                cloud.updateDirectory(task, fileId);
            }

            cloud.restartTask(task);
        } else { // fail
            // On failure, the error code is kept in the retry count, the text in the tag, and
            // status becomes 6. The group is removed only when toRemoveState returns 0 or 2; any
            // other value keeps it.
            if (cloud.toRemoveState(errorCode) == 0) {
                task.taskInfo.setRetryCount(errorCode);
                task.taskInfo.setTag(errorString);
                task.setStatus(6, true);
                cloud.removeGroup(task.getTask());
            } else if (cloud.toRemoveState(errorCode) == 2) {
                task.taskInfo.setRetryCount(errorCode);
                task.taskInfo.setTag(errorString);
                task.setStatus(6, true);
                cloud.removeGroup(task.getTask());
            } else {
                task.taskInfo.setRetryCount(errorCode);
                task.taskInfo.setTag(errorString);
                task.setStatus(6, true);
            }
        }
    }

    /**
     * Runs on the main thread with (bytes sent, total size) from publishProgress and stores the
     * sent count on the task info.
     */
    protected void updateProgress(Long...values) {
        if(task.isCancelled())
        {
            return;
        }

        if(task.isPaused())
        {
            return;
        }

        uploadedBytes = values[0];
        task.taskInfo.transferred = uploadedBytes;

        // A dispatch happens once the unreported amount exceeds 1% of the total or 512 KiB,
        // whichever is smaller. For a 10 MiB file, 1% is 104,857.6 bytes, so with 8 KiB chunks a
        // report goes out every 13 chunks (106,496 bytes). For a 100 MiB file, the 512 KiB limit
        // applies instead. A total of 0 reports every chunk.
        if ((uploadedBytes - lastReportedBytes) > (values[1] * 0.01) || ((uploadedBytes - lastReportedBytes) > 512 * 1024)) {
            cloud.dispatchRangeProgress(task.taskInfo, values[1], uploadedBytes);
            lastReportedBytes = uploadedBytes;
        }
    }

    /**
     * AsyncTask calls this on a worker thread.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return upload(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishUpload(result);
    }

    /**
     * Receives publishProgress values on the main thread.
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        updateProgress(values);
    }
}
