/*
 * Builds an upload group from a MsgObj request and hands it to the drive's queues. doInBackground
 * creates one GoogleDriveTaskInfo per collected file, sets the destination only for top-level
 * entries, and writes the group and its tasks to the database, returning null for an empty
 * selection or a removed external card. onPostExecute runs on the main thread: it reports failures
 * through dispatchMessageWithArgs, cleans up groups whose account is gone, or adds the group to
 * taskGroups or wifiOnlyGroups and starts it when nothing was queued before.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileSelection;
import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;

class UploadTask3 extends AsyncTask<Void, Void, DriveFileTask> {
    private static final String TAG = "GoogleDrive.java";
    final GoogleDrive drive;
    final Context context;
    final String appPath;
    final MsgObj msgObj;
    final Messenger messenger;

    UploadTask3(GoogleDrive drive, Context context, String appPath, MsgObj msgObj, Messenger messenger) {
        this.drive = drive;
        this.context = context;
        this.appPath = appPath;
        this.msgObj = msgObj;
        this.messenger = messenger;
    }

    @Override
    protected DriveFileTask doInBackground(Void... params) {
        DriveFileTask uploadGroup = null;
        MsgObj.FileObj fileObj;

        // The group's fields carry request data: id holds the app name, error code the service id,
        // status code the net type, remote path the account name.
        uploadGroup = new DriveFileTask(drive, context, TaskGroup.generateId(), appPath);
        uploadGroup.setId(msgObj.getAppName());
        int appType = CloudServices.getServiceIdByName(context, msgObj.getAppName());
        uploadGroup.setErrorCode(appType);
        uploadGroup.setStatusCode(msgObj.getNetType());
        String remotePath = msgObj.getStorageObj().getAccountName();
        uploadGroup.setRemotePath(remotePath);
        uploadGroup.setShowNotification(msgObj.isShowNotification());

        if (GoogleDrive.debugLog) Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + uploadGroup.getErrorCode() +
                ", isShowNotification:" + msgObj.isShowNotification() + ", msgObj.getNetType():" + msgObj.getNetType());

        MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();
        fileObj = msgObj.getDstFileObj();
        String remoteFolderId = fileObj.getFileId();
        String groupId = msgObj.getGroupId();

        FileSelection fileSelection = FileUtils.collectFilesFromObjs(fileObjs, msgObj.isRecursive());
        // Requires at least one collected file; get(0) on an empty list throws
        // IndexOutOfBoundsException.
        String topFileParentPath = fileSelection.files.get(0).getParent();
        if (GoogleDrive.debugLog) Log.d(TAG, "upload topFileParentPath:" + topFileParentPath);
        for (File file : fileSelection.files) {
            GoogleDrive.GoogleDriveTaskInfo taskInfo = new GoogleDrive.GoogleDriveTaskInfo(drive, 1, uploadGroup);
            taskInfo.setFileName(file.getName());
            taskInfo.setSrcPath(file.getAbsolutePath());
            // The notification flag is set true for directories and false for files.
            taskInfo.setShowNotification(file.isDirectory());
            taskInfo.setParentPath(file.getParent());
            taskInfo.setMsgObj(msgObj);
            taskInfo.setFileObj(fileObj);
            taskInfo.setFileObjs(fileObjs);
            taskInfo.setGroupId(groupId);
            taskInfo.setMessenger(messenger);
            if (GoogleDrive.debugLog) Log.d(TAG, "upload taskInfo.getPath():" + file.getPath()
                    + " getAbsolutePath:" + file.getAbsolutePath());
            if (GoogleDrive.debugLog) Log.d(TAG, "upload taskInfo.getParentPath():" + taskInfo.getParentPath()
                    + " topFileParentPath:" + topFileParentPath);
            // Only top-level entries go straight into the target folder
            if (taskInfo.getParentPath().equals(topFileParentPath)) {
                taskInfo.setDstPath(remoteFolderId);
            }

            // Directories get no size of their own; the group total comes from
            // fileSelection.totalSize.
            if (!file.isDirectory()) taskInfo.setTotalSize(file.length());

            if (GoogleDrive.debugLog) Log.d(TAG, "upload file.getName():" + file.getName()
                    + " isdir:" + file.isDirectory()
                    + " taskInfo.getDstPath():" + taskInfo.getDstPath());

            taskInfo.setCacheDir(context.getCacheDir().getAbsolutePath());
            uploadGroup.addTaskInfo(taskInfo);
        }

        if (uploadGroup.getTaskCount() > 0) {
            // Only the first task's source path is checked for a removed external card.
            if (drive.isExternalSdcardRemoved(context, uploadGroup.getTaskInfo(0).srcPath)) {
                Log.e(TAG, "upload, external sdcard is Removed!");
                uploadGroup = null;
            } else {
                // The index is reset before both database writes.
                uploadGroup.resetIndex();
                uploadGroup.setTotalSize((long) fileSelection.totalSize);
                drive.writeGroupToDB2(uploadGroup);
                drive.writeGroupTasksToDB(uploadGroup);
            }
        } else {
            uploadGroup = null;
        }

        return uploadGroup;
    }

    @Override
    protected void onPostExecute(DriveFileTask result) {
        // Both an empty selection and a removed card arrive here as null and are reported as
        // "empty group".
        if (result == null) {
            Log.e(TAG, "upload, result is null");
            drive.dispatchMessageWithArgs(msgObj, messenger,
                    1, 999, "empty group");
        } else if (drive.isLoginAccountRemoved(result.getContext(), result.getRemotePath())) {
            // Database cleanup runs on dbExecutor, off the main thread.
            drive.dbExecutor.execute(new UploadGroupRunnable(this, result));
            drive.dispatchMessageWithArgs(msgObj, messenger,
                    1, 999, "account is removed");
        } else {
            // Emptiness is captured before the new group is added, so these mean nothing was
            // queued beforehand.
            boolean bShouldRun = drive.taskGroups.size() == 0;
            boolean bShouldRun_onlyWifi = drive.wifiOnlyGroups.size() == 0;
            Log.d(TAG, "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
            if (result.getStatusCode() == 1) {
                drive.wifiOnlyGroups.add(result);
            } else {
                drive.taskGroups.add(result);
            }

            // Taking this branch means taskGroups was empty and the new group went into it; a
            // paused first task gets status 3 instead of starting.
            if (bShouldRun && drive.taskGroups.size() > 0) {

                drive.currentTask = new DriveIOTask(drive, context, (GoogleDrive.GoogleDriveTaskInfo) result.getCurrentTask());
                Log.d(TAG, "upload !mCurTask.isPause():" + !drive.currentTask.isPaused()
                        + " mCurTask.taskInfo.fileName:" + drive.currentTask.taskInfo.fileName);
                if (!drive.currentTask.isPaused()) {
                    drive.executeUploadTask(drive.currentTask);
                } else {
                    drive.currentTask.setStatus(3, true);
                }

            } else if (bShouldRun && bShouldRun_onlyWifi && drive.wifiOnlyGroups.size() > 0) {
                drive.currentTask = new DriveIOTask(drive, context, (GoogleDrive.GoogleDriveTaskInfo) result.getCurrentTask());
                Log.d(TAG, "upload !mCurTask.isPause():" + !drive.currentTask.isPaused()
                        + " mCurTask.taskInfo.fileName:" + drive.currentTask.taskInfo.fileName);
                if (!drive.currentTask.isPaused()) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        drive.executeUploadTask(drive.currentTask);
                    } else {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    }
                } else {
                    drive.currentTask.setStatus(3, true);
                }
            } else {
                Log.d(TAG, "upload add new task");
                // Otherwise the new group's first task is announced with status 7 and stays
                // queued.
                drive.dispatchStatus((GoogleDrive.GoogleDriveTaskInfo) result.getCurrentTask(), 7);
                if (drive.currentTask != null && drive.currentTask.taskInfo.isFinished()) {
                    // A finished current task is passed to executeTask with true; a current task
                    // in state 3 has that status dispatched again.
                    drive.executeTask(drive.currentTask, true);
                } else if (drive.currentTask != null && drive.currentTask.taskInfo.state == 3) {
                    drive.currentTask.setStatus(3, true);
                }
            }
        }
    }
}
