/*
 * Prepares a Dropbox download as an AsyncTask. The background step expands the requested remote
 * entries into per-file task infos inside a new DropBoxOperation group and writes that group to
 * the database. The main-thread step then reports a failure, cleans up a cancelled group or one
 * whose account was removed, or queues the group and starts it if nothing else is running. A null
 * group is the only failure signal between the phases, and errorCode and errorMessage carry the
 * reason. Cancellation is checked against box.cancelMsgIds using the message id before the
 * listing, after it, and again on completion.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

class DownloadTask3 extends AsyncTask {
   private int errorCode;
   private String errorMessage;
   final Context context;
   final DropBox box;
   final String path;
   final MsgObj msgObj;
   final String[] appKeys;
   final Messenger messenger;
   /**
    * Written in the background step and read in the main-thread step, so it is volatile to make
    * the background write visible.
    */
   private volatile String cancelMsgId;

   DownloadTask3(DropBox box, MsgObj msgObj, Context context, String path, String[] appKeys, Messenger messenger) {
      this.box = box;
      this.msgObj = msgObj;
      this.context = context;
      this.path = path;
      this.appKeys = appKeys;
      this.messenger = messenger;
   }

   protected DropBoxOperation downloadInBackground(Void[] params) {
      DropBoxOperation newGroup = null;
      // Checked before anything is built, so a cancel posted for this message skips all network
      // work; the result is null with errorCode left at 0.
      this.cancelMsgId = this.msgObj.getMsgId();
      if(this.cancelMsgId != null && this.cancelMsgId.length() > 0 && this.box.cancelMsgIds.contains(this.cancelMsgId)) {
         Log.d("DropBox.java", "cancel task!!");
      } else {
         // The group takes a freshly generated id and this.path. The message fields are copied
         // through the setters as named; for example, the service id looked up by app name goes
         // into setErrorCode.
         newGroup = new DropBoxOperation(this.box, this.context, TaskGroup.generateId(), this.path);
         newGroup.setId(this.msgObj.getAppName());
         newGroup.setErrorCode(CloudServices.getServiceIdByName(this.context, this.msgObj.getAppName()));
         newGroup.setStatusCode(this.msgObj.getNetType());
         newGroup.setRemotePath(this.msgObj.getStorageObj().getAccountName());
         newGroup.setShowNotification(this.msgObj.isShowNotification());
         newGroup.setMaxRetries(this.msgObj.getThumbnailType());
         if(DropBox.DEBUG2) {
            Log.d("DropBox.java", "download appName:" + this.msgObj.getAppName() + ", appType:" + newGroup.getErrorCode() + ", isShowNotification:" + this.msgObj.isShowNotification() + ", msgObj.getThumbnailType():" + this.msgObj.getThumbnailType() + ", msgObj.getNetType():" + this.msgObj.getNetType());
         }

         AppKeyPair appKeyPair = new AppKeyPair(DropBox.appKey, DropBox.appSecret);
         // appKeys[0] and appKeys[1] form the access token pair, so appKeys must hold at least two
         // entries.
         AccessTokenPair accessToken = new AccessTokenPair(this.appKeys[0], this.appKeys[1]);
         AndroidAuthSession session = new AndroidAuthSession(appKeyPair, DropBox.accessType, accessToken);
         DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
         MsgObj.FileObj srcFile = this.msgObj.getDstFileObj();
         MsgObj.FileObj[] remoteFileObjs = this.msgObj.getFileObjs();
         String destFolder = srcFile.getFullPath();
         long totalSize = 0L;
         // This path returns null with the generic error code 999.
         if(!this.box.checkDownloadDir(srcFile.getFullPath())) {
            Log.e("DropBox.java", "download !isFolderWritable(copyDir.getFullPath())");
            this.errorCode = 999;
            this.errorMessage = "download folder is not writable";
            newGroup = null;
         } else {
            try {
               // Lists the remote entries into task infos through the Dropbox API, so network and
               // server failures surface here and are mapped to codes in the catch blocks below.
               ArrayList taskInfoList = this.box.expandFileObjects(api, remoteFileObjs, "", newGroup);
               if(DropBox.DEBUG2) {
                  Log.d("DropBox.java", "download taskInfoList.size():" + taskInfoList.size());
               }

               Iterator iterator = taskInfoList.iterator();

               while(iterator.hasNext()) {
                  DropBox.DropBoxTaskInfo taskInfo = (DropBox.DropBoxTaskInfo)iterator.next();
                  // Each task's destination path is relative until it is prefixed here with the
                  // requested folder.
                  taskInfo.setDstPath(destFolder + taskInfo.getDstPath());
                  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                  // The temporary path appends the current time without colons; for example,
                  // dstPath /sdcard/a.jpg at 14:05:09 gives /sdcard/a.jpg_140509.tmp.
                  taskInfo.setCacheDir(taskInfo.dstPath + "_" + timeFormat.format(new Date()).replaceAll(":", "") + ".tmp");
                  taskInfo.setMessenger(this.messenger);
                  taskInfo.setFileObj(srcFile);
                  taskInfo.setFileObjs(remoteFileObjs);
                  // Each task's group id is the message id, not the group's generated id.
                  taskInfo.setGroupId(this.cancelMsgId);
                  taskInfo.setMsgObj(this.msgObj);
                  newGroup.addTaskInfo(taskInfo);
                  // Sums every file's size; the total is stored on the group only if the group
                  // survives the checks below.
                  totalSize += taskInfo.getTotalSize();
               }
            } catch (DropboxServerException e) {
               Log.e("DropBox.java", e.toString());
               this.errorCode = this.box.transformErrorCode(e.error);
               Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + this.errorCode);
               this.errorMessage = e.getMessage();
               newGroup = null;
               return newGroup;
            } catch (DropboxException e) {
               Log.e("DropBox.java", e.toString());
               this.errorCode = 208;
               this.errorMessage = e.getMessage();
               newGroup = null;
               return newGroup;
            } catch (DropboxIOException e) {
               Log.e("DropBox.java", e.toString());
               this.errorCode = 206;
               this.errorMessage = e.getMessage();
               newGroup = null;
               return newGroup;
            } catch (Exception e) {
               Log.e("DropBox.java", e.toString());
               this.errorCode = 999;
               this.errorMessage = e.getMessage();
               newGroup = null;
               return newGroup;
            }

            Log.d("DropBox.java", "download(), newGroup.getCount() = " + newGroup.getTaskCount());
            // A second cancel check, because a cancel can arrive during the remote listing; the
            // group is dropped before anything is written to the database.
            if(this.cancelMsgId != null && this.cancelMsgId.length() > 0 && this.box.cancelMsgIds.contains(this.cancelMsgId)) {
               Log.e("DropBox.java", "11 cancel task!!");
               newGroup = null;
            } else if(newGroup.getTaskCount() > 0) {
               // Only the first task's destination is checked for a removed external SD card.
               if(this.box.isExternalSdcardRemoved(this.context, newGroup.getTaskInfo(0).dstPath)) {
                  Log.e("DropBox.java", "download, external sdcard is Removed!");
                  this.errorCode = 999;
                  this.errorMessage = "external sdcard is removed";
                  newGroup = null;
               } else {
                  // The index reset and total size are set before the database writes, which all
                  // happen on the background thread before the main thread queues the group.
                  newGroup.resetIndex();
                  newGroup.setTotalSize(totalSize);
                  this.box.writeGroupToDb(newGroup);
                  this.box.writeTasksToDb(newGroup);
               }
            } else {
               // An expansion with no files yields null without setting errorCode, so the failure
               // is dispatched with code 0.
               newGroup = null;
            }
         }
      }

      return newGroup;
   }

   protected void handleDownloadResult(DropBoxOperation result) {
      // Both branches act the same apart from logging: they drop the message id from cancelMsgIds
      // if present and dispatch the stored code and message.
      if(result == null) {
         if(this.box.removalStatusForError(this.errorCode) == 2) {
            if(DropBox.DEBUG2) {
               Log.d("DropBox.java", "download, result is null ConstantValue.REFRESH_TOKEN");
            }

            if(this.cancelMsgId != null && this.cancelMsgId.length() > 0 && this.box.cancelMsgIds.contains(this.cancelMsgId)) {
               if(DropBox.DEBUG2) {
                  Log.d("DropBox.java", "onPostExecute cancel msgId:" + this.cancelMsgId);
               }

               this.box.cancelMsgIds.remove(this.cancelMsgId);
            }

            this.box.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, this.errorCode, this.errorMessage);
         } else {
            if(DropBox.DEBUG2) {
               Log.d("DropBox.java", "download, result is null");
            }

            if(this.cancelMsgId != null && this.cancelMsgId.length() > 0 && this.box.cancelMsgIds.contains(this.cancelMsgId)) {
               if(DropBox.DEBUG2) {
                  Log.d("DropBox.java", "onPostExecute cancel msgId:" + this.cancelMsgId);
               }

               this.box.cancelMsgIds.remove(this.cancelMsgId);
            }

            this.box.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, this.errorCode, this.errorMessage);
         }
      } else if(this.box.isLoginAccountRemoved(result.getContext(), result.getRemotePath())) {
         this.box.dbExecutor.execute(new AccountRemovedRunnable(this, result));
         this.box.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, 999, "account is removed");
      } else if(this.cancelMsgId != null && this.cancelMsgId.length() > 0 && this.box.cancelMsgIds.contains(this.cancelMsgId)) {
         if(DropBox.DEBUG2) {
            Log.d("DropBox.java", "onPostExecute cancel task!!");
         }

         this.box.cancelMsgIds.remove(this.cancelMsgId);
         // The group was already written in the background step, so it is deleted again here
         // through dbExecutor.
         this.box.dbExecutor.execute(new CancelledTaskRunnable(this, result));
         this.box.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, this.errorCode, this.errorMessage);
      } else {
         boolean shouldRunOnlyWifi = false;
         boolean shouldRun;
         // Both flags are computed before the new group is added, so they mean "that list was
         // empty".
         if(this.box.taskGroups.size() == 0) {
            shouldRun = true;
         } else {
            shouldRun = false;
         }

         if(this.box.onlyWifiGroups.size() == 0) {
            shouldRunOnlyWifi = true;
         }

         Log.d("DropBox.java", "download bShouldRun:" + shouldRun + ", bShouldRun_onlyWifi:" + shouldRunOnlyWifi);
         // Groups with net type 1 go to the Wi-Fi-only list; all others go to taskGroups.
         if(result.getNetType() == 1) {
            this.box.onlyWifiGroups.add(result);
         } else {
            this.box.taskGroups.add(result);
         }

         // Example: both lists were empty and the net type is 0, so the group goes to taskGroups
         // and this branch starts its current task, or sets status 3 if it is paused.
         if(shouldRun && this.box.taskGroups.size() > 0) {
            this.box.currentTask = new DropBoxIOTask(this.box, this.context, (DropBox.DropBoxTaskInfo)result.getCurrentTask());
            Log.d("DropBox.java", "download !mCurTask.isPause():" + (!this.box.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.box.currentTask.taskInfo.fileName);
            if(!this.box.currentTask.isPaused()) {
               this.box.executeDownloadTask(this.box.currentTask);
            } else {
               this.box.currentTask.setStatus(3, true);
            }
         } else if(shouldRun && shouldRunOnlyWifi && this.box.onlyWifiGroups.size() > 0) {
            this.box.currentTask = new DropBoxIOTask(this.box, this.context, (DropBox.DropBoxTaskInfo)result.getCurrentTask());
            Log.d("DropBox.java", "download !mCurTask.isPause():" + (!this.box.currentTask.isPaused()) + " mCurTask.taskInfo.fileName:" + this.box.currentTask.taskInfo.fileName);
            if(!this.box.currentTask.isPaused()) {
               if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
                  this.box.executeDownloadTask(this.box.currentTask);
               } else {
                  DownloadAndUploadManager.getInstance().showNoWifiToast();
               }
            } else {
               this.box.currentTask.setStatus(3, true);
            }
         } else {
            // Some group was already queued, so the new task only gets status 7. The existing
            // current task is moved on if finished, or its status 3 is set again.
            Log.d("DropBox.java", "download add new task");
            this.box.dispatchStatus(result.getCurrentTask(), 7);
            if(this.box.currentTask != null && this.box.currentTask.taskInfo.isFinished()) {
               this.box.executeTask2(this.box.currentTask, true);
            } else if(this.box.currentTask != null && this.box.currentTask.taskInfo.status == 3) {
               this.box.currentTask.setStatus(3, true);
            }
         }
      }

   }

   @Override
   protected Object doInBackground(Object[] params) {
      // Ignores the given params; the background step reads everything it needs from the fields.
      return this.downloadInBackground(new Void[0]);
   }

   @Override
   protected void onPostExecute(Object result) {
      this.handleDownloadResult((DropBoxOperation)result);
   }
}
