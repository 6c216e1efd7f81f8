/*
 * Builds a download group in the background and then queues or starts it on the main thread.
 * downloadFiles checks whether the message id was cancelled and creates a TaskOperation from the
 * message fields. It expands the requested remote files into task infos with local destination and
 * temporary paths, then saves the group to the database and view. Errors are kept in errorCode and
 * errorMessage rather than thrown, and a null group means failure or cancellation.
 * handleDownloadResult then reports the failure, cleans up groups whose account was removed or
 * that were cancelled, or appends the group to the Wi-Fi-only or normal queue and starts it when
 * the queues were empty.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import app.net.api.ApiConfig;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class WebStorageDownloadTask extends AsyncTask<Void, Long, TaskOperation> {
  /**
   * Set only in the catch blocks of downloadFiles. The other null results leave them at 0 and
   * null, and the failure reply sends them either way.
   */
  private int errorCode;
  private String errorMessage;
  /**
   * Written on the background thread in downloadFiles and read again in handleDownloadResult;
   * volatile keeps that write visible to the reading thread.
   */
  private volatile String msgId;
  final ApiConfig account;
  final Context context;
  final MsgObj msgObj;
  final Messenger messenger;
  final String targetPath;
  final AsusWebStorage storage;

  WebStorageDownloadTask(AsusWebStorage storage, MsgObj msgObj, Context context, String targetPath, ApiConfig account, Messenger messenger) {
    this.storage = storage;
    this.msgObj = msgObj;
    this.context = context;
    this.targetPath = targetPath;
    this.account = account;
    this.messenger = messenger;
  }

  protected TaskOperation downloadFiles(Void[] params)
  {
    this.msgId = this.msgObj.getMsgId();
    TaskOperation newGroup = null;
    // A cancel can arrive before any work starts. A null or empty id skips this check.
    if ((this.msgId != null) && (this.msgId.length() > 0))
    {
      if (this.storage.cancelledMsgIds.contains(this.msgId)) {
        Log.e("AsusWebStorage.java", "cancel task!!");
        newGroup = null;
        return newGroup;
      }
    }

    newGroup = new TaskOperation(this.storage, this.context, TaskGroup.generateId(), this.targetPath);
    // Tags the group with values from the message. handleDownloadResult later passes getRemotePath
    // to isLoginAccountRemoved, and getNetType decides which queue the group joins.
    newGroup.setId(this.msgObj.getAppName());
    newGroup.setErrorCode(CloudServices.getServiceIdByName(this.context, this.msgObj.getAppName()));
    newGroup.setStatusCode(this.msgObj.getNetType());
    newGroup.setRemotePath(this.msgObj.getStorageObj().getAccountName());
    newGroup.setShowNotification(this.msgObj.isShowNotification());
    newGroup.setMaxRetries(this.msgObj.getThumbnailType());
    if (AsusWebStorage.debug)
      Log.d("AsusWebStorage.java", "download appName:" + this.msgObj.getAppName() + ", appType:" + newGroup.getErrorCode() + ", netType:" + newGroup.getNetType() + ", isShowNotification:" + this.msgObj.isShowNotification() + ", msgObj.getThumbnailType():" + this.msgObj.getThumbnailType());
    MsgObj.FileObj copyDir = this.msgObj.getFileObjPath();
    MsgObj.FileObj[] fileObjs = this.msgObj.getFileObjs();
    long totalSize = 0L;

    // If the destination folder can't be prepared, the group is dropped without setting an error
    // code, so the failure reply carries 0 and null.
    if (!this.storage.prepareDownloadDir(copyDir.getFullPath())) {
      Log.e("AsusWebStorage.java", "download !isFolderWritable(copyDir.getFullPath())");
      newGroup = null;
    }
    else
    {
      try {
        // Each expanded task gets a local destination, a temporary file name and the message
        // context it reports back to. Its size adds into totalSize.
        for (AsusWebStorage.AsusWebStorageTaskInfo taskInfo : this.storage.expandFiles(this.account, fileObjs, newGroup))
        {
          String dstPath = taskInfo.getDstPath();
          // Plain concatenation adds no separator: a folder /sdcard/Dl and a relative path /a.jpg
          // give /sdcard/Dl/a.jpg.
          taskInfo.setDstPath(copyDir.getFullPath() + dstPath);
          // the file is first written to a time-stamped temporary file beside the target
          SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
          // For example, the destination /sdcard/Dl/a.jpg at 14:05:09 gives
          // /sdcard/Dl/a.jpg_140509.tmp. The stamp has one-second resolution and no date.
          taskInfo.setCacheDir(taskInfo.dstPath + "_" + formatter.format(new Date()).replaceAll(":", "") + ".tmp");

          taskInfo.setMessenger(this.messenger);
          taskInfo.setFileObj(copyDir);
          taskInfo.setFileObjs(fileObjs);
          taskInfo.setGroupId(this.msgId);
          taskInfo.setMsgObj(this.msgObj);
          newGroup.addTaskInfo(taskInfo);
          totalSize += taskInfo.getTotalSize();
        }
      } catch (IOException exception) {
        try {
          // The exception message is parsed as a numeric server code and converted. For example,
          // "404" goes through convertAwsErrorCode(404), while a non-numeric message falls back to
          // 206.
          this.errorCode = this.storage.convertAwsErrorCode(Integer.valueOf(exception.getMessage()).intValue());
        } catch (Exception ee) {
          this.errorCode = 206;
        }
        this.errorMessage = exception.getMessage();
      } catch (Exception exception) {
        Log.e("AsusWebStorage.java", exception.toString());
        this.errorCode = 999;
        this.errorMessage = exception.getMessage();
      }
      Log.d("AsusWebStorage.java", "download(), newGroup.getCount() = " + newGroup.getTaskCount());
      // Checked again because expansion can take long enough for a cancel to arrive meanwhile. The
      // id stays in cancelledMsgIds until handleDownloadResult removes it.
      if ((this.msgId != null) && (this.msgId.length() > 0))
      {
        if (this.storage.cancelledMsgIds.contains(this.msgId)) {
          Log.e("AsusWebStorage.java", "11 cancel task!!");
          newGroup = null;
          return newGroup;
        }
      }

      // Only the first task's destination is used to test whether the external card is gone. A
      // group with no tasks becomes null.
      if (newGroup.getTaskCount() > 0)
      {
        if (this.storage.isExternalSdcardRemoved(this.context, newGroup.getTaskInfo(0).dstPath)) {
          Log.e("AsusWebStorage.java", "download, external sdcard is Removed!");
          newGroup = null;
        }
        else {
          // The group is reset and given its summed size before it is saved and shown, so the
          // stored and displayed copies both include these values.
          newGroup.resetIndex();
          newGroup.setTotalSize(totalSize);

          this.storage.saveGroupToDb(newGroup);
          this.storage.addGroupTaskToView(newGroup);
        }
      } else
        newGroup = null;
    }
    return newGroup;
  }

  /**
   * Called from onPostExecute, so it runs on the main thread and may read and change the shared
   * queues and currentTask.
   */
  protected void handleDownloadResult(TaskOperation group)
  {
    // Null covers both cancellation and failure. A cancelled id is removed here so the set doesn't
    // keep it, and a failure reply is sent in either case.
    if (group == null) {
      Log.e("AsusWebStorage.java", "download, result is null");
      if ((this.msgId != null) && (this.msgId.length() > 0))
      {
        if (this.storage.cancelledMsgIds.contains(this.msgId)) {
          if (AsusWebStorage.debug)
            Log.d("AsusWebStorage.java", "onPostExecute cancel msgId:" + this.msgId);
          this.storage.cancelledMsgIds.remove(this.msgId);
        }
      }
      this.storage.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, this.errorCode, this.errorMessage);
    }
    else
    {
      // The account may have been removed while the group was built. Its saved rows are then
      // deleted on the single-thread executor, a 999 reply is sent, and the group never joins a
      // queue.
      if (this.storage.isLoginAccountRemoved(group.getContext(), group.getRemotePath())) {
        this.storage.singleThreadExecutor.execute(new DownloadCleanupRunnable(this, group));
        this.storage.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, 999, "account is removed");
        return;
      }

      // Handles a cancel that arrived after downloadFiles returned: the saved group is deleted off
      // the main thread and the stored error fields are sent.
      if ((this.msgId != null) && (this.msgId.length() > 0))
      {
        if (this.storage.cancelledMsgIds.contains(this.msgId)) {
          if (AsusWebStorage.debug)
            Log.d("AsusWebStorage.java", "onPostExecute cancel task!!");
          this.storage.cancelledMsgIds.remove(this.msgId);
          this.storage.singleThreadExecutor.execute(new WebStorageCancelRunnable(this, group));
          this.storage.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, this.errorCode, this.errorMessage);
          return;
        }
      }

      // Both queue sizes are read before this group is added, so true means that queue held
      // nothing. A group with net type 1 goes to the Wi-Fi-only queue.
      boolean bShouldRun = this.storage.taskInfoGroups.size() == 0;
      boolean bShouldRun_onlyWifi = this.storage.onlyWifiGroups.size() == 0;
      Log.d("AsusWebStorage.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
      if (group.getNetType() == 1)
        this.storage.onlyWifiGroups.add(group);
      else
        this.storage.taskInfoGroups.add(group);

      // For example, with both queues empty and net type 0, the group joins taskInfoGroups and its
      // current task starts at once. With net type 1 it reaches the next branch and starts only on
      // Wi-Fi.
      if ((bShouldRun) && (this.storage.taskInfoGroups.size() > 0)) {
        this.storage.currentTask = new AsusWebStorageIOTask(this.storage, this.context, (AsusWebStorage.AsusWebStorageTaskInfo)group.getCurrentTask());
        Log.d("AsusWebStorage.java", "download !mCurTask.isPause():" + (!this.storage.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.storage.currentTask.taskInfo.fileName);
        // A task that reports paused is not started; its status is set to 3 again with dispatch
        // instead.
        if (!this.storage.currentTask.isPaused())
          this.storage.startDownloadTask(this.storage.currentTask);
        else
          this.storage.currentTask.setStatus(3, true);
      }
      else if ((bShouldRun) && (bShouldRun_onlyWifi) && (this.storage.onlyWifiGroups.size() > 0)) {
        this.storage.currentTask = new AsusWebStorageIOTask(this.storage, this.context, (AsusWebStorage.AsusWebStorageTaskInfo)group.getCurrentTask());
        Log.d("AsusWebStorage.java", "download !mCurTask.isPause():" + (!this.storage.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.storage.currentTask.taskInfo.fileName);
        if (!this.storage.currentTask.isPaused()) {
          // Without Wi-Fi the task is created but not started, and only a toast is shown.
          if (DownloadAndUploadManager.getInstance().isWifiConnected())
            this.storage.startDownloadTask(this.storage.currentTask);
          else
            DownloadAndUploadManager.getInstance().showNoWifiToast();
        }
        else {
          this.storage.currentTask.setStatus(3, true);
        }
      } else {
        // Another group is queued (for example, a Wi-Fi-only group while the other Wi-Fi group
        // waits), so this group's current task gets status 7. If the current task has finished,
        // notifyTaskOperator is called for it; if its state is 3, that state is set again.
        Log.d("AsusWebStorage.java", "download add new task");
        this.storage.updateTaskStatus((AsusWebStorage.AsusWebStorageTaskInfo)group.getCurrentTask(), 7);
        if ((this.storage.currentTask != null) && (this.storage.currentTask.taskInfo.isFinished()))
          this.storage.notifyTaskOperator(this.storage.currentTask, true);
        else if ((this.storage.currentTask != null) && (this.storage.currentTask.taskInfo.state == 3))
          this.storage.currentTask.setStatus(3, true);
      }
    }
  }
  /**
   * Runs on AsyncTask's background thread, and its result is handed to onPostExecute.
   */
  protected TaskOperation doInBackground(Void[] params) {
    return downloadFiles(params);
  }
  protected void onPostExecute(TaskOperation group) {
    handleDownloadResult(group);
  }
}
