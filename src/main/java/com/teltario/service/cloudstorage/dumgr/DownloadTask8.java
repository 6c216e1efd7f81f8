/*
 * Turns one download request message into a stored, queued task group. doInBackground runs on a
 * worker thread and does five things: it checks the cancel list, validates the destination folder,
 * expands the requested remote entries into task infos with yandex.expandFiles, prefixes each
 * destination with the local target folder, and writes the group and its tasks to storage. Every
 * early exit returns null, most with errorCode and errorString set. onPostExecute then reports a
 * null result, deletes the group if its account is gone or the request was cancelled meanwhile, or
 * appends it to one of the two shared queues on yandex and starts a transfer when no group was
 * queued ahead of it.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

class DownloadTask8 extends AsyncTask<Void, Void, YandexTaskGroup> {
    /**
     * Written on the worker thread and read in onPostExecute, hence volatile; both stay 0 and null
     * when null is returned for a cancel or an empty group.
     */
    private volatile int errorCode;
    private volatile String errorString;
    /**
     * Copied from msg when doInBackground starts; onPostExecute uses it to find and remove this
     * request's entry in yandex.cancelList.
     */
    private volatile String msgId;
    final Context context;
    final Messenger messenger;
    final MsgObj msg;
    final Yandex yandex;
    final String token;

    DownloadTask8(final Yandex yandex, final MsgObj msg, final Context context, final String token, final Messenger messenger) {
        super();
        this.yandex = yandex;
        this.msg = msg;
        this.context = context;
        this.token = token;
        this.messenger = messenger;
    }

    @Override
    protected YandexTaskGroup doInBackground(Void... params) {
        this.msgId = msg.getMsgId();

        if (this.msgId != null && this.msgId.length() > 0 && this.yandex.cancelList.contains(this.msgId)) {
            Log.e("Yandex.java", "cancel task!!");
            return null;
        }

        if (Yandex.DEBUG) {
            Log.d("Yandex.java", "download(), start at = " + System.currentTimeMillis());
        }

        // The setters below reuse group fields: the service id goes through setErrorCode, the
        // network type through setStatusCode (1 later routes the group to onlyWifiGroups), the
        // account name through setRemotePath (read back for the account-removed check) and the
        // thumbnail type through setMaxRetries.
        final YandexTaskGroup newGroup = new YandexTaskGroup(yandex, this.context, TaskGroup.generateId(), this.token);
        newGroup.setId(msg.getAppName());
        newGroup.setErrorCode(CloudServices.getServiceIdByName(this.context, msg.getAppName()));
        newGroup.setStatusCode(msg.getNetType());
        newGroup.setRemotePath(msg.getStorageObj().getAccountName());
        newGroup.setShowNotification(msg.isShowNotification());
        newGroup.setMaxRetries(msg.getThumbnailType());
        if (Yandex.DEBUG) {
            Log.d("Yandex.java", "download appName:" + msg.getAppName() + ", appType:" + newGroup.getErrorCode() + ", isShowNotification:" + msg.isShowNotification() + ", msgObj.getThumbnailType():" + this.msg.getThumbnailType() + ", msgObj.getNetType():" + this.msg.getNetType());
        }

        long totalSize = 0;
        final MsgObj.FileObj copiedTo = msg.getDstFileObj();
        final MsgObj.FileObj[] fileObjs = msg.getFileObjs();
        final String copyToPath = copiedTo.getFullPath();
        // A failing destination check returns null with the generic error code 999.
        if (!yandex.checkDownloadPath(copiedTo.getFullPath())) {
            Log.e("Yandex.java", "download !isFolderWritable(copyDir.getFullPath())");
            errorCode = 999;
            errorString = "download folder is not writable";
            return null;
        } else {
            try {

                Credentials cr = new Credentials(msg.getStorageObj().getAccountName(), token);
                // expandFiles is given the account credentials and the group and returns task
                // infos for the requested remote entries; a null list leaves the group empty,
                // which ends below as null with errorCode still 0.
                final ArrayList<Yandex.YandexTaskInfo> collectedFiles = yandex.expandFiles(cr, fileObjs, "", newGroup);
                if (collectedFiles != null) {
                    final Iterator<Yandex.YandexTaskInfo> iterator = collectedFiles.iterator();
                    while (iterator.hasNext()) {
                        final Yandex.YandexTaskInfo taskInfo = iterator.next();
                        // Destinations are made absolute by plain concatenation, e.g. copyToPath
                        // "/sdcard/Download" and a task path "/docs/a.txt" give
                        // "/sdcard/Download/docs/a.txt".
                        taskInfo.setDstPath(copyToPath + taskInfo.getDstPath());

                        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
                        String tempStr = sDateFormat.format(new Date());
                        // The temp name appends "_", the current time as HHmmss and ".tmp" to
                        // dstPath, e.g. "/sdcard/Download/a.txt" at 14:05:09 gives
                        // "/sdcard/Download/a.txt_140509.tmp".
                        taskInfo.setCacheDir(taskInfo.dstPath + "_" + tempStr.replaceAll(":", "") + ".tmp");

                        taskInfo.setMessenger(this.messenger);
                        taskInfo.setFileObj(copiedTo);
                        taskInfo.setFileObjs(fileObjs);
                        // Each task gets the request's message id as its group id, the same value
                        // checked against cancelList.
                        taskInfo.setGroupId(this.msgId);
                        taskInfo.setMsgObj(msg);

                        newGroup.addTaskInfo(taskInfo);
                        totalSize += taskInfo.getTotalSize();
                    }
                }
            } catch (IOException e) {
                Log.e("Yandex.java", e.toString());
                errorCode = 206;
                errorString = e.getMessage();
                return null;

            } catch (Exception e) {
                Log.e("Yandex.java", e.toString());
                errorCode = 999;
                errorString = e.getMessage();
                return null;
            }

            Log.d("Yandex.java", "download(), newGroup.getCount() = " + newGroup.getTaskCount());
            // The cancel list is checked again after the slow expansion and before any write, so a
            // cancel that arrived meanwhile leaves nothing stored.
            if (this.msgId != null && this.msgId.length() > 0 && this.yandex.cancelList.contains(this.msgId)) {
                Log.e("Yandex.java", "11 cancel task!!");
                return null;
            }

            if (newGroup.getTaskCount() > 0) {
                // Every destination shares the copyToPath prefix, so checking the first task's
                // path for a removed sdcard covers the whole group.
                String dstPath = newGroup.getTaskInfo(0).dstPath;
                //Check if SDcard was Removed
                if (yandex.isExternalSdcardRemoved(context, dstPath)) {
                    Log.e("Yandex.java", "download, external sdcard is Removed!");
                    errorCode = 999;
                    errorString = "external sdcard is removed";
                    return null;
                }
                newGroup.resetIndex();
                newGroup.setTotalSize(totalSize);
                this.yandex.writeGroupToDB(newGroup);
                this.yandex.writeTasksToDB(newGroup);
                return newGroup;
            } else {
                return null;
            }
        }
    }

    protected void onPostExecute(YandexTaskGroup result) {
        if (result == null) {
            Log.e("Yandex.java", "download, result is null");
            // A cancelled request's id is taken off cancelList once handled; the failure is then
            // sent with 0 as the third argument, where UploadTask7 passes 1.
            if (this.msgId != null && this.msgId.length() > 0 && this.yandex.cancelList.contains(this.msgId)) {
                if (Yandex.DEBUG) {
                    Log.d("Yandex.java", "onPostExecute cancel msgId:" + this.msgId);
                }
                this.yandex.cancelList.remove(this.msgId);
            }
            this.yandex.dispatchMessageWithArgs(msg, messenger, 0, errorCode, errorString);
        } else {
            // when download, should check if account is removed or not
            if (this.yandex.isLoginAccountRemoved(result.getContext(), result.getRemotePath())) {
                // The account check runs before the cancel check, so a removed account is reported
                // with 999 even for a cancelled request; the stored rows are deleted on
                // yandex.executor.
                yandex.executor.execute(new DownloadRemovalRunnable(this, result));
                this.yandex.dispatchMessageWithArgs(msg, messenger, 0, 999, "account is removed");
                return;
            }

            if (this.msgId != null && this.msgId.length() > 0 && this.yandex.cancelList.contains(this.msgId)) {
                if (Yandex.DEBUG) {
                    Log.d("Yandex.java", "onPostExecute cancel task!!");
                }
                this.yandex.cancelList.remove(this.msgId);
                // The group was already stored, so its rows are deleted on yandex.executor;
                // errorCode and errorString are still 0 and null on this path.
                yandex.executor.execute(new DownloadCancelRunnable3(this, result));
                this.yandex.dispatchMessageWithArgs(msg, messenger, 0, errorCode, errorString);
                return;
            }


            // Both flags are taken before the new group is added. If the normal queue was empty
            // and the group went into it, a new current task is built. If both queues were empty
            // and the group went to the Wi-Fi-only queue, it starts only with Wi-Fi. Otherwise it
            // waits, e.g. an empty normal queue, one Wi-Fi-only group and a new status-1 group
            // fall through to the last branch.
            boolean bShouldRun = (yandex.taskInfoGroups.size() == 0);
            boolean bShouldRun_onlyWifi = (yandex.onlyWifiGroups.size() == 0);
            Log.d("Yandex.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

            if (result.getStatusCode() == 1) {
                yandex.onlyWifiGroups.add(result);
            } else {
                yandex.taskInfoGroups.add(result);
            }

            if (bShouldRun && yandex.taskInfoGroups.size() > 0) {
                yandex.currentTask = new YandexIOTask(yandex, context, (Yandex.YandexTaskInfo) result.getCurrentTask());
                Log.d("Yandex.java", "download !mCurTask.isPause():" + !yandex.currentTask.isPaused() + " mCurTask.taskInfo.fileName:" + yandex.currentTask.taskInfo.fileName);
                // A task reported paused is not executed; it is given status 3 instead.
                if (!yandex.currentTask.isPaused()) {
                    yandex.executeDownloadTask(yandex.currentTask, msg);
                } else {
                    yandex.currentTask.setStatus(3, true);
                }
            } else if (bShouldRun && bShouldRun_onlyWifi && yandex.onlyWifiGroups.size() > 0) {
                yandex.currentTask = new YandexIOTask(yandex, context, (Yandex.YandexTaskInfo) result.getCurrentTask());
                Log.d("Yandex.java", "download !mCurTask.isPause():" + !yandex.currentTask.isPaused() + " mCurTask.taskInfo.fileName:" + yandex.currentTask.taskInfo.fileName);
                if (!yandex.currentTask.isPaused()) {
                    // Without Wi-Fi a toast is shown and currentTask stays assigned to the new
                    // task, but nothing is executed.
                    boolean isOnlyWifi = DownloadAndUploadManager.getInstance().isWifiConnected();
                    if (!isOnlyWifi) {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    } else {
                        yandex.executeDownloadTask(yandex.currentTask, msg);
                    }
                } else {
                    yandex.currentTask.setStatus(3, true);
                }
            } else {
                Log.d("Yandex.java", "download add new task");

                Yandex.YandexTaskInfo curTaskInfo = (Yandex.YandexTaskInfo) result.getCurrentTask();
                // The new group's current task is announced with status 7; the running task is
                // re-executed if its task info is finished, or given status 3 again if its state
                // is 3.
                yandex.dispatchStatus(curTaskInfo, 7);
                if (yandex.currentTask != null && yandex.currentTask.taskInfo.isFinished()) {
                    yandex.executeTask(yandex.currentTask, true);
                } else if (yandex.currentTask != null && yandex.currentTask.taskInfo.state == 3) {
                    yandex.currentTask.setStatus(3, true);
                }
            }
        }
        return;
    }
}
