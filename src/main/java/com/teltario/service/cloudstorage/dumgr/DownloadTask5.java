/*
 * Turns a listed set of remote files into one download group and queues it. On the background
 * thread, buildTasks makes one HomeCloudTaskInfo per listed entry and skips entries whose display
 * name has a ".." segment. It saves the group and its tasks unless the message was cancelled, no
 * task was added, or the first target's external card is reported removed. On the main thread,
 * dispatchResult either replies with an error or posts removal of the saved group when the account
 * is gone or a cancel arrived meanwhile. Otherwise it adds the group to the wifi-only or normal
 * queue and may start it.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.dumgr.HomeCloud.HomeCloudTaskInfo;
import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

class DownloadTask5 extends AsyncTask<Void, Void, CloudStorageOperation> {
    /**
     * Set to 999 when building throws or the card is removed, and sent in the error reply;
     * otherwise it keeps Java's default of 0.
     */
    private int errorCode;
    private String errorMessage;
    /**
     * Captured in buildTasks and checked against cloud.cancelMsgIds there and again in
     * dispatchResult, so a cancel that arrives between the two steps is still caught.
     */
    private volatile String cancelMsgId = null;
    final HomeCloud cloud;
    /**
     * The group that receives the new tasks; buildTasks returns this same object, or null when
     * nothing should run.
     */
    final CloudStorageOperation group;
    /**
     * Raw list whose entries are cast to FsInfo one at a time; a wrong element type throws inside
     * the try and ends the loop.
     */
    final ArrayList expandedFiles;
    final Context context;
    final MsgObj msgObj;
    final Messenger replyMessenger;

    DownloadTask5(HomeCloud cloud, MsgObj msgObj, ArrayList expandedFiles, CloudStorageOperation group, Messenger messenger, Context context) {
        this.cloud = cloud;
        this.msgObj = msgObj;
        this.expandedFiles = expandedFiles;
        this.group = group;
        this.replyMessenger = messenger;
        this.context = context;
    }

    /**
     * Runs on the background thread; its return value becomes the argument of dispatchResult.
     */
    protected CloudStorageOperation buildTasks(Void... params) {
        this.cancelMsgId = this.msgObj.getMsgId();
        String dataSource = this.msgObj.getStorageObj().getDeviceId();
        FileObj srcFile = this.msgObj.getDstFileObj();
        FileObj[] srcFiles = this.msgObj.getFileObjs();
        CloudStorageOperation newGroup = this.group;
        long sumSize = 0;
        try {
            if (HomeCloud.debugLog) {
                Log.d("HomeCloud.java", "download expandFiles end time:" + new Date(System.currentTimeMillis()));
            }
            // A null or empty list adds no tasks, so unless the group already held some, the count
            // check below returns null.
            if (this.expandedFiles != null && this.expandedFiles.size() > 0) {
                Iterator it = this.expandedFiles.iterator();
                while (it.hasNext()) {
                    FsInfo file = (FsInfo) it.next();
                    // An FsInfo status of 1 marks a directory. Directories get a notification flag
                    // but no attribute or size.
                    boolean isDirectory = file.status == 1;
                    if (HomeCloud.debugLog) {
                        Log.d("HomeCloud.java", "expandFiles path: " + file.displayName);
                    }
                    if (HomeCloud.debugLog) {
                        Log.d("HomeCloud.java", "expandFiles isDirectory: " + isDirectory);
                    }
                    // Any entry with a ".." path segment is logged and dropped. The other entries
                    // are still added.
                    if (hasParentSegment(file.displayName)) {
                        Log.e("HomeCloud.java", "expandFiles skip invalid path: " + file.displayName);
                        continue;
                    }
                    HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(this.cloud, 0, newGroup);
                    taskInfo.setSrcPath(file.name);
                    taskInfo.setFileName(file.path);
                    taskInfo.setRemotePath(file.name);
                    taskInfo.setShowNotification(isDirectory);
                    if (!isDirectory) {
                        taskInfo.setAttribute(file.attributes.getAttribute());
                        taskInfo.setTotalSize(file.size);
                    }
                    // The display name is appended straight to getFullPath() with no separator
                    // added, so the destination folder's path must end in one.
                    taskInfo.setDstPath(srcFile.getFullPath() + file.displayName);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    // The temp name is the destination plus the wall-clock time without colons.
                    // For example, "/sdcard/a.txt" at 14:05:09 gives "/sdcard/a.txt_140509.tmp".
                    taskInfo.setCacheDir(taskInfo.dstPath + "_" + sdf.format(new Date()).replaceAll(":", "") + ".tmp");
                    taskInfo.setMessenger(this.replyMessenger);
                    taskInfo.setFileObj(srcFile);
                    taskInfo.setFileObjs(srcFiles);
                    taskInfo.setGroupId(this.msgObj.getGroupId());
                    taskInfo.setMsgObj(this.msgObj);
                    taskInfo.setDeviceId(dataSource);
                    newGroup.addTaskInfo(taskInfo);
                    // Directories add whatever total size their task info starts with, since none
                    // is set for them. Two files of 100 and 250 bytes give 350.
                    sumSize += taskInfo.getTotalSize();
                }
            }
        } catch (Exception e) {
            Log.e("HomeCloud.java", e.toString());
            this.errorCode = 999;
            this.errorMessage = e.getMessage();
        }
        Log.d("HomeCloud.java", "download(), newGroup.getCount() = " + newGroup.getTaskCount() + " time:" + new Date(System.currentTimeMillis()));
        // Cancellation is tested first, so a cancelled message is never written to the database,
        // even if tasks were built.
        if (this.cancelMsgId != null && this.cancelMsgId.length() > 0 && this.cloud.cancelMsgIds.contains(this.cancelMsgId)) {
            Log.e("HomeCloud.java", "11 cancel task!!");
            newGroup = null;
        } else if (newGroup.getTaskCount() <= 0) {
            newGroup = null;
        } else if (!this.cloud.isExternalSdcardRemoved(this.context, newGroup.getTaskInfo(0).dstPath)) {
            // The index is reset and the summed size is stored before the group row is written,
            // and the tasks are written after it.
            newGroup.resetIndex();
            newGroup.setTotalSize(sumSize);
            this.cloud.writeGroupToDB3(newGroup);
            this.cloud.writeTaskToDB2(newGroup);
        } else {
            Log.e("HomeCloud.java", "download, external sdcard is Removed!");
            this.errorCode = 999;
            this.errorMessage = "external sdcard is removed";
            newGroup = null;
        }
        return newGroup;
    }

    /**
     * Runs on the main thread with buildTasks' result. Each branch sends the caller a reply,
     * except the queueing branch, which reports status 7 only when it does not start the group.
     */
    protected void dispatchResult(CloudStorageOperation newGroup) {
        boolean bShouldRun = true;
        boolean bShouldRun_onlyWifi = true;
        if (HomeCloud.debugLog) {
            Log.d("HomeCloud.java", "download onPostExecute time:" + new Date(System.currentTimeMillis()));
        }
        if (newGroup == null) {
            Log.e("HomeCloud.java", "download, result is null");
            // A null result caused by a cancel consumes the message id, so the same id does not
            // match again for a later request.
            if (this.cancelMsgId != null && this.cancelMsgId.length() > 0 && this.cloud.cancelMsgIds.contains(this.cancelMsgId)) {
                if (HomeCloud.debugLog) {
                    Log.d("HomeCloud.java", "onPostExecute cancel msgId:" + this.cancelMsgId);
                }
                this.cloud.cancelMsgIds.remove(this.cancelMsgId);
            }
            this.cloud.dispatchMessageWithArgs(this.msgObj, this.replyMessenger, 0, this.errorCode, this.errorMessage);
        } else if (this.cloud.isLoginAccountRemoved(newGroup.getContext(), newGroup.getRemotePath())) {
            this.cloud.mainExecutor.execute(new AccountRemovedRunnable3(this, newGroup));
            this.cloud.dispatchMessageWithArgs(this.msgObj, this.replyMessenger, 0, 999, "account is removed");
        } else if (this.cancelMsgId != null && this.cancelMsgId.length() > 0 && this.cloud.cancelMsgIds.contains(this.cancelMsgId)) {
            if (HomeCloud.debugLog) {
                Log.d("HomeCloud.java", "onPostExecute cancel task!!");
            }
            this.cloud.cancelMsgIds.remove(this.cancelMsgId);
            // The group was already written in buildTasks, so a late cancel must delete its rows
            // again.
            this.cloud.mainExecutor.execute(new CancelTaskRunnable(this, newGroup));
            this.cloud.dispatchMessageWithArgs(this.msgObj, this.replyMessenger, 0, this.errorCode, this.errorMessage);
        } else {
            // Both flags are taken before the new group is added, so they mean "that queue was
            // empty before this request".
            if (this.cloud.taskInfoGroups.size() != 0) {
                bShouldRun = false;
            }
            if (this.cloud.onlyWifiGroups.size() != 0) {
                bShouldRun_onlyWifi = false;
            }
            Log.d("HomeCloud.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
            // Status code 1 sends the group to the wifi-only queue; any other code sends it to the
            // normal queue.
            if (newGroup.getStatusCode() == 1) {
                this.cloud.onlyWifiGroups.add(newGroup);
            } else {
                this.cloud.taskInfoGroups.add(newGroup);
            }
            // The normal queue wins. If it was empty and this group went into it, the group starts
            // even when wifi-only groups are waiting, because bShouldRun_onlyWifi is not consulted
            // here.
            if (bShouldRun && this.cloud.taskInfoGroups.size() > 0) {
                this.cloud.currentTask = new TransferTask(this.cloud, this.context, (HomeCloudTaskInfo) newGroup.getCurrentTask());
                Log.d("HomeCloud.java", "download !mCurTask.isPause():" + (!this.cloud.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.cloud.currentTask.taskInfo.fileName);
                if (!this.cloud.currentTask.isPaused()) {
                    this.cloud.executeDownLoadTask(this.cloud.currentTask);
                } else {
                    // A task that is already paused is not run; it only gets status 3 reported.
                    this.cloud.currentTask.setStatus(3, true);
                }
            } else if (bShouldRun && bShouldRun_onlyWifi && this.cloud.onlyWifiGroups.size() > 0) {
                this.cloud.currentTask = new TransferTask(this.cloud, this.context, (HomeCloudTaskInfo) newGroup.getCurrentTask());
                Log.d("HomeCloud.java", "download !mCurTask.isPause():" + (!this.cloud.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.cloud.currentTask.taskInfo.fileName);
                if (!this.cloud.currentTask.isPaused()) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        this.cloud.executeDownLoadTask(this.cloud.currentTask);
                    } else {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    }
                } else {
                    this.cloud.currentTask.setStatus(3, true);
                }
            } else {
                // Another group is already queued, so this one only reports status 7. The current
                // task is restarted if it has finished, or re-marked with status 3 if its state is
                // 3.
                Log.d("HomeCloud.java", "download add new task");
                this.cloud.dispatchStatus((HomeCloudTaskInfo) newGroup.getCurrentTask(), 7);
                if (this.cloud.currentTask != null && this.cloud.currentTask.taskInfo.isFinished()) {
                    this.cloud.executeTask(this.cloud.currentTask, true);
                } else if (this.cloud.currentTask != null && this.cloud.currentTask.taskInfo.state == 3) {
                    this.cloud.currentTask.setStatus(3, true);
                }
            }
        }
    }

    /**
     * Splits on both '/' and '\\' and looks for an exact ".." part. For example, "a/../b" gives
     * true, "a..b" gives false, and null gives false.
     */
    private static boolean hasParentSegment(String name) {
        if (name == null) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected CloudStorageOperation doInBackground(Void... params) {
        return buildTasks(params);
    }

    @Override
    protected void onPostExecute(CloudStorageOperation newGroup) {
        dispatchResult(newGroup);
    }
}
