/*
 * Queues and runs uploads and downloads between local storage and a home-cloud backend, one
 * transfer at a time, and persists them in a group table and a task table through DbProvider.
 * Uploads arrive through handleCommand and downloads through handleRequest; both check the MsgObj
 * and pass the work to async tasks and listeners. Groups with status code 1 go into onlyWifiGroups
 * and all others into taskInfoGroups. executeTask chooses upload or download by storage type, and
 * the removal paths pick the head of a list as the next currentTask. Pause, resume, cancel,
 * storage removal and account refresh all act through the shared currentTask and the two lists.
 * bindHandler must run first, because every database method here does nothing while dbHelper is
 * null.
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
import android.util.Xml;

import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.teltario.service.cloudstorage.client.HomeCloudManager;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.UnFinishTaskObj;
import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlSerializer;

public class HomeCloud extends CloudBase {

  /**
   * Gates only the verbose Log.d calls; error logs and some plain Log.d calls run whatever its
   * value.
   */
  static final boolean debugLog = DebugConfig.debugEnabled;

  /**
   * Single worker thread for the checksum, move and copy tasks started by startSubTask,
   * startFileCopy and startPathTask, so that file work runs one job at a time and apart from
   * mainExecutor.
   */
  private ExecutorService workExecutor;
  /**
   * Single thread that runs DB init, group expansion, status updates and refresh runnables
   * strictly in submission order, so DB writes queued from different paths never interleave.
   */
  ExecutorService mainExecutor;
  /**
   * Null until the first bindHandler call; every read, write and delete helper below checks it and
   * silently does nothing while it is null.
   */
  DbProvider dbHelper;
  HomeCloudManager connectClient;
  /**
   * The one transfer being driven now. The pause, resume, cancel, refresh and removal paths all
   * compare against it, and it is set to null when the removal paths find both lists empty.
   */
  TransferTask currentTask;
  /**
   * Message ids recorded by setPath; handleRequest rejects a download request whose msg id is in
   * this list. volatile only publishes the reference; the list operations themselves are not
   * synchronized.
   */
  volatile ArrayList<String> cancelMsgIds = new ArrayList<String>();

  /**
   * Groups whose status code is not 1. The removal and refresh paths take index 0 as the next
   * group to run.
   */
  ArrayList<CloudStorageOperation> taskInfoGroups = new ArrayList<CloudStorageOperation>();
  /**
   * Groups whose status code is 1; executeTask runs their transfers only while
   * DownloadAndUploadManager reports Wi-Fi.
   */
  ArrayList<CloudStorageOperation> onlyWifiGroups = new ArrayList<CloudStorageOperation>();
  
  public HomeCloud() {
    // Both executors are built here, but the database helper is not; bindHandler creates it later.
    super(false, false);
    workExecutor = Executors.newSingleThreadExecutor();
    mainExecutor = Executors.newSingleThreadExecutor();
    connectClient = HomeCloudManager.getInstance();
  }

  /**
   * Static forwarders: each passes its arguments to the matching instance method on the given
   * HomeCloud and returns its result, so that code holding only a HomeCloud reference, such as the
   * tasks and listeners built in this class, can reach these methods.
   */
  static int access$4300(HomeCloud cloud, int errorCode) {
    return cloud.convertErrorCode(errorCode);
  }

  static String access$5600(HomeCloud cloud, File file) {
    return cloud.buildTimesXml(file);
  }

  static ArrayList access$6400(HomeCloud cloud, Context context) {
    return cloud.readTaskGroupFromDB2(context);
  }

  static void access$6600(HomeCloud cloud, Context context, MsgObj msgObj, Messenger messenger,
      CloudStorageOperation group, ArrayList files) {
    cloud.startTaskWithList(context, msgObj, messenger, group, files);
  }

  static void access$6700(HomeCloud cloud, HomeCloudTaskInfo item, String dstPath) {
    cloud.updateTaskDstPath(item, dstPath);
  }

  static void access$6800(HomeCloud cloud, TransferTask task, int newStatus) {
    cloud.updateTaskStatus(task, newStatus);
  }

  static void access$6900(HomeCloud cloud, TransferTask task, CacheData data) {
    cloud.startSubTask(task, data);
  }

  static void access$7000(HomeCloud cloud, TransferTask task, File src, File dest) {
    cloud.startFileCopy(task, src, dest);
  }

  static void access$7100(HomeCloud cloud, TransferTask task, String fileId) {
    cloud.updateDirectory(task, fileId);
  }

  static void access$7200(HomeCloud cloud, TransferTask task, boolean bUserActive) {
    cloud.executeTask(task, bUserActive);
  }

  static void access$7300(HomeCloud cloud, CloudStorageOperation group) {
    cloud.writeTaskToDB2(group);
  }

  static void access$7500(HomeCloud cloud, ArrayList newGroups) {
    cloud.addGroupsToLists(newGroups);
  }

  static void access$7800(HomeCloud cloud, TransferTask task) {
    cloud.executeUploadTask(task);
  }

  static void access$7900(HomeCloud cloud, TransferTask task, String attribute) {
    cloud.startPathTask(task, attribute);
  }

  static void access$8000(HomeCloud cloud, CloudStorageOperation group) {
    cloud.writeGroupToDB3(group);
  }

  static boolean access$8200(HomeCloud cloud, int errorCode) {
    return cloud.isFatalErrorCode(errorCode);
  }

  static void access$8400(HomeCloud cloud, TransferTask task) {
    cloud.resumeTaskOrNext(task);
  }

  static void access$8500(HomeCloud cloud, CloudStorageOperation group) {
    cloud.removeGroupAndStartNewOne(group);
  }

  static void access$8800(HomeCloud cloud, TransferTask task) {
    cloud.postTaskUpdate(task);
  }

  static void access$9000(HomeCloud cloud, TransferTask task) {
    cloud.executeDownLoadTask(task);
  }

  static void access$9200(HomeCloud cloud, TransferTask task) {
    cloud.executeDownloadFile(task);
  }

  /**
   * Builds three sibling elements, creationtime, lastaccesstime and lastwritetime, that all carry
   * the same File.lastModified() value in decimal milliseconds. For a value of 1500 the result is
   * <creationtime>1500</creationtime> followed by the other two tags with 1500. A file that does
   * not exist has lastModified 0, so every tag holds "0".
   */
  String buildTimesXml(File file) {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try {
      serializer.setOutput(writer);

      serializer.startTag("", "creationtime");
      serializer.text("" + file.lastModified());
      serializer.endTag("", "creationtime");

      serializer.startTag("", "lastaccesstime");
      serializer.text("" + file.lastModified());
      serializer.endTag("", "lastaccesstime");

      serializer.startTag("", "lastwritetime");
      serializer.text("" + file.lastModified());
      serializer.endTag("", "lastwritetime");

      serializer.endDocument();

      return writer.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Deletes by primary key because readTaskGroupFromDB2 also uses this for rows whose uuid is null
   * or empty, which a uuid match could not target.
   */
  private void removeGroupFromDbById(int id) {
    if (debugLog) Log.d("HomeCloud.java", "removeGroupFomeDbByID for " + id);
    if (dbHelper != null) {
      String[] selectionArgs = { id + "" };
      int lines = dbHelper.delete2("homecloud_task_group_table", "(_id = ?)", selectionArgs);
      if (debugLog) Log.d("HomeCloud.java", "removeGroupFomeDbByID lines = " + lines);
    }
  }

  /**
   * Deletes only the group row; the group's task rows stay in place until removeTaskByGroupId is
   * called with the same uuid.
   */
  final void removeGroupFromDbByUUID(String uuid) {
    if (debugLog) Log.d("HomeCloud.java", "removeGroupFomeDbByUUID for " + uuid);
    if (dbHelper != null) {
    String[] selectionArgs = { uuid };
    int lines = dbHelper.delete2("homecloud_task_group_table", "(group_uuid = ?)", selectionArgs);
    if (debugLog) Log.d("HomeCloud.java", "removeGroupFomeDbByUUID lines = " + lines);
    }
  }

  /**
   * Deletes every task row whose task_group_uuid matches. writeTaskToDB2 fills that column with
   * the group's getFilePath(), so pass that value here.
   */
  final void removeTaskByGroupId(String groupId) {
    if (debugLog) Log.d("HomeCloud.java", "removeTaskByGroupId for " + groupId);
    if (dbHelper != null) {
      String[] selectionArgs = { groupId };
      int lines = dbHelper.delete2("homecloud_task_table", "(task_group_uuid = ?)", selectionArgs);
      if (debugLog) Log.d("HomeCloud.java", "removeTaskByGroupId lines = " + lines);
    }
  }

  /**
   * Returns false only when accountName is non-empty and equals one of the names TokenHelper
   * reports for the account type. Examples: names {"a","b"} with "b" gives false; with "c" gives
   * true; a null or empty accountName, or no names at all, gives true.
   */
  final boolean isLoginAccountRemoved(Context context, String accountName) {
    boolean removed = false;
    if (accountName != null && accountName.length() != 0) {
      String[] asusAccount = TokenHelper.getInstance(context).getAccountNames("com.teltario.account.asusservice");
      if (asusAccount != null && asusAccount.length != 0) {
        if (debugLog) Log.d("HomeCloud.java", "isLoginAccountRemoved asusAccount");
        for (int i = 0; i < asusAccount.length; i++) {
          if (accountName.equals(asusAccount[i])) {
            // removed is still false at this point, so a match returns false.
            return removed;
          }
        }
        return true;
      }
      Log.d("HomeCloud.java", "isLoginAccountRemoved asusAccount.length == 0 remove homecloud data!");
      removed = true;
    } else {
      removed = true;
    }
    return removed;
  }

  void startTaskWithList(final Context context, final MsgObj msgObj, final Messenger messenger, 
      final CloudStorageOperation group, final ArrayList<FsInfo> files) {
    // Runs on mainExecutor so that expanding the file list into tasks is ordered with DB init and
    // the other main-thread tasks.
    new DownloadTask5(this,msgObj, files, group, messenger,context).executeOnExecutor(mainExecutor, new Void[0]);
  }
  
  /**
   * Persists a new destination for one task, keyed by its task id. A zero-row update is only
   * logged, so the in-memory dstPath and the stored value can then differ.
   */
  void updateTaskDstPath(HomeCloudTaskInfo item, String dstPath) {
    if (dbHelper != null) {
      String[] selectionArgs = { item.getTaskId() };

      ContentValues value = new ContentValues();
      value.put("task_file_dst_path", dstPath);

      int lines = dbHelper.update2("homecloud_task_table", value, "(task_id = ?)", selectionArgs);
      if (lines == 0) {
        Log.e("HomeCloud.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
      }
    }
  }

  void executeUploadTask(TransferTask task) {
    File srcFile;
    srcFile = new File(task.taskInfo.getFilePath());
    String desPath = task.taskInfo.getDstPath();
    
    Log.d("HomeCloud.java", "executeUploadTask desPath:"+desPath+", getSrcPath:"+task.taskInfo.getFilePath()+",filename:"+ task.taskInfo.getFileName()+", time:"+new Date(System.currentTimeMillis()));
    
    // Refuses to start when the destination is missing or empty or the local source file is gone.
    // The task is marked status 6 and its whole group is dropped, which also starts the next
    // group.
    if (desPath == null || desPath.length() == 0
        || srcFile == null || !srcFile.exists()) {
      Log.e("HomeCloud.java", "----- [executeUploadTask] checkerror start ------");
      Log.e("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
      Log.e("HomeCloud.java", "  status = " + task.taskInfo.getState());
      Log.e("HomeCloud.java", "  desPath= " + desPath);
      Log.e("HomeCloud.java", "  file.exists() = " + srcFile.exists());
      Log.e("HomeCloud.java", "----- [executeUploadTask] checkerror end ------");
      // Retry count 104 here; the non-numeric destination case below uses 5, so the two failures
      // can be told apart from the stored retry count.
      task.taskInfo.setRetryCount(100 + 4);
      task.setStatus(6, true);
      
      removeGroupAndStartNewOne(task.getCloudTask());
      
      return;
    }  else if (isExternalSdcardRemoved(task.context, task.taskInfo.getFilePath())) {
      Log.e("HomeCloud.java", "executeUploadTask, external sdcard is Removed!");
      dispatchStatus(task.taskInfo, 2);
      removeGroupAndStartNewOne(task.getCloudTask());
      
    } else {
      // check desPath
      try {
        // An upload destination must parse as a long, because it holds a remote folder id;
        // updateDirectory writes a created folder's fileId into its children. "1234" passes, while
        // "/docs" throws and fails the task with retry count 5.
        Long.parseLong(task.taskInfo.getDstPath());
      } catch (Exception e) {
        Log.e("HomeCloud.java", "Long.parseLong(task.taskInfo.getDstPath()) exception");
        task.taskInfo.setRetryCount(5);
        task.setStatus(6, true);
        removeGroupAndStartNewOne(task.getCloudTask());
        return;
      }

      // Status 1 is set before the network call, so the task already reads as running while
      // startUpload sets up.
      task.setStatus(1, true);
      String deviceId = task.taskInfo.getDeviceId();

      long transferred = task.taskInfo.transferred;
      boolean showNotification = task.taskInfo.showNotification;

      String fileName = task.taskInfo.fileName;

      String attribute = task.taskInfo.attribute;

      long totalSize = task.taskInfo.totalSize;
      
      String translationId = task.taskInfo.translationId;
      String fileCheckSum = task.taskInfo.fileCheckSum;
      Log.d("HomeCloud.java", "in upload task,transId="+translationId);

      long startTime = System.currentTimeMillis();
      // Hands everything from the task info to the upload client, including transferred, which is
      // the byte offset already sent, and the translation id and checksum persisted with the task.
      // The returned operation is kept on the task, and UploadListener receives the start time and
      // the task.
      task.uploadOperation = connectClient.startUpload(deviceId, srcFile, fileName, totalSize, attribute, transferred, desPath, showNotification, translationId, fileCheckSum, new UploadListener(this, startTime, task));
    }
  }

  /**
   * Writes taskInfo.state and taskInfo.transferred, not newStatus, which only appears in the
   * failure log; callers must update the task info before calling this, or the old state is stored
   * again.
   */
  void updateTaskStatus(TransferTask task, int newStatus) {
    if (dbHelper != null) {
      String[] selectionArgs = { task.taskInfo.getTaskId() };

      ContentValues value = new ContentValues();
      value.put("task_state", Integer.valueOf(task.taskInfo.state));
      value.put("task_progress", Long.valueOf(task.taskInfo.transferred));

      int lines = dbHelper.update2("homecloud_task_table", value, "(task_id = ?)", selectionArgs);
      if (lines == 0) {
        Log.e("HomeCloud.java", 
            "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
      }
    }
  }

  /**
   * list must be non-null and value must be non-null. A null value throws from equals.
   */
  private boolean containsString(String[] list, String value) {
    // Linear scan that stops at the first equal entry; an empty array gives false.
    boolean bFound = false;

    for (int i = 0; i < list.length; i++) {
      if (value.equals(list[i])) {
        bFound = true;
        break;
      }
    }

    return bFound;
  }

  /**
   * Folds backend error numbers into the ErrMsg codes shown to clients; any code not listed
   * becomes GENERAL_ERR. Examples: 404 gives BAD_REQUEST, 219 gives FILE_NOT_EXIST, 403 gives
   * TOKEN_IS_INVALIDATE, and 999 gives GENERAL_ERR.
   */
  int convertErrorCode(int errorCode) {
    int result = ErrMsg.GENERAL_ERR;
    Log.d("HomeCloud.java", "in hcErrorCovert,errcode=" + errorCode);
    switch (errorCode) {
      case 0:
        result = ErrMsg.NONE;
        break;
      case 1:
      case 3:
      case 12:
      case 404:
      case 417:
        result = ErrMsg.BAD_REQUEST;
        break;
      case 2:
        result = ErrMsg.AUTHENTICATION_FAIL;
        break;
      case 5:
        result = ErrMsg.INVALIDATE_APP_KEY;
        break;
      case 30:
      case 210:
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
        result = ErrMsg.FILE_NAME_ERROR;
        break;
      case 200:
        result = ErrMsg.READ_ONLY;
        break;
      case 216:
      case 218:
      case 223:
        result = ErrMsg.FOLDER_NOT_EXIST;
        break;
      case 219:
        result = ErrMsg.FILE_NOT_EXIST;
        break;
      case 221:
        result = ErrMsg.BEYOND_SINGLE_FILESIZE_LIMITED;
        break;
      case 224:
      case 242:
        result = ErrMsg.INSUFFICIENT_STORAGE;
        break;
      case 225:
      case 227:
      case 233:
      case 234:
      case 235:
      case 236:
      case 243:
      case 249:
      case 251:
      case 252:
      case 259:
      case 260:
      case 416:
        result = ErrMsg.INVALID_ARGUMENT_ERROR;
        break;
      case 226:
      case 245:
        result = ErrMsg.ACCOUNT_ERROR;
        break;
      case 229:
        result = ErrMsg.PASSWORD_INVALID;
        break;
      case 250:
        result = ErrMsg.GENERATE_CHECKSUM_ERROR;
        break;
      case 403:
        result = ErrMsg.TOKEN_IS_INVALIDATE;
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * True for exactly six codes: 2, 3, 4, 5, 6007 and 6010. convertErrorCode maps only 2, 3 and 5
   * of these to specific messages; 4, 6007 and 6010 fall to GENERAL_ERR there.
   */
  boolean isFatalErrorCode(int errorCode) {
    return errorCode == 2 || errorCode == 3 || errorCode == 6010 || errorCode == 4 || errorCode == 5
        || errorCode == 6007;
  }

  void startSubTask(TransferTask task, CacheData data) {
    // The handle is kept in task.uploadTask, so the checksum work stays tied to the transfer that
    // started it.
    task.uploadTask = new Md5CheckTask(this, data, task).executeOnExecutor(workExecutor , new Void[0]);
  }

  void startFileCopy(TransferTask task, File src, File dest) {
    // dest is passed as the task's single execute argument rather than through the constructor.
    new MoveFileTask3(this, task, src).executeOnExecutor(workExecutor, dest);
  }

  void startPathTask(TransferTask task, String attribute) {
    // The handle is kept in task.downloadTask; like the other file tasks it runs serially on
    // workExecutor.
    task.downloadTask = new CopyFileTask3(this, task, attribute).executeOnExecutor(workExecutor, new Void[0]);
  }
  
  /**
   * After a folder task gets its remote id, every later task in the group whose parent path equals
   * that folder's local source path takes fileId as its destination: in memory at once, and in the
   * database through a runnable on mainExecutor. With current index 2 and six tasks, only indices
   * 3 to 5 are checked, so earlier tasks never change.
   */
  void updateDirectory(TransferTask task, String fileId) {
    if (debugLog) Log.d("HomeCloud.java", "updateDirectory task.taskInfo.getSrcPath() =" + task.taskInfo.getFilePath() + ", fileId =" + fileId);
    
    for (int i = task.taskInfo.getTaskGroup().getCurrentIndex() + 1; i < task.getCloudTask().getTaskCount(); i++) {
      
      HomeCloudTaskInfo item = (HomeCloudTaskInfo)task.getCloudTask().getTaskInfo(i);
      
      if (debugLog) Log.d("HomeCloud.java", "updateDirectory item.getParentPath() =" + item.getParentPath());
      if (item.getParentPath().equals(task.taskInfo.getFilePath())) {
        item.setDstPath(fileId);
        // modify directory ID in database
        mainExecutor.execute(new ExecuteTaskRunnable(this, item, fileId));
      }
    }
  }

  /**
   * Storage type 1 runs an upload and type 0 a download; any other type does nothing. For a group
   * with status code 1 and no Wi-Fi nothing starts and the task's status is not changed; the
   * no-Wi-Fi toast appears only when bUserActive is true.
   */
  void executeTask(TransferTask task, boolean bUserActive) {
    if (debugLog) {
      Log.d("HomeCloud.java", "----- [executeTask] start ------");
      Log.d("HomeCloud.java", "  status = " + task.taskInfo.getState());
      Log.d("HomeCloud.java", "  TaskType = " + task.taskInfo.getStorageType());
      Log.d("HomeCloud.java", "  translationId = " + task.taskInfo.getTranslationId());
      Log.d("HomeCloud.java", "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
      Log.d("HomeCloud.java", "  netType = " + task.getCloudTask().getStatusCode());
      Log.d("HomeCloud.java", "----- [executeTask] end ------");
    }

    try {
      Log.d("HomeCloud.java", "executeTask fileName = " + task.taskInfo.getFileName());

      if (task.taskInfo.getStorageType() == 1) {
        if (task.getCloudTask().getStatusCode() == 1) {
          if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
            executeUploadTask(task);
          } else {
            if (bUserActive) {
              DownloadAndUploadManager.getInstance().showNoWifiToast();
            }
          }
        } else {
          executeUploadTask(task);
        }
      } else if (task.taskInfo.getStorageType() == 0) {
        if (task.getCloudTask().getStatusCode() == 1) {
          if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
            executeDownLoadTask(task);
          } else {
            if (bUserActive) {
              DownloadAndUploadManager.getInstance().showNoWifiToast();
            }
          }
        } else {
          executeDownLoadTask(task);
        }
      }

    } catch (Exception e) {
      Log.e("HomeCloud.java", "executeTask exception: " + e.toString());
      task.setStatus(6, true);
      removeGroupAndStartNewOne(task.getCloudTask());
    }
  }

  /**
   * Removes the group from the list that matches its status code and queues TaskRefreshRunnable on
   * mainExecutor. Unlike removeGroupAndStartNewOne it does not start a new group, so callers that
   * cancel the running task must pick the next one themselves.
   */
  void removeGroup(CloudStorageOperation removeGroup) {
    if (debugLog) Log.d("HomeCloud.java", "----- [removeGroup] start ------");

    if (debugLog) {
        Log.d("HomeCloud.java", "before mTaskInfoGroupsList.size() = " + taskInfoGroups.size() + 
            ", mOnlyWifiGroupsList.size() = " + onlyWifiGroups.size());
        Log.d("HomeCloud.java", "  group.getId() = " + removeGroup.getFilePath() + ", group.getNetType():" + removeGroup.getStatusCode());
    }

    if (removeGroup.getStatusCode() == 1) {
        onlyWifiGroups.remove(removeGroup);
    } else {
        taskInfoGroups.remove(removeGroup);
    }

    mainExecutor.execute(new TaskRefreshRunnable(this, removeGroup));

    if (debugLog) {
        Log.d("HomeCloud.java", "after mTaskInfoGroupsList.size() = " + taskInfoGroups.size() + 
                ", mOnlyWifiGroupsList.size() = " + onlyWifiGroups.size());
        Log.d("HomeCloud.java", "----- [removeGroup] end ------");
    }
  }

  /**
   * Appends the groups in their given order; status code 1 sends a group to onlyWifiGroups and
   * every other code to taskInfoGroups.
   */
  void addGroupsToLists(ArrayList<CloudStorageOperation> newGroups) {
    CloudStorageOperation newGroup;
    for (int i = 0; i < newGroups.size(); i++) {
      newGroup = newGroups.get(i);
      if (newGroup.getStatusCode() == 1) {
        onlyWifiGroups.add(newGroup);
      } else {
        taskInfoGroups.add(newGroup);
      }
    }
  }

  /**
   * Inserts one row per task in group order, reusing a single ContentValues; each pass overwrites
   * every key, so no value carries over from the previous task. The first failed insert stops the
   * loop, and the rows already written stay.
   */
  void writeTaskToDB2(CloudStorageOperation group) {
    if (dbHelper != null) {
      ContentValues values;
      SQLiteDatabase DbWrite = dbHelper.getWritableDatabase();
      if (DbWrite != null) {
        values = new ContentValues();
        for (int i = 0; i < group.getTaskCount(); i++) {
          HomeCloudTaskInfo item = (HomeCloudTaskInfo)group.getTaskInfo(i);
          values.put("task_id", item.taskId);
          values.put("task_state", Integer.valueOf(item.state));
          values.put("task_type", Integer.valueOf(item.storageType));
          // The task_directory column stores showNotification as 1 or 0; readTaskFromDB2 reads it
          // back as non-zero means true.
          values.put("task_directory", Integer.valueOf(item.showNotification ? 1 : 0));
          values.put("task_file_scr_path", item.filePath);
          values.put("task_file_tmp_path", item.cacheDir);
          values.put("task_file_parent_path", item.parentPath);
          values.put("task_file_dst_path", item.dstPath);
          values.put("task_file_size", Long.valueOf(item.totalSize));
          values.put("task_file_name", item.fileName);
          values.put("task_file_id", item.remotePath);
          // Links the task to its group row: this is the same getFilePath() value that
          // writeGroupToDB3 stores as group_uuid and that readTaskFromDB2 queries by.
          values.put("task_group_uuid", item.getTaskGroup().getFilePath());
          values.put("task_msg_id", item.groupId);
          values.put("task_progress", Long.valueOf(item.transferred));
          values.put("task_attribute", item.attribute);
          values.put("task_file_dst_path", item.dstPath);
          values.put("task_device_id", item.getDeviceId());
          values.put("file_check_sum", item.getFileCheckSum());
          values.put("translation_id", item.getTranslationId());
          long result = dbHelper.insert3(DbWrite, "homecloud_task_table", values);
          if (result < 0) {
            Log.e("HomeCloud.java", "writeTaskToDB(), insert db fail");
            return;
          }
        }
      }
    }
  }

  /**
   * Upsert keyed by group_uuid: first a query for an existing row, then an insert or an update
   * with the same values. The cursor is closed before the write.
   */
  void writeGroupToDB3(CloudStorageOperation group) {
    if (debugLog) Log.d("HomeCloud.java", "---- writeGroupToDB() start ----");

    if (dbHelper != null) {
      ContentValues values;
      // check if exist
      String[] selectionArgs = { group.getFilePath() };
      Cursor cursor = dbHelper.query2("homecloud_task_group_table", null, "(group_uuid = ?)",
          selectionArgs, null, null, null);
      boolean bExist = false;
      if (cursor != null) {
        if (cursor.moveToNext()) {
          bExist = true;
        }
      }
      if (cursor != null) {
        cursor.close();
      }

      values = new ContentValues();
      // Column mapping: getTitle is stored as group_token, getSize(false) as the file size, getId
      // as the app name, getErrorCode as the app type, getStatusCode as the net type, and
      // getRemotePath as the account name; readTaskGroupFromDB2 feeds them back through the
      // matching setters.
      values.put("group_uuid", group.getFilePath());
      values.put("group_token", group.getTitle());
      values.put("group_file_size", Long.valueOf(group.getSize(false)));
      values.put("group_app_name", group.getId());
      values.put("group_app_type", Integer.valueOf(group.getErrorCode()));
      values.put("group_net_type", Integer.valueOf(group.getStatusCode()));
      values.put("group_account_name", group.getRemotePath());
      if (debugLog) Log.d("HomeCloud.java", "  group.getId()    =" + group.getFilePath());
      if (debugLog) Log.d("HomeCloud.java", "  group.getTotalFileSize(false) =" + group.getSize(false));
      if (debugLog) Log.d("HomeCloud.java", "  group.getAppName() =" + group.getId());
      if (debugLog) Log.d("HomeCloud.java", "  group.getAppType() =" + group.getErrorCode());
      if (debugLog) Log.d("HomeCloud.java", "  group.getNetType() =" + group.getStatusCode());

      if (!bExist) {
        long result = dbHelper.insert2("homecloud_task_group_table", values);
        if (result < 0) {
          Log.e("HomeCloud.java", "writeGroupToDB, insert db fail");
          return;
        }
      } else {
        int lines = dbHelper.update2("homecloud_task_group_table", values,
            "(group_uuid = ?)", selectionArgs);
        if (lines == 0) {
          Log.e("HomeCloud.java", "writeGroupToDB, update db fail");
          return;
        }
      }
    }

    if (debugLog) Log.d("HomeCloud.java", "---- writeGroupToDB() end ----");
  }

  /**
   * Rebuilds the groups from storage. A group is kept only if it has a uuid, a non-empty second
   * column and at least one task; the others are gathered and deleted after the cursor is closed,
   * so no rows are removed while the cursor is still reading them.
   */
  ArrayList<CloudStorageOperation> readTaskGroupFromDB2(Context context) {
    ArrayList<CloudStorageOperation> list = new ArrayList<CloudStorageOperation>();

    if (dbHelper != null) {
      // Get groups
      Cursor cursor = dbHelper.query2("homecloud_task_group_table",
          DbColumns.homecloudGroupColumns, null, null, null, null, null);
      CloudStorageOperation newGroup;
      ArrayList<Integer> invalidGroupsID = new ArrayList<Integer>();
      ArrayList<String> invalidGroupsUUID = new ArrayList<String>();
      if (cursor != null) {
        while (cursor.moveToNext()) {
          // The indices follow the order of DbColumns.homecloudGroupColumns; changing that array
          // means changing these reads too.
          int id = cursor.getInt(0);
          String uuid = cursor.getString(1);
          String groupId = cursor.getString(2);
          long size = cursor.getLong(3);
          String name = cursor.getString(4);
          int errorCode = cursor.getInt(5);
          int status = cursor.getInt(6);
          String remotePath = cursor.getString(7);
          if (uuid == null || uuid.length() == 0 || groupId == null
              || groupId.length() == 0) {
            Log.e("HomeCloud.java", "readTaskGroupFromDB(), invalid group");
            invalidGroupsID.add(id);
            invalidGroupsUUID.add(uuid);
            continue;
          }

          newGroup = new CloudStorageOperation(this,context, uuid, groupId);
          newGroup.setTotalSize(size);
          newGroup.setId(name);
          newGroup.setErrorCode(errorCode);
          newGroup.setStatusCode(status);
          newGroup.setRemotePath(remotePath);

          // Get tasks
          readTaskFromDB2(newGroup);

          // readTaskFromDB2 resets a group as soon as it meets a task in state 2. When that leaves
          // the group with no tasks, it ends up here and is deleted with its task rows.
          if (newGroup.getTaskCount() > 0) {
            list.add(newGroup);
          } else {
            invalidGroupsID.add(id);
            invalidGroupsUUID.add(uuid);
            Log.e("HomeCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
          }
        }
      }
      if (cursor != null) {
        cursor.close();
      }

      if (debugLog) Log.d("HomeCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupsID.size());
      if (invalidGroupsID.size() > 0) {
        int id;
        String uuid;
        for (int i = 0; i < invalidGroupsID.size(); i++) {
          id = invalidGroupsID.get(i);
          uuid = invalidGroupsUUID.get(i);
          if (debugLog) Log.d("HomeCloud.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
          // The group row is deleted by _id; the task rows are deleted by uuid only when there is
          // a uuid to match.
          removeGroupFromDbById(id);
          if (uuid != null && uuid.length() > 0) {
            removeTaskByGroupId(uuid);
          }
        }
      }
    }
    return list;
  }

  /**
   * Loads a group's tasks in cursor order. Rows in state 5 set the restart point: the current
   * index becomes their count and bytes done becomes the sum of their sizes, leaving out rows
   * flagged showNotification. Example: states 5, 5, 1 with sizes 10, 20 and 30, where the second
   * row is flagged, give index 2 and bytes done 10.
   */
  private void readTaskFromDB2(CloudStorageOperation group) {
    if (dbHelper != null) {
      if (group == null || group.getFilePath() == null ||
          group.getFilePath().length() <= 0) {
        return;
      }

      String[] selectionArgs = { group.getFilePath() };
      Cursor cursor = dbHelper.query2("homecloud_task_table",
          DbColumns.homecloudTaskColumns, "(task_group_uuid = ?)", selectionArgs, null, null, null);
      if (cursor != null) {
        HomeCloudTaskInfo item;
        int progressIndex = 0;
        long progressSize = 0;
        while (cursor.moveToNext()) {
          int taskType = cursor.getInt(3);
          item = new HomeCloudTaskInfo(this, taskType, group);
          item.taskId = cursor.getString(1);
          item.state = cursor.getInt(2);
          item.showNotification = cursor.getInt(4) != 0;
          item.filePath = cursor.getString(5);
          item.cacheDir = cursor.getString(6);
          item.parentPath = cursor.getString(7);
          item.dstPath = cursor.getString(8);
          item.totalSize = cursor.getLong(9);
          item.fileName = cursor.getString(10);
          item.remotePath = cursor.getString(11);
          item.groupId = cursor.getString(13);
          item.transferred = cursor.getLong(14);
          item.attribute = cursor.getString(15);
          item.setDeviceId(cursor.getString(16));
          item.setFileCheckSum(cursor.getString(17));
          item.setTranslationId(cursor.getString(18));

          if (debugLog) Log.d("HomeCloud.java", "----- [readTaskFromDB]  start ------");
          if (debugLog) Log.d("HomeCloud.java", "  fileName = " + item.getFileName());
          if (debugLog) Log.d("HomeCloud.java", "  deviceId = " + item.getDeviceId());
          if (debugLog) Log.d("HomeCloud.java", "  fileCheckSum = " + item.getFileCheckSum());
          if (debugLog) Log.d("HomeCloud.java", "  translationId = " + item.getTranslationId());
          if (debugLog) Log.d("HomeCloud.java", "  progress = " + item.getTransferred());
          if (debugLog) Log.d("HomeCloud.java", "  status = " + item.getState());
          if (debugLog) Log.d("HomeCloud.java", "----- [readTaskFromDB]  end ------");

          // A task in state 2 resets the whole group and stops reading; the cursor is closed here
          // because this return skips the close at the end.
          if (item.state == 2) {
            if (debugLog) Log.d("HomeCloud.java", "group is canceled");
            group.reset();
            cursor.close();
            return;
          } else if (item.state == 5) {
            progressIndex++;
            if (!item.isShowNotification()) {
              progressSize += item.getTotalSize();
            }
          }
          group.addTaskInfo(item);
        }

        // An empty group keeps its index and byte counters unchanged.
        if (group.getTaskCount() > 0) {
          group.setCurrentIndex(progressIndex);
          group.setBytesDone(progressSize);
        }
        if (debugLog) Log.d("HomeCloud.java", "readTaskFromDB(), progressIndex="
            + group.getCurrentIndex() + " ProgressSize=" + group.getBytesDone());
      }
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Tests whether a file can be created under filePath by creating a fixed-name probe directory
   * there, checking canWrite and deleting the probe. An existing probe is only checked. If mkdirs
   * fails, the probe does not exist and canWrite returns false, so an unwritable parent gives
   * false; an exception also gives false.
   */
  private boolean isFolderWritable2(String filePath) {
    String path = null;
    boolean writeable = false;

    try {
      if (debugLog) Log.d("HomeCloud.java", "download fullPath:" + filePath);
      path = filePath + File.separator + "xiaoming";
      if (debugLog) Log.d("HomeCloud.java", "download path:" + path);
      File file = new File(path);
      if (!file.exists()) {
        file.mkdirs();
        if (!file.canWrite()) {
          if (debugLog) Log.d("HomeCloud.java", "download file.canWrite():" + file.canWrite());
          return writeable;
        } else {
          if (debugLog) Log.d("HomeCloud.java", "download file.canWrite()");
        }
        file.delete();
      } else if (!file.canWrite()) {
        if (debugLog) Log.d("HomeCloud.java", "download !file.canWrite()");
        return writeable;
      }

      writeable = true;
    } catch (Exception ex) {
      Log.e("HomeCloud.java", "download exception");
    }

    return writeable;
  }

  /**
   * Moves the group to its next task and runs it as the new currentTask with bUserActive true;
   * when no task is left, the group is dropped and the next group starts.
   */
  void resumeTaskOrNext(TransferTask task) {
    if (task.getCloudTask().hasNext()) {
      TaskInfo nextInfo = task.taskInfo.getTaskGroup().nextTask();
      currentTask = new TransferTask(this, task.context, (HomeCloudTaskInfo) nextInfo);
      executeTask(currentTask, true);
    } else {
      removeGroupAndStartNewOne(task.getCloudTask());
    }
  }

  void executeDownLoadTask(TransferTask task) {
    String desPath = task.taskInfo.getDstPath();
    Log.d("HomeCloud.java", "executeDownLoadTask DstPath : " + desPath
        + ", filename:" + task.taskInfo.getFileName() + ", time:"
        + new Date(System.currentTimeMillis()));
    // An empty destination fails the task with retry count 104, as in the upload check.
    if (desPath == null || desPath.length() == 0) {
      task.taskInfo.setRetryCount(100 + 4);
      task.setStatus(6, true);
      removeGroupAndStartNewOne(task.getCloudTask());
    } else {
      // When the destination is on removed external storage, status 2 is dispatched and the group
      // is dropped, with no attempt to write.
      if (isExternalSdcardRemoved(task.context, desPath)) {
        Log.e("HomeCloud.java", "executeDownLoadTask, external sdcard is Removed!");
        dispatchStatus(task.taskInfo, 2);
        removeGroupAndStartNewOne(task.getCloudTask());
      } else {
        // Parent directories of the destination are created before either branch, so folder
        // entries and files both have a place to land.
        File file = new File(desPath);
        String pathName = file.getParent();
        File pathFile = new File(pathName);
        if (!pathFile.exists()) {
          pathFile.mkdirs();
        }

        // A task flagged showNotification is handled as a folder entry: the destination path
        // itself is created as a directory, the task is marked 5 and the group moves on, with no
        // network call.
        if (task.taskInfo.showNotification) {
          if (debugLog) {
              Log.d("HomeCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
              Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
              Log.d("HomeCloud.java", "  status = " + task.taskInfo.getState());
              Log.d("HomeCloud.java", "  file.exists() = " + file.exists());
              Log.d("HomeCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
          }
          // mkdirs file
          if (!file.exists()) {
            boolean isSuccess = file.mkdirs();
            if (debugLog) Log.d("HomeCloud.java", "executeDownLoadTask isSuccess:" + isSuccess);
          } else {
            if (debugLog) Log.d("HomeCloud.java", "executeDownLoadTask file.exists()");
          }

          task.setStatus(5, true);
          // next task
          resumeTaskOrNext(task);
        } else {
          if (debugLog) {
              Log.d("HomeCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
              Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
              Log.d("HomeCloud.java", "  status = " + task.taskInfo.getState());
              Log.d("HomeCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
          }
          task.setStatus(1, true);
          // For a file, only the remote modified time is requested here; ModifiedTimeListener
          // receives the task, and the byte transfer itself is started by executeDownloadFile.
          task.operation = connectClient.getModifiedTime(task.taskInfo.getDeviceId(), task.taskInfo.getRemotePath(), task.taskInfo.isShowNotification(), task.taskInfo.getStatus(), new ModifiedTimeListener(this, task));
        }
      }
    }
  }

  /**
   * Starts the byte transfer into the task's cache path rather than the final destination.
   * transferred is passed as the count already received, and DownloadCallback gets the start time,
   * the task and the same temp file.
   */
  void executeDownloadFile(TransferTask task) {
    if (debugLog) Log.d("HomeCloud.java", "executeDownloadFile start time:" + new Date(System.currentTimeMillis()));
    
    File constTmpFile = new File(task.taskInfo.getCacheDir());
    if (debugLog) {
        Log.d("HomeCloud.java", "----- [executeDownLoadTask] connectClient.downloadAsync() start ------");
        Log.d("HomeCloud.java", "  status = " + task.taskInfo.getState());
        Log.d("HomeCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
        Log.d("HomeCloud.java", "----- [executeDownLoadTask] connectClient.downloadAsync() end ------");
    }
    Log.d("HomeCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

    String deviceId = task.taskInfo.getDeviceId();
    if (debugLog) Log.d("HomeCloud.java", "deviceId="+task.taskInfo.getDeviceId());

    long transferred = task.taskInfo.transferred;

    long downTime = System.currentTimeMillis();
    task.downloadOperation = HomeCloudManager.getInstance().startDownload(task.context, deviceId,
        constTmpFile, transferred, task.taskInfo.remotePath, task.taskInfo.totalSize,
        new DownloadCallback(this, downTime, task, constTmpFile));
  }

  private void postTaskUpdate(TransferTask task) {
    // Queued on mainExecutor so that the status write is ordered after any DB work already queued.
    mainExecutor.execute(new TaskStatusUpdateRunnable(this, task));
  }

  /**
   * Drops a finished or failed group and starts the next one. The next group comes from the same
   * kind of list first: after a status-1 group the head of onlyWifiGroups is preferred, otherwise
   * the head of taskInfoGroups. Example: a status-1 group finishes, onlyWifiGroups holds G2 and
   * taskInfoGroups holds G3, so G2 runs. A paused head becomes currentTask but does not run.
   */
  void removeGroupAndStartNewOne(CloudStorageOperation finishedGroup) {
    if (debugLog) {
        Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] start ------");
        Log.d("HomeCloud.java", "  group.getId() = " + finishedGroup.getFilePath());
        Log.d("HomeCloud.java", "  group.getNetType() = " + finishedGroup.getStatusCode());
        Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] end ------");
    }

    if (finishedGroup.getStatusCode() == 1) {
        onlyWifiGroups.remove(finishedGroup);
    } else {
        taskInfoGroups.remove(finishedGroup);
    }

    mainExecutor.execute(new TaskRefreshRunnableAlt(this, finishedGroup));
    if (debugLog) Log.d("HomeCloud.java", "group.currentTask().isError():" + finishedGroup.getCurrentTask().isFinished());

    // The running task is cancelled only when it belongs to this group, matched by getFilePath(),
    // and the group reports its current task as finished.
    if (currentTask != null) {
        if (currentTask.getCloudTask().getFilePath().equals(finishedGroup.getFilePath())
              && finishedGroup.getCurrentTask().isFinished()) {
            if (debugLog) Log.d("HomeCloud.java", "removeGroupAndStartNewOne cancel mCurtask");
            currentTask.cancel();
        }
    }

    if (debugLog) Log.d("HomeCloud.java", "mTaskInfoGroupsList.size()=" + taskInfoGroups.size() + 
        ", mOnlyWifiGroupsList.size()=" + onlyWifiGroups.size());
    if (finishedGroup.getStatusCode() == 1) {
        if (onlyWifiGroups.size() > 0) {
            CloudStorageOperation group = onlyWifiGroups.get(0);
            currentTask = new TransferTask(this, group.getContext(), (HomeCloudTaskInfo)group.getCurrentTask());
            if (debugLog) Log.d("HomeCloud.java", "mOnlyWifiGroupsList task file name = " + currentTask.taskInfo.getFileName());
            if (debugLog) Log.d("HomeCloud.java", "  task status = " + currentTask.taskInfo.getState());
            if (!currentTask.isPaused()) {
              executeTask(currentTask, true);
            }
        } else if (taskInfoGroups.size() > 0) {
            CloudStorageOperation group = taskInfoGroups.get(0);
            currentTask = new TransferTask(this, group.getContext(), (HomeCloudTaskInfo)group.getCurrentTask());
            if (debugLog) Log.d("HomeCloud.java", "  task file name = " + currentTask.taskInfo.getFileName());
            if (debugLog) Log.d("HomeCloud.java", "  task status = " + currentTask.taskInfo.getState());
            if (!currentTask.isPaused()) {
              executeTask(currentTask, true);
            }
        } else {
            // Both lists are empty, so nothing is current and later status calls find no running
            // task.
            currentTask = null;
        }
    } else {
        if (taskInfoGroups.size() > 0) {
            CloudStorageOperation group = taskInfoGroups.get(0);
            currentTask = new TransferTask(this, group.getContext(), (HomeCloudTaskInfo)group.getCurrentTask());
            if (debugLog) Log.d("HomeCloud.java", "  task file name = " + currentTask.taskInfo.getFileName());
            if (debugLog) Log.d("HomeCloud.java", "  task status = " + currentTask.taskInfo.getState());
            if (!currentTask.isPaused()) {
              executeTask(currentTask, true);
            }
        } else if (onlyWifiGroups.size() > 0) {
            CloudStorageOperation group = onlyWifiGroups.get(0);
            currentTask = new TransferTask(this, group.getContext(), (HomeCloudTaskInfo)group.getCurrentTask());
            if (debugLog) Log.d("HomeCloud.java", "mOnlyWifiGroupsList task file name = " + currentTask.taskInfo.getFileName());
            if (debugLog) Log.d("HomeCloud.java", "  task status = " + currentTask.taskInfo.getState());
            if (!currentTask.isPaused()) {
              executeTask(currentTask, true);
            }
        } else {
            currentTask = null;
        }
    }

    if (debugLog) Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] end ------");
  }

  /**
   * Passed into every HomeCloudTaskInfo through the TaskInfo constructor.
   */
  public int getServiceType() {
    return 6;
  }

  @Override
  TaskInfo newTaskInfo(Context context, String taskId) {
    if (taskInfoGroups != null) {
      CloudStorageOperation curTaskInfoGroup;
      HomeCloudTaskInfo mCurTaskInfo;
      if (debugLog) Log.d("HomeCloud.java", "getTaskId mTaskInfoGroupsList.size():" + 
          taskInfoGroups.size() + " msgId:" + taskId);
      for (int i = 0; i < taskInfoGroups.size(); i++) {
        curTaskInfoGroup = taskInfoGroups.get(i);
        mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.getCurrentTask();
        if (debugLog) Log.d("HomeCloud.java", "getTaskId fileName:" + mCurTaskInfo.fileName 
            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
        if (debugLog) Log.d("HomeCloud.java", "msgId:" + mCurTaskInfo.groupId + " taskId:" + mCurTaskInfo.taskId);

        if (taskId.equals(mCurTaskInfo.groupId)) {
          return mCurTaskInfo;
        }
      }
    }

    if (onlyWifiGroups != null) {
      CloudStorageOperation curTaskInfoGroup;
      HomeCloudTaskInfo mCurTaskInfo;
      if (debugLog) Log.d("HomeCloud.java", "getTaskId mOnlyWifiGroupsList.size():" + onlyWifiGroups.size() + " msgId:" + taskId);
      for (int i = 0; i < onlyWifiGroups.size(); i++) {
        curTaskInfoGroup = onlyWifiGroups.get(i);
        mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.getCurrentTask();
        if (debugLog) Log.d("HomeCloud.java", "getTaskId fileName:" + mCurTaskInfo.fileName 
            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
        if (debugLog) Log.d("HomeCloud.java", "msgId:" + mCurTaskInfo.groupId + " taskId:" + mCurTaskInfo.taskId);

        if (taskId.equals(mCurTaskInfo.groupId)) {
          return mCurTaskInfo;
        }
      }
    }

    return null;
  }

  @Override
  void onStart(Context context) {
    if (taskInfoGroups != null) {
      CloudStorageOperation curTaskInfoGroup;
      HomeCloudTaskInfo mCurTaskInfo;
      if (debugLog) Log.d("HomeCloud.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + taskInfoGroups.size());
      for (int i = 0; i < taskInfoGroups.size(); i++) {
        curTaskInfoGroup = taskInfoGroups.get(i);
        mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.getCurrentTask();
        if (debugLog) Log.d("HomeCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" 
            + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
        dispatchProgress(mCurTaskInfo, mCurTaskInfo.transferred);
      }
    }

    if (onlyWifiGroups != null) {
      CloudStorageOperation curTaskInfoGroup;
      HomeCloudTaskInfo mCurTaskInfo;
      if (debugLog) Log.d("HomeCloud.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + onlyWifiGroups.size());
      for (int i = 0; i < onlyWifiGroups.size(); i++) {
        curTaskInfoGroup = onlyWifiGroups.get(i);
        mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.getCurrentTask();
        if (debugLog) Log.d("HomeCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:"
            + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
        dispatchProgress(mCurTaskInfo, mCurTaskInfo.transferred);
      }
    }
  }

  @Override
  void bindHandler(Context context, Handler handler) {
    if (dbHelper != null) {
      if (currentTask != null) {
        // On later calls, a current task in state 3, the state the pause path sets, gets
        // setStatus(3, true) again and is not restarted.
        if (currentTask.taskInfo.state == 3) {
          currentTask.setStatus(3, true);
        }
      }
    } else {
      dbHelper = new DbProvider(context);
      // Do InitDBTask to read and process task from the database
      new InitDbTask4(this, context, handler).executeOnExecutor(mainExecutor, new Void[0]);
    }
  }

  @Override
  void handleMessage(Context context, Message msg) {
    Bundle data = msg.getData();
    // Lets the Bundle unmarshal the MsgObj Parcelable with this class loader; without it
    // getParcelable can fail to find the class.
    data.setClassLoader(MsgObj.class.getClassLoader());
    MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
    if (msgObj == null) {
      Log.e("HomeCloud.java", "onQueryUnfinishTask msgObj == null");
    } else {
      CloudStorageOperation curTaskInfoGroup;
      HomeCloudTaskInfo mCurTaskInfo;
      // These are simply the sizes of taskInfoGroups and onlyWifiGroups. Entries from
      // taskInfoGroups fill slots 0 to n-1 and those from onlyWifiGroups fill n onward; two plus
      // one groups give an array of three, with the Wi-Fi-only entry at index 2.
      int uploadTaskLength = taskInfoGroups.size();
      int downloadTaskLength = onlyWifiGroups.size();
      int len = uploadTaskLength + downloadTaskLength;
      // With no queued groups no array is attached, but the reply below is still sent.
      if (len > 0) {
        if (debugLog) Log.d("HomeCloud.java", "onQueryUnfinishTask len:" + len);
        MsgObj.UnFinishTaskObj[] objs = new MsgObj.UnFinishTaskObj[len];
        for (int i = 0; i < taskInfoGroups.size(); i++) {
          curTaskInfoGroup = taskInfoGroups.get(i);
          mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.getCurrentTask();
          if (debugLog) Log.d("HomeCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"
              + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
          objs[i] = new MsgObj.UnFinishTaskObj();
          objs[i].setId(mCurTaskInfo.id);
          objs[i].setNetType(mCurTaskInfo.getTaskGroup().getStatusCode());

          objs[i].setTaskId(mCurTaskInfo.taskId);
          objs[i].setFileName(mCurTaskInfo.fileName);
          objs[i].setSrcPath(mCurTaskInfo.filePath);
          objs[i].setDstPath(mCurTaskInfo.dstPath);
          objs[i].setProgress(mCurTaskInfo.transferred);
          objs[i].setFileSize(mCurTaskInfo.totalSize);
          objs[i].setStatus(mCurTaskInfo.state);
          objs[i].setRetryCount(mCurTaskInfo.retryCount);
          objs[i].setTag(mCurTaskInfo.tag);
          objs[i].setTaskType(mCurTaskInfo.storageType);
          objs[i].setMsgId(mCurTaskInfo.groupId);
          objs[i].setAppName(mCurTaskInfo.getTaskGroup().getId());
        }
        for (int i = 0; i < onlyWifiGroups.size(); i++) {
          curTaskInfoGroup = onlyWifiGroups.get(i);
          mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.getCurrentTask();
          if (debugLog) Log.d("HomeCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"
              + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
          objs[i + uploadTaskLength] = new MsgObj.UnFinishTaskObj();
          objs[i + uploadTaskLength].setId(mCurTaskInfo.id);
          objs[i + uploadTaskLength].setNetType(mCurTaskInfo.getTaskGroup().getStatusCode());

          objs[i + uploadTaskLength].setTaskId(mCurTaskInfo.taskId);
          objs[i + uploadTaskLength].setFileName(mCurTaskInfo.fileName);
          objs[i + uploadTaskLength].setSrcPath(mCurTaskInfo.filePath);
          objs[i + uploadTaskLength].setDstPath(mCurTaskInfo.dstPath);
          objs[i + uploadTaskLength].setProgress(mCurTaskInfo.transferred);
          objs[i + uploadTaskLength].setFileSize(mCurTaskInfo.totalSize);
          objs[i + uploadTaskLength].setStatus(mCurTaskInfo.state);
          objs[i + uploadTaskLength].setRetryCount(mCurTaskInfo.retryCount);
          objs[i + uploadTaskLength].setTag(mCurTaskInfo.tag);
          objs[i + uploadTaskLength].setTaskType(mCurTaskInfo.storageType);
          objs[i + uploadTaskLength].setMsgId(mCurTaskInfo.groupId);
          objs[i + uploadTaskLength].setAppName(mCurTaskInfo.getTaskGroup().getId());
        }
        msgObj.setUnFinishTaskObjs(objs);
      }
      dispatchMessage(msgObj, msg.replyTo);
    }
  }

  @Override
  void onStorageRemoved(Context context, ArrayList<String> removedSdcardList) {
    String destPath = null;
    CloudStorageOperation curTaskInfoGroup = null;
    boolean startNewTask = false;

    if (debugLog) {
        Log.d("HomeCloud.java", "----- [onSdcardRemoved] start ------");
        Log.d("HomeCloud.java", "mRemovedSdcardList.size:" + removedSdcardList.size());
        if (currentTask != null) {
            Log.d("HomeCloud.java", "  mCurTask uuid = " + currentTask.getCloudTask().getFilePath());
            Log.d("HomeCloud.java", "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
            Log.d("HomeCloud.java", "  mCurTask status = " + currentTask.taskInfo.getState());
        } else {
            Log.d("HomeCloud.java", "  mCurTask = null");
        }
    }

    if (taskInfoGroups.size() > 0) {
      for (int i = 0; i < taskInfoGroups.size(); i++) {
        curTaskInfoGroup = taskInfoGroups.get(i);
        if (curTaskInfoGroup.getCurrentTask().getStorageType() == 0) {
          destPath = curTaskInfoGroup.getCurrentTask().dstPath;
        } else {
          destPath = curTaskInfoGroup.getCurrentTask().filePath;
        }
        if (isPathRemoved(removedSdcardList, destPath)) {
          if (debugLog) Log.d("HomeCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" 
              + curTaskInfoGroup.getFilePath());
          // Notify cancel action
          if (currentTask != null) {
              if (currentTask.getCloudTask().getFilePath()
                      .equals(curTaskInfoGroup.getFilePath())) {
                  if (debugLog) Log.d("HomeCloud.java", "onSdcardRemoved remove mCurTask");
                  currentTask.cancel();

                  if (currentTask.taskInfo.getStorageType() == 0) {
                      File tmpfile = new File(currentTask.taskInfo.getCacheDir());
                      boolean isSuccess = tmpfile.delete();
                      if (debugLog) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
                  }
                  startNewTask = true;
              }
          }
          dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
          // remove all related tasks
          removeGroup(curTaskInfoGroup);
          // removeGroup shrinks the list, so the next group shifts into index i; stepping back
          // keeps it from being skipped.
          i--;
        } else {
          if (debugLog) Log.d("HomeCloud.java", "onSdcardRemoved not contains destPath:" + destPath);
        }
      }
    }

    if (onlyWifiGroups.size() > 0) {
      for (int i = 0; i < onlyWifiGroups.size(); i++) {
        curTaskInfoGroup = onlyWifiGroups.get(i);
        if (curTaskInfoGroup.getCurrentTask().getStorageType() == 0) {
          destPath = curTaskInfoGroup.getCurrentTask().dstPath;
        } else {
          destPath = curTaskInfoGroup.getCurrentTask().filePath;
        }
        if (isPathRemoved(removedSdcardList, destPath)) {
          if (debugLog) Log.d("HomeCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" 
              + curTaskInfoGroup.getFilePath());
          if (currentTask != null) {
            if (currentTask.getCloudTask().getFilePath()
                .equals(curTaskInfoGroup.getFilePath())) {
              if (debugLog) Log.d("HomeCloud.java", "onSdcardRemoved remove mCurTask");
              currentTask.cancel();

              if (currentTask.taskInfo.getStorageType() == 0) {
                File tmpfile = new File(currentTask.taskInfo.getCacheDir());
                boolean isSuccess = tmpfile.delete();
                if (debugLog) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
              }
              startNewTask = true;
            }
          }
          dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
          // remove all related tasks
          removeGroup(curTaskInfoGroup);
          i--;
        } else {
          if (debugLog) Log.d("HomeCloud.java", "onSdcardRemoved not contains destPath:" + destPath);
        }
      }
    }

    if (debugLog) Log.d("HomeCloud.java", 
        "  mTaskInfoGroupsList.size() = " + taskInfoGroups.size() + 
        "  mOnlyWifiGroupsList.size() = " + onlyWifiGroups.size() + 
        " isStartNewTask:" + startNewTask);
    // A replacement starts only when the running task was cancelled above, taskInfoGroups first.
    // bUserActive is false, so a Wi-Fi-only head shows no toast. When both lists end empty,
    // currentTask is cleared even if it was not cancelled.
    if (taskInfoGroups.size() > 0) {
      if (startNewTask) {
          curTaskInfoGroup = taskInfoGroups.get(0);
          currentTask = new TransferTask(this, curTaskInfoGroup.getContext(),
                  (HomeCloudTaskInfo)curTaskInfoGroup.getCurrentTask());
          if (debugLog) Log.d("HomeCloud.java", "  task file name = " + currentTask.taskInfo.getFileName());
          if (debugLog) Log.d("HomeCloud.java", "  task status = " + currentTask.taskInfo.getState());
          if (!currentTask.isPaused()) {
              executeTask(currentTask, false);
          }
      } else {
          if (debugLog) Log.d("HomeCloud.java", "don't need to start new task!");
      }
    } else {
      if (onlyWifiGroups.size() > 0) {
        if (startNewTask) {
          curTaskInfoGroup = onlyWifiGroups.get(0);
          currentTask = new TransferTask(this, curTaskInfoGroup.getContext(),
              (HomeCloudTaskInfo)curTaskInfoGroup.getCurrentTask());
          if (debugLog) Log.d("HomeCloud.java", "  task file name = " + currentTask.taskInfo.getFileName());
          if (debugLog) Log.d("HomeCloud.java", "  task status = " + currentTask.taskInfo.getState());
          if (!currentTask.isPaused()) {
            executeTask(currentTask, false);
          }
        } else {
          if (debugLog) Log.d("HomeCloud.java", "don't need to start new task!");
        }
      } else {
        currentTask = null;
      }
    }

    if (debugLog) Log.d("HomeCloud.java", "----- [onSdcardRemoved] end ------");
  }

  @Override
  void setPath(String msgId) {
    Log.d("HomeCloud.java", "addCancelList msgId:" + msgId);
    cancelMsgIds.add(msgId);
  }

  @Override
  void onDestroy() {
    // Runs NetworkResumeRunnable through the base class's runOnMainThread instead of on either
    // executor.
    runOnMainThread(new NetworkResumeRunnable(this));
  }

  @Override
  void onPause(Context context) {
    if (currentTask != null) {
      if (debugLog) Log.d("HomeCloud.java", "onUpdateNotificationBar");

      dispatchProgressFinished(currentTask.taskInfo,
          currentTask.taskInfo.transferred);
    }

  }

  @Override
  void handleCommand(Context context, Message msg) {
    Log.d("HomeCloud.java", "upload start  time:" + new Date(System.currentTimeMillis()));
    Bundle data = msg.getData();
    data.setClassLoader(MsgObj.class.getClassLoader());
    MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
    Messenger messenger = msg.replyTo;

    if (msgObj == null) {
      Log.e("HomeCloud.java", "msgObj == null");
      dispatchMessageWithArgs(msgObj, messenger, 1,
          ErrMsg.BAD_REQUEST, "Invalid MsgObj");
      return;
    }

    String account = (String) msgObj.getStorageObj().getAuthToken();
    if (account == null) {
      Log.e("HomeCloud.java", "account == null");
      dispatchMessageWithArgs(msgObj, messenger, 1,
          ErrMsg.BAD_REQUEST, "Invalid account");
      return;
    }

    if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
      Log.e("HomeCloud.java", "msgObj.getFileObjFiles() == null");
      dispatchMessageWithArgs(msgObj, messenger, 1,
          ErrMsg.BAD_REQUEST, "Invalid fileObj");
      return;
    }
    if (msgObj.getFileObjPath() == null) {
      Log.e("HomeCloud.java", "msgObj.getFileObjPath() == null");
      dispatchMessageWithArgs(msgObj, messenger, 0,
          ErrMsg.BAD_REQUEST, "Invalid fileObj");
      return;
    }
    if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
      Log.e("HomeCloud.java",
          "msgObj.getAccountName() == null || msgObj.getAccountName().length() == 0");
      dispatchMessageWithArgs(msgObj, messenger, 1,
          ErrMsg.BAD_REQUEST, "Invalid fileObj");
      return;
    }
    if (msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0) {
      Log.e("HomeCloud.java",
          "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
      dispatchMessageWithArgs(msgObj, messenger, 1,
          ErrMsg.BAD_REQUEST, "Invalid fileObj");
      return;
    }

    new UploadTask5(this, context, account, msgObj, messenger).executeOnExecutor(mainExecutor, new Void[0]);
  }

  @Override
  void setTargetPath(String taskId) {
    CloudStorageOperation curTaskInfoGroup;
    if (debugLog) {
        Log.d("HomeCloud.java", "----- [cancel] start ------");
        Log.d("HomeCloud.java", "  taskId = " + taskId);
        if (currentTask != null) {
            Log.d("HomeCloud.java", "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
            Log.d("HomeCloud.java", "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
            Log.d("HomeCloud.java", "  mCurTask status = " + currentTask.taskInfo.getState());
        } else {
            Log.d("HomeCloud.java", "  mCurTask = null");
        }
    }

    boolean bFound = false;
    if ((taskInfoGroups.size() > 0) && (taskId != null)
        && (taskId.length() > 0)) {
      for (int i = 0; i < taskInfoGroups.size(); i++) {
        curTaskInfoGroup = taskInfoGroups.get(i);
        for (int j = 0; j < curTaskInfoGroup.getTaskCount(); j++) {
          if (debugLog) Log.d("HomeCloud.java", "taskId=" + taskId
              + " curGroup.getCount():" + curTaskInfoGroup.getTaskCount()
              + " curGroup.getUuid:" + curTaskInfoGroup.getFilePath());
          if (debugLog) Log.d("HomeCloud.java", "taskid:" + curTaskInfoGroup.getTaskInfo(j).getTaskId()
              + " name:" + curTaskInfoGroup.getTaskInfo(j).getFileName());
          if (curTaskInfoGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
            Log.d("HomeCloud.java", "cancel notify cancel action");
            dispatchStatus(curTaskInfoGroup.getTaskInfo(j),
                2);
            bFound = true;
            break;
          }
        }
        if (bFound) {
          if (debugLog) Log.d("HomeCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"
              + currentTask.getCloudTask().getFilePath());
          if (currentTask.getCloudTask().getFilePath()
              .equals(curTaskInfoGroup.getFilePath())) {
            if (debugLog) Log.d("HomeCloud.java", "cancel removeGroupAndStartNewOne");
            if (currentTask != null) {
                currentTask.cancel();

                if (currentTask.taskInfo.getStorageType() == 0) {
                    File tmpfile = new File(currentTask.taskInfo.getCacheDir());
                    boolean isSuccess = tmpfile.delete();
                    if (debugLog) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
                }
            }

            removeGroupAndStartNewOne(curTaskInfoGroup);
          } else {
            if (debugLog) Log.d("HomeCloud.java", "cancel removeGroup");
            removeGroup(curTaskInfoGroup);
          }
          break;
        } else {
          if (debugLog) Log.d("HomeCloud.java", "  bFound == false");
        }
      }
    }

    if (!bFound && (onlyWifiGroups.size() > 0) && (taskId != null)
        && (taskId.length() > 0)) {

      for (int i = 0; i < onlyWifiGroups.size(); i++) {
        curTaskInfoGroup = onlyWifiGroups.get(i);
        for (int j = 0; j < curTaskInfoGroup.getTaskCount(); j++) {
          if (debugLog) Log.d("HomeCloud.java", "mOnlyWifiGroupsList taskId=" + taskId
              + " curGroup.getCount():" + curTaskInfoGroup.getTaskCount()
              + " curGroup.getUuid:" + curTaskInfoGroup.getFilePath());
          if (debugLog) Log.d("HomeCloud.java", "taskid:" + curTaskInfoGroup.getTaskInfo(j).getTaskId()
              + " name:" + curTaskInfoGroup.getTaskInfo(j).getFileName());
          if (curTaskInfoGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
            Log.d("HomeCloud.java", "cancel notify cancel action");
            dispatchStatus(curTaskInfoGroup.getTaskInfo(j),
                2);
            bFound = true;
            break;
          }
        }
        if (bFound) {
          if (debugLog) Log.d("HomeCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"
              + currentTask.getCloudTask().getFilePath());
          if (currentTask.getCloudTask().getFilePath()
              .equals(curTaskInfoGroup.getFilePath())) {
            if (debugLog) Log.d("HomeCloud.java", "cancel removeGroupAndStartNewOne");
            if (currentTask != null) {
                currentTask.cancel();

                if (currentTask.taskInfo.getStorageType() == 0) {
                    File tmpfile = new File(currentTask.taskInfo.getCacheDir());
                    boolean isSuccess = tmpfile.delete();
                    if (debugLog) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
                }
            }
            removeGroupAndStartNewOne(curTaskInfoGroup);
          } else {
            if (debugLog) Log.d("HomeCloud.java", "cancel removeGroup");
            removeGroup(curTaskInfoGroup);
          }
          break;
        } else {
          if (debugLog) Log.d("HomeCloud.java", "  bFound == false");
        }
      }
    }
    if (debugLog) Log.d("HomeCloud.java", "----- [cancel] end ------");
  }

  /**
   * Drops queued work for accounts that no longer exist. With no accounts of this type, every
   * group is cancelled with status 2. Otherwise only groups whose stored account name is not found
   * are dropped. When the running task is cancelled here, the head of a list is started. Any
   * exception is logged and ends the pass.
   */
  @Override
  void onRefresh(Context context) {
    // Both passes go through removeGroup, so the TaskRefreshRunnable for every dropped group is
    // queued on mainExecutor.
    try {
      CloudStorageOperation curTaskInfoGroup;
      String asusAccount[] = TokenHelper.getInstance(context).getAccountNames("com.teltario.account.asusservice");
      int asusAccountLenUpload = taskInfoGroups.size();
      int asusAccountLenDownload = onlyWifiGroups.size();
      if (asusAccount == null || asusAccount.length == 0) {
        if (asusAccountLenUpload > 0 || asusAccountLenDownload > 0) {
            if (currentTask != null) {
                currentTask.cancel();

                if (currentTask.taskInfo.getStorageType() == 0) {
                    File tmpfile = new File(currentTask.taskInfo.getCacheDir());
                    boolean isSuccess = tmpfile.delete();
                    if (debugLog) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
                }
            }
            // The count was taken before the loop, and index 0 is always used because each
            // removeGroup call takes away the head; this removes every group that was queued. This
            // branch starts nothing and leaves currentTask set to its cancelled task.
            if (asusAccountLenUpload > 0) {
                for (int i = 0; i < asusAccountLenUpload; i++) {
                    curTaskInfoGroup = taskInfoGroups.get(0);
                    dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
                    removeGroup(curTaskInfoGroup);
                }
            }
            if (asusAccountLenDownload > 0) {
                for (int i = 0; i < asusAccountLenDownload; i++) {
                    curTaskInfoGroup = onlyWifiGroups.get(0);
                    dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
                    removeGroup(curTaskInfoGroup);
                }
            }
        }
      } else {
        boolean startNewTask = false;
        if (asusAccountLenUpload > 0) {
            for (int i = 0; i < taskInfoGroups.size(); i++) {
                curTaskInfoGroup = taskInfoGroups.get(i);
                // The group's remote path holds the account name, stored as group_account_name,
                // and it is matched against the current account names.
                String accountName = curTaskInfoGroup.getRemotePath();
                if (containsString(asusAccount, accountName)) {
                  if (debugLog) Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                } else {
                  Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                  // Notify cancel action
                  if (currentTask != null) {
                    // The running task is cancelled when its group has the same account name, not
                    // when it is the same group.
                    if (currentTask.getCloudTask().getRemotePath()
                        .equals(accountName)) {
                      if (debugLog) Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                      currentTask.cancel();
                      startNewTask = true;

                      if (currentTask.taskInfo.getStorageType() == 0) {
                        File tmpfile = new File(currentTask.taskInfo.getCacheDir());
                        boolean isSuccess = tmpfile.delete();
                        if (debugLog) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
                      }
                    }
                  }
                  dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
                  // Remove all related tasks
                  removeGroup(curTaskInfoGroup);
                  // Steps back because removeGroup shifted the next group into index i.
                  i--;
                }
            }
        }
        if (asusAccountLenDownload > 0) {
          for (int i = 0; i < onlyWifiGroups.size(); i++) {
            curTaskInfoGroup = onlyWifiGroups.get(i);
            String accountName = curTaskInfoGroup.getRemotePath();
            if (containsString(asusAccount, accountName)) {
              if (debugLog) Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
            } else {
              Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
              // Notify cancel action
              if (currentTask != null) {
                if (currentTask.getCloudTask().getRemotePath()
                    .equals(accountName)) {
                  if (debugLog) Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                  currentTask.cancel();
                  startNewTask = true;

                  if (currentTask.taskInfo.getStorageType() == 0) {
                        File tmpfile = new File(currentTask.taskInfo.getCacheDir());
                        boolean isSuccess = tmpfile.delete();
                        if (debugLog) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
                  }
                }
              }
              dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
              // remove all related tasks
              removeGroup(curTaskInfoGroup);
              i--;
            }
          }
        }
        if (startNewTask) {
          // The replacement comes from taskInfoGroups first, then onlyWifiGroups; bUserActive is
          // false, so no Wi-Fi toast is shown.
          curTaskInfoGroup = taskInfoGroups.size() > 0 ? taskInfoGroups.get(0)
              : onlyWifiGroups.size() > 0 ? onlyWifiGroups.get(0) : null;
          if (curTaskInfoGroup == null) {
            currentTask = null;
          } else {
            currentTask = new TransferTask(this, curTaskInfoGroup.getContext(),
                (HomeCloudTaskInfo) curTaskInfoGroup.getCurrentTask());
            if (!currentTask.isPaused()) {
              executeTask(currentTask, false);
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e("HomeCloud.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
    }
  }

  @Override
  void handleRequest(Context context, Message msg) {
    Log.d("HomeCloud.java", "download start... time:" + new Date(System.currentTimeMillis()));
    Bundle data = msg.getData();
    data.setClassLoader(MsgObj.class.getClassLoader());
    MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
    Messenger messenger = msg.replyTo;
    if (msgObj == null) {
      Log.e("HomeCloud.java", "msgObj == null");
      dispatchMessageWithArgs(msgObj, messenger, 0,
          ErrMsg.BAD_REQUEST, "Invalid MsgObj");

      return;

    }

    String accountName = (String) msgObj.getStorageObj().getAuthToken();

    if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
      Log.e("HomeCloud.java", "msgObj.getFileObjFiles() == null");
      dispatchMessageWithArgs(msgObj, messenger, 0,
          ErrMsg.BAD_REQUEST, "Invalid fileObj");
      return;
    }
    if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
      Log.e("HomeCloud.java",
          "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
      dispatchMessageWithArgs(msgObj, messenger, 0,
          ErrMsg.BAD_REQUEST, "Invalid fileObj");
      return;
    }
    if (msgObj.getFileObjPath() == null) {
      Log.e("HomeCloud.java", "msgObj.getFileObjPath() == null");
      dispatchMessageWithArgs(msgObj, messenger, 0,
          ErrMsg.BAD_REQUEST, "Invalid fileObj");
      return;
    }
    if (msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0) {
      Log.e("HomeCloud.java",
          "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
      dispatchMessageWithArgs(msgObj, messenger, 0,
          ErrMsg.BAD_REQUEST, "Invalid fileObj");
      return;
    }
    if (msgObj.getMsgId() != null && msgObj.getMsgId().length() > 0) {
      if (cancelMsgIds.contains(msgObj.getMsgId())) {
        Log.e("HomeCloud.java", "cancel task!!");
        // A recorded id is answered with GENERAL_ERR rather than BAD_REQUEST, so the client can
        // tell a refused request from a malformed one.
        dispatchMessageWithArgs(msgObj, messenger, 0,
            ErrMsg.GENERAL_ERR, "account is removed");
        return;
      }
    }

    // The folder probe runs before any server call, so an unwritable target costs no network round
    // trip.
    if (!isFolderWritable2(msgObj.getFileObjPath().getFullPath())) {
      Log.e("HomeCloud.java", "download !isFolderWritable(copyDir.getFullPath())");
      dispatchMessageWithArgs(msgObj, messenger, 0,
          ErrMsg.BAD_REQUEST, "folder not writable");
      return;
    }

    CloudStorageOperation group = new CloudStorageOperation(this, context, TaskGroup.generateId(),
            accountName);

    group.setId(msgObj.getAppName());
    // The group's error code slot holds the service id looked up from the app name;
    // writeGroupToDB3 stores it as group_app_type.
    group.setErrorCode(CloudServices.getServiceIdByName(context, msgObj.getAppName()));
    // The status code carries the request's net type, and a value of 1 later puts the group into
    // onlyWifiGroups.
    group.setStatusCode(msgObj.getNetType());
    group.setRemotePath(msgObj.getStorageObj().getStorageName());
    group.setOnlyWifi(msgObj.isOnlyWifi());
    if (debugLog) Log.d("HomeCloud.java", "download msgObj.getThumbnailType():"
                + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
    group.setMaxRetries(msgObj.getThumbnailType());

    connectClient.getDownloadInfo(msgObj.getStorageObj().getDeviceId(), msgObj, new ExpandFilesListener(this, msgObj, messenger,context,group));
  }

  @Override
  void downloadFile(String taskId) {
    CloudStorageOperation curTaskInfoGroup;
    if (debugLog) {
        Log.d("HomeCloud.java", "----- [pause] start ------");
        Log.d("HomeCloud.java", "  taskId = " + taskId);
        if (currentTask != null) {
            Log.d("HomeCloud.java", "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
            Log.d("HomeCloud.java", "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
            Log.d("HomeCloud.java", "  mCurTask status = " + currentTask.taskInfo.getState());
            Log.d("HomeCloud.java", "  mCurTask translation = " + currentTask.taskInfo.getTranslationId());
            Log.d("HomeCloud.java", "  mCurTask fileCheckSum = " + currentTask.taskInfo.getFileCheckSum());
        } else {
            Log.d("HomeCloud.java", "  mCurTask = null");
        }
    }

    boolean bFound = false;
    if (currentTask != null
        && currentTask.taskInfo.getTaskId().equals(taskId)
        && !currentTask.isPaused()) {
      if (debugLog) {
        Log.d("HomeCloud.java", " @@ found @@ ");
    }
      currentTask.pause();

      // The paused TransferTask keeps the old info object, while the group slot and the new
      // currentTask get a copy with active false; anything still writing through the old
      // TransferTask changes the old object, not the one now held by the group.
      HomeCloudTaskInfo newTaskInfo = (HomeCloudTaskInfo) currentTask.taskInfo.clone();
      newTaskInfo.setTransferred(currentTask.taskInfo.transferred);
      newTaskInfo.active = false;
      currentTask.taskInfo.getTaskGroup().setTaskInfo(
          currentTask.taskInfo.getTaskGroup().getCurrentIndex(), newTaskInfo);

      currentTask =new TransferTask(this, currentTask.context,
              newTaskInfo);

    } else {
      if (taskInfoGroups.size() > 0) {
        if (taskId != null && taskId.length() > 0) {
          for (int i = 0; i < taskInfoGroups.size(); i++) {
            curTaskInfoGroup = taskInfoGroups.get(i);
            for (int j = 0; j < curTaskInfoGroup.getTaskCount(); j++) {
              if (debugLog) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():"
                  + curTaskInfoGroup.getTaskCount() + " curGroup.getUuid:"
                  + curTaskInfoGroup.getFilePath());
              if (debugLog) Log.d("HomeCloud.java", "taskid:" + curTaskInfoGroup.getTaskInfo(j).getTaskId()
                  + " name:" + curTaskInfoGroup.getTaskInfo(j).getFileName());
              if (curTaskInfoGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                bFound = true;
                break;
              }
            }
            if (bFound) {
              if (debugLog) Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():"
                  + currentTask.getCloudTask().getFilePath());
              new TransferTask(this, curTaskInfoGroup
                  .getContext(), (HomeCloudTaskInfo) (curTaskInfoGroup
                  .getCurrentTask())).setStatus(3, false);
              break;
            } else {
              if (debugLog) Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");
            }
          }
        }
      }

      if (!bFound && (onlyWifiGroups.size() > 0)) {
        if (taskId != null && taskId.length() > 0) {
          for (int i = 0; i < onlyWifiGroups.size(); i++) {
            curTaskInfoGroup = onlyWifiGroups.get(i);
            for (int j = 0; j < curTaskInfoGroup.getTaskCount(); j++) {
              if (debugLog) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():"
                  + curTaskInfoGroup.getTaskCount() + " curGroup.getUuid:"
                  + curTaskInfoGroup.getFilePath());
              if (debugLog) Log.d("HomeCloud.java", "taskid:" + curTaskInfoGroup.getTaskInfo(j).getTaskId()
                  + " name:" + curTaskInfoGroup.getTaskInfo(j).getFileName());
              if (curTaskInfoGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                bFound = true;
                break;
              }
            }
            if (bFound) {
              if (debugLog) Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():"
                  + currentTask.getCloudTask().getFilePath());
              new TransferTask(this, curTaskInfoGroup
                  .getContext(), (HomeCloudTaskInfo) (curTaskInfoGroup
                  .getCurrentTask())).setStatus(3, false);
              return;
            } else {
              if (debugLog) Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");
            }
          }
        }
      }
    }
  }

  @Override
  void deleteFile(String taskId) {
    CloudStorageOperation curTaskInfoGroup;
    if (debugLog) {
        Log.d("HomeCloud.java", "----- [resume] start ------");
        Log.d("HomeCloud.java", "  taskId = " + taskId);
        if (currentTask != null) {
            Log.d("HomeCloud.java", "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
            Log.d("HomeCloud.java", "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
            Log.d("HomeCloud.java", "  mCurTask status = " + currentTask.taskInfo.getState());
            Log.d("HomeCloud.java", "  mCurTask translationId = " + currentTask.taskInfo.getTranslationId());
            Log.d("HomeCloud.java", "  mCurTask fileCheckSum = " + currentTask.taskInfo.getFileCheckSum());
        } else {
            Log.d("HomeCloud.java", "  mCurTask = null");
        }
    }

    boolean bFound = false;
    if (currentTask != null && currentTask.taskInfo.getTaskId().equals(taskId)
        && !currentTask.isCancelled() && !currentTask.isRunning()) {
      currentTask.resume();
      executeTask(currentTask, true);
    } else {
      if (taskInfoGroups.size() > 0) {
        if (taskId != null && taskId.length() > 0) {
          for (int i = 0; i < taskInfoGroups.size(); i++) {
            curTaskInfoGroup = taskInfoGroups.get(i);
            for (int j = 0; j < curTaskInfoGroup.getTaskCount(); j++) {
              if (debugLog) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():"
                  + curTaskInfoGroup.getTaskCount() + " curGroup.getUuid:"
                  + curTaskInfoGroup.getFilePath());
              if (debugLog) Log.d("HomeCloud.java", "taskid:" + curTaskInfoGroup.getTaskInfo(j)
                  .getTaskId()
                  + " name:" + curTaskInfoGroup.getTaskInfo(j).getFileName());
              if (curTaskInfoGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                bFound = true;
                break;
              }
            }
            if (bFound) {
              if (debugLog) Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():"
                  + currentTask.getCloudTask().getFilePath());
              new TransferTask(this,
                  curTaskInfoGroup.getContext(),
                  (HomeCloudTaskInfo) (curTaskInfoGroup.getCurrentTask())).setStatus(4, false);
              break;
            } else {
              if (debugLog) Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");
            }
          }
        }
      }

      if (!bFound && (onlyWifiGroups.size() > 0)) {
        if (taskId != null && taskId.length() > 0) {
          for (int i = 0; i < onlyWifiGroups.size(); i++) {
            curTaskInfoGroup = onlyWifiGroups.get(i);
            for (int j = 0; j < curTaskInfoGroup.getTaskCount(); j++) {
              if (debugLog) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():"
                  + curTaskInfoGroup.getTaskCount() + " curGroup.getUuid:"
                  + curTaskInfoGroup.getFilePath());
              if (debugLog) Log.d("HomeCloud.java", "taskid:" + curTaskInfoGroup.getTaskInfo(j).getTaskId()
                  + " name:" + curTaskInfoGroup.getTaskInfo(j).getFileName());
              if (curTaskInfoGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                bFound = true;
                break;
              }
            }
            if (bFound) {
              if (debugLog) Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():"
                  + currentTask.getCloudTask().getFilePath());
              new TransferTask(this,
                  curTaskInfoGroup.getContext(),
                  (HomeCloudTaskInfo) (curTaskInfoGroup.getCurrentTask())).setStatus(4, false);
              break;
            } else {
              if (debugLog) Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");
            }
          }
        }
      }
    }
    if (debugLog) Log.d("HomeCloud.java", "----- [resume] end ------");
  }

  /**
   * Task record for one file or folder in a group. On top of TaskInfo it keeps the device id,
   * translation id and checksum passed to the transfer client, the parent path that
   * updateDirectory matches, the attribute string and the active flag.
   */
  static final class HomeCloudTaskInfo extends TaskInfo implements Cloneable {
    final HomeCloud cloud;
    /**
     * Local path of the containing folder; updateDirectory compares it with a folder task's
     * filePath to find that folder's children.
     */
    String parentPath = null;
    String deviceId = null;
    /**
     * Cleared on the copy made when a task is paused; clone carries it over.
     */
    boolean active = false;

    /**
     * Passed to startUpload and stored in the task_attribute column.
     */
    String attribute = null;

    public String getDeviceId() {
      return deviceId;
    }
    public void setDeviceId(String deviceId) {
      this.deviceId = deviceId;
    }

    String translationId = null;
    public String getTranslationId() {
      return translationId;
    }
    public void setTranslationId(String translationId) {
      this.translationId = translationId;
    }

    String fileCheckSum = null;
    public String getFileCheckSum() {
      return fileCheckSum;
    }
    public void setFileCheckSum(String fileCheckSum) {
      this.fileCheckSum = fileCheckSum;
    }

    public HomeCloudTaskInfo(HomeCloud cloud, int storageType, TaskGroup task) {
      // Every instance takes the service type from HomeCloud.getServiceType(), which is 6.
      super(storageType, cloud.getServiceType(), task);
      this.cloud = cloud;
    }

    @Override
    protected Object clone() {
      HomeCloudTaskInfo newCloneObj = new HomeCloudTaskInfo(cloud, getStorageType(), getTaskGroup());
      newCloneObj.taskId = taskId;
      newCloneObj.deviceId = deviceId;
      newCloneObj.fileName = fileName ;
      newCloneObj.filePath = filePath;
      newCloneObj.cacheDir = cacheDir;
      newCloneObj.dstPath = dstPath;
      newCloneObj.transferred = transferred;
      newCloneObj.totalSize = totalSize;
      newCloneObj.showNotification = showNotification;
      newCloneObj.srcPath = srcPath;
      newCloneObj.state = state;
      newCloneObj.tag = tag;
      newCloneObj.parentPath = parentPath;
      newCloneObj.remotePath = remotePath;
      newCloneObj.active = active;
      newCloneObj.msgObj = msgObj;
      newCloneObj.messenger = messenger;
      newCloneObj.fileObj = fileObj;
      newCloneObj.fileObjs = fileObjs;
      newCloneObj.groupId = groupId;
      newCloneObj.attribute = attribute;
      newCloneObj.translationId = translationId;
      newCloneObj.fileCheckSum = fileCheckSum;
      return newCloneObj;
    }
    public String getParentPath() {
      return parentPath;
    }
    public void setAttribute(String attribute) {
      this.attribute = attribute;
    }
    public void setParentPath(String parentPath) {
      this.parentPath = parentPath;
    }
  }
}
