/*
 * Turns one download request message into a persisted group of per-file tasks, then queues it or
 * starts it. On a worker thread, download2 checks for cancellation, builds a CloudFileTask from
 * the message, and expands the requested files into task infos under the destination folder. It
 * then writes the group and its tasks to the database, recording an error code and text when it
 * stops early. On the main thread, finishDownload does one of three things: it reports the
 * failure, it discards a group whose account was removed or whose message was cancelled, or it
 * adds the group to the normal or Wi-Fi-only queue and may start it.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

class DownloadTask extends AsyncTask<Void, Void, CloudFileTask> {
    final AuCloud cloud;
    final MsgObj msgObj;
    final Context context;
    final String destDir;
    final Messenger messenger;
    /**
     * Written by download2 on the worker thread and read by finishDownload. errorCode stays 0 and
     * errorString null when download2 returns early for a cancel or an empty expansion.
     */
    private volatile String msgId;
    private volatile int errorCode;
    private volatile String errorString;

    DownloadTask(AuCloud cloud, MsgObj msgObj, Context context, String destDir, Messenger messenger) {
        this.cloud = cloud;
        this.msgObj = msgObj;
        this.context = context;
        this.destDir = destDir;
        this.messenger = messenger;
    }

    /**
     * Does all the preparation on the worker thread. It returns null on any failure or cancel and
     * leaves the reason in errorCode and errorString. A non-null result is a group already written
     * to the database.
     */
    protected CloudFileTask download2(Void... params) {
        AuCloud.AuCloudTaskInfo taskInfo;
        ArrayList<AuCloud.AuCloudTaskInfo> taskInfoList;
        Iterator<AuCloud.AuCloudTaskInfo> infos;
        FileObj copyDir;
        FileObj[] copyFiles;

        CloudFileTask result = null;
        this.msgId = msgObj.getMsgId();
        // A msgId listed in cloud.cancelMsgIds means the request was cancelled before any work
        // began. A null or empty id is never treated as cancelled.
        if (this.msgId != null && this.msgId.length() > 0 && cloud.cancelMsgIds.contains(this.msgId)) {
            Log.e("AuCloud.java", "cancel task!!");
            return result;
        }

        if(cloud.DEBUG_LOG)
        {
            Log.d("AuCloud.java", "download(), start at = " + System.currentTimeMillis());
        }
        // The service id is stored with setErrorCode, the network type with setStatusCode and the
        // thumbnail type with setMaxRetries. finishDownload reads getStatusCode() back, and a
        // value of 1 sends the group to the Wi-Fi-only queue.
        CloudFileTask newGroup = new CloudFileTask(cloud, this.context, TaskGroup.generateId(), this.destDir);
        newGroup.setId(msgObj.getAppName());
        newGroup.setRemotePath(msgObj.getStorageObj().getAccountName());
        newGroup.setErrorCode(CloudServices.getServiceIdByName(this.context, msgObj.getAppName()));
        newGroup.setStatusCode(msgObj.getNetType());
        newGroup.setOnlyWifi(msgObj.getStorageObj().isOnlyWifi());
        newGroup.setShowNotification(msgObj.isShowNotification());
        newGroup.setMaxRetries(msgObj.getThumbnailType());

        if(cloud.DEBUG_LOG)
        {
            Log.d("AuCloud.java", "download appName:" + msgObj.getAppName() +
                    ", appType:" + newGroup.getErrorCode()
                    + ", isShowNotification:" + msgObj.isShowNotification()
                    + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType()
                    + ", msgObj.getNetType():" + msgObj.getNetType());
        }
        copyDir = msgObj.getDstFileObj();
        copyFiles = msgObj.getFileObjs();
        // Each expanded task's destination is this folder path put in front of the relative path
        // that expandFiles returned.
        StringBuilder strPath = new StringBuilder();
        strPath.append(copyDir.getFullPath());

        long totalSize = 0;
        // If the folder cannot be prepared, the method falls through to return null with code 999,
        // and no task is created.
        if (!cloud.ensureDownloadDir(copyDir.getFullPath())) {
            Log.e("AuCloud.java", "download !isFolderWritable(copyDir.getFullPath())");
            this.errorCode = 999;
            this.errorString = "download folder is not writable";
        } else {
            try {
                // Either exception type ends the method with null: IOException maps to code 206,
                // anything else to 999.
                taskInfoList = cloud.expandFiles(destDir, copyFiles, "", newGroup);
                if (taskInfoList != null) {

                    infos = taskInfoList.iterator();
                    while (infos.hasNext()) {
                        taskInfo = infos.next();
                        taskInfo.setDstPath(strPath.toString() + taskInfo.getDstPath());
                        // The temporary name adds the current time of day without colons to
                        // dstPath. For example, /sdcard/a.jpg at 14:05:09 gives
                        // /sdcard/a.jpg_140509.tmp.
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
                        taskInfo.setCacheDir(taskInfo.dstPath + "_" + format.format(curDate).replaceAll(":", "") + ".tmp");
                        taskInfo.setMessenger(messenger);
                        taskInfo.setFileObj(copyDir);
                        taskInfo.setFileObjs(copyFiles);
                        // Each task carries the request's msgId as its group id, plus the
                        // requester's messenger and the source message.
                        taskInfo.setGroupId(msgId);
                        taskInfo.setMsgObj(msgObj);

                        newGroup.addTaskInfo(taskInfo);
                        // The group's total is the sum of every task's size; it is set on the
                        // group only after the checks below pass.
                        totalSize += taskInfo.getTotalSize();
                    }
                }
            } catch (IOException e) {
                Log.e("AuCloud.java", e.toString());
                this.errorCode = 206;
                this.errorString = e.getMessage();
                return result;
            } catch (Exception e) {
                Log.e("AuCloud.java", e.toString());
                this.errorCode = 999;
                this.errorString = e.getMessage();
                return result;
            }
            Log.d("AuCloud.java", "download(), newGroup.getCount() = " + newGroup.getTaskCount());
            // Checked again after expansion, so a cancel that arrived during it returns before
            // anything is written to the database.
            if (this.msgId != null && this.msgId.length() > 0 && cloud.cancelMsgIds.contains(this.msgId)) {
                Log.e("AuCloud.java", "11 cancel task!!");
                return result;
            }
            // A null or empty expansion returns null with errorCode still 0.
            if (newGroup.getTaskCount() <= 0) {
                return result;
            }

            // Only the first task's destination is tested; every task's path starts with the same
            // copyDir prefix.
            if (cloud.isExternalSdcardRemoved(this.context, newGroup.getTaskInfo(0).dstPath)) {
                Log.e("AuCloud.java", "download, external sdcard is Removed!");
                this.errorCode = 999;
                this.errorString = "external sdcard is removed";
                return result;
            }
            // The group is written before its tasks, and only after every check above has passed.
            // If finishDownload later sees a cancel or a removed account, DownloadCancelRunnable
            // deletes these rows.
            newGroup.resetIndex();
            newGroup.setTotalSize(totalSize);
            cloud.writeGroupToDb(newGroup);
            cloud.writeTasksToDb(newGroup);
            return newGroup;
        }
        return result;
    }

    /**
     * Runs on the main thread with download2's result and picks one outcome: report the failure,
     * drop a group whose account is gone, drop a group whose message was cancelled, or queue the
     * group and possibly start it.
     */
    protected void finishDownload(CloudFileTask result) {
        if (result == null) {
            Log.e("AuCloud.java", "download, result is null");
            // A cancelled id is taken out of cancelMsgIds once it has been handled, so the set
            // does not keep it.
            if (this.msgId != null && this.msgId.length() > 0 && cloud.cancelMsgIds.contains(this.msgId)) {
                if(cloud.DEBUG_LOG)
                {
                    Log.d("AuCloud.java", "onPostExecute cancel msgId:" + this.msgId);
                }
                cloud.cancelMsgIds.remove(this.msgId);
            }
            cloud.dispatchMessageWithArgs(msgObj, this.messenger, 0, this.errorCode, this.errorString);
        } else if (cloud.isLoginAccountRemoved(result.getContext(), result.getRemotePath())) {
            // download2 already wrote the database rows, so they are deleted on cloud.taskExecutor
            // and the error is then dispatched.
            cloud.taskExecutor.execute(new DownloadCancelRunnable(this, result));
            cloud.dispatchMessageWithArgs(msgObj, this.messenger, 0, 999, "account is removed");
        } else if (this.msgId != null && this.msgId.length() > 0 && this.cloud.cancelMsgIds.contains(this.msgId)) {
            if(cloud.DEBUG_LOG)
            {
                Log.d("AuCloud.java", "onPostExecute cancel task!!");
            }
            cloud.cancelMsgIds.remove(this.msgId);

            cloud.taskExecutor.execute(new DownloadCancelRunnable(this, result));

            cloud.dispatchMessageWithArgs(msgObj, this.messenger, 0, this.errorCode, this.errorString);
        } else {
            boolean bShouldRun_onlyWifi;
            // Both flags record whether a queue was empty before this group is added: taskGroups
            // for any network, wifiOnlyGroups for Wi-Fi only.
            boolean bShouldRun = cloud.taskGroups.size() == 0;
            if (cloud.wifiOnlyGroups.size() == 0) {
                bShouldRun_onlyWifi = true;
            } else {
                bShouldRun_onlyWifi = false;
            }
            Log.d("AuCloud.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
            if (result.getStatusCode() == 1) {
                cloud.wifiOnlyGroups.add(result);
            } else {
                cloud.taskGroups.add(result);
            }
            // Reached when taskGroups was empty and this group has just gone into it, so the group
            // becomes the current task at once. A task that reports paused is given status 3
            // instead of being executed.
            if (bShouldRun && cloud.taskGroups.size() > 0) {
                cloud.currentTask = new AuCloudIoTask(cloud, this.context, (AuCloud.AuCloudTaskInfo) result.getCurrentTask());
                Log.d("AuCloud.java", "download !mCurTask.isPause():" + (!cloud.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + cloud.currentTask.taskInfo.fileName);
                if (cloud.currentTask.isPaused()) {
                    cloud.currentTask.setStatus(3, true);
                } else {
                    cloud.executeDownloadTask(cloud.currentTask, msgObj);
                }
            } else if (!bShouldRun || !bShouldRun_onlyWifi || cloud.wifiOnlyGroups.size() <= 0) {
                Log.d("AuCloud.java", "download add new task");
                cloud.dispatchStatus((AuCloud.AuCloudTaskInfo) result.getCurrentTask(), 7);
                if (cloud.currentTask != null && cloud.currentTask.taskInfo.isFinished()) {
                    cloud.executeTask(cloud.currentTask, true);
                } else if (cloud.currentTask != null && cloud.currentTask.taskInfo.state == 3) {
                    cloud.currentTask.setStatus(3, true);
                }
            } else {
                // Reached when both queues were empty and this group is Wi-Fi only. It starts only
                // while Wi-Fi is connected; otherwise a no-Wi-Fi toast is shown and the group
                // stays queued.
                cloud.currentTask = new AuCloudIoTask(cloud, this.context, (AuCloud.AuCloudTaskInfo) result.getCurrentTask());
                Log.d("AuCloud.java", "download !mCurTask.isPause():" + (!cloud.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + cloud.currentTask.taskInfo.fileName);
                if (cloud.currentTask.isPaused()) {
                    cloud.currentTask.setStatus(3, true);
                } else if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    cloud.executeDownloadTask(cloud.currentTask, msgObj);
                } else {
                    DownloadAndUploadManager.getInstance().showNoWifiToast();
                }
            }
        }
    }

    /**
     * AsyncTask calls this on a worker thread and passes the result to onPostExecute on the main
     * thread.
     */
    @Override
    protected CloudFileTask doInBackground(Void... params) {
        return download2(params);
    }

    @Override
    protected void onPostExecute(CloudFileTask result) {
        finishDownload(result);
    }
}
