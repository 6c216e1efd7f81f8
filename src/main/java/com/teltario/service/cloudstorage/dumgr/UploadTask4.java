/*
 * Uploads one local file or folder into a Drive parent folder for a DriveIOTask, then settles that
 * task. On the worker thread, upload checks free quota, then creates a folder, creates an empty
 * file, or sends the bytes. The bytes go either as a new resumable upload, through a client that
 * records the session URL, or as a continuation of a saved session from the saved offset. Progress
 * flows from UploadProgressListener2 through publishUploadProgress into handleProgress on the main
 * thread. handleResult then marks success, retries, or drops the group according to errorCode.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.googleDrive.FileTreeBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class UploadTask4 extends AsyncTask<Void, Long, Boolean> {
    final File file;
    final DriveIOTask task;
    final GoogleDrive drive;
    final String remotePath;
    /**
     * "1" makes upload delete the uploaded local file and the recorded local folders afterwards;
     * any other value keeps them.
     */
    String deleteLocalFlag = "0";
    /**
     * Drive id of the created item, set on the worker thread and stored as the task's remote path
     * by handleResult on success.
     */
    private volatile String fileId;
    /**
     * Built from the task key in the constructor; only its name is passed to createDriveService.
     */
    Account account;
    private volatile int errorCode;
    private volatile String errorMessage;
    private long uploadedBytes = 0; // current progress in bytes
    private long reportedBytes = 0; // last reported progress in bytes

    UploadTask4(GoogleDrive drive, DriveIOTask task, File file, String remotePath) {
        this.drive = drive;
        this.task = task;
        this.file = file;
        this.remotePath = remotePath;
        account = new Account(task.getTaskKey(), "com.google");
    }

    // lets the upload progress listener publish progress on this task
    void publishUploadProgress(Long... values) {
        // publishProgress is protected in AsyncTask, so the listener, a separate class, reaches it
        // through this wrapper; the values are uploaded bytes, then total bytes.
        publishProgress(values);
    }

    /**
     * The account's Drive client, which also keeps the session URL that a new upload's initiation
     * answers (its Location) as the task's upload URL.
     */
    private com.google.api.services.drive.Drive sessionKeeping(com.google.api.services.drive.Drive drive) {
        // Reuses the original client's request initializer so that requests from the new client
        // get the same setup; a null initializer is skipped.
        final com.google.api.client.http.HttpRequestInitializer credential = drive.getRequestFactory().getInitializer();
        // Same transport, JSON factory and root URL as the original client; only the response
        // interceptor is added per request.
        return new com.google.api.services.drive.Drive.Builder(drive.getRequestFactory().getTransport(), drive.getJsonFactory(), request -> {
            if (credential != null) credential.initialize(request);
            request.setResponseInterceptor(response -> {
                // Any response that carries a Location header overwrites uploadUrl; for a
                // resumable insert, the initiation response carries the session URL there.
                if (response.getHeaders().getLocation() != null) task.taskInfo.uploadUrl = response.getHeaders().getLocation();
            });
        }).setRootUrl(drive.getRootUrl()).build();
    }

    /**
     * Does all network work on the worker thread. Each caught failure sets errorCode and
     * errorMessage and returns false, which handleResult maps to a retry or a removal.
     */
    protected Boolean upload(Void... params) {
        com.google.api.services.drive.Drive.Files.Insert request = null;
        List<File> folders = new ArrayList<File>();
        boolean result = true;
        try {
            com.google.api.services.drive.Drive drive = this.drive.createDriveService(task.context, account.name);
            if (drive != null) {
                // Check quota and upload task size
                com.google.api.services.drive.model.About quota = drive.about().get().execute();
                long quotaLimit = quota.getQuotaBytesTotal();
                long quotaUsed = quota.getQuotaBytesUsed();
                if (GoogleDrive.debugLog) Log.d("GoogleDrive.java", "quota:" + quotaLimit + " used:" + quotaUsed);
                // Compares the bytes still to send with the free quota. Example: total 10 MB with
                // 4 MB transferred needs 6 MB; with a 15 MB limit and 10 MB used only 5 MB are
                // free, so the upload stops with code 3. Folders go through this check too.
                if (task.taskInfo.totalSize - task.taskInfo.transferred > quotaLimit - quotaUsed) {
                    Log.e("GoogleDrive.java", "executeUploadTask resume insufficient storage");
                    errorCode = 3;
                    errorMessage = "insufficient storage";
                    return false;
                }
                String mimeType = null;
                if (file.isDirectory()) {
                    mimeType = "application/vnd.google-apps.folder";
                } else
                    mimeType = FileUtils.getMimeType(file);


                com.google.api.services.drive.model.File insertFile = new com.google.api.services.drive.model.File();
                insertFile.setTitle(file.getName());

                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "mimeType:" + mimeType + " Name: " + file.getName() + " desPath:" + remotePath);
                // remotePath is used as the parent folder's Drive id, not as a path.
                insertFile.setParents(Arrays.asList(new com.google.api.services.drive.model.ParentReference().setId(remotePath)));

                if (file.isDirectory()) {
                    if (GoogleDrive.debugLog)
                        Log.d("GoogleDrive.java", "file is directory: " + file.getName());
                    insertFile.setMimeType(mimeType);
                    com.google.api.services.drive.model.File insertFolder = null;
                    Exception exception = null;
                    try {
                        // Folder creation is a metadata-only insert; an exception is kept here and
                        // rethrown below so the outer catch clauses map it.
                        insertFolder = drive.files().insert(insertFile).execute();
                    } catch (Exception e) {
                        exception = e;
                    }
                    if (insertFolder != null && exception == null) {
                        if (GoogleDrive.debugLog)
                            Log.d("GoogleDrive.java", "insertFile isdir: " + FileTreeBuilder.isFolder(insertFolder) + " insertFile.getId():" + insertFolder.getId());
                        fileId = insertFolder.getId();
                        // Recorded so the local folder can be deleted afterwards when
                        // deleteLocalFlag is "1".
                        folders.add(file);
                    } else {
                        // fail to create folder
                        Log.e("GoogleDrive.java", "uploadOperation - insert folder error: " + file.getPath());
                        throw exception;
                    }
                } else if (task.taskInfo.totalSize == 0) { // file size equals to 0
                    if (GoogleDrive.debugLog)
                        Log.d("GoogleDrive.java", "task.taskInfo.size == 0 file: " + file.getName());
                    insertFile.setMimeType(mimeType);
                    insertFile.setFileSize(file.length());
                    try {
                        com.google.api.services.drive.model.File insertFolder = drive.files().insert(insertFile).execute();
                        if (insertFolder != null) {
                            if (GoogleDrive.debugLog)
                                Log.d("GoogleDrive.java", "insertFile insertFile.getId():" + insertFolder.getId());
                            fileId = insertFolder.getId();
                            folders.add(file);
                        }
                    } catch (Exception e) {
                        Log.e("GoogleDrive.java", "task.taskInfo.size == 0 exception");
                        // Any failure here is rethrown as a plain Exception, so it is reported
                        // with code 999 even when it came from I/O.
                        throw new Exception("uploadOperation - insert folder error: " + file.getPath());
                    }
                } else {
                    if (GoogleDrive.debugLog)
                        Log.d("GoogleDrive.java", "task.taskInfo.transferred == " + task.taskInfo.transferred + "file: " + file.getName());
                    // Opened before the try so the finally block closes it on every exit from the
                    // byte upload.
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    try {
                    // A resumed upload's stream starts at the saved offset; otherwise bytes already
                    // sent would be sent again.
                    boolean resume = task.taskInfo.uploadUrl != null && task.taskInfo.transferred > 0;
                    if (resume) bis.skip(task.taskInfo.transferred);
                    com.google.api.client.http.InputStreamContent mediaContent = new com.google.api.client.http.InputStreamContent(mimeType, bis);
                    // The length is what remains after the skip. Example: a 1000-byte file resumed
                    // at 400 sends 600 bytes.
                    mediaContent.setLength(file.length() - (resume ? task.taskInfo.transferred : 0));

                    com.google.api.services.drive.model.File insertFolder;
                    if (resume) {
                        // The saved session URL and offset let a paused or failed upload continue:
                        // the rest of the file goes to the session, its range in Content-Range.
                        com.google.api.client.http.HttpRequest put = drive.getRequestFactory().buildPutRequest(
                                new com.google.api.client.http.GenericUrl(task.taskInfo.uploadUrl), mediaContent);
                        // The same example gives "bytes 400-999/1000": the first and last byte
                        // offsets, inclusive, then the full length.
                        put.getHeaders().setContentRange("bytes " + task.taskInfo.transferred + "-" + (file.length() - 1) + "/" + file.length());
                        // The object parser lets the session's final response be parsed into a
                        // Drive File, from which the id is taken.
                        put.setParser(drive.getObjectParser());
                        insertFolder = put.execute().parseAs(com.google.api.services.drive.model.File.class);
                    } else {
                        // A fresh upload goes through sessionKeeping so the initiation's Location
                        // is saved as uploadUrl, letting a later attempt take the resume branch.
                        request = sessionKeeping(drive).files().insert(insertFile, mediaContent);
                        com.google.api.client.googleapis.media.MediaHttpUploader uploader = request.getMediaHttpUploader();
                        uploader.setProgressListener(new UploadProgressListener2(this));
                        // 1 MiB chunks, four times the uploader's 256 KiB unit. Each chunk
                        // triggers a MEDIA_IN_PROGRESS callback, which is also where cancellation
                        // is checked.
                        uploader.setChunkSize(1024 * 1024);
                        insertFolder = request.execute();
                    }
                    double progress = 0.0 + file.length();
                    fileId = insertFolder.getId();
                    } finally {
                        bis.close();
                    }
                    if (GoogleDrive.debugLog) Log.d("GoogleDrive.java", "folderId:" + fileId);
                    // The local file is deleted only after the upload has returned; a failed
                    // delete turns the whole upload into an error.
                    if ("1".equals(deleteLocalFlag)) {
                        if (!file.delete()) {
                            throw new Exception("copyFilesToRemote - delete local file error: " + file.getPath());
                        }
                    }
                }

                // delete local folder(s)
                if ("1".equals(deleteLocalFlag)) {
                    for (int i = folders.size() - 1; i >= 0; i--) {  // Delete empty folders bottom up
                        if (folders.get(i).exists()) {
                            if (!folders.get(i).delete()) {
                                // fail to delete folder
                                throw new Exception("copyFilesToRemote - delete local folder error: " + folders.get(i).getPath());
                            }
                        }
                    }
                }
            }
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
            Log.e("GoogleDrive.java", e.toString());
            // Both auth exceptions and GoogleJsonResponseException extend IOException, so they sit
            // before its clause; placed after it they would be unreachable and the code would not
            // compile.
            errorCode = 2;
            errorMessage = e.getMessage();
            result = false;
        } catch (com.google.android.gms.auth.GoogleAuthException e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 2;
            errorMessage = e.getMessage();
            result = false;
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            Log.e("GoogleDrive.java", e.toString());
            // The local Drive client is scoped to the try block, so drive here is the GoogleDrive
            // field.
            errorCode = drive.mapExceptionToErrorCode(e);
            errorMessage = e.getMessage();
            result = false;
        } catch (OperationCanceledException e) {
            Log.e("GoogleDrive.java", e.toString());
            // Account-manager cancellation and authenticator failures share code 206 with I/O
            // errors, including the "cancelled" IOException thrown by the progress listener.
            errorCode = 206;
            errorMessage = e.getMessage();
            result = false;
        } catch (AuthenticatorException e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 206;
            errorMessage = e.getMessage();
            result = false;
        } catch (IOException e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 206;
            errorMessage = e.getMessage();
            result = false;
        } catch (Exception e) {
            Log.e("GoogleDrive.java", e.toString());
            // Everything else, such as the rethrown folder or delete errors, maps to 999.
            errorCode = 999;
            errorMessage = e.getMessage();
            result = false;
        }
        return result;
    }

    // automatically done on worker thread (separate from UI thread)
    @Override
    protected Boolean doInBackground(Void... params) {
        return upload(params);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        handleProgress(progress);
    }

    /**
     * progress[0] is uploaded bytes and progress[1] is total bytes. Updates are ignored while the task is
     * cancelled or paused.
     */
    protected void handleProgress(Long... progress) {
        if (!task.isCancelled() && !task.isPaused()) {
            // Also stored in taskInfo.transferred, which the quota check and the resume offset
            // read on the next attempt.
            uploadedBytes = (long) progress[0];
            task.taskInfo.transferred = uploadedBytes;
            // report progress if at least 1% has been transferred or if more than 512k have been transferred
            if (((uploadedBytes - reportedBytes) > (progress[1] * 0.01)) || ((uploadedBytes - reportedBytes) > 512 * 1024)) {
                // Example: with 1 MiB chunks and a 10 MiB file, 1% is about 104,858 bytes, so each
                // chunk is reported. For a 1 GiB file, 1% is about 10.7 MB, so the 512 KiB rule
                // fires first and each chunk is still reported.
                drive.dispatchRangeProgress(task.taskInfo, progress[1], uploadedBytes);
                reportedBytes = uploadedBytes;
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    protected void handleResult(Boolean result) {
        if (GoogleDrive.debugLog) {
            Log.d("GoogleDrive.java", "----- [uploadOperation] onPostExecute start ------");
            Log.d("GoogleDrive.java", "  result = " + result);
            Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getState());
            Log.d("GoogleDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
            Log.d("GoogleDrive.java", "  errorCode   = " + errorCode);
            Log.d("GoogleDrive.java", "  errorString = " + errorMessage);
            Log.d("GoogleDrive.java", "----- [uploadOperation] onPostExecute end ------");
        }
        // Cleared before the early return, so the DriveIOTask drops its reference to this
        // operation in every case, cancelled or paused included.
        task.uploadOperation = null;
        // Cancel and pause leave the task state to whoever set it; no success or retry logic runs.
        if (task.isCancelled() || task.isPaused()) return;
        if (result) {
            // taskInfo.status serves as the failure counter of the retry branch below, so success
            // resets it.
            task.taskInfo.setStatus(0);
            task.taskInfo.setRemotePath(fileId);
            // Reports completion explicitly, because the last chunk's gain may fall under both
            // reporting thresholds.
            drive.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
            task.setStatus(5, true);
            if (task.taskInfo.isShowNotification()) drive.updateDirectory(task, fileId);
            drive.retryOrNextTask(task);
        } else {
            // getRemovalByErrorCode results 0 and 2 both record the error through setRetryCount
            // and setTag, mark the task with status 6 and pass its group to
            // removeGroupAndStartNext; any other result leads to the retry branch.
            if (drive.getRemovalByErrorCode(errorCode) == 0) {
                task.taskInfo.setStatus(0);
                task.taskInfo.setRetryCount(errorCode);
                task.taskInfo.setTag(errorMessage);
                task.setStatus(6, true);
                drive.removeGroupAndStartNext(task.getTask());
            } else if (drive.getRemovalByErrorCode(errorCode) == 2) {
                task.taskInfo.setStatus(0);
                task.taskInfo.setRetryCount(errorCode);
                task.taskInfo.setTag(errorMessage);
                task.setStatus(6, true);
                drive.removeGroupAndStartNext(task.getTask());
            } else {
                // Counts failed attempts. While the network is up and the count is at most 100,
                // the task gets setStatus(6, false) and deleteFile is called with the current
                // task's id. Example: the 101st consecutive failure gives 101, so the error is
                // recorded and setStatus(6, true) is applied instead.
                task.taskInfo.setStatus(task.taskInfo.status + 1);
                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "uploadOperation tryCounter:" + task.taskInfo.status + " mCurTask.taskInfo.taskId:" + drive.currentTask.taskInfo.taskId);

                if (drive.isNetworkConnected(task.context) && task.taskInfo.status <= 100) {
                    task.setStatus(6, false);
                    drive.deleteFile(drive.currentTask.taskInfo.taskId);
                } else {
                    task.taskInfo.setStatus(0);
                    task.taskInfo.setRetryCount(errorCode);
                    task.taskInfo.setTag(errorMessage);
                    task.setStatus(6, true);
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Android calls this instead of onPostExecute after a cancel, so handleResult does not
        // run; the failure counter is reset here.
        Log.d("GoogleDrive.java", "uploadOperation onCancelled");
        task.taskInfo.setStatus(0);
        super.onCancelled();
    }
}
