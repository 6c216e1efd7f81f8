/*
 * Builds an upload group on a worker thread, then queues or starts it on the main thread.
 * uploadInBackground collects the selected files and wraps each in a task info attached to one
 * CloudFileTask. It writes the group and its tasks to the database unless nothing was collected or
 * the first file's external card is gone. handleResult then puts the group in the cloud's normal
 * or Wi-Fi-only queue, both shared with the AuCloud instance. It starts the group only when that
 * queue was empty before; otherwise it reports the group as queued and nudges the current task.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileSelection;
import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;
import java.util.Iterator;

class AuCloudUploadTask extends AsyncTask<Void, Void, CloudFileTask>
{
  final AuCloud cloud;
  final Context context;
  final String targetPath;
  final MsgObj msgObj;
  final Messenger messenger;

  AuCloudUploadTask(AuCloud cloud, Context context, String pTargetPath, MsgObj pMsgObj, Messenger pMessenger)
  {
    this.cloud = cloud;
    this.context = context;
    this.targetPath = pTargetPath;
    this.msgObj = pMsgObj;
    this.messenger = pMessenger;
  }

  /**
   * Runs on the AsyncTask worker thread. It returns null when no file was collected or the
   * external card holding the first file was removed, and handleResult reports either case as an
   * empty group.
   */
  protected CloudFileTask uploadInBackground(Void[] params)
  {
    CloudFileTask fileTask = new CloudFileTask(this.cloud, this.context, TaskGroup.generateId(), this.targetPath);
    fileTask.setId(this.msgObj.getAppName());
    // The service id looked up from the app name is kept in the error-code slot and logged as
    // appType.
    fileTask.setErrorCode(CloudServices.getServiceIdByName(this.context, this.msgObj.getAppName()));
    // The network type goes into the status code; handleResult treats a value of 1 as Wi-Fi only
    // and puts the group on wifiOnlyGroups.
    fileTask.setStatusCode(this.msgObj.getNetType());
    // The account name is kept as the remote path so handleResult can check, through
    // isLoginAccountRemoved, whether that login still exists.
    fileTask.setRemotePath(this.msgObj.getStorageObj().getAccountName());
    fileTask.setShowNotification(this.msgObj.isShowNotification());
    if (AuCloud.DEBUG_LOG)
      Log.d("AuCloud.java", "upload appName:" + this.msgObj.getAppName() + ", appType:" + fileTask.getErrorCode() + ", isShowNotification:" + this.msgObj.isShowNotification() + ", msgObj.getNetType():" + this.msgObj.getNetType());
    MsgObj.FileObj[] fileObjs = this.msgObj.getFileObjs();
    MsgObj.FileObj fileObj = this.msgObj.getFileObj();
    String dstPath = fileObj.getFullPath();
    String groupId = this.msgObj.getGroupId();
    FileSelection selection = FileUtils.collectFilesFromObjs(fileObjs, this.msgObj.isRecursive());
    // The parent of the first collected file marks the top level: only entries that share this
    // exact parent path receive dstPath below.
    String topFileParentPath = selection.files.get(0).getParent();
    Log.d("AuCloud.java", "upload topFileParentPath:" + topFileParentPath);
    Iterator iterator = selection.files.iterator();
    while (iterator.hasNext())
    {
      File file = (File)iterator.next();
      AuCloud.AuCloudTaskInfo taskInfo = new AuCloud.AuCloudTaskInfo(this.cloud, 1, fileTask);
      taskInfo.setFileName(file.getName());
      taskInfo.setFilePath(file.getAbsolutePath());
      taskInfo.setShowNotification(file.isDirectory());
      taskInfo.setParentPath(file.getParent());
      taskInfo.setMsgObj(this.msgObj);
      taskInfo.setFileObj(fileObj);
      taskInfo.setFileObjs(fileObjs);
      taskInfo.setGroupId(groupId);
      taskInfo.setMessenger(this.messenger);
      if (AuCloud.DEBUG_LOG)
        Log.d("AuCloud.java", "upload taskInfo.getPath():" + file.getPath() + " getAbsolutePath:" + file.getAbsolutePath());
      if (AuCloud.DEBUG_LOG)
        Log.d("AuCloud.java", "upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
      // Only top-level entries get the destination path directly.
      if (taskInfo.getParentPath().equals(topFileParentPath))
        taskInfo.setDstPath(dstPath);
      // Only regular files get a byte size; a directory entry keeps the default total of 0.
      if (!file.isDirectory())
        taskInfo.setTotalSize(file.length());
      if (AuCloud.DEBUG_LOG)
        Log.d("AuCloud.java", "upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());
      taskInfo.setCacheDir(this.context.getCacheDir().getAbsolutePath());
      fileTask.addTaskInfo(taskInfo);
    }
    if (fileTask.getTaskCount() > 0)
    {
      // Only the first entry's path is checked for a removed external card; if that card is gone
      // the whole group is dropped and nothing is written.
      if (this.cloud.isExternalSdcardRemoved(this.context, fileTask.getTaskInfo(0).filePath))
      {
        Log.e("AuCloud.java", "upload, external sdcard is Removed!");
        fileTask = null;
      }
      else
      {
        // The cursor is rewound before the group is saved and before handleResult reads
        // getCurrentTask. The group total comes from the selection, not from summing the entries,
        // and the group row is written before its task rows.
        fileTask.resetIndex();
        fileTask.setTotalSize((long)selection.totalSize);
        this.cloud.writeGroupToDb(fileTask);
        this.cloud.writeTasksToDb(fileTask);
      }
    }
    else
    {
      fileTask = null;
    }
    return fileTask;
  }

  /**
   * Runs on the main thread. Both flags are read before the group is added, so they mean the
   * target queue was empty beforehand. Example: with taskGroups empty and status code 0,
   * bShouldRun is set, the group joins taskGroups and starts at once. With status code 1 while
   * taskGroups still holds work, neither start branch matches and the group just waits.
   */
  protected void handleResult(CloudFileTask result)
  {
    boolean bShouldRun = false;
    boolean bShouldRun_onlyWifi = false;
    if (result == null)
    {
      Log.e("AuCloud.java", "upload, result is null");
      this.cloud.dispatchMessageWithArgs(this.msgObj, this.messenger, 1, 999, "empty group");
    }
    else if (this.cloud.isLoginAccountRemoved(result.getContext(), result.getRemotePath()))
    {
      // The stored group and its tasks are deleted on the cloud's executor, off the main thread,
      // and the group is never queued.
      this.cloud.taskExecutor.execute(new UploadStatusUpdater(this, result));
      this.cloud.dispatchMessageWithArgs(this.msgObj, this.messenger, 1, 999, "account is removed");
    }
    else
    {
      if (this.cloud.taskGroups.size() == 0)
        bShouldRun = true;
      if (this.cloud.wifiOnlyGroups.size() == 0)
        bShouldRun_onlyWifi = true;
      Log.d("AuCloud.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
      // Status code 1 sends the group to the Wi-Fi-only queue; any other value sends it to the
      // normal queue.
      if (result.getStatusCode() == 1)
        this.cloud.wifiOnlyGroups.add(result);
      else
        this.cloud.taskGroups.add(result);
      if ((bShouldRun) && (this.cloud.taskGroups.size() > 0))
      {
        // The normal queue was idle, so the new group's current entry becomes the cloud's current
        // task; a paused entry is given status 3 instead of being executed.
        this.cloud.currentTask = new AuCloudIoTask(this.cloud, this.context, (AuCloud.AuCloudTaskInfo)result.getCurrentTask());
        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + (!this.cloud.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.cloud.currentTask.taskInfo.fileName);
        if (!this.cloud.currentTask.isPaused())
          this.cloud.executeUploadTask(this.cloud.currentTask);
        else
          this.cloud.currentTask.setStatus(3, true);
      }
      else if ((bShouldRun_onlyWifi) && (this.cloud.wifiOnlyGroups.size() > 0) && (this.cloud.taskGroups.size() == 0))
      {
        // Wi-Fi-only groups start only when their queue was idle and no normal group is waiting.
        // Without Wi-Fi the task is made current but not executed, and a toast is shown.
        this.cloud.currentTask = new AuCloudIoTask(this.cloud, this.context, (AuCloud.AuCloudTaskInfo)result.getCurrentTask());
        Log.d("AuCloud.java", "upload !mCurTask.isPause():" + (!this.cloud.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.cloud.currentTask.taskInfo.fileName);
        if (!this.cloud.currentTask.isPaused())
        {
          if (DownloadAndUploadManager.getInstance().isWifiConnected())
            this.cloud.executeUploadTask(this.cloud.currentTask);
          else
            DownloadAndUploadManager.getInstance().showNoWifiToast();
        }
        else
        {
          this.cloud.currentTask.setStatus(3, true);
        }
      }
      else
      {
        // Something is already queued: the new entry is reported with status 7. Then the queue
        // advances if the current task is finished, or state 3 is applied again if the current
        // task sits at that state.
        Log.d("AuCloud.java", "upload add new task");
        this.cloud.dispatchStatus(result.getCurrentTask(), 7);
        if ((this.cloud.currentTask != null) && (this.cloud.currentTask.taskInfo.isFinished()))
          this.cloud.executeTask(this.cloud.currentTask, true);
        else if ((this.cloud.currentTask != null) && (this.cloud.currentTask.taskInfo.state == 3))
          this.cloud.currentTask.setStatus(3, true);
      }
    }
  }

  /**
   * doInBackground runs on a worker thread and onPostExecute on the main thread, so the file walk
   * and database writes happen off the UI thread while queue changes happen on it.
   */
  @Override
  protected CloudFileTask doInBackground(Void... params)
  {
    return uploadInBackground(params);
  }

  @Override
  protected void onPostExecute(CloudFileTask result)
  {
    handleResult(result);
  }
}
