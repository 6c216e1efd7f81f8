/*
 * Builds a download group on the AsyncTask worker thread and hands it to the drive's queues on the
 * main thread. download restores a Live Connect session from the tokens in args and expands the
 * requested remote files into per-file task infos under the local destination folder. It rejects
 * any entry whose path would leave that folder, then saves the group and its tasks to the
 * database. onDownloadResult reports errors, cleans up groups whose account was removed or whose
 * message id was cancelled, or queues the group and starts it when its queue was empty. errorCode
 * and errorMessage carry failures between the two.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.skydrive.SkyDriveService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class SkyDriveDownloadTask extends AsyncTask {
    private int errorCode;
    private String errorMessage;
    /**
     * The request's message id, matched against the drive's cancelled ids before and after the
     * expansion and again in onDownloadResult.
     */
    private volatile String msgId;
    final Context context;
    final Object[] args;
    final String path;
    final Messenger messenger;
    final MsgObj msgObj;
    final SkyDrive drive;

    SkyDriveDownloadTask(final SkyDrive drive, final MsgObj msgObj, final Context context, final Object[] args, final String path, final Messenger messenger) {
        this.drive = drive;
        this.msgObj = msgObj;
        this.context = context;
        this.args = args;
        this.path = path;
        this.messenger = messenger;
    }

    /**
     * Returns the saved group, or null after a cancellation, after an error recorded in errorCode
     * and errorMessage, or when the expansion yields no files.
     */
    protected SkyDriveTask download(final Void... params) {
        // check if the msgId been canceled
        this.msgId = this.msgObj.getMsgId();
        if (this.msgId != null && this.msgId.length() > 0 && this.drive.cancelMsgIds.contains(this.msgId)) {
            Log.e("SkyDrive.java", "cancel task!!");
            return null;
        }
        // restore the live connect session from the stored tokens
        final com.microsoft.live.LiveAuthClient liveConnect = new com.microsoft.live.LiveAuthClient(this.context, "YOUR_LIVE_CLIENT_ID");
        liveConnect.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        // args must hold the access token, the expiry Date and the refresh token at indexes 0, 1
        // and 2.
        liveConnect.getSession().setAccessToken((String)this.args[0]);
        liveConnect.getSession().setExpiresIn((Date)this.args[1]);
        liveConnect.getSession().setRefreshToken((String)this.args[2]);
        final com.microsoft.live.LiveConnectSession liveSession = liveConnect.getSession();
        final com.microsoft.live.LiveConnectClient liveApiClient = new com.microsoft.live.LiveConnectClient(liveSession);

        FileObj srcFile = this.msgObj.getFileObj();
        FileObj[] srcFiles = this.msgObj.getFileObjs();
        final SkyDriveTask newGroup = new SkyDriveTask(this.drive, this.context, TaskGroup.generateId(), this.path);

        // id 放 appName, error_code 放 appType
        newGroup.setId(this.msgObj.getAppName());
        newGroup.setErrorCode(CloudServices.getServiceIdByName(this.context, this.msgObj.getAppName()));
        // The net type is stored as the status code; a value of 1 later sends the group to the
        // Wi-Fi-only queue.
        newGroup.setStatusCode(this.msgObj.getNetType());
        // The account name is kept as the remote path and is checked later by
        // isLoginAccountRemoved.
        newGroup.setRemotePath(this.msgObj.getStorageObj().getAccountName());
        newGroup.setShowNotification(this.msgObj.isShowNotification());
        // The thumbnail type is kept in the max-retries field.
        newGroup.setMaxRetries(this.msgObj.getThumbnailType());
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "download appName:" + this.msgObj.getAppName() + ", appType:"
                    + newGroup.getErrorCode() + ", isShowNotification:" + this.msgObj.isShowNotification()
                    + ", msgObj.getThumbnailType():" + this.msgObj.getThumbnailType() + ", msgObj.getNetType():"
                    + this.msgObj.getNetType());
        }
        long totalSize = 0;

        // An unwritable folder returns null with the generic error code 999, and nothing is saved.
        if (!this.drive.checkDownloadPath(srcFile.getFullPath())) {
            if (SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
            }
            this.errorCode = 999;
            this.errorMessage = "download folder is not writable";
            return null;
        }
        try {
            final ArrayList downloadUrls = this.drive.expandDownloadFiles(liveApiClient, srcFiles, newGroup);
            final Iterator<SkyDrive.SkyDriveTaskInfo> iterator = (Iterator<SkyDrive.SkyDriveTaskInfo>)downloadUrls.iterator();
            while (iterator.hasNext()) {
                final SkyDrive.SkyDriveTaskInfo taskInfo = iterator.next();
                String dstPath = taskInfo.getDstPath();
                // Each expanded dstPath is appended to the destination folder as a string, for
                // example "/sdcard/Download" plus "/a.jpg" gives "/sdcard/Download/a.jpg".
                String copyDirPath = srcFile.getFullPath() + dstPath;
                // A dstPath such as "/../x" resolves outside the folder and throws; the throw is
                // caught below as error 6007.
                if (!isInsideDir(srcFile.getFullPath(), copyDirPath)) {
                    throw new IllegalArgumentException("invalid destination path: " + dstPath);
                }
                taskInfo.setDstPath(copyDirPath);
                // Example: a destination of "/sdcard/Download/a.jpg" at 14:03:27 gives the
                // temporary file "/sdcard/Download/a.jpg_140327.tmp".
                final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                final String currentTime = sdf.format(new Date());
                // temporary file next to the destination, suffixed with the current time
                taskInfo.setCacheDir(taskInfo.dstPath + "_" + currentTime.replaceAll(":", "") + ".tmp");
                taskInfo.setMessenger(this.messenger);
                taskInfo.setFileObj(srcFile);
                taskInfo.setFileObjs(srcFiles);
                // Task infos carry the request's message id as their group id, not the generated
                // group id.
                taskInfo.setGroupId(this.msgId);
                taskInfo.setMsgObj(this.msgObj);
                newGroup.addTaskInfo(taskInfo);
                // The group's total size is the sum of the expanded files' sizes.
                totalSize += taskInfo.getTotalSize();
            }
        }
        catch (com.microsoft.live.LiveOperationException e) {
            Log.e("SkyDrive.java", e.toString());
            this.errorMessage = e.getMessage();
            try {
                // The exception message is parsed as JSON. When it has an "error" object, its code
                // is mapped through transformErrorCode and its message replaces the raw text.
                // Without that object errorCode keeps its current value, and an unparsable message
                // sets 206.
                final JSONObject jo = new JSONObject(e.getMessage());
                if (jo.has("error")) {
                    JSONObject error = jo.optJSONObject("error");
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "download error:" + error);
                    }
                    if (error != null) {
                        this.errorMessage = error.optString("message");
                        String code = error.optString("code");
                        if (SkyDrive.debugEnabled) {
                            Log.d("SkyDrive.java", "download code:" + code + " message:" + this.errorMessage);
                        }
                        this.errorCode = this.drive.transformErrorCode(code);
                    }
                    else if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "download error == null");
                    }
                }
            }
            catch (Exception parseException) {
                this.errorCode = 206;
            }
            return null;
        }
        catch (IOException e) {
            Log.e("SkyDrive.java", e.toString());
            this.errorCode = 206;
            this.errorMessage = e.getMessage();
            return null;
        }
        catch (JSONException e) {
            Log.e("SkyDrive.java", e.toString());
            this.errorCode = 206;
            this.errorMessage = e.getMessage();
            return null;
        }
        catch (IllegalArgumentException e) {
            Log.e("SkyDrive.java", e.toString());
            // Reached by the destination path check above.
            this.errorCode = 6007;
            this.errorMessage = e.getMessage();
            return null;
        }
        catch (Exception e) {
            Log.e("SkyDrive.java", e.toString());
            this.errorCode = 999;
            this.errorMessage = e.getMessage();
            return null;
        }

        Log.d("SkyDrive.java", "download(), newGroup.getCount() = " + newGroup.getTaskCount());
        // Check cancel or not
        if (this.msgId != null && this.msgId.length() > 0 && this.drive.cancelMsgIds.contains(this.msgId)) {
            Log.e("SkyDrive.java", "11 cancel task!!");
            return null;
        }

        if (newGroup.getTaskCount() > 0) {
            // check if external sdcard is Removed
            if (this.drive.isExternalSdcardRemoved(this.context, newGroup.getTaskInfo(0).dstPath)) {
                Log.e("SkyDrive.java", "download, external sdcard is Removed!");
                this.errorCode = 999;
                this.errorMessage = "external sdcard is removed";
                return null;
            }

            newGroup.resetIndex();
            newGroup.setTotalSize(totalSize);
            // The group row is written before its task rows, and the group is returned only after
            // both writes.
            this.drive.writeGroupToDB(newGroup);
            this.drive.writeTaskToDB(newGroup);
            return newGroup;
        }
        // An expansion with no files returns null without setting an error, so onDownloadResult
        // reports errorCode 0 and a null message.
        return null;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended to the base so that base "/a/b" accepts "/a/b/c" but not "/a/bc", and
     * the base itself also counts as inside. getCanonicalPath may throw IOException, which
     * download reports as 206.
     */
    private static boolean isInsideDir(final String baseDir, final String path) throws IOException {
        final String base = new File(baseDir).getCanonicalPath();
        final String target = new File(path).getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Runs on the main thread with the result of download.
     */
    protected void onDownloadResult(final SkyDriveTask groupFinal) {
        if (groupFinal == null) {
            // Both branches clear a cancelled message id and report errorCode and errorMessage
            // with the value 0, where the upload task passes 1; they differ only in the debug log.
            if (this.drive.mapErrorCodeToState(this.errorCode) == 2) {
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                }
                if (this.msgId != null && this.msgId.length() > 0 && this.drive.cancelMsgIds.contains(this.msgId)) {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "onPostExecute cancel msgId:" + this.msgId);
                    }
                    this.drive.cancelMsgIds.remove(this.msgId);
                }
                this.drive.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, this.errorCode, this.errorMessage);
            }
            else {
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "download, result is null");
                }
                if (this.msgId != null && this.msgId.length() > 0 && this.drive.cancelMsgIds.contains(this.msgId)) {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "onPostExecute cancel msgId:" + this.msgId);
                    }
                    this.drive.cancelMsgIds.remove(this.msgId);
                }
                this.drive.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, this.errorCode, this.errorMessage);
            }
            return;
        }
        // The account check comes first, so a removed account is reported as 999 even if the
        // message id was also cancelled; the database cleanup runs on the group executor, off the
        // main thread.
        if (this.drive.isLoginAccountRemoved(groupFinal.getContext(), groupFinal.getRemotePath())) {
            this.drive.groupExecutor.execute((Runnable) new AccountRemovedCleanup(this, groupFinal));
            this.drive.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, 999, "account is removed");
            return;
        }
        if (this.msgId != null && this.msgId.length() > 0 && this.drive.cancelMsgIds.contains(this.msgId)) {
            if (SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java", "onPostExecute cancel task!!");
            }
            this.drive.cancelMsgIds.remove(this.msgId);
            // download already saved the group, so a cancellation seen now must also remove it
            // from the database and the task list.
            this.drive.groupExecutor.execute((Runnable) new CancelledDownloadCleanup(this, groupFinal));
            this.drive.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, this.errorCode, this.errorMessage);
            return;
        }

        // Queue sizes are read before the group is added, so they tell whether each queue was
        // empty beforehand.
        final boolean bShouldRun = this.drive.taskInfoGroups.size() == 0;
        final boolean bShouldRun_onlyWifi = this.drive.onlyWifiGroups.size() == 0;
        Log.d("SkyDrive.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
        if (groupFinal.getStatusCode() == 1) {
            this.drive.onlyWifiGroups.add(groupFinal);
        }
        else {
            this.drive.taskInfoGroups.add(groupFinal);
        }
        // Starts the group only if the regular queue was empty and now holds it. For example, with
        // both queues empty and status code 0 the group runs at once; with status code 1 the next
        // branch applies instead.
        if (bShouldRun && this.drive.taskInfoGroups.size() > 0) {
            this.drive.currentTask = new SkyDriveIOTask(this.drive, this.context, (SkyDrive.SkyDriveTaskInfo) groupFinal.getCurrentTask());
            Log.d("SkyDrive.java", "download !mCurTask.isPause():" + (!this.drive.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.drive.currentTask.taskInfo.fileName);
            if (!this.drive.currentTask.isPaused()) {
                this.drive.executeDownloadTask(this.drive.currentTask);
            }
            else {
                // A paused task is given status 3 instead of being started.
                this.drive.currentTask.setStatus(3, true);
            }
        }
        else if (bShouldRun && bShouldRun_onlyWifi && this.drive.onlyWifiGroups.size() > 0) {
            this.drive.currentTask = new SkyDriveIOTask(this.drive, this.context, (SkyDrive.SkyDriveTaskInfo) groupFinal.getCurrentTask());
            Log.d("SkyDrive.java", "download !mCurTask.isPause():" + (!this.drive.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.drive.currentTask.taskInfo.fileName);
            if (!this.drive.currentTask.isPaused()) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    this.drive.executeDownloadTask(this.drive.currentTask);
                }
                else {
                    DownloadAndUploadManager.getInstance().showNoWifiToast();
                }
            }
            else {
                this.drive.currentTask.setStatus(3, true);
            }
        }
        else {
            // Otherwise the group waits in its queue. Its current task is reported with status 7,
            // a finished current task is handed to executeTask with true, and a current task in
            // state 3 has that state reported again.
            Log.d("SkyDrive.java", "download add new task");
            this.drive.dispatchStatus((SkyDrive.SkyDriveTaskInfo) groupFinal.getCurrentTask(), 7);
            if (this.drive.currentTask != null && this.drive.currentTask.taskInfo.isFinished()) {
                this.drive.executeTask(this.drive.currentTask, true);
            }
            else if (this.drive.currentTask != null && this.drive.currentTask.taskInfo.state == 3) {
                this.drive.currentTask.setStatus(3, true);
            }
        }
    }

    @Override
    protected Object doInBackground(final Object[] array) {
        // Runs on the AsyncTask worker thread.
        return this.download((Void[]) array);
    }

    @Override
    protected void onPostExecute(final Object groupFinal) {
        this.onDownloadResult((SkyDriveTask) groupFinal);
    }
}
