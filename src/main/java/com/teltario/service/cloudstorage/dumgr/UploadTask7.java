/*
 * Turns one upload request message into a stored, queued task group. doInBackground collects the
 * selected local files using the message's recursive flag and creates one task info per collected
 * entry. It gives the destination folder to entries at the top level of the selection, and writes
 * the group and its tasks unless nothing was collected or the first entry's sdcard is removed.
 * onPostExecute reports a null group, deletes the group when its account is gone, or appends it to
 * one of the two shared queues and starts or defers a transfer by the same rules DownloadTask8
 * uses.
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

class UploadTask7 extends AsyncTask<Void, Void, YandexTaskGroup> {
    final Context context;
    final Messenger messenger;
    final MsgObj msgObj;
    final Yandex yandex;
    final String token;

    UploadTask7(final Yandex this$0, final Context context, final String token, final MsgObj msgObj, final Messenger messenger) {
        super();
        this.yandex = this$0;
        this.context = context;
        this.token = token;
        this.msgObj = msgObj;
        this.messenger = messenger;
    }

    @Override
    protected YandexTaskGroup doInBackground(Void... params) {
        YandexTaskGroup newGroup = null;
        newGroup = new YandexTaskGroup(this.yandex, this.context, TaskGroup.generateId(), this.token);
        // As in DownloadTask8, the service id goes through setErrorCode, the network type through
        // setStatusCode and the account name through setRemotePath, which UploadFileTask later
        // uses as the credential user.
        newGroup.setId(msgObj.getAppName());
        newGroup.setErrorCode(CloudServices.getServiceIdByName(this.context, msgObj.getAppName()));
        newGroup.setStatusCode(msgObj.getNetType());
        newGroup.setRemotePath(msgObj.getStorageObj().getAccountName());
        newGroup.setShowNotification(msgObj.isShowNotification());
        if (Yandex.DEBUG) {
            Log.d("Yandex.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getErrorCode() + ", isShowNotification:" + msgObj.isShowNotification() + ", msgObj.getNetType():" + this.msgObj.getNetType());
        }
        final MsgObj.FileObj[] fileObjs = this.msgObj.getFileObjs();
        final MsgObj.FileObj topFileObj = this.msgObj.getDstFileObj();
        final String copyToPath = topFileObj.getFullPath();
        // Holds the message id, which each task stores as its group id; the cache path each task
        // gets is set further down from the context.
        final String cacheDir = this.msgObj.getMsgId();
        FileSelection fileSelection = null;
        fileSelection = FileUtils.collectFilesFromObjs(fileObjs, this.msgObj.isRecursive());
        // Parent of the first collected entry, e.g. "/sdcard/DCIM" for "/sdcard/DCIM/a.jpg"; null
        // when nothing was selected, in which case the loop does not run.
        final String topFileParentPath = fileSelection.files.isEmpty() ? null : fileSelection.files.get(0).getParent();
        Log.d("Yandex.java", "upload topFileParentPath:" + topFileParentPath);

        Yandex.YandexTaskInfo taskInfo;


        for (final File file : fileSelection.files) {
            taskInfo = new Yandex.YandexTaskInfo(this.yandex, 1, newGroup);
            taskInfo.setFileName(file.getName());
            taskInfo.setFilePath(file.getAbsolutePath());
            // The showNotification flag records whether the entry is a directory; UploadFileTask
            // then creates a remote folder for it instead of uploading a file.
            taskInfo.setShowNotification(file.isDirectory());
            taskInfo.setParentPath(file.getParent());
            taskInfo.setMsgObj(this.msgObj);
            taskInfo.setFileObj(topFileObj);
            taskInfo.setFileObjs(fileObjs);
            taskInfo.setGroupId(cacheDir);
            taskInfo.setMessenger(this.messenger);
            if (Yandex.DEBUG) {
                Log.d("Yandex.java", "upload taskInfo.getPath():" + file.getPath() + " getAbsolutePath:" + file.getAbsolutePath());
            }
            if (Yandex.DEBUG) {
                Log.d("Yandex.java", "upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
            }

            // Only entries sharing the first entry's parent get copyToPath here: with
            // "/sdcard/DCIM/a.jpg" first, "/sdcard/DCIM/trip" matches but
            // "/sdcard/DCIM/trip/b.jpg" is not given a destination in this loop.
            if (taskInfo.getParentPath().equals(topFileParentPath)) {
                taskInfo.setDstPath(copyToPath);
            }
            if (!file.isDirectory()) {
                taskInfo.setTotalSize(file.length());
            }
            if (Yandex.DEBUG) {
                Log.d("Yandex.java", "upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());
            }
            // Every task gets the same app cache directory, unlike downloads, which get a per-file
            // timestamped temp name.
            taskInfo.setCacheDir(context.getCacheDir().getAbsolutePath());
            newGroup.addTaskInfo(taskInfo);
        }

        // An empty selection and a removed sdcard for the first entry's path both give null, which
        // onPostExecute reports as "empty group" with 999.
        if (newGroup.getTaskCount() <= 0) {
            newGroup = null;
        } else if (yandex.isExternalSdcardRemoved(context, newGroup.getTaskInfo(0).filePath)) {
            Log.e("Yandex.java", "upload, external sdcard is Removed!");
            newGroup = null;
        } else {
            newGroup.resetIndex();
            newGroup.setTotalSize((long) fileSelection.totalSize);
            yandex.writeGroupToDB(newGroup);
            yandex.writeTasksToDB(newGroup);
        }

        return newGroup;
    }

    protected void onPostExecute(YandexTaskGroup result) {


        if (result == null) {
            Log.e("Yandex.java", "upload, result is null");
            // Failures are sent with 1 as the third argument, where DownloadTask8 passes 0.
            this.yandex.dispatchMessageWithArgs(this.msgObj, this.messenger, 1, 999, "empty group");
        } else {
            // when upload, should check if account is removed or not
            if (this.yandex.isLoginAccountRemoved(result.getContext(), result.getRemotePath())) {
                // Unlike downloads there is no cancel-list check; if the account was removed
                // meanwhile, the group's rows are deleted on yandex.executor and 999 is reported.
                yandex.executor.execute(new UploadRemovalRunnable(this, result));
                this.yandex.dispatchMessageWithArgs(this.msgObj, this.messenger, 1, 999, "account is removed");
                return;
            }

            // Both flags are taken before the new group is added: e.g. with an empty normal queue
            // and one Wi-Fi-only group, a new group with status code 1 starts nothing and waits in
            // the last branch.
            boolean bShouldRun = (yandex.taskInfoGroups.size() == 0);
            boolean bShouldRun_onlyWifi = (yandex.onlyWifiGroups.size() == 0);
            Log.d("Yandex.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

            if (result.getStatusCode() == 1) {
                yandex.onlyWifiGroups.add(result);
            } else {
                yandex.taskInfoGroups.add(result);
            }

            // A new current task is built for this group; a paused one gets status 3 rather than
            // executeUploadTask.
            if (bShouldRun && yandex.taskInfoGroups.size() > 0) {
                yandex.currentTask = new YandexIOTask(yandex, context, (Yandex.YandexTaskInfo) result.getCurrentTask());
                Log.d("Yandex.java", "upload !mCurTask.isPause():" + !yandex.currentTask.isPaused() + " mCurTask.taskInfo.fileName:" + yandex.currentTask.taskInfo.fileName);
                if (!yandex.currentTask.isPaused()) {
                    yandex.executeUploadTask(yandex.currentTask);
                } else {
                    yandex.currentTask.setStatus(3, true);
                }
            } else if (bShouldRun && bShouldRun_onlyWifi && yandex.onlyWifiGroups.size() > 0) {
                yandex.currentTask = new YandexIOTask(yandex, context, (Yandex.YandexTaskInfo) result.getCurrentTask());
                Log.d("Yandex.java", "upload !mCurTask.isPause():" + !yandex.currentTask.isPaused() + " mCurTask.taskInfo.fileName:" + yandex.currentTask.taskInfo.fileName);
                if (!yandex.currentTask.isPaused()) {
                    // The Wi-Fi-only group starts only while Wi-Fi is connected; otherwise a toast
                    // is shown and currentTask stays assigned without running.
                    boolean isOnlyWifi = DownloadAndUploadManager.getInstance().isWifiConnected();
                    if (!isOnlyWifi) {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    } else {
                        yandex.executeUploadTask(yandex.currentTask);
                    }
                } else {
                    yandex.currentTask.setStatus(3, true);
                }
            } else {
                Log.d("Yandex.java", "upload add new task");

                // The new group is announced with status 7; the running task is re-executed if
                // finished, or given status 3 again if its state is 3.
                Yandex.YandexTaskInfo curTaskInfo = (Yandex.YandexTaskInfo) result.getCurrentTask();
                yandex.dispatchStatus(curTaskInfo, 7);
                if (yandex.currentTask != null && yandex.currentTask.taskInfo.isFinished()) {
                    yandex.executeTask(yandex.currentTask, true);
                } else if (yandex.currentTask != null && yandex.currentTask.taskInfo.state == 3) {
                    yandex.currentTask.setStatus(3, true);
                }
            }
        }
    }

}
