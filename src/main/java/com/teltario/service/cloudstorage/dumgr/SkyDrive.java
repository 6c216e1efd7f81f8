/*
 * Runs cloud-drive downloads and uploads for client messages through the Live Connect client, one
 * entry at a time. handleRequest and handleCommand check a MsgObj and queue a SkyDriveDownloadTask
 * or SkyDriveUploadTask on groupExecutor. Groups sit in taskInfoGroups or, with status code 1, in
 * onlyWifiGroups, and currentTask wraps the entry now being run. The transfer steps queued here
 * run on the single-thread downloadExecutor. When an entry ends, restartTask moves to the group's
 * next entry, and removeGroupAndStartNewOne drops the group and starts the next list head. Groups
 * and entries are stored in two SQLite tables, which only work once bindHandler has created
 * dbHelper.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.UnFinishTaskObj;
import com.teltario.service.cloudstorage.skydrive.CloudFile;
import com.teltario.service.cloudstorage.skydrive.SkyDriveService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {
  /**
   * Copied once from DebugConfig when the class loads. Every verbose Log.d here is gated on it;
   * Log.e calls and a few Log.d calls always run.
   */
  static final boolean debugEnabled = DebugConfig.debugEnabled;
  /**
   * Single thread that runs DownloadTask7, VerifyTask, CopyTask2, MoveTask, NewUploadTask and
   * QuotaCheckTask one after another, and is also the executor handed to uploadAsync. A step
   * queued here waits for the one before it. downloadFile replaces this executor after
   * shutdownNow, so code must read the field afresh rather than keep an old reference.
   */
  private ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
  /**
   * Null until the first bindHandler call. Each DB method here checks it and does nothing while it
   * is null, so writes made before binding are dropped, not queued.
   */
  private DbProvider dbHelper;
  /**
   * The entry being run, or the one left waiting because it is paused or lacks Wi-Fi. It is null
   * when both group lists are empty. Its group is matched to list entries by getFilePath, the
   * value stored as group_uuid.
   */
  SkyDriveIOTask currentTask;

  /**
   * Message ids passed to setPath. Entries are only appended, so duplicates pile up. The field is
   * volatile, but the list itself is a plain ArrayList.
   */
  volatile ArrayList<String> cancelMsgIds = new ArrayList<String>();

  /**
   * Groups that may run on any network, in the order they were added. The head is the one started
   * first by removeGroupAndStartNewOne and onStorageRemoved.
   */
  ArrayList<SkyDriveTask> taskInfoGroups = new ArrayList<SkyDriveTask>();
  /**
   * Groups whose status code is 1. executeTask starts their entries only while Wi-Fi is connected.
   */
  ArrayList<SkyDriveTask> onlyWifiGroups = new ArrayList<SkyDriveTask>();

  /**
   * Runs TaskRefreshRunnable2, TaskGroupRunnable, InitDbTask5, SkyDriveDownloadTask and
   * SkyDriveUploadTask one at a time, in submission order.
   */
  ExecutorService groupExecutor = Executors.newSingleThreadExecutor();

  /**
   * Maps a numeric error code to a task state. 2 stays 2, the nine listed codes give 0, and any
   * other code, including 999 from transformErrorCode, gives 1. For example,
   * transformErrorCode("resource_not_found") gives 201, which maps to 0 here.
   */
  int mapErrorCodeToState(int errorCode) {
    int state = 1;
    Log.d("SkyDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
    switch (errorCode) {
      case 2:
        state = 2;
        break;
      case 3:
      case 5:
      case 105:
      case 108:
      case 201:
      case 202:
      case 203:
      case 209:
      case 6009:
        state = 0;
        break;
      default:
        break;
    }
    return state;
  }

  /**
   * Lists a folder's direct children with a blocking get on "<folderId>/files" and parses each
   * element of the response's data array with CloudFile.fromJson. A response without a data array
   * yields an empty list, so expandFileTree stops descending at that folder.
   */
  ArrayList<CloudFile> listRemoteFiles(com.microsoft.live.LiveConnectClient client, String folderId) {
    ArrayList<CloudFile> files = new ArrayList<CloudFile>();
    JSONArray data =
        client.get(folderId + "/files").getResult().optJSONArray("data");
    if (data != null) {
      int i = 0;
      while (i < data.length()) {
        files.add(CloudFile.fromJson(data.optJSONObject(i)));
        i += 1;
      }
    }
    return files;
  }

  /**
   * True when name can be used as a single path component. It may not be "." or "..", and may not
   * contain '/' or the platform separator. So "a/b" and ".." are rejected, while "a.txt" passes. A
   * null name is accepted.
   */
  static boolean isSinglePathSegment(String name) {
    return name == null
        || (!".".equals(name) && !"..".equals(name)
            && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0);
  }

  /**
   * Both remote types count as containers. expandFileTree descends into them and sets
   * showNotification on their entries, which executeDownloadTask treats as a directory to create.
   */
  boolean isFolderOrAlbum(CloudFile cloudFile) {
    return "folder".equals(cloudFile.getType())
        || "album".equals(cloudFile.getType());
  }

  /**
   * Flattens remote items into tasks, depth first. Each item is added before its children, so a
   * folder's entry always precedes the entries for its contents. dstPath is the parent's path plus
   * "/" plus the name: starting from "", a folder "A" holding "b.txt" gives "/A" and then
   * "/A/b.txt". Results are appended to taskInfos, which is also returned. Recursion depth equals
   * folder nesting depth.
   */
  ArrayList<SkyDriveTaskInfo> expandFileTree(
      com.microsoft.live.LiveConnectClient client, ArrayList<CloudFile> cloudFiles, ArrayList<SkyDriveTaskInfo> taskInfos,
      String rootUuid, SkyDriveTask backGroupStartSkyDriveDownload) {
    if ((cloudFiles != null) && (cloudFiles.size() > 0)) {
      Iterator<CloudFile> iterator = cloudFiles.iterator();
      while (iterator.hasNext()) {
        CloudFile cloudFile = iterator.next();
        // A name failing the check would let dstPath leave its parent path. The item and
        // everything under it are skipped, not failed, and the rest of the list continues.
        if (!isSinglePathSegment(cloudFile.getName())) {
          Log.e("SkyDrive.java",
              "expandFileTree, invalid file name: " + cloudFile.getName());
          continue;
        }
        // rootUuid is the parent's dstPath, not an id, so paths stay relative to the request root,
        // e.g. "" then "/A" then "/A/b.txt".
        String dstPath = rootUuid + "/" + cloudFile.getName();
        SkyDriveTaskInfo taskInfo =
            new SkyDriveTaskInfo(this, 0,
                backGroupStartSkyDriveDownload);
        // srcPath carries the remote updated time. executeDownloadTask later passes it, with the
        // remote id and the entry id, to the cache lookup.
        taskInfo.setSrcPath(cloudFile.getUpdatedTime());
        taskInfo.setFileName(cloudFile.getName());
        // remotePath holds the remote item id, while filePath holds the item's source value, which
        // executeDownloadTask logs as its URL.
        taskInfo.setRemotePath(cloudFile.getId());
        taskInfo.setDstPath(dstPath);
        taskInfo.setShowNotification(isFolderOrAlbum(cloudFile));
        taskInfo.setFilePath(cloudFile.getSource());
        taskInfo.setTotalSize(cloudFile.getSize());
        // The parent is appended before the recursive call; this order keeps each folder's entry
        // ahead of its contents.
        taskInfos.add(taskInfo);
        if (isFolderOrAlbum(cloudFile)) {
          // Each folder costs one more blocking list request, and its children are rooted at this
          // folder's dstPath.
          expandFileTree(client, listRemoteFiles(client, cloudFile.getId()), taskInfos, dstPath,
              backGroupStartSkyDriveDownload);
        }
      }
    }
    return taskInfos;
  }

  /**
   * Turns the requested file ids into a flat entry list. Each id is fetched with its own blocking
   * get and parsed, then expandFileTree expands the whole set from the root "", so top-level
   * entries get paths like "/name". fileObjs must not be null; an empty array gives an empty list.
   */
  ArrayList<SkyDriveTaskInfo> expandDownloadFiles(
      com.microsoft.live.LiveConnectClient client, MsgObj.FileObj[] fileObjs,
      SkyDriveTask skyDriveDownTask) throws JSONException {
    ArrayList<SkyDriveTaskInfo> downloadList = new ArrayList<SkyDriveTaskInfo>();
    ArrayList<CloudFile> filesList = new ArrayList<CloudFile>();
    int i = 0;
    while (i < fileObjs.length) {
      MsgObj.FileObj msgObj = fileObjs[i];
      if (debugEnabled) {
        Log.d("SkyDrive.java",
            "expandDownloadFiles fileObj.getFileId():" + msgObj.getFileId()
                + " fileObj.getFileName():" + msgObj.getFileName());
      }
      CloudFile cloudFile = CloudFile.fromJson(
          client.get(msgObj.getFileId()).getResult());
      filesList.add(cloudFile);
      i += 1;
    }
    return expandFileTree(client, filesList, downloadList, "", skyDriveDownTask);
  }

  /**
   * Rewrites task_file_dst_path on the row whose task_uuid equals the entry's task id. Nothing is
   * written before bindHandler. A missing row is only logged, and the in-memory dstPath is not
   * changed here.
   */
  void updateTaskDstPath(SkyDriveTaskInfo taskInfo, String dstPath) {
    if (this.dbHelper != null) {
      String[] whereArgs = new String[1];
      whereArgs[0] = taskInfo.getTaskId();
      ContentValues values = new ContentValues();
      values.put("task_file_dst_path", dstPath);
      if (this.dbHelper.update2("skydrive_task_table", values,
          "(task_uuid = ?)", whereArgs) == 0) {
        Log.e("SkyDrive.java",
            "updateTaskDstPath failed, filename = "
                + taskInfo.fileName + " dstPath = "
                + dstPath);
      }
    }
  }

  /**
   * Starts the download step for a type-0 entry. A session is first built from the group's token
   * set. An entry with no dstPath ends in state 6 with retry count 104, and one on a removed
   * external card gets state 2; both move on to the next group. A directory entry is created
   * locally and finished at once in state 5. A file entry is served by a fresh download, a cache
   * verify or a cache copy.
   */
  void executeDownloadTask(
      SkyDriveIOTask task) {
    // The task's getFileId value is the token set. parseTokens returns the access token, expiry
    // Date and refresh token at indices 0, 1 and 2.
    Object[] tokens = parseTokens(task.getFileId());

    com.microsoft.live.LiveAuthClient authClient = new com.microsoft.live.LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
    // The session gets the fixed SCOPES list and the three parsed values before the client is
    // built from it.
    authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
    authClient.getSession().setAccessToken((String) tokens[0]);
    authClient.getSession().setExpiresIn((Date) tokens[1]);
    authClient.getSession().setRefreshToken((String) tokens[2]);
    com.microsoft.live.LiveConnectSession session = authClient.getSession();
    com.microsoft.live.LiveConnectClient connectClient =
        new com.microsoft.live.LiveConnectClient(session);
    if (debugEnabled) {
      Log.d("SkyDrive.java",
          "----- [executeDownLoadTask] ------");
      Log.d("SkyDrive.java",
          "  ProgressIndex =" + task.getErrorCode());
      Log.d("SkyDrive.java",
          "  ProgressSize =" + task.getTotalBytes());
      Log.d("SkyDrive.java", "  TotalSize ="
          + task.getTask().getSize(false));
      Log.d("SkyDrive.java",
          "  TaskSize =" + task.taskInfo.getTotalSize());
      Log.d("SkyDrive.java",
          "  fileId  =" + task.taskInfo.getRemotePath());
      Log.d("SkyDrive.java",
          "  URL  =" + task.taskInfo.getFilePath());
      Log.d("SkyDrive.java",
          "  dstpath =" + task.taskInfo.getDstPath());
      Log.d("SkyDrive.java",
          "  tmppath =" + task.taskInfo.getCacheDir());
      Log.d("SkyDrive.java",
          "----- [executeDownLoadTask]  ------");
    }
    // Checked before any file access. An empty path would give getParent() null below, and the
    // path is also needed for the removed-card check.
    if ((task.taskInfo.getDstPath() == null)
        || (task.taskInfo.getDstPath().length() == 0)) {
      task.taskInfo.setRetryCount(104);
      task.setStatus(
          6, true);
      removeGroupAndStartNewOne(task
          .getTask());
      return;
    }
    // When the destination is on a removed card, the group is abandoned with state 2 rather than
    // 6, and the retry count is left as it was.
    if (isExternalSdcardRemoved(task.context,
        task.taskInfo.getDstPath())) {
      Log.e("SkyDrive.java",
          "executeDownLoadTask, external sdcard is Removed!");
      dispatchStatus(task.taskInfo, 2);
      removeGroupAndStartNewOne(task
          .getTask());
      return;
    }
    // The parent directory is created for files and directories alike; the result of mkdirs is not
    // checked.
    File dstFile = new File(task.taskInfo.getDstPath());
    String parentPath = dstFile.getParent();
    File parentDir = new File(parentPath);
    if (!parentDir.exists()) {
      parentDir.mkdirs();
    }

    // showNotification marks a folder or album entry, set in expandFileTree and stored as
    // task_directory. This branch therefore creates the directory itself instead of downloading
    // anything.
    if (task.taskInfo.isShowNotification()) {
      if (debugEnabled) {
        Log.d("SkyDrive.java",
            "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
        Log.d("SkyDrive.java",
            "  fileName = "
                + task.taskInfo.getFileName());
        Log.d("SkyDrive.java",
            "  status = "
                + task.taskInfo.getState());
        Log.d("SkyDrive.java",
            "  file.exists() = " + dstFile.exists());
        Log.d("SkyDrive.java",
            "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
      }
      if (!dstFile.exists()) {
        boolean bl = dstFile.mkdirs();
        if (SkyDrive.debugEnabled) {
          Log.d("SkyDrive.java",
              "executeDownLoadTask isSuccess:" + bl);
        }
      } else if (SkyDrive.debugEnabled) {
        Log.d("SkyDrive.java",
            "executeDownLoadTask file.exists()");
      }
      // A directory entry finishes here without queuing any I/O task. restartTask then runs the
      // group's next entry or, after the last one, the next group, all on the calling thread.
      task.setStatus(
          5, true);
      restartTask(task);
    } else {
      // State 1 is set first. If the task is cancelled or paused by then, nothing is queued and
      // the entry stays as it is.
      task.setStatus(1,
          true);
      if ((task.isCancelled())
          || (task.isPaused())) {
        return;
      }
      // The cache lookup is keyed by remote id, remote updated time (held in srcPath) and entry
      // id; null means nothing is cached for this combination.
      CacheData cacheData =
          DownloadUploadCache.getInstance().getCacheFilePath(
              task.taskInfo.getRemotePath(),
              task.taskInfo.getSrcPath(),
              task.taskInfo.getId());
      if (cacheData == null) {
        Log.d("SkyDrive.java",
            "cacheData == null, begin to download");
        executeDownloadFile(task,
            connectClient);
      } else {
        if (debugEnabled) {
          Log.d("SkyDrive.java",
              "----- [executeDownLoadTask]  getCacheFilePath start ------");
          Log.d("SkyDrive.java",
              "  fileName = "
                  + task.taskInfo.getFileName());
          Log.d("SkyDrive.java",
              "  status = "
                  + task.taskInfo.getState());
          Log.d("SkyDrive.java",
              "  cachePath = "
                  + cacheData.cachePath);
          Log.d("SkyDrive.java",
              "  time = "
                  + task.taskInfo.getSrcPath());
          if (cacheData.cachePath != null) {
            Log.d("SkyDrive.java",
                "  File exist ="
                    + new File(cacheData.cachePath)
                        .exists());
          }
          Log.d("SkyDrive.java",
              "----- [executeDownLoadTask]  getCacheFilePath end ------");
        }
        // Entries over 20971520 bytes (20 × 1024 × 1024) always go through VerifyTask, even when
        // the cache path is missing. Smaller ones are copied only if the cache file exists, and
        // downloaded again otherwise. For example, a 30,000,000-byte entry with a cache hit is
        // verified, while a 1,000-byte entry whose cache file was deleted is downloaded.
        if (task.taskInfo.totalSize > 20971520L) {
          downloadFromCache(
              task, connectClient,
              cacheData);
        } else if ((cacheData.cachePath == null)
            || (cacheData.cachePath.length() <= 0)
            || (!new File(cacheData.cachePath).exists())) {
          executeDownloadFile(task,
              connectClient);
        } else {
          // fromCache records that this entry's data comes from the cache copy. downloadFile
          // clears it on the clone it keeps after a pause.
          task.taskInfo.fromCache = true;
          copyFromCache(
              task, cacheData.cachePath);
        }
      }
    }
  }

  /**
   * Persists the task's current state. The progress column is written only for states 6 and 3, so
   * other state changes leave the last saved progress untouched. newStatus is used only in the
   * failure log.
   */
  void updateTaskStatus(
      SkyDriveIOTask task, int newStatus) {
    if (this.dbHelper != null) {
      String[] whereArgs = new String[1];
      whereArgs[0] = task.taskInfo.getTaskId();
      ContentValues values = new ContentValues();
      values.put("task_state",
          Integer.valueOf(task.taskInfo.state));
      if (debugEnabled) {
        Log.d("SkyDrive.java",
            "updateTaskStatus task.taskInfo.status:" + task.taskInfo.state);
      }
      if ((task.taskInfo.state == 6)
          || (task.taskInfo.state == 3)) {
        if (debugEnabled) {
          Log.d("SkyDrive.java",
              "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.transferred);
        }
        values.put("task_progress",
            Long.valueOf(task.taskInfo.transferred));
      }
      if (this.dbHelper.update2("skydrive_task_table", values,
          "(task_uuid = ?)", whereArgs) == 0) {
        Log.e("SkyDrive.java", "updateTaskStatus failed, filename = "
            + task.taskInfo.fileName + " newstatus = "
            + newStatus);
      }
    }
  }

  /**
   * Downloads into the task's cache dir path as a temporary file. The DownloadTask7 is kept in
   * downloadTask and queued on downloadExecutor, so it waits for any step already running there.
   */
  void executeDownloadFile(
      SkyDriveIOTask task, com.microsoft.live.LiveConnectClient client) {
    // The temp file lives at the entry's cacheDir path. onStorageRemoved, setTargetPath and
    // onRefresh delete this same path when they stop a type-0 entry.
    File tmpFile = new File(task.taskInfo.getCacheDir());
    if (debugEnabled) {
      Log.d("SkyDrive.java",
          "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
      Log.d("SkyDrive.java", "  time = " + System.currentTimeMillis());
      Log.d("SkyDrive.java",
          "  status = " + task.taskInfo.getState());
      Log.d("SkyDrive.java",
          "  fileId = " + task.taskInfo.remotePath);
      Log.d("SkyDrive.java",
          "  url = " + task.taskInfo.getFilePath());
      Log.d("SkyDrive.java",
          "  progress = " + task.taskInfo.getTransferred());
      Log.d("SkyDrive.java",
          "  constTmpFile = " + tmpFile.getAbsolutePath());
      Log.d("SkyDrive.java",
          "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
    }
    Log.d("SkyDrive.java",
        "executeDownloadFile fileName = "
            + task.taskInfo.getFileName());
    task.downloadTask = new DownloadTask7(this,
        tmpFile, task, client);
    task.downloadTask.executeOnExecutor(downloadExecutor, new Void[0]);
  }

  /**
   * Used for entries over the size limit. VerifyTask gets the cache data and the client, its
   * handle is stored in thumbnailTask, and it runs after any step already on downloadExecutor.
   */
  void downloadFromCache(
      SkyDriveIOTask task, com.microsoft.live.LiveConnectClient client,
      CacheData cacheData) {
    task.thumbnailTask = new VerifyTask(this,
        cacheData, task, client)
        .executeOnExecutor(downloadExecutor, new Void[0]);
  }

  /**
   * Used when the upload source is a directory. State 1 is set before NewUploadTask is queued, and
   * unlike the download steps, the queued task is not kept on the entry.
   */
  void uploadDirectory(
      SkyDriveIOTask task, com.microsoft.live.LiveConnectClient client,
      File directory) {
    task.setStatus(1, true);
    new NewUploadTask(this, directory, client,
        task).executeOnExecutor(downloadExecutor, new Void[0]);
  }

  /**
   * sourceFile goes to the constructor and destFile is the execute argument.
   */
  void moveTaskFile(
      SkyDriveIOTask task, File sourceFile,
      File destFile) {
    new MoveTask(this, task, sourceFile)
        .executeOnExecutor(downloadExecutor, new File[] { destFile });
  }

  /**
   * Copies the cached file at cachePath; the handle is kept in moveTask.
   */
  void copyFromCache(
      SkyDriveIOTask task, String cachePath) {
    task.moveTask = new CopyTask2(
        this, task, cachePath).executeOnExecutor(
        downloadExecutor, new Void[0]);
  }

  /**
   * Routes by storage type: 1 goes to startDownloadClient and 0 to executeDownloadTask; other
   * types do nothing. Groups with status code 1 start only while Wi-Fi is connected. Otherwise the
   * task stays as currentTask without running, and a toast is shown only when showToast is
   * true. onSdcardRemoved passes false, so no toast appears there.
   */
  void executeTask(
      SkyDriveIOTask task, boolean showToast) {
    if (debugEnabled) {
      Log.d("SkyDrive.java", "----- [executeTask] start ------");
      Log.d("SkyDrive.java", "  fileName = "
          + task.taskInfo.getFileName());
      Log.d("SkyDrive.java", "  status = "
          + task.taskInfo.getState());
      Log.d("SkyDrive.java", "  TaskType = "
          + task.taskInfo.getStorageType());
      Log.d("SkyDrive.java", "  netType = "
          + task.getTask().getStatusCode());
      Log.d("SkyDrive.java", "----- [executeTask] end ------");
    }
    // Any exception thrown while starting, such as from token parsing, the cache lookup or the
    // client calls, ends the entry in state 6 and moves to the next group. Failures inside steps
    // already queued on downloadExecutor happen on another thread and are not caught here.
    try {
      if (task.taskInfo.getStorageType() == 1) {
        // Status code 1 is the same flag that places a group in onlyWifiGroups.
        if (task.getTask().getStatusCode() == 1) {
          if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
            startDownloadClient(task);
          } else if (showToast) {
            DownloadAndUploadManager.getInstance().showNoWifiToast();
          }
        } else {
          startDownloadClient(task);
        }
      } else if (task.taskInfo.getStorageType() == 0) {
        if (task.getTask().getStatusCode() == 1) {
          if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
            executeDownloadTask(task);
          } else if (showToast) {
            DownloadAndUploadManager.getInstance().showNoWifiToast();
          }
        } else {
          executeDownloadTask(task);
        }
      }
    } catch (Exception e) {
      Log.e("SkyDrive.java", "executeTask Exception:" + e.toString());
      task.setStatus(6, true);
      removeGroupAndStartNewOne(task.getTask());
    }
  }

  /**
   * Drops a group from the list chosen by its status code and queues TaskRefreshRunnable2 for it.
   * Unlike removeGroupAndStartNewOne, it neither touches currentTask nor starts another group, so
   * callers that removed the running group must start the next one themselves. Callers looping
   * over a list must loop over a copy, since this shrinks it.
   */
  void removeGroup(SkyDriveTask group) {
    if (debugEnabled) {
      Log.d("SkyDrive.java",
          "----- [removeGroup] start ------");
      Log.d("SkyDrive.java", "before mTaskInfoGroupsList.size() = "
          + this.taskInfoGroups.size()
          + ", mOnlyWifiGroupsList.size() = " + this.onlyWifiGroups.size());
      Log.d("SkyDrive.java",
          "  group.getId() = " + group.getFilePath()
              + ", group.getNetType():" + group.getStatusCode());
    }
    // The list is chosen by the same status-code rule as addGroupsToLists. remove matches by
    // equals and does nothing when the group is absent.
    if (group.getStatusCode() == 1) {
      this.onlyWifiGroups.remove(group);
    } else {
      this.taskInfoGroups.remove(group);
    }

    // TaskRefreshRunnable2 runs on groupExecutor, after any group work already queued there, not
    // on the calling thread.
    this.groupExecutor.execute(new TaskRefreshRunnable2(this,
        group));
    if (debugEnabled) {
      Log.d("SkyDrive.java", "after mTaskInfoGroupsList.size() = "
          + this.taskInfoGroups.size()
          + ", mOnlyWifiGroupsList.size() = " + this.onlyWifiGroups.size());
      Log.d("SkyDrive.java",
          "----- [removeGroup] end ------");
    }
  }

  /**
   * Appends each group to the list its status code selects and keeps input order. There is no
   * duplicate check, so a group added twice appears twice.
   */
  void addGroupsToLists(
      ArrayList<SkyDriveTask> groups) {
    int i = 0;
    while (i < groups.size()) {
      SkyDriveTask group = groups
          .get(i);
      if (group.getStatusCode() == 1) {
        this.onlyWifiGroups.add(group);
      } else {
        this.taskInfoGroups.add(group);
      }
      i += 1;
    }
  }

  /**
   * Exact, case-sensitive match. An empty array gives false; target must be non-null whenever
   * the array is non-empty.
   */
  boolean containsString(String[] array,
                                 String target) {
    boolean bool = false;
    int i = 0;
    while (i < array.length) {
      if (target.equals(array[i])) {
        bool = true;
        break;
      }
      i += 1;
    }
    return bool;
  }

  /**
   * Accepts either the raw token string from a request or an already parsed array. A string is
   * read as JSON. The access and refresh token keys may be absent and become null, while the
   * expiry must be a string of milliseconds: "1000" gives new Date(1000). A parse error, a
   * non-string value or a non-numeric expiry returns null, which callers treat as an invalid
   * token. A null input also returns null.
   */
  Object[] parseTokens(
      Object tokenSet) {
    if (tokenSet == null)
      return null;
    if ((tokenSet instanceof String)) {
      String[] tokenStrings = new String[3];
      try {
        JSONObject jsonObj = new JSONObject((String) tokenSet);
        if (jsonObj.has("ASUS_SKYDRIVER_TOKEN")) {
          tokenStrings[0] = (String) jsonObj.get("ASUS_SKYDRIVER_TOKEN");
        } else {
          tokenStrings[0] = null;
        }
        Date date = null;
        if (jsonObj.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
          // The cast requires the expiry to be stored as a JSON string. A JSON number makes the
          // cast throw, and the catch below rejects the whole set.
          String expiresIn = (String) jsonObj.get("ASUS_SKYDRIVER_EXPIRES_IN");
          date = new Date(Long.valueOf(expiresIn).longValue());
        }
        if (jsonObj.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
          tokenStrings[2] = (String) jsonObj.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
        } else {
          tokenStrings[2] = null;
        }
        Object[] tokens = new Object[3];
        tokens[0] = tokenStrings[0];
        tokens[1] = date;
        tokens[2] = tokenStrings[2];
        return tokens;
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    // Non-string input is taken to be the three-element array this method builds. Any other type
    // throws ClassCastException to the caller.
    return (Object[]) tokenSet;
  }

  /**
   * Deletes only the group row keyed by its integer _id. Its task rows stay unless
   * removeTaskByGroupId is also called, as readTaskGroupFromDB does.
   */
  void removeGroupFromDbById(int id) {
    if (debugEnabled) {
      Log.d("SkyDrive.java", "removeGroupFomeDbByID for " + id);
    }
    if (this.dbHelper != null) {
      String[] whereArgs = new String[1];
      whereArgs[0] = (id + "");
      int i = this.dbHelper.delete2("skydrive_task_group_table",
          "(_id = ?)", whereArgs);
      if (debugEnabled) {
        Log.d("SkyDrive.java", "removeGroupFomeDbByID lines = "
            + i);
      }
    }
  }

  /**
   * Starts a task of storage type 1. Unreadable tokens end the task in state 6 with 4 as its retry
   * count and move on to the next group. Otherwise a client is set up from the tokens and
   * QuotaCheckTask is queued on downloadExecutor, kept in quotaCheckTask.
   */
  void startDownloadClient(
      SkyDriveIOTask task) {
    Object[] tokens = parseTokens(task.getFileId());
    if (tokens == null) {
      Log.e("SkyDrive.java", "  tokens= " + tokens);
      task.taskInfo.setRetryCount(4);
      task.setStatus(
          6, true);
      removeGroupAndStartNewOne(task
          .getTask());
      return;
    }
    com.microsoft.live.LiveAuthClient authClient =
        new com.microsoft.live.LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
    authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
    authClient.getSession().setAccessToken((String) tokens[0]);
    authClient.getSession().setExpiresIn((Date) tokens[1]);
    authClient.getSession().setRefreshToken((String) tokens[2]);
    com.microsoft.live.LiveConnectSession session = authClient.getSession();
    com.microsoft.live.LiveConnectClient connectClient =
        new com.microsoft.live.LiveConnectClient(session);
    // QuotaCheckTask gets the client and the task, and runs after any step already on
    // downloadExecutor.
    task.quotaCheckTask = new QuotaCheckTask(this,
        connectClient, task)
        .executeOnExecutor(downloadExecutor, new Void[0]);
  }

  /**
   * Uploads the local file at filePath to the remote location given by dstPath. All checks run
   * before any network call. An empty dstPath or a missing local file ends the entry in state 6
   * with retry count 104, and a source on a removed card gives state 2; each of these starts the
   * next group.
   */
  void executeUploadTask(
      SkyDriveIOTask task, com.microsoft.live.LiveConnectClient client) {
    File file = new File(task.taskInfo.getFilePath());
    String dstPath = task.taskInfo.getDstPath();
    if ((dstPath == null) || (dstPath.length() == 0) || (!file.exists())) {
      Log.e("SkyDrive.java",
          "----- [executeUploadTask] checkerror start ------");
      Log.e("SkyDrive.java",
          "  fileName = "
              + task.taskInfo.getFileName());
      Log.e("SkyDrive.java",
          "  status = "
              + task.taskInfo.getState());
      Log.e("SkyDrive.java", "  desPath= " + dstPath);
      Log.e("SkyDrive.java",
          "  file.exists() = " + file.exists());
      Log.e("SkyDrive.java",
          "----- [executeUploadTask] checkerror end ------");
      task.taskInfo.setRetryCount(104);
      task.setStatus(
          6, true);
      removeGroupAndStartNewOne(task
          .getTask());
      return;
    }
    // For uploads the card check uses the local source path, whereas downloads check dstPath.
    if (isExternalSdcardRemoved(task.context,
        task.taskInfo.getFilePath())) {
      Log.e("SkyDrive.java", "executeUploadTask, external sdcard is Removed!");
      dispatchStatus(task.taskInfo, 2);
      removeGroupAndStartNewOne(task
          .getTask());
      return;
    }
    if (SkyDrive.debugEnabled) {
      Log.d("SkyDrive.java", "----- [executeUploadTask] ------");
      Log.d("SkyDrive.java",
          "  ProgressIndex =" + task.getErrorCode());
      Log.d("SkyDrive.java",
          "  ProgressSize =" + task.getTotalBytes());
      Log.d("SkyDrive.java", "  TotalSize ="
          + task.getTask().getSize(false));
      Log.d("SkyDrive.java",
          "  TaskSize =" + task.taskInfo.getTotalSize());
      Log.d("SkyDrive.java", "  desPath  =" + dstPath);
      Log.d("SkyDrive.java", "  filepath =" + file.getAbsolutePath());
      Log.d("SkyDrive.java", "----- [executeUploadTask]  ------");
    }
    Log.d("SkyDrive.java", "executeUploadFile fileName = "
        + task.taskInfo.getFileName());
    // Directories go through NewUploadTask on downloadExecutor, while plain files are handed
    // directly to the client.
    if (file.isDirectory()) {
      if (debugEnabled) {
        Log.d("SkyDrive.java",
            "----- [executeUploadTask] file.isDirectory() start ------");
        Log.d("SkyDrive.java", "  fileName = "
            + task.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  status = "
            + task.taskInfo.getState());
        Log.d("SkyDrive.java", "  file.exists() = " + file.exists());
        Log.d("SkyDrive.java",
            "----- [executeUploadTask] file.isDirectory() end ------");
      }
      uploadDirectory(task, client, file);
    } else {
      task.setStatus(1, true);
      // The returned operation is kept in uploadOperation. UploadCallback gets this object and the
      // task, the task is also passed as user state, and downloadExecutor is the executor given to
      // uploadAsync. OverwriteOption.Rename is chosen for a name that already exists remotely.
      task.uploadOperation = client
          .uploadAsync(dstPath, file.getName(), file, com.microsoft.live.OverwriteOption.Rename, new UploadCallback(
              this, task
          ), task, downloadExecutor);
    }
  }

  /**
   * Ends a group and picks the next one. The group leaves its list, and TaskGroupRunnable is
   * queued for it on groupExecutor. If it is the running group and its current entry reports
   * finished, currentTask is cancelled. The head of the same kind of list comes next: after a
   * Wi-Fi-only group, the Wi-Fi head, else the general head; after a general group, the general
   * head, else the Wi-Fi head. The new currentTask runs unless paused. With both lists empty,
   * currentTask becomes null.
   */
  void removeGroupAndStartNewOne(SkyDriveTask group) {
    if (debugEnabled) {
      Log.d("SkyDrive.java",
          "----- [removeGroupAndStartNewOne] start ------");
      Log.d("SkyDrive.java",
          "  group.getId() = " + group.getFilePath());
      Log.d("SkyDrive.java",
          "  group.getNetType() = " + group.getStatusCode());
      Log.d("SkyDrive.java",
          "----- [removeGroupAndStartNewOne] end ------");
    }
    if (group.getStatusCode() == 1) {
      this.onlyWifiGroups.remove(group);
    } else {
      this.taskInfoGroups.remove(group);
    }

    this.groupExecutor.execute(new TaskGroupRunnable(this,
        group));
    if (SkyDrive.debugEnabled) {
      Log.d("SkyDrive.java", "group.currentTask().isError():"
          + group.getCurrentTask().isFinished());
    }
    // Whether this is the running group is decided by comparing getFilePath, the group uuid, not
    // object identity.
    if ((this.currentTask != null)
        && (this.currentTask.getTask().getFilePath()
            .equals(group.getFilePath()))) {
      if (group.getCurrentTask().isFinished()) {
        if (debugEnabled) {
          Log.d("SkyDrive.java",
              "removeGroupAndStartNewOne cancel mCurtask");
        }
        this.currentTask.cancel();
      }
    }
    if (debugEnabled) {
      Log.d("SkyDrive.java", "mTaskInfoGroupsList.size()="
          + this.taskInfoGroups.size() + ", mOnlyWifiGroupsList.size()="
          + this.onlyWifiGroups.size());
    }
    // Example: with onlyWifiGroups [W2] and taskInfoGroups [G1], removing a Wi-Fi-only group
    // starts W2. Removing G1 instead also starts W2, but only because the general list is then
    // empty.
    if (group.getStatusCode() == 1) {
      if (this.onlyWifiGroups.size() > 0) {
        SkyDriveTask nextGroup = (SkyDriveTask) this.onlyWifiGroups
            .get(0);
        // A new SkyDriveIOTask wraps the head group's current entry. The group keeps its own entry
        // list and index.
        this.currentTask = new SkyDriveIOTask(this, nextGroup
            .getContext(),
            (SkyDriveTaskInfo) nextGroup.getCurrentTask());
        if (debugEnabled) {
          Log.d(
              "SkyDrive.java",
              "mOnlyWifiGroupsList task file name = "
                  + this.currentTask.taskInfo.getFileName());
        }
        if (debugEnabled) {
          Log.d("SkyDrive.java",
              "  task status = "
                  + this.currentTask.taskInfo.getState());
        }
        // A paused entry becomes currentTask without running, so deleteFile can later resume it.
        if ((!this.currentTask.isPaused()))
          executeTask(this.currentTask, true);
      } else if (this.taskInfoGroups.size() > 0) {
        SkyDriveTask nextGroup = (SkyDriveTask) this.taskInfoGroups
            .get(0);
        this.currentTask = new SkyDriveIOTask(this, nextGroup
            .getContext(),
            (SkyDriveTaskInfo) nextGroup.getCurrentTask());
        if (debugEnabled) {
          Log.d(
              "SkyDrive.java",
              "  task file name = "
                  + this.currentTask.taskInfo.getFileName());
        }
        if (debugEnabled) {
          Log.d("SkyDrive.java",
              "  task status = "
                  + this.currentTask.taskInfo.getState());
        }
        if ((!this.currentTask.isPaused()))
          executeTask(this.currentTask, true);
      } else {
        this.currentTask = null;
      }
    } else if (this.taskInfoGroups.size() > 0) {
      SkyDriveTask nextGroup = (SkyDriveTask) this.taskInfoGroups
          .get(0);
      this.currentTask = new SkyDriveIOTask(this, nextGroup
          .getContext(),
          (SkyDriveTaskInfo) nextGroup.getCurrentTask());
      if (debugEnabled) {
        Log.d("SkyDrive.java", "  task file name = "
            + this.currentTask.taskInfo.getFileName());
      }
      if (debugEnabled) {
        Log.d("SkyDrive.java", "  task status = "
            + this.currentTask.taskInfo.getState());
      }
      if ((!this.currentTask.isPaused()))
        executeTask(this.currentTask, true);
    } else if (this.onlyWifiGroups.size() > 0) {
      SkyDriveTask nextGroup = this.onlyWifiGroups
          .get(0);
      this.currentTask = new SkyDriveIOTask(this, nextGroup
          .getContext(),
          (SkyDriveTaskInfo) nextGroup.getCurrentTask());
      if (SkyDrive.debugEnabled) {
        Log.d(
            "SkyDrive.java",
            "mOnlyWifiGroupsList task file name = "
                + this.currentTask.taskInfo.getFileName());
      }
      if (SkyDrive.debugEnabled) {
        Log.d("SkyDrive.java", "  task status = "
            + this.currentTask.taskInfo.getState());
      }
      if ((!this.currentTask.isPaused()))
        executeTask(this.currentTask, true);
    } else {
      this.currentTask = null;
    }
    if (debugEnabled)
      Log.d("SkyDrive.java",
          "----- [removeGroupAndStartNewOne] end ------");
  }

  /**
   * Advances within the running group. When the group has another entry, that entry becomes
   * currentTask and runs at once, with a toast if a Wi-Fi-only group lacks Wi-Fi. After the last
   * entry, the group is removed and the next group starts.
   */
  void restartTask(SkyDriveIOTask task) {
    if (task.getTask().hasNext()) {
      TaskInfo skyDriveTaskInfo = task.taskInfo.getTaskGroup()
          .nextTask();
      this.currentTask = new SkyDriveIOTask(this, task.context,
          (SkyDriveTaskInfo) skyDriveTaskInfo);
      this.executeTask(this.currentTask, true);
    } else {
      this.removeGroupAndStartNewOne(task.getTask());
    }
  }

  /**
   * Upserts the group row keyed by group_uuid, the group's getFilePath; a query first decides
   * between insert and update. readTaskGroupFromDB reverses this column mapping: getTargetPath to
   * group_token, getSize(false) to file size, getId to app name, getErrorCode to app type,
   * getStatusCode to net type and getRemotePath to account name. Failures are only logged.
   */
  void writeGroupToDB(
      SkyDriveTask group) {
    if (debugEnabled)
      Log.d("SkyDrive.java", "---- writeGroupToDB() start ----");
    if (this.dbHelper != null) {
      String[] whereArgs = new String[1];
      whereArgs[0] = group.getFilePath();
      Cursor cursor = this.dbHelper.query2("skydrive_task_group_table",
          null, "(group_uuid = ?)", whereArgs, null, null, null);
      boolean blup = false;
      // The cursor is closed before the write, so no query is left open during the insert or
      // update.
      if ((cursor != null) && (cursor.moveToNext())) {
        blup = true;
      }
      if (cursor != null) {
        cursor.close();
      }
      ContentValues values = new ContentValues();
      values.put("group_uuid",
          group.getFilePath());
      values.put("group_token",
          group.getTargetPath());
      values.put("group_file_size",
          Long.valueOf(group.getSize(false)));
      values.put("group_app_name",
          group.getId());
      values.put("group_app_type",
          Integer.valueOf(group.getErrorCode()));
      values.put("group_net_type",
          Integer.valueOf(group.getStatusCode()));
      values.put("group_account_name",
          group.getRemotePath());
      if (debugEnabled)
        Log.d("SkyDrive.java", "  group.getId()    ="
            + group.getFilePath());
      if (debugEnabled)
        Log.d("SkyDrive.java", "  group.getTotalFileSize(false) ="
            + group.getSize(false));
      if (debugEnabled)
        Log.d("SkyDrive.java", "  group.getAppName() ="
            + group.getId());
      if (debugEnabled)
        Log.d(
            "SkyDrive.java",
            "  group.getAppType() ="
                + group.getErrorCode());
      if (debugEnabled)
        Log.d(
            "SkyDrive.java",
            "  group.getNetType() ="
                + group.getStatusCode());
      if (!blup) {
        if (this.dbHelper.insert2("skydrive_task_group_table",
            values) < 0L) {
          Log.e("SkyDrive.java",
              "writeGroupToDB, insert db fail");
          return;
        }
      } else if (this.dbHelper.update2("skydrive_task_group_table",
          values, "(group_uuid = ?)", whereArgs) == 0) {
        Log.e("SkyDrive.java",
            "writeGroupToDB, update db fail");
        return;
      }
    }
    if (SkyDrive.debugEnabled)
      Log.d("SkyDrive.java", "---- writeGroupToDB() end ----");
  }

  /**
   * Inserts one row per entry of the group, in index order, through one writable database. No
   * existing rows are checked first. The first failed insert stops the loop and leaves the earlier
   * rows in place.
   */
  void writeTaskToDB(SkyDriveTask group) {
    if (this.dbHelper != null) {
      SQLiteDatabase db = this.dbHelper.getWritableDatabase();
      if (db != null) {
        int i = 0;
        while (i < group.getTaskCount()) {
          SkyDriveTaskInfo skyDriveTaskInfo = (SkyDriveTaskInfo) group
              .getTaskInfo(i);
          ContentValues values = new ContentValues();
          // These column names must match what readTaskFromDB reads by index through
          // DbColumns.skydriveTaskColumns. srcPath, tag and retryCount are not among the stored
          // fields, so restored entries do not have them.
          values.put("task_uuid",
              skyDriveTaskInfo.taskId);
          values.put("task_state",
              Integer.valueOf(skyDriveTaskInfo.state));
          values.put("task_type",
              Integer.valueOf(skyDriveTaskInfo.storageType));
          // The flag is stored as 1 or 0 and read back as true for any non-zero value.
          values.put("task_directory",
              Integer.valueOf((skyDriveTaskInfo.showNotification ? 1 : 0)));
          // filePath goes into task_file_scr_path and remotePath into task_file_id. readTaskFromDB
          // restores them from cursor columns 5 and 11.
          values.put("task_file_scr_path",
              skyDriveTaskInfo.filePath);
          values.put("task_file_tmp_path",
              skyDriveTaskInfo.cacheDir);
          values.put("task_file_parent_path",
              skyDriveTaskInfo.parentPath);
          values.put("task_file_size",
              Long.valueOf(skyDriveTaskInfo.totalSize));
          values.put("task_file_name",
              skyDriveTaskInfo.fileName);
          values.put("task_file_id",
              skyDriveTaskInfo.remotePath);
          values.put("task_group_uuid",
              skyDriveTaskInfo.getTaskGroup().getFilePath());
          values.put("task_msg_id",
              skyDriveTaskInfo.groupId);
          values.put("task_progress",
              Long.valueOf(skyDriveTaskInfo.transferred));
          values.put("task_file_dst_path",
              skyDriveTaskInfo.dstPath);
          if (this.dbHelper.insert3(db,
              "skydrive_task_table", values) < 0L) {
            Log.e("SkyDrive.java",
                "writeTaskToDB(), insert db fail");
            return;
          }
          i += 1;
        }
      }
    }
  }

  /**
   * True when accountName is null or empty, when no account of the fixed account type exists, or
   * when no existing name equals accountName exactly. False only on an exact match.
   */
  final boolean isLoginAccountRemoved(
      Context context, String accountName) {
    if ((accountName == null) || (accountName.length() == 0)) {
      return true;
    }
    String[] accountNames =
        TokenHelper.getInstance(context).getAccountNames("com.teltario.account.skydriver");
    if ((accountNames == null) || (accountNames.length == 0)) {
      if (debugEnabled) {
        Log.d("SkyDrive.java",
            "isLoginAccountRemoved skydriveAccount.length == 0 remove skydrive data!");
      }
      return true;
    }
    if (debugEnabled) {
      Log.d("SkyDrive.java", "isLoginAccountRemoved asusAccount");
    }
    for (int i = 0; i < accountNames.length; i++) {
      if (accountName.equals(accountNames[i])) {
        if (debugEnabled) {
          Log.d("SkyDrive.java",
              "accountName.equals(skydriveAccount[i].name)");
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Maps a service error string to a numeric code, tested in order. The three request strings give
   * 5, the missing-token string 2, resource_not_found 201, resource_already_exists 105,
   * user_forbidden 108, and anything else 999. Each test asks whether the constant ends with
   * errorCode, so a trailing part also matches: "not_found" gives 201, and "invalid" gives 5 from
   * the first test.
   */
  int transformErrorCode(String errorCode) {
    Log.d("SkyDrive.java", "transformErrorCode errorCode:" + errorCode);
    return ("request_url_invalid".endsWith(errorCode))
        || ("request_parameter_invalid".endsWith(errorCode))
        || ("request_parameter_missing".endsWith(errorCode)) ? 5
        : ("request_token_missing".endsWith(errorCode)) ? 2
            : ("resource_not_found".endsWith(errorCode)) ? 201
                : ("resource_already_exists".endsWith(errorCode)) ? 105
                    : ("user_forbidden".endsWith(errorCode)) ? 108
                        : 999;
  }

  /**
   * Loads every stored group and its entries. A row with an empty uuid or token, or one whose
   * entries come back empty, is left out of the result. Its group row and task rows are deleted
   * only after the cursor is closed, so the table is not changed while it is being read. The local
   * list shadows the field of the same name; the fields are not touched here.
   */
  ArrayList<SkyDriveTask> readTaskGroupFromDB(
      Context context) {
    ArrayList<SkyDriveTask> taskInfoGroups = new ArrayList<SkyDriveTask>();
    if (dbHelper != null) {
      Cursor cursor = dbHelper.query2("skydrive_task_group_table",
          DbColumns.skydriveGroupColumns, null, null, null, null, null);
      ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
      ArrayList<String> invalidGroupsUUID = new ArrayList<String>();

      if (cursor != null)
        while (cursor.moveToNext()) {
          // Column indices 0 to 7 follow DbColumns.skydriveGroupColumns and must stay in that
          // order.
          int id = cursor.getInt(0);
          String uuid = cursor.getString(1);
          String token = cursor.getString(2);
          long totalFileSize = cursor.getLong(3);
          String appName = cursor.getString(4);
          int appType = cursor.getInt(5);
          int netType = cursor.getInt(6);
          String accountName = cursor.getString(7);
          if ((uuid == null) || (uuid.length() == 0) || (token == null)
              || (token.length() == 0)) {
            Log.e("SkyDrive.java",
                "readTaskGroupFromDB(), invalid group");
            invalidGroups.add(Integer.valueOf(id));
            invalidGroupsUUID.add(uuid);
          } else {
            // The constructor takes uuid and token. The remaining columns go through the setters
            // whose getters writeGroupToDB stores, so the two methods must change together.
            SkyDriveTask newGroup = new SkyDriveTask(this,
                context, uuid, token);
            newGroup.setTotalSize(totalFileSize);
            newGroup.setId(appName);
            newGroup.setErrorCode(appType);
            newGroup.setStatusCode(netType);
            newGroup.setRemotePath(accountName);
            // readTaskFromDB may reset the group when it meets a state-2 row. The task count left
            // afterwards decides whether the group is kept.
            readTaskFromDB(newGroup);
            if (newGroup.getTaskCount() > 0) {
              taskInfoGroups.add(newGroup);
            } else {
              invalidGroups.add(Integer.valueOf(id));
              invalidGroupsUUID.add(uuid);
              Log.e("SkyDrive.java",
                  "readTaskGroupFromDB(), newGroup.getCount() <= 0");
            }
          }
        }
      if (cursor != null) {
        cursor.close();
      }

      if (debugEnabled) {
        Log.d("SkyDrive.java",
            "readTaskGroupFromDB(), invalidGroups.size() = "
                + invalidGroups.size());
      }

      if (invalidGroups.size() > 0) {
        int i = 0;
        while (i < invalidGroups.size()) {
          int id = invalidGroups.get(i);
          String uuid = invalidGroupsUUID.get(i);
          if (debugEnabled) {
            Log.d("SkyDrive.java", "invalidGroup " + i + " id=" + id
                + " uuid=" + uuid);
          }
          removeGroupFromDbById(id);
          // Task rows can only be found through a non-empty uuid. The group row is removed by _id
          // in every case.
          if ((uuid != null) && (uuid.length() > 0)) {
            removeTaskByGroupId(uuid);
          }
          i += 1;
        }
      }
    }
    return taskInfoGroups;
  }

  /**
   * Fills the group with its stored entries in cursor order and restores progress. currentIndex
   * becomes the number of state-5 rows, and bytesDone the total size of the state-5 rows that are
   * not directories. Example: rows in states 5 (file, 100 bytes), 5 (directory) and 1 (file, 50
   * bytes) give currentIndex 2 and bytesDone 100. A row in state 2 resets the group and stops
   * reading at once.
   */
  void readTaskFromDB(SkyDriveTask task) {
    if (dbHelper != null
        && task != null
        && task.getFilePath() != null
        && task.getFilePath().length() > 0) {
      String[] uuid = new String[1];
      uuid[0] = task.getFilePath();
      Cursor cursor = dbHelper
          .query2("skydrive_task_table",
              DbColumns.skydriveTaskColumns,
              "(task_group_uuid = ?)", uuid,
              null, null, null);
      if (cursor != null) {
        int progressSize = 0;
        long progressIndex = 0L;
        while (cursor.moveToNext()) {
          // Cursor indices follow DbColumns.skydriveTaskColumns. Index 3 is task_type and becomes
          // the storage type; indices 0 and 12 are not read.
          int type = cursor.getInt(3);
          SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(
              this, type, task);
          newTaskInfo.taskId = cursor.getString(1);
          newTaskInfo.state = cursor.getInt(2);
          newTaskInfo.showNotification = cursor.getInt(4) != 0;
          newTaskInfo.filePath = cursor.getString(5);
          newTaskInfo.cacheDir = cursor.getString(6);
          newTaskInfo.parentPath = cursor.getString(7);
          newTaskInfo.dstPath = cursor.getString(8);
          newTaskInfo.totalSize = cursor.getLong(9);
          newTaskInfo.fileName = cursor.getString(10);
          newTaskInfo.remotePath = cursor.getString(11);
          newTaskInfo.groupId = cursor.getString(13);
          long progress = cursor.getLong(14);
          newTaskInfo.transferred = progress;
          if (debugEnabled) {
            Log.d("SkyDrive.java",
                "----- [readTaskFromDB]  start ------");
            Log.d("SkyDrive.java",
                "  fileName = " + newTaskInfo.getFileName());
            Log.d("SkyDrive.java",
                "  status = " + newTaskInfo.getState());
            Log.d("SkyDrive.java",
                "----- [readTaskFromDB]  end ------");
          }
          // The cursor is closed here because this return skips the close at the end of the
          // method.
          if (newTaskInfo.state == 2) {
            if (debugEnabled)
              Log.d("SkyDrive.java", "group is canceled");
            task.reset();
            cursor.close();
            return;
          }
          if (newTaskInfo.state == 5) {
            progressSize++;
            if (!newTaskInfo.isShowNotification()) {
              progressIndex += newTaskInfo.getTotalSize();
            }
          }
          task.addTaskInfo(newTaskInfo);
        }
        // Progress is set only when at least one entry was added; an empty group keeps its
        // defaults.
        if (task.getTaskCount() > 0) {
          task.setCurrentIndex(progressSize);
          task.setBytesDone(progressIndex);
        }
        if (debugEnabled)
          Log.d("SkyDrive.java",
              "readTaskFromDB(), progressIndex="
                  + task.getCurrentIndex() + " ProgressSize="
                  + task.getBytesDone());
      }
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Checks that files can be created under fullPath by probing "<path>/writetest". A probe
   * directory it creates is deleted again when writable; one that already existed is left in place
   * and only tested. Any exception gives false.
   */
  final boolean checkDownloadPath(String fullPath) {
    boolean bRet = false;
    try {
      if (debugEnabled) {
        Log.d("SkyDrive.java", "download fullPath:" + fullPath);
      }
      // The probe is a directory named writetest inside fullPath, made with mkdirs so missing
      // parents are created too.
      String path = fullPath + File.separator + "writetest";
      if (debugEnabled) {
        Log.d("SkyDrive.java", "download path:" + path);
      }
      File file = new File(path);
      if (!file.exists()) {
        file.mkdirs();
        // A probe directory created here is removed only when it is writable; an unwritable one
        // stays on disk.
        if (!file.canWrite()) {
          Log.e("SkyDrive.java",
              "download file.canWrite():" + file.canWrite());
        } else {
          Log.d("SkyDrive.java", "download file.canWrite()");
          file.delete();
          bRet = true;
        }
      } else if (file.canWrite()) {
        bRet = true;
      } else {
        Log.e("SkyDrive.java", "download !file.canWrite()");
      }
    } catch (Exception e) {
      Log.e("SkyDrive.java", "download exception");
    }
    return bRet;
  }

  /**
   * Deletes the group row by group_uuid. Task rows are removed separately by removeTaskByGroupId.
   */
  final void removeGroupFromDbByUuid(String uuid) {
    if (debugEnabled) {
      Log.d("SkyDrive.java",
          "removeGroupFomeDbByUUID for " + uuid);
    }
    if (this.dbHelper != null) {
      String[] whereArgs = new String[1];
      whereArgs[0] = uuid;
      int i = this.dbHelper.delete2("skydrive_task_group_table",
          "(group_uuid = ?)", whereArgs);
      if (debugEnabled) {
        Log.d("SkyDrive.java", "removeGroupFomeDbByUUID lines = "
            + i);
      }
    }
  }

  /**
   * Deletes every task row whose task_group_uuid matches. Does nothing before bindHandler.
   */
  final void removeTaskByGroupId(String groupId) {
    if (debugEnabled) {
      Log.d("SkyDrive.java", "removeTaskByGroupId for " + groupId);
    }
    if (this.dbHelper != null) {
      String[] whereArgs = new String[1];
      whereArgs[0] = groupId;
      int i = this.dbHelper.delete2("skydrive_task_table",
          "(task_group_uuid = ?)", whereArgs);
      if (debugEnabled) {
        Log.d("SkyDrive.java", "removeTaskByGroupId lines = "
            + i);
      }
    }
  }

  /**
   * Fixed type number, which SkyDriveTaskInfo's constructor passes on to TaskInfo.
   */
  public int getType() {
    return 4;
  }

  /**
   * Finds the entry for a message id by comparing the groupId of each group's current entry only,
   * general groups first, then Wi-Fi-only groups. Other entries of a group are never matched. Null
   * means no current entry carries that id.
   */
  @Override
  TaskInfo newTaskInfo(
      Context context, String msgId) {
    if (taskInfoGroups != null) {
      if (debugEnabled)
        Log.d("SkyDrive.java",
            "getTaskId mTaskInfoGroupsList.size():"
                + taskInfoGroups.size() + " msgId:" + msgId);
      int i = 0;
      while (i < taskInfoGroups.size()) {
        SkyDriveTask curTaskInfoGroup = (SkyDriveTask) taskInfoGroups
            .get(i);
        SkyDriveTaskInfo curTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup
            .getCurrentTask();
        if (debugEnabled) {
          Log.d("SkyDrive.java",
              "getTaskId fileName:" + curTaskInfo.fileName
                  + " curTaskInfoGroup.getUuid():"
                  + curTaskInfoGroup.getFilePath());
          Log.d("SkyDrive.java", "msgId:" + curTaskInfo.groupId
              + " taskId:" + curTaskInfo.taskId);
        }
        if (msgId.equals(curTaskInfo.groupId)) {
          return curTaskInfo;
        }
        i += 1;
      }
    }
    if (onlyWifiGroups != null) {
      if (debugEnabled)
        Log.d("SkyDrive.java",
            "getTaskId mOnlyWifiGroupsList.size():"
                + onlyWifiGroups.size() + " msgId:" + msgId);
      int i = 0;
      while (i < onlyWifiGroups.size()) {
        SkyDriveTask curTaskInfoGroup = (SkyDriveTask) onlyWifiGroups
            .get(i);
        SkyDriveTaskInfo curTaskInfo = (SkyDriveTaskInfo) curTaskInfoGroup
            .getCurrentTask();
        if (debugEnabled) {
          Log.d("SkyDrive.java",
              "getTaskId fileName:" + curTaskInfo.fileName
                  + " curTaskInfoGroup.getUuid():"
                  + curTaskInfoGroup.getFilePath());
          Log.d("SkyDrive.java", "msgId:" + curTaskInfo.groupId
              + " taskId:" + curTaskInfo.taskId);
        }
        if (msgId.equals(curTaskInfo.groupId)) {
          return curTaskInfo;
        }
        i += 1;
      }
    }
    return null;
  }

  /**
   * Re-sends progress for the current entry of every group, general list first, using each entry's
   * transferred count as it stands.
   */
  @Override
  void onStart(Context context) {
    if (this.taskInfoGroups != null) {
      if (debugEnabled)
        Log.d("SkyDrive.java",
            "onGetUnfinishTask mTaskInfoGroupsList.size():"
                + this.taskInfoGroups.size());
      int i = 0;
      while (i < this.taskInfoGroups.size()) {
        SkyDriveTask curGroup = (SkyDriveTask) this.taskInfoGroups
            .get(i);
        SkyDriveTaskInfo taskInfo =
            (SkyDriveTaskInfo) curGroup
                .getCurrentTask();
        if (debugEnabled) {
          Log.d("SkyDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:"
              + taskInfo.fileName
              + " curTaskInfoGroup.getUuid():" + curGroup.getFilePath());
        }
        dispatchProgress(taskInfo,
            taskInfo.transferred);
        i += 1;
      }
    }
    if (this.onlyWifiGroups != null) {
      if (debugEnabled)
        Log.d("SkyDrive.java",
            "onGetUnfinishTask mOnlyWifiGroupsList.size():"
                + this.onlyWifiGroups.size());
      int i = 0;
      while (i < this.onlyWifiGroups.size()) {
        SkyDriveTask curGroup = (SkyDriveTask) this.onlyWifiGroups
            .get(i);
        SkyDriveTaskInfo taskInfo =
            (SkyDriveTaskInfo) curGroup
                .getCurrentTask();
        if (debugEnabled) {
          Log.d("SkyDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:"
              + taskInfo.fileName
              + " curTaskInfoGroup.getUuid():" + curGroup.getFilePath());
        }
        dispatchProgress(taskInfo,
            taskInfo.transferred);
        i += 1;
      }
    }
  }

  /**
   * dbHelper doubles as the initialised marker. The first call creates it and queues InitDbTask5 on
   * groupExecutor; every DB helper in this class does nothing while it is null. Later calls
   * re-send state 3 for a paused current task, so a newly bound handler learns of it.
   */
  @Override
  void bindHandler(Context context, Handler handler) {
    if (dbHelper != null) {
      if (currentTask != null && currentTask.taskInfo.state == 3) {
        currentTask.setStatus(3, true);
      }
    } else {
      dbHelper = new DbProvider(context);
      new InitDbTask5(this, context).executeOnExecutor(
          groupExecutor, new Void[0]);
    }
  }

  /**
   * Answers a query for pending work. One UnFinishTaskObj is built per group from that group's
   * current entry, general groups first and Wi-Fi-only groups after them, and the reply goes to
   * msg.replyTo. With no groups, the MsgObj is sent back without an array. A message without a
   * MsgObj gets no reply.
   */
  @Override
  void handleMessage(Context context, Message msg) {
    Bundle bundle = msg.getData();
    // The class loader must be set before getParcelable so that MsgObj can be unparcelled from the
    // bundle.
    bundle.setClassLoader(MsgObj.class.getClassLoader());
    MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
    if (msgObj == null) {
      Log.e("SkyDrive.java", "onQueryUnfinishTask msgObj == null");
    } else {
      int mTaskInfoGroupsListLen = taskInfoGroups.size();
      int mOnlyWifiGroupsListLen = onlyWifiGroups.size();
      // The array size is fixed from both list sizes here. Wi-Fi entries start at offset
      // mTaskInfoGroupsListLen: with 2 general groups and 1 Wi-Fi group, the Wi-Fi one lands at
      // index 2.
      int len = mTaskInfoGroupsListLen + mOnlyWifiGroupsListLen;
      if (len > 0) {
        if (debugEnabled)
          Log.d("SkyDrive.java", "onQueryUnfinishTask len:" + len);
        MsgObj.UnFinishTaskObj[] tasks =
            new MsgObj.UnFinishTaskObj[len];
        int i = 0;
        while (i < taskInfoGroups.size()) {
          SkyDriveTask task = (SkyDriveTask) taskInfoGroups.get(i);
          SkyDriveTaskInfo curTaskInfo =
              (SkyDriveTaskInfo) task.getCurrentTask();
          if (debugEnabled)
            Log.d("SkyDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"
                + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():"
                + task.getFilePath());
          MsgObj.UnFinishTaskObj taskObj =
              new MsgObj.UnFinishTaskObj();
          taskObj.setId(curTaskInfo.id);
          taskObj.setNetType(curTaskInfo
              .getTaskGroup().getStatusCode());
          taskObj.setTaskId(curTaskInfo.taskId);
          taskObj.setFileName(curTaskInfo.fileName);
          taskObj.setSrcPath(curTaskInfo.filePath);
          taskObj.setDstPath(curTaskInfo.dstPath);
          taskObj.setProgress(curTaskInfo.transferred);
          taskObj.setFileSize(curTaskInfo.totalSize);
          taskObj.setStatus(curTaskInfo.state);
          taskObj.setRetryCount(curTaskInfo.retryCount);
          taskObj.setTag(curTaskInfo.tag);
          taskObj.setTaskType(curTaskInfo.storageType);
          taskObj.setMsgId(curTaskInfo.groupId);
          taskObj.setAppName(curTaskInfo
              .getTaskGroup().getId());
          tasks[i] = taskObj;
          i += 1;
        }
        i = 0;
        while (i < onlyWifiGroups.size()) {
          SkyDriveTask task = (SkyDriveTask) onlyWifiGroups.get(i);
          SkyDriveTaskInfo curTaskInfo =
              (SkyDriveTaskInfo) task.getCurrentTask();
          if (debugEnabled)
            Log.d("SkyDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"
                + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():"
                + task.getFilePath());
          MsgObj.UnFinishTaskObj taskObj =
              new MsgObj.UnFinishTaskObj();
          taskObj.setId(curTaskInfo.id);
          taskObj.setNetType(curTaskInfo
              .getTaskGroup().getStatusCode());
          taskObj.setTaskId(curTaskInfo.taskId);
          taskObj.setFileName(curTaskInfo.fileName);
          taskObj.setSrcPath(curTaskInfo.filePath);
          taskObj.setDstPath(curTaskInfo.dstPath);
          taskObj.setProgress(curTaskInfo.transferred);
          taskObj.setFileSize(curTaskInfo.totalSize);
          taskObj.setStatus(curTaskInfo.state);
          taskObj.setRetryCount(curTaskInfo.retryCount);
          taskObj.setTag(curTaskInfo.tag);
          taskObj.setTaskType(curTaskInfo.storageType);
          taskObj.setMsgId(curTaskInfo.groupId);
          taskObj.setAppName(curTaskInfo
              .getTaskGroup().getId());
          tasks[(mTaskInfoGroupsListLen + i)] = taskObj;
          i += 1;
        }
        msgObj.setUnFinishTaskObjs(tasks);
      }
      dispatchMessage(msgObj, msg.replyTo);
    }
  }

  /**
   * Stops groups whose files are on removed storage. Each group is tested through its current
   * entry only: type-0 entries by dstPath, others by filePath. A matching group gets state 2 and
   * is removed. If it is the running group, currentTask is cancelled and, for type 0, its temp
   * file is deleted. A new head starts only when the running group was removed, and then without a
   * toast.
   */
  @Override
  void onStorageRemoved(
      Context context, ArrayList<String> mRemovedSdcardList) {
    boolean isStartNewTask = false;
    if (debugEnabled) {
      Log.d("SkyDrive.java",
          "----- [onSdcardRemoved] start ------");
      Log.d("SkyDrive.java",
          "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
      if (this.currentTask != null) {
        Log.d("SkyDrive.java",
            "  mCurTask uuid = "
                + this.currentTask.getTask().getFilePath());
        Log.d("SkyDrive.java", "  mCurTask fileName = "
            + this.currentTask.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  mCurTask status = "
            + this.currentTask.taskInfo.getState());
      } else {
        Log.d("SkyDrive.java", "  mCurTask = null");
      }
    }
    if (taskInfoGroups.size() > 0) {
      // iterate over a copy, removeGroup() shrinks the list
      ArrayList<SkyDriveTask> groups = new ArrayList<SkyDriveTask>(taskInfoGroups);
      for (int i = 0; i < groups.size(); i++) {
        SkyDriveTask curTaskInfoGroup = groups.get(i);
        String path = curTaskInfoGroup.getCurrentTask()
            .getStorageType() == 0 ? curTaskInfoGroup
            .getCurrentTask().dstPath
            : curTaskInfoGroup
            .getCurrentTask().filePath;
        if (isPathRemoved(mRemovedSdcardList, path)) {
          if (debugEnabled)
            Log.d("SkyDrive.java",
                "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                    + curTaskInfoGroup.getFilePath());
          if ((this.currentTask != null)
              && (this.currentTask.getTask().getFilePath()
                  .equals(curTaskInfoGroup.getFilePath()))) {
            isStartNewTask = true;
            if (debugEnabled)
              Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
            this.currentTask.cancel();
            // For a download the partial temp file at cacheDir is removed; other storage types
            // have no temp file handled here.
            if (currentTask.taskInfo.getStorageType() == 0) {
              File file = new File(
                  currentTask.taskInfo.getCacheDir());
              boolean isSuccess = file.delete();
              if (SkyDrive.debugEnabled)
                Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
            }
          }
          dispatchStatus(curTaskInfoGroup.getCurrentTask(),
              2);
          removeGroup(curTaskInfoGroup);
          continue;
        }
        if (debugEnabled)
          Log.d("SkyDrive.java",
              "onSdcardRemoved not contains destPath:" + path);
      }
    }
    if (onlyWifiGroups.size() > 0) {
      ArrayList<SkyDriveTask> groups = new ArrayList<SkyDriveTask>(onlyWifiGroups);
      for (int i = 0; i < groups.size(); i++) {
        SkyDriveTask curTaskInfoGroup = groups.get(i);
        String path = curTaskInfoGroup.getCurrentTask()
            .getStorageType() == 0 ? curTaskInfoGroup
            .getCurrentTask().dstPath
            : curTaskInfoGroup
            .getCurrentTask().filePath;
        if (isPathRemoved(mRemovedSdcardList, path)) {
          if (debugEnabled)
            Log.d("SkyDrive.java",
                "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                    + curTaskInfoGroup.getFilePath());
          if ((this.currentTask != null)
              && (this.currentTask.getTask().getFilePath()
                  .equals(curTaskInfoGroup.getFilePath()))) {
            isStartNewTask = true;
            if (debugEnabled)
              Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
            this.currentTask.cancel();
            if (currentTask.taskInfo.getStorageType() == 0) {
              File file = new File(
                  currentTask.taskInfo.getCacheDir());
              boolean isSuccess = file.delete();
              if (SkyDrive.debugEnabled)
                Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
            }
          }
          dispatchStatus(curTaskInfoGroup.getCurrentTask(),
              2);
          removeGroup(curTaskInfoGroup);
          continue;
        }
        if (debugEnabled)
          Log.d("SkyDrive.java",
              "onSdcardRemoved not contains destPath:" + path);
      }
    }
    if (debugEnabled)
      Log.d("SkyDrive.java", "  mTaskInfoGroupsList.size() = "
          + this.taskInfoGroups.size() + "  mOnlyWifiGroupsList.size() = "
          + this.onlyWifiGroups.size() + " isStartNewTask:" + isStartNewTask);
    // With both lists empty, currentTask is cleared even if no group was removed in this call.
    if (taskInfoGroups.size() > 0) {
      if (isStartNewTask) {
        // start new task
        SkyDriveTask task = (SkyDriveTask) taskInfoGroups.get(0);
        this.currentTask = new SkyDriveIOTask(this, task
            .getContext(), (SkyDriveTaskInfo) task.getCurrentTask());
        if (debugEnabled)
          Log.d("SkyDrive.java",
              "  task file name = "
                  + this.currentTask.taskInfo.getFileName());
        if (debugEnabled)
          Log.d("SkyDrive.java",
              "  task status = "
                  + this.currentTask.taskInfo.getState());
        if (!currentTask.isPaused())
          executeTask(this.currentTask, false);
      } else {
        if (debugEnabled)
          Log.d("SkyDrive.java", "don't need to start new task!");
      }
    } else if (onlyWifiGroups.size() > 0) {
      if (isStartNewTask) {
        // start new task
        SkyDriveTask task = onlyWifiGroups.get(0);
        this.currentTask = new SkyDriveIOTask(this, task
            .getContext(), (SkyDriveTaskInfo) task.getCurrentTask());
        if (debugEnabled)
          Log.d("SkyDrive.java",
              "  task file name = "
                  + this.currentTask.taskInfo.getFileName());
        if (debugEnabled)
          Log.d("SkyDrive.java",
              "  task status = "
                  + this.currentTask.taskInfo.getState());
        if (!currentTask.isPaused())
          executeTask(this.currentTask, false);
      } else {
        if (debugEnabled)
          Log.d("SkyDrive.java", "don't need to start new task!");
      }
    } else {
      this.currentTask = null;
    }
    if (debugEnabled)
      Log.d("SkyDrive.java",
          "----- [onSdcardRemoved] end ------");
  }

  /**
   * Only appends the id to cancelMsgIds. There is no check, and duplicates are kept.
   */
  @Override
  void setPath(String path) {
    Log.d("SkyDrive.java", "addCancelList msgId:" + path);
    this.cancelMsgIds.add(path);
  }

  /**
   * Posts ResumeTaskRunnable to the main thread instead of running it here. Nothing else is
   * stopped by this method.
   */
  @Override
  void onDestroy() {
    runOnMainThread(new ResumeTaskRunnable(this));
    return;
  }

  /**
   * Sends a finished-progress update for the current entry with its transferred count. Nothing is
   * sent when no entry is current.
   */
  @Override
  void onPause(Context context) {
    if (currentTask != null) {
      if (debugEnabled) {
        Log.d("SkyDrive.java", "onUpdateNotificationBar");
      }
      dispatchProgressFinished(currentTask.taskInfo,
          currentTask.taskInfo.transferred);
    }
    return;
  }

  /**
   * Validates a command request in this order: MsgObj, account string, token set, file list, file
   * path, storage name. The first failure replies with code 5 and a reason. The first argument is
   * 1 for MsgObj, token and file-list failures, and 0 for path and storage name. A valid request
   * queues SkyDriveUploadTask on groupExecutor with the raw token string.
   */
  @Override
  void handleCommand(Context context, Message msg) {
    Bundle bundle = msg.getData();
    bundle.setClassLoader(MsgObj.class.getClassLoader());
    MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
    Messenger replyTo = msg.replyTo;
    if (msgObj == null) {
      Log.e("SkyDrive.java", "msgObj == null");
      this.dispatchMessageWithArgs(msgObj, replyTo,
          1, 5,
          "Invalid MsgObj");
    } else if ((msgObj.getStorageObj().getAuthToken() != null)
        && ((msgObj.getStorageObj().getAuthToken() instanceof String))) {

      // Parsing here only decides whether the token is valid; the parsed result is not kept.
      String token = (String) msgObj.getStorageObj().getAuthToken();
      Object tokens = parseTokens(token);
      if (tokens == null) {
        Log.e("SkyDrive.java", "tokens == null");
        this.dispatchMessageWithArgs(msgObj, replyTo,
            1, 5,
            "Invalid token");
      } else if ((msgObj.getFileObjs() == null)
          || (msgObj.getFileObjs().length == 0)) {
        Log.e("SkyDrive.java",
            "msgObj.getFileObjFiles() == null");
        this.dispatchMessageWithArgs(msgObj, replyTo,
            1, 5,
            "Invalid fileObj");
      } else if (msgObj.getFileObjPath() == null) {
        Log.e("SkyDrive.java",
            "msgObj.getFileObjPath() == null");
        this.dispatchMessageWithArgs(msgObj, replyTo,
            0, 5,
            "Invalid fileObj");
      } else if ((msgObj.getStorageObj().getStorageName() == null)
          || (msgObj.getStorageObj().getStorageName()
              .length() == 0)) {
        Log.e("SkyDrive.java",
                "msgObj.getStorageObj().getStorageName() == null "
                        + "||msgObj.getStorageObj().getStorageName().length() == 0");
        this.dispatchMessageWithArgs(msgObj, replyTo,
            0, 5,
            "Invalid fileObj");
      } else {
        new SkyDriveUploadTask(this, msgObj, context, token, replyTo)
            .executeOnExecutor(groupExecutor, new Void[0]);
      }
    } else {
      Log.e("SkyDrive.java",
          "msgObj.getStorageObj().getAccount() == null");
      this.dispatchMessageWithArgs(msgObj, replyTo,
          1, 5,
          "Invalid token");
    }
    return;
  }

  /**
   * Drops the group holding the entry with taskId. Every entry of every group is searched, general
   * list first, and the Wi-Fi-only list only if nothing matched. The matching entry gets state 2.
   * If its group is running, currentTask is cancelled, a type-0 temp file is deleted, and the next
   * group starts; otherwise the group is just removed. A null or empty taskId, or one that matches
   * no entry, changes nothing.
   */
  @Override
  void setTargetPath(String taskId) {
    if (debugEnabled) {
      Log.d("SkyDrive.java", "----- [cancel] start ------");
      Log.d("SkyDrive.java", "  taskId = " + taskId);
      if (this.currentTask != null) {
        Log.d("SkyDrive.java",
            "  mCurTask taskId = "
                + this.currentTask.taskInfo.getTaskId());
        Log.d("SkyDrive.java", "  mCurTask fileName = "
            + this.currentTask.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  mCurTask status = "
            + this.currentTask.taskInfo.getState());
      } else {
        Log.d("SkyDrive.java", "  mCurTask = null");
      }
    }
    boolean bFound = false;
    if ((this.taskInfoGroups.size() > 0) && (taskId != null)
        && (taskId.length() > 0)) {
      Iterator<SkyDriveTask> iterator = this.taskInfoGroups.iterator();
      while (iterator.hasNext()) {
        SkyDriveTask curGroup = iterator.next();
        int i = 0;
        while (i < curGroup.getTaskCount()) {
          if (debugEnabled) {
            Log.d("SkyDrive.java", "taskId=" + taskId
                + " curGroup.getCount():" + curGroup.getTaskCount()
                + " curGroup.getUuid:" + curGroup.getFilePath());
          }
          if (debugEnabled) {
            Log.d(
                "SkyDrive.java",
                "taskid:" + curGroup.getTaskInfo(i).getTaskId() + " name:"
                    + curGroup.getTaskInfo(i).getFileName());
          }
          if (!curGroup.getTaskInfo(i).getTaskId().equals(taskId)) {
            ++i;
          } else {
            bFound = true;
            if (debugEnabled)
              Log.d("SkyDrive.java", "cancel notify cancel action");
            dispatchStatus(
                curGroup.getTaskInfo(i),
                2);
            // This ends only the inner loop; the outer loop checks bFound next.
            break;
          }
        }
        if (bFound) {
          if (debugEnabled) {
            Log.d("SkyDrive.java",
                "  bFound == true mCurTask.getGroup().getUuid():"
                    + this.currentTask.getTask().getFilePath());
          }
          if (this.currentTask.getTask().getFilePath()
              .equals(curGroup.getFilePath())) {
            if (debugEnabled) {
              Log.d("SkyDrive.java",
                  "cancel removeGroupAndStartNewOne");
            }
            if (this.currentTask != null) {
              this.currentTask.cancel();
              if (currentTask.taskInfo.getStorageType() == 0) {
                File file = new File(
                    currentTask.taskInfo.getCacheDir());
                boolean isSuccess = file.delete();
                if (SkyDrive.debugEnabled)
                  Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
              }
            }
            removeGroupAndStartNewOne((SkyDriveTask) curGroup);
          } else {
            if (debugEnabled) {
              Log.d("SkyDrive.java", "cancel removeGroup");
            }
            removeGroup((SkyDriveTask) curGroup);
          }
          // The loop must end right after a removal, because calling next on this iterator after
          // the list has shrunk throws ConcurrentModificationException.
          break;
        } else {
          if (debugEnabled) {
            Log.d("SkyDrive.java",
                "  bFound == false");
          }
        }
      }
    }
    // The Wi-Fi-only list is searched the same way, but only when the general list had no match.
    if ((!bFound) && (this.onlyWifiGroups.size() > 0) && (taskId != null)
        && (taskId.length() > 0)) {
      Iterator<SkyDriveTask> iterator = this.onlyWifiGroups.iterator();
      while (iterator.hasNext()) {
        SkyDriveTask curGroup = (SkyDriveTask) iterator.next();
        int i = 0;
        while (i < curGroup.getTaskCount()) {
          if (debugEnabled) {
            Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId="
                + taskId + " curGroup.getCount():"
                + curGroup.getTaskCount() + " curGroup.getUuid:"
                + curGroup.getFilePath());
          }
          if (debugEnabled) {
            Log.d(
                "SkyDrive.java",
                "taskid:" + curGroup.getTaskInfo(i).getTaskId() + " name:"
                    + curGroup.getTaskInfo(i).getFileName());
          }
          if (!curGroup.getTaskInfo(i).getTaskId().equals(taskId)) {
            ++i;
          } else {
            bFound = true;
            if (debugEnabled)
              Log.d("SkyDrive.java", "cancel notify cancel action");
            dispatchStatus(
                curGroup.getTaskInfo(i),
                2);
            break;
          }
        }
        if (bFound) {
          if (debugEnabled) {
            Log.d("SkyDrive.java",
                "  bFound == true mCurTask.getGroup().getUuid():"
                    + this.currentTask.getTask().getFilePath());
          }
          if (this.currentTask.getTask().getFilePath()
              .equals(curGroup.getFilePath())) {
            if (debugEnabled) {
              Log.d("SkyDrive.java",
                  "cancel removeGroupAndStartNewOne");
            }
            if (this.currentTask != null) {
              this.currentTask.cancel();
              if (currentTask.taskInfo.getStorageType() == 0) {
                File file = new File(
                    currentTask.taskInfo.getCacheDir());
                boolean isSuccess = file.delete();
                if (SkyDrive.debugEnabled)
                  Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
              }
            }
            removeGroupAndStartNewOne((SkyDriveTask) curGroup);
          } else {
            if (debugEnabled) {
              Log.d("SkyDrive.java", "cancel removeGroup");
            }
            removeGroup((SkyDriveTask) curGroup);
          }
          break;
        } else {
          if (debugEnabled) {
            Log.d("SkyDrive.java", "  bFound == false");
          }
        }
      }
    }
    if (debugEnabled) {
      Log.d("SkyDrive.java", "----- [cancel] end ------");
    }
  }

  /**
   * Drops groups whose account is gone. When accounts exist, only groups whose account name is not
   * among them are removed. When none exist, the running task is cancelled and every group
   * removed. Each dropped group gets state 2. When accounts exist and the running group's account
   * is gone, the head of the general list, or else of the Wi-Fi-only list, is started. Exceptions
   * are only logged.
   */
  @Override
  void onRefresh(Context context) {
    try {
      String[] skydriveAccount = TokenHelper.getInstance(context).getAccountNames("com.teltario.account.skydriver");
      // Counts are taken before any removal. The loops use these counts with snapshot copies, so
      // each original group is visited once.
      int totalGroupCount = this.taskInfoGroups.size();
      int onlyWifiGroupCount = this.onlyWifiGroups.size();
      if ((skydriveAccount != null) && (skydriveAccount.length != 0)) {
        boolean isStartNewTask = false;
        if (totalGroupCount > 0) {
          // iterate over a copy, removeGroup() shrinks the list
          ArrayList<SkyDriveTask> groups = new ArrayList<SkyDriveTask>(this.taskInfoGroups);
          for (int i = 0; i < totalGroupCount; i++) {
            SkyDriveTask curTaskInfoGroup = groups.get(i);
            String accountName = curTaskInfoGroup.getRemotePath();
            if (containsString(skydriveAccount, accountName)) {
              if (debugEnabled) {
                Log.d("SkyDrive.java",
                    "cancelAllTaskByLoginAccount contains accountName:"
                        + accountName);
              }
            } else {
              if (debugEnabled) {
                Log.d("SkyDrive.java",
                    "cancelAllTaskByLoginAccount not contains, begin to remove "
                        + accountName);
              }
              // The running group is matched here by account name, not by uuid, so it is cancelled
              // whenever its account is gone.
              if ((this.currentTask != null)
                  && (this.currentTask.getTask().getRemotePath()
                      .equals(accountName))) {
                if (debugEnabled) {
                  Log.d(
                      "SkyDrive.java",
                      "cancelAllTaskByLoginAccount remove mCurTask");
                }
                this.currentTask.cancel();
                isStartNewTask = true;
                if (currentTask.taskInfo.getStorageType() == 0) {
                  File file = new File(
                      currentTask.taskInfo.getCacheDir());
                  boolean isSuccess = file.delete();
                  if (SkyDrive.debugEnabled)
                    Log.d("SkyDrive.java", "isSuccess:"
                        + isSuccess);
                }
              }
              dispatchStatus(curTaskInfoGroup.getCurrentTask(),
                  2);
              removeGroup(curTaskInfoGroup);
            }
          }
        }
        if (onlyWifiGroupCount > 0) {
          ArrayList<SkyDriveTask> groups = new ArrayList<SkyDriveTask>(this.onlyWifiGroups);
          for (int i = 0; i < onlyWifiGroupCount; i++) {
            SkyDriveTask curTaskInfoGroup = groups.get(i);
            String accountName = curTaskInfoGroup.getRemotePath();
            if (containsString(skydriveAccount, accountName)) {
              if (debugEnabled) {
                Log.d("SkyDrive.java",
                    "cancelAllTaskByLoginAccount contains accountName:"
                        + accountName);
              }
            } else {
              if (debugEnabled) {
                Log.d("SkyDrive.java",
                    "cancelAllTaskByLoginAccount not contains, begin to remove "
                        + accountName);
              }
              if ((this.currentTask != null)
                  && (this.currentTask.getTask().getRemotePath()
                      .equals(accountName))) {
                if (debugEnabled) {
                  Log.d(
                      "SkyDrive.java",
                      "cancelAllTaskByLoginAccount remove mCurTask");
                }
                this.currentTask.cancel();
                isStartNewTask = true;
                if (currentTask.taskInfo.getStorageType() == 0) {
                  File file = new File(
                      currentTask.taskInfo.getCacheDir());
                  boolean isSuccess = file.delete();
                  if (SkyDrive.debugEnabled)
                    Log.d("SkyDrive.java", "isSuccess:"
                        + isSuccess);
                }
              }
              dispatchStatus(curTaskInfoGroup.getCurrentTask(),
                  2);
              removeGroup(curTaskInfoGroup);
            }
          }
        }
        // A paused new head becomes currentTask without running. With both lists empty,
        // currentTask becomes null.
        if (isStartNewTask) {
          SkyDriveTask nextGroup = this.taskInfoGroups.size() > 0 ? this.taskInfoGroups.get(0)
              : this.onlyWifiGroups.size() > 0 ? this.onlyWifiGroups.get(0) : null;
          if (nextGroup == null) {
            this.currentTask = null;
          } else {
            this.currentTask = new SkyDriveIOTask(this, nextGroup.getContext(),
                (SkyDriveTaskInfo) nextGroup.getCurrentTask());
            if (!this.currentTask.isPaused())
              executeTask(this.currentTask, false);
          }
        }
      } else if ((totalGroupCount > 0)
          || (onlyWifiGroupCount > 0)) {
        if (this.currentTask != null) {
          this.currentTask.cancel();
          if (currentTask.taskInfo.getStorageType() == 0) {
            File file = new File(
                currentTask.taskInfo.getCacheDir());
            boolean isSuccess = file.delete();
            if (SkyDrive.debugEnabled)
              Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
          }
        }
        if (totalGroupCount > 0) {
          ArrayList<SkyDriveTask> groups = new ArrayList<SkyDriveTask>(this.taskInfoGroups);
          for (int i = 0; i < totalGroupCount; i++) {
            SkyDriveTask curGroup = groups.get(i);
            dispatchStatus(curGroup.getCurrentTask(),
                2);
            removeGroup(curGroup);
          }
        }
        if (onlyWifiGroupCount > 0) {
          ArrayList<SkyDriveTask> groups = new ArrayList<SkyDriveTask>(this.onlyWifiGroups);
          for (int i = 0; i < onlyWifiGroupCount; i++) {
            SkyDriveTask curGroup = groups.get(i);
            dispatchStatus(curGroup.getCurrentTask(),
                2);
            removeGroup(curGroup);
          }
        }
      }
    } catch (Exception e) {
      Log.e("SkyDrive.java", "cancelAllTaskByLoginAccount Exception:"
          + e.toString());
    }
  }

  /**
   * Same checks, in the same order, as handleCommand, but every failure replies with 0 as the
   * first argument. A valid request queues SkyDriveDownloadTask with both the parsed token set and
   * the raw string.
   */
  @Override
  void handleRequest(Context context, Message msg) {
    Bundle bundle = msg.getData();
    // As in handleMessage, the class loader is set before MsgObj is read from the bundle.
    bundle.setClassLoader(MsgObj.class.getClassLoader());
    MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
    Messenger replyTo = msg.replyTo;
    if (msgObj == null) {
      Log.e("SkyDrive.java", "msgObj == null");
      this.dispatchMessageWithArgs(msgObj, replyTo,
          0, 5,
          "Invalid MsgObj");
    } else if ((msgObj.getStorageObj().getAuthToken() != null)
        && ((msgObj.getStorageObj().getAuthToken() instanceof String))) {

      String token = (String) msgObj.getStorageObj().getAuthToken();
      Object[] tokens = parseTokens(token);

      if (tokens == null) {
        Log.e("SkyDrive.java", "tokens == null");
        this.dispatchMessageWithArgs(msgObj, replyTo,
            0, 5,
            "Invalid token");
      } else if ((msgObj.getFileObjs() == null)
          || (msgObj.getFileObjs().length == 0)) {
        Log.e("SkyDrive.java",
            "msgObj.getFileObjFiles() == null");
        this.dispatchMessageWithArgs(msgObj, replyTo,
            0, 5,
            "Invalid fileObj");
      } else if (msgObj.getFileObjPath() == null) {
        Log.e("SkyDrive.java",
            "msgObj.getFileObjPath() == null");
        this.dispatchMessageWithArgs(msgObj, replyTo,
            0, 5,
            "Invalid fileObj");
      } else if ((msgObj.getStorageObj().getStorageName() == null)
          || (msgObj.getStorageObj().getStorageName()
              .length() == 0)) {
        Log.e("SkyDrive.java",
                "msgObj.getStorageObj().getStorageName() == null "
                        + "|| msgObj.getStorageObj().getStorageName().length() == 0");
        this.dispatchMessageWithArgs(msgObj, replyTo,
            0, 5,
            "Invalid fileObj");
      } else {
        // SkyDriveDownloadTask runs on groupExecutor, behind any group work already queued there.
        new SkyDriveDownloadTask(this, msgObj, context, tokens, token, replyTo)
            .executeOnExecutor(groupExecutor, new Void[0]);
      }
    } else {
      Log.e("SkyDrive.java",
          "msgObj.getStorageObj().getAccount() == null");
      this.dispatchMessageWithArgs(msgObj, replyTo,
          0, 5,
          "Invalid token");
    }
    return;
  }

  /**
   * Pauses the entry with taskId. If it is the current entry and not yet paused, currentTask is
   * paused and its taskInfo is replaced in the group by a clone with fromCache cleared. A fresh
   * currentTask wraps that clone, while the old taskInfo stays with any work already started.
   * downloadExecutor is then shut down with interruption and replaced. For any other id, the group
   * holding a matching entry has its current entry set to state 3.
   */
  @Override
  void downloadFile(String taskId) {
    if (debugEnabled) {
      Log.d("SkyDrive.java", "----- [pause] start ------");
      Log.d("SkyDrive.java", "  taskId = " + taskId);
      if (this.currentTask != null) {
        Log.d("SkyDrive.java",
            "  mCurTask taskId = "
                + this.currentTask.taskInfo.getTaskId());
        Log.d("SkyDrive.java", "  mCurTask fileName = "
            + this.currentTask.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  mCurTask status = "
            + this.currentTask.taskInfo.getState());
      } else {
        Log.d("SkyDrive.java", "  mCurTask = null");
      }
    }
    if ((currentTask != null)
        && (currentTask.taskInfo.getTaskId().equals(taskId))
        && (!currentTask.isPaused())) {
      if (debugEnabled) {
        Log.d("SkyDrive.java", " @@ found @@ ");
      }
      currentTask.pause();
      SkyDriveTaskInfo taskInfo = (SkyDriveTaskInfo) currentTask.taskInfo
          .clone();
      taskInfo.fromCache = false;
      // The clone is placed at the group's current index, so later lookups through the group see
      // the clone, not the paused original.
      currentTask.taskInfo.getTaskGroup().setTaskInfo(
          currentTask.taskInfo.getTaskGroup().getCurrentIndex(), taskInfo);
      currentTask = new SkyDriveIOTask(this, currentTask.context, taskInfo);
      // shutdownNow interrupts the running step and drops the steps still queued. The new executor
      // lets the next step start without waiting behind them.
      this.downloadExecutor.shutdownNow();
      downloadExecutor = Executors.newSingleThreadExecutor();
    } else {
      boolean bFound = false;
      if ((taskInfoGroups.size() > 0) && (taskId != null)
          && (taskId.length() > 0)) {
        Iterator<SkyDriveTask> itrGroup = taskInfoGroups
            .iterator();
        while (itrGroup.hasNext()) {
          SkyDriveTask curGroup = itrGroup.next();
          int i = 0;
          while (i < curGroup.getTaskCount()) {
            if (debugEnabled) {
              Log.d("SkyDrive.java", "taskId=" + taskId
                  + " curGroup.getCount():" + curGroup.getTaskCount()
                  + " curGroup.getUuid:" + curGroup.getFilePath());
            }
            if (debugEnabled) {
              Log.d("SkyDrive.java", "taskid:"
                  + curGroup.getTaskInfo(i).getTaskId() + " name:"
                  + curGroup.getTaskInfo(i).getFileName());
            }
            if (!curGroup.getTaskInfo(i).getTaskId().equals(taskId)) {
              ++i;
            } else {
              bFound = true;
              break;
            }
          }
          if (bFound) {
            if (debugEnabled) {
              Log.d("SkyDrive.java",
                  " bFound == true mCurTask.getGroup().getUuid():"
                      + this.currentTask.getTask().getFilePath());
            }
            // State 3 goes to the group's current entry through a throwaway wrapper, even when the
            // matching entry is a later one in that group. currentTask is not changed.
            new SkyDriveIOTask(this, curGroup.getContext(),
                (SkyDriveTaskInfo) curGroup.getCurrentTask())
                .setStatus(3, false);
            break;
          } else {
            if (debugEnabled) {
              Log.d("SkyDrive.java",
                  "  bFound == false  @@ not found @@ ");
            }
          }
        }
      }

      if ((bFound == false) && (onlyWifiGroups.size() > 0)
          && (taskId != null)
          && (taskId.length() > 0)) {
        Iterator<SkyDriveTask> itrGroup = onlyWifiGroups
            .iterator();
        while (itrGroup.hasNext()) {
          SkyDriveTask curGroup = itrGroup.next();
          int i = 0;
          while (i < curGroup.getTaskCount()) {
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId="
                  + taskId + " curGroup.getCount():"
                  + curGroup.getTaskCount() + " curGroup.getUuid:"
                  + curGroup.getFilePath());
            }
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java",
                  "taskid:" + curGroup.getTaskInfo(i).getTaskId()
                      + " name:" + curGroup.getTaskInfo(i).getFileName());
            }
            if (!curGroup.getTaskInfo(i).getTaskId().equals(taskId)) {
              ++i;
            } else {
              bFound = true;
              break;
            }
          }
          if (bFound) {
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java",
                  " bFound == true mCurTask.getGroup().getUuid():"
                      + this.currentTask.getTask().getFilePath());
            }
            new SkyDriveIOTask(this, curGroup.getContext(),
                (SkyDriveTaskInfo) curGroup.getCurrentTask())
                .setStatus(3, false);
            break;
          } else if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java",
                "  bFound == false  @@ not found @@ ");
          }
        }
      }
    }
    if (debugEnabled)
      Log.d("SkyDrive.java", "----- [pause] end ------");
  }

  /**
   * Resumes the entry with taskId. When it is the current entry and neither cancelled nor running,
   * it is resumed and executed again, with a toast if a Wi-Fi-only group lacks Wi-Fi. Otherwise,
   * the group holding a matching entry, general list first, gets state 4 on its current entry, and
   * nothing starts here.
   */
  @Override
  void deleteFile(String taskId) {
    if (debugEnabled) {
      Log.d("SkyDrive.java", "----- [resume] start ------");
      Log.d("SkyDrive.java", "  taskId = " + taskId);
      if (this.currentTask != null) {
        Log.d("SkyDrive.java",
            "  mCurTask taskId = "
                + this.currentTask.taskInfo.getTaskId());
        Log.d("SkyDrive.java", "  mCurTask fileName = "
            + this.currentTask.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  mCurTask status = "
            + this.currentTask.taskInfo.getState());
        Log.d("SkyDrive.java", "  mCurTask progress = "
            + this.currentTask.taskInfo.getTransferred());
      } else {
        Log.d("SkyDrive.java", "  mCurTask = null");
      }
    }
    if ((this.currentTask == null)
        || (!this.currentTask.taskInfo.getTaskId().equals(taskId))
        || this.currentTask.isCancelled()
        || this.currentTask.isRunning()) {
      boolean isFound = false;
      if ((taskInfoGroups.size() > 0) && (taskId != null)
          && (taskId.length() > 0)) {
        Iterator<SkyDriveTask> iterator = this.taskInfoGroups
            .iterator();
        while (iterator.hasNext()) {
          SkyDriveTask curGroup = (SkyDriveTask) iterator.next();
          int i = 0;
          while (i < curGroup.getTaskCount()) {
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java", "taskId=" + taskId
                  + " curGroup.getCount():" + curGroup.getTaskCount()
                  + " curGroup.getUuid:" + curGroup.getFilePath());
            }
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java",
                  "taskid:" + curGroup.getTaskInfo(i).getTaskId()
                      + " name:" + curGroup.getTaskInfo(i).getFileName());
            }

            if (!curGroup.getTaskInfo(i).getTaskId().equals(taskId)) {
              ++i;
            } else {
              isFound = true;
              break;
            }
          }
          if (isFound) {
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java",
                  " bFound == true mCurTask.getGroup().getUuid():"
                      + this.currentTask.getTask().getFilePath());
            }
            // The wrapper is discarded after setStatus; only the group's current entry carries the
            // change.
            new SkyDriveIOTask(this, curGroup.getContext(),
                (SkyDriveTaskInfo) curGroup.getCurrentTask())
                .setStatus(4, false);
            break;
          }
          if (SkyDrive.debugEnabled)
            Log.d("SkyDrive.java",
                "  bFound == false  @@ not found @@ ");
        }
      }
      if ((!isFound) && (onlyWifiGroups.size() > 0) && (taskId != null)
          && (taskId.length() > 0)) {
        Iterator<SkyDriveTask> iterator = this.onlyWifiGroups
            .iterator();
        while (iterator.hasNext()) {
          SkyDriveTask curGroup = (SkyDriveTask) iterator.next();
          int i = 0;
          while (i < curGroup.getTaskCount()) {
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java", "taskId=" + taskId
                  + " curGroup.getCount():" + curGroup.getTaskCount()
                  + " curGroup.getUuid:" + curGroup.getFilePath());
            }
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java",
                  "taskid:" + curGroup.getTaskInfo(i).getTaskId()
                      + " name:" + curGroup.getTaskInfo(i).getFileName());
            }
            if (!curGroup.getTaskInfo(i).getTaskId().equals(taskId)) {
              ++i;
            } else {
              isFound = true;
              break;
            }
          }
          if (isFound) {
            if (SkyDrive.debugEnabled) {
              Log.d("SkyDrive.java",
                  " bFound == true mCurTask.getGroup().getUuid():"
                      + this.currentTask.getTask().getFilePath());
            }
            new SkyDriveIOTask(this, curGroup.getContext(),
                (SkyDriveTaskInfo) curGroup.getCurrentTask())
                .setStatus(4, false);
            break;
          }
          if (SkyDrive.debugEnabled)
            Log.d("SkyDrive.java",
                "  bFound == false  @@ not found @@ ");
        }
      }
    } else {
      if (SkyDrive.debugEnabled)
        Log.d("SkyDrive.java", "resume 1111111");
      currentTask.resume();
      executeTask(currentTask, true);
    }
    if (SkyDrive.debugEnabled)
      Log.d("SkyDrive.java", "----- [resume] end ------");
  }

  public SkyDrive() {
    super(false, false);
  }

  /**
   * Transfer entry with the extra fields this class uses and a copy method. owner is the SkyDrive
   * passed in. parentPath is stored in task_file_parent_path. fromCache marks an entry served from
   * the cache copy.
   */
  static final class SkyDriveTaskInfo extends TaskInfo implements Cloneable {
    final SkyDrive owner;
    String parentPath = null;
    boolean fromCache = false;

    public String getParentPath() {
      return this.parentPath;
    }

    public void setParentPath(String parentPath) {
      this.parentPath = parentPath;
    }

    @Override
    protected Object clone() {
      // The copy gets the same storage type and group, then each listed field is assigned. Object
      // fields such as msgObj, messenger and the file objects are shared, not duplicated. Fields
      // not assigned here, such as retryCount, keep what the constructor gives them.
      SkyDriveTaskInfo copy = new SkyDriveTaskInfo(owner, getStorageType(), getTaskGroup());

      copy.taskId = this.taskId;
      copy.fileName = this.fileName;
      copy.filePath = this.filePath;
      copy.cacheDir = this.cacheDir;
      copy.dstPath = this.dstPath;
      copy.transferred = this.transferred;
      copy.totalSize = this.totalSize;
      copy.showNotification = this.showNotification;
      copy.srcPath = this.srcPath;
      copy.state = this.state;
      copy.tag = this.tag;
      copy.parentPath = this.parentPath;
      copy.remotePath = this.remotePath;
      copy.fromCache = this.fromCache;
      copy.msgObj = this.msgObj;
      copy.messenger = this.messenger;
      copy.fileObj = this.fileObj;
      copy.fileObjs = this.fileObjs;
      copy.groupId = this.groupId;

      return copy;
    }

    /**
     * storageType is the storage type; executeTask sends 0 down the download path and 1 through
     * startDownloadClient.
     */
    public SkyDriveTaskInfo(SkyDrive drive, int storageType, TaskGroup taskGroup)
    {
      // The second super argument is drive.getType(), which is 4 for this class.
      super(storageType, drive.getType(), taskGroup);
      owner = drive;
    }
  }
}
