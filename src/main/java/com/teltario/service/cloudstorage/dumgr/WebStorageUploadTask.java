/*
 * Builds an upload group in the background and hands it to the shared queues on the main thread.
 * uploadFiles first asks the server for the account's maximum file size through a getinfo XML
 * post. It then turns each selected local file or folder into a task info, and rejects the whole
 * group if any file exceeds that limit. A successful group is saved to the database and view, and
 * each path that returns null sets errorCode and errorMessage. handleUploadResult reports
 * failures, cleans up groups whose account was removed, and otherwise queues the group and starts
 * it when nothing else is queued.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import app.net.api.ApiConfig;
import app.net.model.FileInfo;
import app.net.model.ShareInfo;

import com.teltario.service.cloudstorage.FileSelection;
import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class WebStorageUploadTask extends AsyncTask<Void, Long, TaskOperation> {
  /**
   * Set on every null return of uploadFiles and sent in the failure reply from handleUploadResult.
   */
  private int errorCode;
  private String errorMessage;
  final ApiConfig account;
  final Context context;
  final MsgObj msgObj;
  final Messenger messenger;
  final String rootPath;
  final AsusWebStorage storage;

  WebStorageUploadTask(AsusWebStorage storage, Context context, String rootPath, MsgObj msgObj, ApiConfig account, Messenger messenger) {
    this.storage = storage;
    this.context = context;
    this.rootPath = rootPath;
    this.msgObj = msgObj;
    this.account = account;
    this.messenger = messenger;
  }

  protected TaskOperation uploadFiles(Void[] params) {
    TaskOperation newGroup = new TaskOperation(this.storage, this.context, TaskGroup.generateId(), this.rootPath);
    // Tags the group like the download path, without a thumbnail type. getRemotePath feeds the
    // account-removed check, and getNetType picks the queue.
    newGroup.setId(this.msgObj.getAppName());
    newGroup.setErrorCode(CloudServices.getServiceIdByName(this.context, this.msgObj.getAppName()));
    newGroup.setStatusCode(this.msgObj.getNetType());
    newGroup.setRemotePath(this.msgObj.getStorageObj().getAccountName());
    newGroup.setShowNotification(this.msgObj.isShowNotification());
    if (AsusWebStorage.debug)
      Log.d("AsusWebStorage.java", "upload appName:" + this.msgObj.getAppName() + ", appType:" + newGroup.getErrorCode() + ", netType:" + newGroup.getNetType() + ", isShowNotification:" + this.msgObj.isShowNotification());
    MsgObj.FileObj[] files = this.msgObj.getFileObjs();
    MsgObj.FileObj destination = this.msgObj.getFileObjPath();
    String uuid = this.msgObj.getMsgId();
    // The request body carries the account name, the account token and the current time in
    // milliseconds.
    String cmd = "<getinfo><userid>" + this.msgObj.getStorageObj().getAccountName() + "</userid>" + "<token>" + this.account.token + "</token>" + "<time>" + System.currentTimeMillis() + "</time>" + "</getinfo>";

    // Shut down in finally, so the client is released on every path, including the early returns
    // inside the try.
    HttpClientHolder holder = new HttpClientHolder();
    long maxFileSize = 0;
    try {
      HttpResponse res = holder.post(app.net.api.BaseApi.url(this.account.host) + "/member/getinfo/", cmd);
      if (res.getStatusLine().getStatusCode() == 200) {
        // DOCTYPE declarations are refused where the parser supports that feature, and entity
        // references are never expanded.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException unsupported) {
          // parsers without this feature still get entity expansion turned off below
        }
        factory.setExpandEntityReferences(false);
        Element doc = factory.newDocumentBuilder().parse(res.getEntity().getContent()).getDocumentElement();
        NodeList elements = doc.getElementsByTagName("status");
        // The limit is read only when exactly one status element holds 0. Otherwise maxFileSize
        // stays 0, which turns off the size check below.
        if ((elements.getLength() == 1) && (elements.item(0).getTextContent().equals("0"))) {
          Element infoRoot = (Element)doc.getElementsByTagName("package").item(0);
          elements = infoRoot.getElementsByTagName("maxfilesize");
          String maxFileSizeString = elements.item(0).getTextContent();
          // An empty or non-numeric value is ignored and leaves the limit at 0. For example, 2048
          // becomes 2048 << 20 = 2,147,483,648 bytes.
          if ((maxFileSizeString != null) && (maxFileSizeString.length() != 0))
            try {
              // the server reports the limit in megabytes
              maxFileSize = Long.parseLong(maxFileSizeString) << 20;
            }
            catch (Exception ee)
            {
            }
        }
      } else {
        // A non-200 reply is converted to an error code and ends the upload before any local file
        // is read.
        this.errorCode = this.storage.convertAwsErrorCode(res.getStatusLine().getStatusCode());
        this.errorMessage = "get maxfilesize error";
        newGroup = null;
        return newGroup;
      }
    } catch (Exception ex)
    {
      // Any exception ends with 999 and the exception's message, including a missing package or
      // maxfilesize element, which fails with a null dereference.
      this.errorCode = 999;
      this.errorMessage = ex.getMessage();
      newGroup = null;
      return newGroup;
    }
    finally {
      holder.shutdown();
    }

    // Collects the files, recursing into folders when the message asks. The first file's parent
    // folder marks the top level of the selection.
    FileSelection fs = FileUtils.collectFilesFromObjs(files, this.msgObj.isRecursive());
    String uuid_grp = fs.files.get(0).getParent();

    for (File selectedFile : fs.files)
    {
      AsusWebStorage.AsusWebStorageTaskInfo taskInfo = new AsusWebStorage.AsusWebStorageTaskInfo(this.storage, 1, newGroup);
      if (selectedFile.isDirectory()) {
        ShareInfo share = new ShareInfo();
        share.setTitle(selectedFile.getAbsolutePath());
        share.setOwner(selectedFile.getName());
        share.setLink(String.valueOf(selectedFile.lastModified()));

        if (AsusWebStorage.debug)
          Log.d("AsusWebStorage.java", "upload isDirectory file.getName():" + selectedFile.getName());
      }
      else {
        FileInfo info = new FileInfo();
        info.setName(selectedFile.getAbsolutePath());
        info.setMimeType(selectedFile.getName());
        info.setSize(selectedFile.length());
        info.setThumbnail(String.valueOf(selectedFile.lastModified()));
        // Only regular files get an auth token, built from the file itself.
        taskInfo.setAuthToken(this.storage.buildFileAuthToken(selectedFile));
        if (AsusWebStorage.debug) {
          Log.d("AsusWebStorage.java", "upload not dir file.getName():" + selectedFile.getName());
        }
      }
      taskInfo.setFileName(selectedFile.getName());
      taskInfo.setFilePath(selectedFile.getAbsolutePath());
      taskInfo.isDirectory = selectedFile.isDirectory();
      taskInfo.setRemoteDir(selectedFile.getParent());
      taskInfo.setMsgObj(this.msgObj);
      taskInfo.setFileObj(destination);
      taskInfo.setFileObjs(files);
      taskInfo.setGroupId(uuid);
      taskInfo.setMessenger(this.messenger);
      // srcPath holds the file's last-modified time as text, not a path.
      taskInfo.setSrcPath(String.valueOf(selectedFile.lastModified()));


      // Only entries directly inside the first file's folder get the destination folder's id. For
      // example, if the first file is /sdcard/A/x.jpg, then /sdcard/A/y.jpg gets it and
      // /sdcard/A/sub/z.jpg does not.
      if (taskInfo.getRemoteDir().equals(uuid_grp)) {
        taskInfo.setDstPath(destination.getFileId());
      }

      if (!selectedFile.isDirectory()) {
        if (AsusWebStorage.debug) {
          Log.d("AsusWebStorage.java", "size:" + selectedFile.length() + "B, maxFileSize:" + maxFileSize + "B");
        }
        // A zero limit skips the check. One oversized file rejects the whole group with 6013, and
        // nothing is saved because saving happens only after the loop.
        if ((maxFileSize != 0L) && (selectedFile.length() > maxFileSize)) {
          this.errorCode = 6013;
          this.errorMessage = "file size exceeds the account limit";
          newGroup = null;
          return newGroup;
        }
        taskInfo.setTotalSize(selectedFile.length());
      }
      // Uploads use the app cache directory as their cache path, while downloads use a temporary
      // file beside the target.
      taskInfo.setCacheDir(this.context.getCacheDir().getAbsolutePath());
      newGroup.addTaskInfo(taskInfo);
    }

    Log.d("AsusWebStorage.java", "upload newGroup.getCount():" + newGroup.getTaskCount());
    if (newGroup.getTaskCount() > 0)
    {
      // Only the first task's local source path is checked for a removed external card.
      if (this.storage.isExternalSdcardRemoved(this.context, newGroup.getTaskInfo(0).filePath)) {
        Log.e("AsusWebStorage.java", "upload, external sdcard is Removed!");
        this.errorCode = 999;
        this.errorMessage = "external sdcard is removed";
        newGroup = null;
      }
      else {
        newGroup.resetIndex();
        // The total comes from the file selection, not from the task sizes set in the loop.
        newGroup.setTotalSize((long) fs.totalSize);

        this.storage.saveGroupToDb(newGroup);
        this.storage.addGroupTaskToView(newGroup);
      }
    } else
    {
      this.errorCode = 999;
      this.errorMessage = "empty group";
      newGroup = null;
    }
    return newGroup;
  }

  /**
   * Runs on the main thread through onPostExecute. It matches the download handler, except that it
   * has no cancel check and its replies pass 1 where downloads pass 0.
   */
  protected void handleUploadResult(TaskOperation group) {
    if (group == null) {
      Log.e("AsusWebStorage.java", "upload, result is null");
      this.storage.dispatchMessageWithArgs(this.msgObj, this.messenger, 1, this.errorCode, this.errorMessage);
      return;
    }

    if (this.storage.isLoginAccountRemoved(group.getContext(), group.getRemotePath())) {
      this.storage.singleThreadExecutor.execute(new UploadCleanupRunnable(this, group));
      this.storage.dispatchMessageWithArgs(this.msgObj, this.messenger, 1, 999, "account is removed");
      return;
    }

    // Read before adding, so each flag means that queue was empty. For example, an empty normal
    // queue and a non-empty Wi-Fi queue with net type 0 still start at once in the first branch.
    boolean bShouldRun = this.storage.taskInfoGroups.size() == 0;
    boolean bShouldRun_onlyWifi = this.storage.onlyWifiGroups.size() == 0;
    Log.d("AsusWebStorage.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
    if (group.getNetType() == 1)
      this.storage.onlyWifiGroups.add(group);
    else
      this.storage.taskInfoGroups.add(group);

    if ((bShouldRun) && (this.storage.taskInfoGroups.size() > 0)) {
      this.storage.currentTask = new AsusWebStorageIOTask(this.storage, this.context, (AsusWebStorage.AsusWebStorageTaskInfo)group.getCurrentTask());
      Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + (!this.storage.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.storage.currentTask.taskInfo.fileName);
      // Unlike the download path, this branch calls startTask rather than startDownloadTask. A
      // paused task has state 3 set again instead of being started.
      if (!this.storage.currentTask.isPaused())
        this.storage.startTask(this.storage.currentTask);
      else
        this.storage.currentTask.setStatus(3, true);
    }
    else if ((bShouldRun) && (bShouldRun_onlyWifi) && (this.storage.onlyWifiGroups.size() > 0)) {
      this.storage.currentTask = new AsusWebStorageIOTask(this.storage, this.context, (AsusWebStorage.AsusWebStorageTaskInfo)group.getCurrentTask());
      Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + (!this.storage.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.storage.currentTask.taskInfo.fileName);
      if (!this.storage.currentTask.isPaused()) {
        // Without Wi-Fi the task is left unstarted and only a toast is shown.
        if (DownloadAndUploadManager.getInstance().isWifiConnected())
          this.storage.startTask(this.storage.currentTask);
        else
          DownloadAndUploadManager.getInstance().showNoWifiToast();
      }
      else {
        this.storage.currentTask.setStatus(3, true);
      }
    } else {
      // Another group is ahead, so this group's current task is marked 7 and waits. A finished
      // current task is passed to notifyTaskOperator, and a current task in state 3 has that state
      // set again.
      Log.d("AsusWebStorage.java", "upload add new task");
      this.storage.updateTaskStatus((AsusWebStorage.AsusWebStorageTaskInfo)group.getCurrentTask(), 7);
      if ((this.storage.currentTask != null) && (this.storage.currentTask.taskInfo.isFinished()))
        this.storage.notifyTaskOperator(this.storage.currentTask, true);
      else if ((this.storage.currentTask != null) && (this.storage.currentTask.taskInfo.state == 3))
        this.storage.currentTask.setStatus(3, true);
    }
  }

  /**
   * Runs on AsyncTask's background thread, and its result goes to onPostExecute.
   */
  protected TaskOperation doInBackground(Void[] params)
  {
    return uploadFiles(params);
  }

  protected void onPostExecute(TaskOperation group)
  {
    handleUploadResult(group);
  }
}
