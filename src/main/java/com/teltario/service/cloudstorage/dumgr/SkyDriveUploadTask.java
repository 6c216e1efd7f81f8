/*
 * Builds an upload group from local files on the AsyncTask worker thread and queues it on the main
 * thread. upload resolves the remote target folder id, expands the selected local files, and
 * creates one task info per entry. It gives the remote folder as destination only to top-level
 * entries and saves the group and its tasks to the database. onUploadResult reports a missing
 * group and removes groups whose account is gone. Otherwise it queues the group and starts it when
 * its queue was empty, following the same rules as the download task.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;

class SkyDriveUploadTask extends AsyncTask {
    final Context context;
    final String path;
    final Messenger messenger;
    final MsgObj msgObj;
    final SkyDrive drive;

    SkyDriveUploadTask(final SkyDrive drive, final MsgObj msgObj, final Context context, final String path, final Messenger messenger) {
        this.drive = drive;
        this.msgObj = msgObj;
        this.context = context;
        this.path = path;
        this.messenger = messenger;
    }

    /**
     * Returns the saved group, or null when the expansion is empty or the first entry's external
     * card was removed.
     */
    protected SkyDriveTask upload(final Void... params) {
        String remotePath = this.msgObj.getFileObj().getFileId();
        // The target folder's id: "root" is mapped to the SkyDrive path "me/skydrive"; any other
        // id is passed through as given.
        if ("root".equals(remotePath)) {
            remotePath = "me/skydrive";
        }

        final SkyDriveTask newGroup = new SkyDriveTask(this.drive, this.context, TaskGroup.generateId(), this.path);

        // id 放 appName, error_code 放 appType
        newGroup.setId(this.msgObj.getAppName());
        newGroup.setErrorCode(CloudServices.getServiceIdByName(this.context, this.msgObj.getAppName()));
        newGroup.setStatusCode(this.msgObj.getNetType());
        newGroup.setRemotePath(this.msgObj.getStorageObj().getAccountName());
        newGroup.setShowNotification(this.msgObj.isShowNotification());
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "upload appName:" + this.msgObj.getAppName() + ", appType:" + newGroup.getErrorCode() + ", isShowNotification:" + this.msgObj.isShowNotification() + ", msgObj.getNetType():" + this.msgObj.getNetType());
        }
        final FileObj[] fileObjs = this.msgObj.getFileObjs();
        final FileObj dstfile = this.msgObj.getFileObj();
        // The request's recursive flag is passed to the expansion, which also supplies the group's
        // total size.
        ExpandedFilesInfo efinfo = ExpandLocalFile.expandLocalFiles(fileObjs, this.msgObj.isRecursive());
        final String msgId = this.msgObj.getMsgId();
        // Entries sharing this first file's parent count as top level; an empty expansion has none.
        String fixParentPath = efinfo.files.isEmpty() ? null : efinfo.files.get(0).getParent();
        for (File file : efinfo.files) {
            final SkyDrive.SkyDriveTaskInfo taskInfo = new SkyDrive.SkyDriveTaskInfo(this.drive, 1, newGroup);
            taskInfo.setFileName(file.getName());
            taskInfo.setFilePath(file.getAbsolutePath());
            // The show-notification flag carries whether the entry is a directory.
            taskInfo.setShowNotification(file.isDirectory());
            taskInfo.setParentPath(file.getParent());
            taskInfo.setMsgObj(this.msgObj);
            taskInfo.setFileObj(dstfile);
            taskInfo.setFileObjs(fileObjs);
            taskInfo.setGroupId(msgId);
            taskInfo.setMessenger(this.messenger);

            // only top-level entries get the remote folder as destination
            if (taskInfo.getParentPath().equals(fixParentPath)) {
                taskInfo.setDstPath(remotePath);
            }
            // Each entry's size is its File.length; the group total below comes from efinfo rather
            // than from these values.
            taskInfo.setTotalSize(file.length());
            // Every upload task uses the app's cache directory as its cache dir.
            taskInfo.setCacheDir(this.context.getCacheDir().getAbsolutePath());
            newGroup.addTaskInfo(taskInfo);
        }

        if (newGroup.getTaskCount() > 0) {
            // check if external sdcard is Removed
            if (this.drive.isExternalSdcardRemoved(this.context, newGroup.getTaskInfo(0).filePath)) {
                Log.e("SkyDrive.java", "upload, external sdcard is Removed!");
                return null;
            }
            newGroup.resetIndex();
            newGroup.setTotalSize((long) efinfo.totalSize);
            this.drive.writeGroupToDB(newGroup);
            this.drive.writeTaskToDB(newGroup);
            return newGroup;
        }
        return null;
    }

    protected void onUploadResult(final SkyDriveTask groupFinal) {
        if (groupFinal == null) {
            Log.e("SkyDrive.java", "upload, result is null");
            // A null result is reported as 999 "empty group", including when the external card was
            // removed; 1 is passed here where the download task passes 0.
            this.drive.dispatchMessageWithArgs(this.msgObj, this.messenger, 1, 999, "empty group");
            return;
        }
        if (this.drive.isLoginAccountRemoved(groupFinal.getContext(), groupFinal.getRemotePath())) {
            // The database cleanup runs on the group executor, off the main thread.
            this.drive.groupExecutor.execute((Runnable) new UploadCleanup(this, groupFinal));
            this.drive.dispatchMessageWithArgs(this.msgObj, this.messenger, 1, 999, "account is removed");
            return;
        }
        // Read before the group is added, so they show whether each queue was empty beforehand.
        // The branches below follow the same rules as the download task but start the task through
        // startDownloadClient.
        final boolean bShouldRun = this.drive.taskInfoGroups.size() == 0;
        final boolean bShouldRun_onlyWifi = this.drive.onlyWifiGroups.size() == 0;
        Log.d("SkyDrive.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
        if (groupFinal.getStatusCode() == 1) {
            this.drive.onlyWifiGroups.add(groupFinal);
        }
        else {
            this.drive.taskInfoGroups.add(groupFinal);
        }
        if (bShouldRun && this.drive.taskInfoGroups.size() > 0) {
            this.drive.currentTask = new SkyDriveIOTask(this.drive, this.context, (SkyDrive.SkyDriveTaskInfo) groupFinal.getCurrentTask());
            Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + (!this.drive.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.drive.currentTask.taskInfo.fileName);
            if (!this.drive.currentTask.isPaused()) {
                this.drive.startDownloadClient(this.drive.currentTask);
            }
            else {
                this.drive.currentTask.setStatus(3, true);
            }
        }
        else if (bShouldRun && bShouldRun_onlyWifi && this.drive.onlyWifiGroups.size() > 0) {
            this.drive.currentTask = new SkyDriveIOTask(this.drive, this.context, (SkyDrive.SkyDriveTaskInfo) groupFinal.getCurrentTask());
            Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + (!this.drive.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.drive.currentTask.taskInfo.fileName);
            if (!this.drive.currentTask.isPaused()) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    this.drive.startDownloadClient(this.drive.currentTask);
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
            // Otherwise the group waits: status 7 is reported for its current task, and a finished
            // or state-3 current task is handled as in the download task.
            Log.d("SkyDrive.java", "upload add new task");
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
        return this.upload((Void[]) array);
    }

    @Override
    protected void onPostExecute(final Object groupFinal) {
        // Runs on the main thread with the result of upload.
        this.onUploadResult((SkyDriveTask) groupFinal);
    }
}
