/*
 * Turns a MsgObj upload request into a task group on a background thread, saves it to the
 * database, and then queues and possibly starts it on the main thread. doInBackground expands the
 * request's file objects into files. It creates one task info per file, each sharing the request's
 * message object, file objects, group id, device id and messenger, and writes the group and its
 * tasks to the database. onPostExecute reports failures through dispatchMessageWithArgs and
 * removes the group if its account is gone. Otherwise it adds the group to the wifi-only or
 * general list and decides whether to start a task.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileSelection;
import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj;

import app.net.model.FileInfo;
import app.net.model.ShareInfo;

import java.io.File;
import java.util.Date;

class UploadTask5 extends AsyncTask<Void, Void, CloudStorageOperation> {

    private static final String TAG = "HomeCloud.java";

    private int errorCode;
    private String errorMessage;
    final HomeCloud cloud;
    final Context context;
    final String path;
    final MsgObj msgObj;
    /**
     * This is the reply target given to every task info and used by dispatchMessageWithArgs when
     * the upload fails.
     */
    final Messenger messenger;

    UploadTask5(HomeCloud cloud, Context context, String path, MsgObj msgObj, Messenger messenger) {
        this.cloud = cloud;
        this.context = context;
        this.path = path;
        this.msgObj = msgObj;
        this.messenger = messenger;
    }

    @Override
    protected CloudStorageOperation doInBackground(Void... params) {
        if(HomeCloud.debugLog) Log.d(TAG, "upload doInBackground start");
        // A fresh id is generated for the group. The request's own group id is stored separately
        // on each task info below.
        String groupId = TaskGroup.generateId();
        CloudStorageOperation taskGroup = new CloudStorageOperation(cloud, context, groupId, path);
        taskGroup.setId(msgObj.getAppName());
        taskGroup.setErrorCode(CloudServices.getServiceIdByName(context, msgObj.getAppName()));
        taskGroup.setStatusCode(msgObj.getNetType());
        taskGroup.setRemotePath(msgObj.getStorageObj().getAccountName());
        taskGroup.setShowNotification(msgObj.isShowNotification());
        Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + taskGroup.getErrorCode() + ", isShowNotification:" + msgObj.isShowNotification()
                + ",msgObj.getNetType():" + msgObj.getNetType());
        MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();
        MsgObj.FileObj fileObj = msgObj.getFileObj();
        String groupId2 = msgObj.getGroupId();
        String deviceId = msgObj.getStorageObj().getDeviceId();
        // Expansion follows msgObj.isRecursive(). At least one file is required, because the first
        // file's parent becomes curPath, which decides which tasks get a destination.
        FileSelection expandFilesInfo = FileUtils.collectFilesFromObjs(fileObjs, msgObj.isRecursive());
        String curPath = expandFilesInfo.files.get(0).getParent();
        for (File file : expandFilesInfo.files) {
            if(HomeCloud.debugLog) Log.d(TAG, "java.io.File file : expandFilesInfo.expandfiles time:" + new Date(System.currentTimeMillis()));
            HomeCloud.HomeCloudTaskInfo taskInfo = new HomeCloud.HomeCloudTaskInfo(cloud, 1, taskGroup);
            // Directories get no attribute and no total size. Regular files get an attribute
            // string from cloud.buildTimesXml and, further down, their length as total size.
            if (file.isDirectory()) {
                if(HomeCloud.debugLog) Log.d(TAG, "isDirectory file.getName():" + file.getName());
                ShareInfo shareInfo = new ShareInfo();
                shareInfo.setTitle(file.getAbsolutePath());
                shareInfo.setOwner(file.getName());
                shareInfo.setLink(String.valueOf(file.lastModified()));
            } else {
                if(HomeCloud.debugLog) Log.d(TAG, "not dir file.getName():" + file.getName());
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(file.getAbsolutePath());
                fileInfo.setMimeType(file.getName());
                fileInfo.setSize(file.length());
                fileInfo.setThumbnail(String.valueOf(file.lastModified()));
                String timestr = cloud.buildTimesXml(file);
                taskInfo.setAttribute(timestr);
            }
            taskInfo.setFileName(file.getName());
            taskInfo.setFilePath(file.getAbsolutePath());
            taskInfo.setShowNotification(file.isDirectory());
            taskInfo.setParentPath(file.getParent());
            taskInfo.setMsgObj(msgObj);
            taskInfo.setFileObj(fileObj);
            taskInfo.setFileObjs(fileObjs);
            taskInfo.setGroupId(groupId2);
            taskInfo.setDeviceId(deviceId);
            taskInfo.setMessenger(messenger);
            taskInfo.setSrcPath(String.valueOf(file.lastModified()));

            // Only entries directly under curPath take the destination from fileObj (the remote folder's id).
            if (taskInfo.getParentPath().equals(curPath)) {
                taskInfo.setDstPath(fileObj.getFileId());
            }
            if (!file.isDirectory()) {
                taskInfo.setTotalSize(file.length());
            }
            taskInfo.setCacheDir(context.getCacheDir().getAbsolutePath());
            taskGroup.addTaskInfo(taskInfo);
        }
        if(HomeCloud.debugLog) Log.d(TAG, "upload doInBackground end time:" + new Date(System.currentTimeMillis()));
        // An empty group, or one whose first file is on a removed external SD card, yields null
        // with code 999 and is never written to the database.
        if (taskGroup.getTaskCount() > 0) {
            if (cloud.isExternalSdcardRemoved(context, taskGroup.getTaskInfo(0).filePath)) {
                Log.e(TAG, "upload, external sdcard is Removed!");
                errorCode = 999;
                errorMessage = "external sdcard is removed";
                taskGroup = null;
            } else {
                // The index is reset and the total size set before saving, and the group row is
                // written before its task rows.
                taskGroup.resetIndex();
                taskGroup.setTotalSize((long) expandFilesInfo.totalSize);
                cloud.writeGroupToDB3(taskGroup);
                cloud.writeTaskToDB2(taskGroup);
            }
        } else {
            errorCode = 999;
            errorMessage = "empty group";
            taskGroup = null;
        }
        return taskGroup;
    }

    @Override
    protected void onPostExecute(CloudStorageOperation result) {
        Log.d(TAG, "upload onPostExecute result" +  result + ", time:" + new Date(System.currentTimeMillis()));
        // A null group reports failure with the code and message that doInBackground set.
        if (result == null) {
            cloud.dispatchMessageWithArgs(msgObj, messenger, 1, errorCode, errorMessage);
        } else {
            // The group has already been saved, so when its account is gone the removal is handed
            // to mainExecutor and the caller receives code 999.
            if (cloud.isLoginAccountRemoved(result.getContext(), result.getRemotePath())) {
                cloud.mainExecutor.execute(new RemoveTaskRunnable(this, result));
                cloud.dispatchMessageWithArgs(msgObj, messenger, 1, 999, "account is removed");
            } else {
                // Both flags are taken before the new group is added, so they tell whether each
                // list already held work.
                boolean bShouldRun = true;
                boolean bShouldRun_onlyWifi = true;
                if (cloud.taskInfoGroups.size() != 0) {
                    bShouldRun = false;
                }
                if (cloud.onlyWifiGroups.size() != 0) {
                    bShouldRun_onlyWifi = false;
                }
                Log.d(TAG, "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                // Groups whose getNetType() is 1 go to the wifi-only list, and all others go to
                // the general list.
                if (result.getNetType() == 1) {
                    cloud.onlyWifiGroups.add(result);
                } else {
                    cloud.taskInfoGroups.add(result);
                }
                // Example: both lists are empty and the request is wifi-only. taskInfoGroups is
                // still empty, so the first branch is skipped. The second branch runs the upload
                // only if wifi is connected; otherwise it shows a no-wifi toast and executes
                // nothing. A paused task gets status 3 instead of running.
                if (bShouldRun && cloud.taskInfoGroups.size() > 0) {
                    cloud.currentTask = new TransferTask(cloud, context, (HomeCloud.HomeCloudTaskInfo) result.getCurrentTask());
                    Log.d(TAG, "upload !mCurTask.isPause():" + !cloud.currentTask.isPaused() + " mCurTask.taskInfo.fileName:" + cloud.currentTask.taskInfo.fileName);
                    if (!cloud.currentTask.isPaused()) {
                        cloud.executeUploadTask(cloud.currentTask);
                    } else {
                        cloud.currentTask.setStatus(3, true);
                    }
                } else if (bShouldRun && bShouldRun_onlyWifi && cloud.onlyWifiGroups.size() > 0) {
                    cloud.currentTask = new TransferTask(cloud, context, (HomeCloud.HomeCloudTaskInfo) result.getCurrentTask());
                    Log.d(TAG, "upload !mCurTask.isPause():" + !cloud.currentTask.isPaused() + " mCurTask.taskInfo.fileName:" + cloud.currentTask.taskInfo.fileName);
                    if (!cloud.currentTask.isPaused()) {
                        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            cloud.executeUploadTask(cloud.currentTask);
                        } else {
                            DownloadAndUploadManager.getInstance().showNoWifiToast();
                        }
                    } else {
                        cloud.currentTask.setStatus(3, true);
                    }
                } else {
                    // When other work was already queued, the new group's current task is
                    // dispatched with status 7. The existing current task is then run again with
                    // true if it is finished, or has status 3 set again if it is in state 3.
                    Log.d(TAG, "upload add new task");
                    cloud.dispatchStatus((HomeCloud.HomeCloudTaskInfo) result.getCurrentTask(), 7);
                    if (cloud.currentTask != null && cloud.currentTask.taskInfo.isFinished()) {
                        cloud.executeTask(cloud.currentTask, true);
                    } else if (cloud.currentTask != null && cloud.currentTask.taskInfo.state == 3) {
                        cloud.currentTask.setStatus(3, true);
                    }
                }
            }
        }
    }
}
