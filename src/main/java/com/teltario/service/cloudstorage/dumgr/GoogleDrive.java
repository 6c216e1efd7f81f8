/*
 * Runs the queue of Google Drive uploads and downloads for the service and keeps it in SQLite so
 * that it survives restarts. handleCommand and handleRequest validate incoming messages and pass
 * them to UploadTask3 or DownloadTask4 on dbExecutor. Queued groups sit in taskGroups or
 * wifiOnlyGroups, chosen by whether the group's status code is 1, and currentTask holds the
 * DriveIOTask being driven. executeTask routes a task by storage type to the upload or download
 * path, and that path queues its transfer as an asynchronous task on the single-threaded
 * transferExecutor. When a group ends or is removed, removeGroupAndStartNext picks the next group,
 * preferring the list the ended group came from. bindHandler must run before anything that touches
 * the database, because every database method does nothing while dbHelper is null.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every method chooses a list by testing getStatusCode() == 1: addGroups, removeGroup,
 * removeGroupAndStartNext, and the two scans in onStorageRemoved, setTargetPath, downloadFile and
 * deleteFile. A group's status code therefore must not change while it is queued. If it did,
 * removal would search the other list, the group would stay queued, and the scheduler would keep
 * choosing it as the head of its list.
 */
public class GoogleDrive extends CloudBase {
    /**
     * This is a compile-time constant, so the guarded Log.d calls cost nothing when it is false.
     * The unguarded Log.d and Log.e calls still run in every build.
     */
    static final boolean debugLog = DebugConfig.debugEnabled;
    /**
     * This executor has a single thread, so InitDbTask3, UploadTask3, DownloadTask4 and the
     * refresh, reload and retry runnables run one at a time in the order they were submitted. A
     * database write queued by removeGroup therefore always finishes before any later queued job
     * starts.
     */
    ExecutorService dbExecutor;
    /**
     * Holds groups whose status code is not 1. Index 0 is the head that removeGroupAndStartNext,
     * onStorageRemoved and onRefresh choose next. New groups join at the tail through addGroups.
     */
    ArrayList<DriveFileTask> taskGroups;
    /**
     * Holds groups with status code 1. executeTask starts their tasks only while
     * DownloadAndUploadManager reports a Wi-Fi connection. Otherwise the task stays current
     * without running.
     */
    ArrayList<DriveFileTask> wifiOnlyGroups;
    /**
     * setPath appends caller ids to this list, and duplicates are kept. Because the field is
     * volatile, other threads see the list object assigned here.
     */
    volatile ArrayList<String> cancelList = new ArrayList<>();
    /**
     * Holds the task being driven. It is replaced whenever a new group or task is started, and set
     * to null when both lists are empty after a removal. Code decides whether a removal touches
     * the running task by comparing this task's group file path with the group being removed.
     */
    DriveIOTask currentTask = null;
    /**
     * Stays null until the first bindHandler call. Until then every method that reads or writes
     * the tables returns without doing anything and without reporting an error.
     */
    private DbProvider dbHelper = null;
    /**
     * Also single-threaded, so uploads, downloads, checksum checks, cache copies and file moves
     * never overlap. An operation queued behind a long transfer waits for it to finish.
     */
    private ExecutorService transferExecutor = null;

    /**
     * Both lists start empty. Groups arrive later through addGroups. Both executors are created
     * here, before any task can be queued.
     */
    public GoogleDrive() {
        super(false, false);
        this.taskGroups = new ArrayList<>();
        this.wifiOnlyGroups = new ArrayList<>();
        this.dbExecutor = Executors.newSingleThreadExecutor();
        this.transferExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * This value reaches TaskInfo's constructor through GoogleDriveTaskInfo, so every task built
     * here carries it.
     */
    public int getServiceType() {
        return 2;
    }

    /**
     * A three-way classification of this class's internal error codes. Code 2 gives 2. Codes 3, 5,
     * 201, 202, 203 and 209 give 0. Any other code, including the 999 fallback, gives 1. Traced
     * with mapExceptionToErrorCode: an HTTP 401 becomes 2, and this returns 2. An HTTP 404 becomes
     * 201, and this returns 0. An HTTP 500 stays 999, and this returns 1.
     */
    int getRemovalByErrorCode(int errorCode) {
        Log.d("GoogleDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
        switch (errorCode) {
            case 2:
                return 2;
            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Converts the HTTP status found in the JSON error details into an internal code: 400 (Bad
     * Request) gives 5, 401 (Unauthorized) gives 2, 403 (Forbidden) gives 209, and 404 (Not Found)
     * gives 201. A null exception, missing details or any other status leaves the 999 fallback.
     */
    int mapExceptionToErrorCode(com.google.api.client.googleapis.json.GoogleJsonResponseException exception) {
        int retVal = 999;
        if (exception != null) {
            com.google.api.client.googleapis.json.GoogleJsonError error = exception.getDetails();
            if (error != null) {
                int errorCode = error.getCode();
                Log.d("GoogleDrive.java", "getErrMsg error.getCode()=" + errorCode);
                switch (errorCode) {
                    case 400:
                        retVal = 5;
                        break;
                    case 401:
                        retVal = 2;
                        break;
                    case 403:
                        retVal = 209;
                        break;
                    case 404:
                        retVal = 201;
                        break;
                }
            }
        }
        return retVal;
    }

    /**
     * Gathers every direct child of fileId that is not in the trash, page by page, into one list,
     * and returns it. Example: a folder with 450 children comes back as pages of 200, 200 and 50.
     * The third page has no next token, so the loop stops with 450 items. Network errors from
     * execute() are not caught here and reach the caller.
     */
    ArrayList<com.google.api.services.drive.model.File> listChildFiles(com.google.api.services.drive.Drive drive, String fileId) throws IOException {
        if (debugLog) {
            Log.d("GoogleDrive.java", "childList fileID=" + fileId);
        }
        ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<>();
        // The query matches only files whose parents include fileId, so grandchildren are not
        // listed. addFileTasks reaches deeper levels by calling this method again for each folder
        // it meets.
        com.google.api.services.drive.Drive.Files.List request = drive.files().list().setQ("trashed = false and '" + fileId + "' in parents");
        // This sets the page size only, not a limit on the total. Further pages keep coming while
        // the response carries a token.
        request.setMaxResults(Integer.valueOf(200));
        while (true) {
            com.google.api.services.drive.model.FileList childList = request.execute();
            // Both branches return the same list. A null page or a missing item list ends paging
            // and keeps everything gathered from earlier pages.
            if (childList == null || childList.getItems() == null) {
                if (debugLog) {
                    Log.d("GoogleDrive.java", " get null and break");
                    return result;
                }
                return result;
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "childList children size =" + childList.getItems().size());
            }
            result.addAll(childList.getItems());
            for (com.google.api.services.drive.model.File child : childList.getItems()) {
                if (child != null && debugLog) {
                    Log.d("GoogleDrive.java", "   children.getItems() file name =" + child.getTitle());
                }
            }
            String pageToken = childList.getNextPageToken();
            if (debugLog) {
                Log.d("GoogleDrive.java", "fileList.getNextPageToken() != null is " + (pageToken != null));
            }
            // An empty token ends paging just as a null token does. Without this check an empty
            // token would be sent back and would request the first page again.
            if (pageToken == null || pageToken.length() <= 0) {
                break;
            }
            // The same request object is reused, so the query and page size carry over and only
            // the token changes between calls.
            request.setPageToken(pageToken);
        }
        return result;
    }

    /**
     * Adds tasks depth-first into curTaskList and returns that same list. Each folder's task is
     * added before the tasks for its contents. Example: a destPath of /sd/D and files [A (a folder
     * holding x.txt), b.txt] give tasks in the order A to /sd/D/A, x.txt to /sd/D/A/x.txt, then
     * b.txt to /sd/D/b.txt. A null or empty filelist only logs an error and returns the list
     * unchanged.
     */
    ArrayList<GoogleDriveTaskInfo> addFileTasks(com.google.api.services.drive.Drive drive, ArrayList<com.google.api.services.drive.model.File> filelist, ArrayList<GoogleDriveTaskInfo> curTaskList, String destPath, DriveFileTask curTaskInfoGroup) throws IOException {
        if (filelist != null && filelist.size() > 0) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "files.size():" + filelist.size());
            }
            Iterator<com.google.api.services.drive.model.File> it = filelist.iterator();
            while (it.hasNext()) {
                com.google.api.services.drive.model.File file = it.next();
                // The title passes through toLocalFileName so that it stays a single path segment.
                // A null title comes back null, and string concatenation then appends the text
                // "null".
                String childDestPath = destPath + "/" + toLocalFileName(file.getTitle());
                String srcPath = file.getDownloadUrl();
                // When a file has no direct download URL but lists export links, the URL of the
                // first entry in the export map becomes the source. Which format is used depends
                // on the map's iteration order. If both are missing, srcPath stays null.
                if (file.getDownloadUrl() == null && file.getExportLinks() != null) {
                    srcPath = (String) ((Map.Entry) file.getExportLinks().entrySet().iterator().next()).getValue();
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "alexlee mime : " + (String) ((Map.Entry) file.getExportLinks().entrySet().iterator().next()).getKey());
                    }
                }
                // Storage type 0 is the value executeTask routes to executeDownloadTask, so every
                // task built here is a download. All tasks share curTaskInfoGroup.
                GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(this, 0, curTaskInfoGroup);
                // The modified time is stored as a decimal string of its millisecond value.
                // executeDownloadTask passes it, with the remote id, to the cache lookup, so a
                // changed file on the drive misses the old cache entry.
                taskInfo.setTimeStamp("" + file.getModifiedDate().getValue());
                taskInfo.setFileName(file.getTitle());
                taskInfo.setRemotePath(file.getId());
                taskInfo.setDstPath(childDestPath);
                // Folders get showNotification set to true. executeDownloadTask treats such a task
                // as a directory to create, readTasksFromDB leaves its size out of bytes done, and
                // writeGroupTasksToDB stores it in the directory column.
                taskInfo.setShowNotification(isFolder(file));
                taskInfo.setSrcPath(srcPath);
                // Folders keep the default total size. A file whose size the drive does not report
                // gets 0.
                if (!isFolder(file)) {
                    taskInfo.setTotalSize(file.getFileSize() == null ? 0 : file.getFileSize().longValue());
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "file.getId():" + file.getId() + " file.getTitle():" + file.getTitle() + " srcpath:" + srcPath + " isdir:" + isFolder(file));
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "file.getModifiedDate().getValue(): despath:" + childDestPath);
                }
                curTaskList.add(taskInfo);
                // Each folder costs one more paged listing call. Its children are appended right
                // after it, under childDestPath.
                if (isFolder(file)) {
                    addFileTasks(drive, listChildFiles(drive, file.getId()), curTaskList, childDestPath, curTaskInfoGroup);
                }
            }
        } else {
            Log.e("GoogleDrive.java", "files == null || && files.size() = 0");
        }
        return curTaskList;
    }

    /**
     * Keeps a title from adding path levels. Example: "a/b" becomes "a_b". The exact names "." and
     * ".." become "_" and "__". A name such as "..x" is left as it is because only the two exact
     * names are rewritten. A null title returns null.
     */
    static String toLocalFileName(String title) {
        if (title == null) {
            return null;
        }
        String name = title.replace('/', '_').replace(File.separatorChar, '_');
        if (name.equals(".") || name.equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }

    /**
     * Updates only the destination column of the row whose task_id matches. If no row matches, the
     * call just logs, and the in-memory task keeps whatever path its caller set.
     */
    void updateTaskDstPath(GoogleDriveTaskInfo curTaskInfo, String dstPath) {
        if (this.dbHelper != null) {
            String[] whereArgs = new String[]{curTaskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            if (this.dbHelper.update2("googledrive_resume_table", values, "(task_id = ?)", whereArgs) == 0) {
                Log.e("GoogleDrive.java", "updateTaskDstPath failed, filename = " + curTaskInfo.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Checks the local source before queuing UploadTask4. A missing or empty destination, a
     * missing file, or a file shorter than the bytes already sent fails the task. Example:
     * transferred is 5000 but the file now holds 4000 bytes, so the stored offset lies past the
     * end of the file and the task fails instead of resuming.
     */
    void executeUploadTask(DriveIOTask task) {
        File getFileIDFile = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();
        if (debugLog) {
            Log.d("GoogleDrive.java", "executeUploadTask desPath:" + desPath + ", getSrcPath:" + task.taskInfo.getSrcPath() + ", filename:" + task.taskInfo.getFileName());
        }
        if (desPath == null || desPath.length() == 0 || getFileIDFile == null || !getFileIDFile.exists() || getFileIDFile.length() < task.taskInfo.transferred) {
            Log.e("GoogleDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("GoogleDrive.java", "  status = " + task.taskInfo.getState());
            Log.e("GoogleDrive.java", "  desPath= " + desPath);
            Log.e("GoogleDrive.java", "  file.exists() = " + getFileIDFile.exists());
            Log.e("GoogleDrive.java", "----- [executeUploadTask] checkerror end ------");
            // The value 104 is kept in retryCount. handleMessage later reports that field as the
            // task's error code. setStatus(6, true) follows, so the code is already in place when
            // the status is recorded.
            task.taskInfo.setRetryCount(104);
            task.setStatus(6, true);
            removeGroupAndStartNext(task.getTask());
        } else if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("GoogleDrive.java", "executeUploadTask, external sdcard is Removed!");
            dispatchStatus(task.taskInfo, 2);
            removeGroupAndStartNext(task.getTask());
        } else {
            // Status 1 is recorded before the upload is queued. The handle stored in
            // uploadOperation is the one later pause and cancel calls can reach through the task.
            task.setStatus(1, true);
            task.uploadOperation = new UploadTask4(this, task, getFileIDFile, desPath).executeOnExecutor(this.transferExecutor, new Void[0]);
        }
    }

    /**
     * The stored state comes from taskInfo.state, not from the status argument, which appears
     * only in the failure log, so set the task's state first. Progress and upload URL are written
     * only for status 6 or 3. Every other transition leaves the stored resume point unchanged.
     */
    void updateTaskStatus(DriveIOTask curTask, int status) {
        if (this.dbHelper != null) {
            String[] whereArgs = new String[]{curTask.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", Integer.valueOf(curTask.taskInfo.state));
            if (debugLog) {
                Log.d("GoogleDrive.java", "updateTaskStatus task.taskInfo.status:" + curTask.taskInfo.state);
            }
            if (curTask.taskInfo.state == 6 || curTask.taskInfo.state == 3) {
                if (debugLog) {
                    Log.d("GoogleDrive.java", "updateTaskStatus task.taskInfo.transferred:" + curTask.taskInfo.transferred);
                }
                values.put("task_progress", Long.valueOf(curTask.taskInfo.transferred));
                values.put("task_upload_url", curTask.taskInfo.uploadUrl);
            }
            // Zero updated rows, for example for a task id never written by writeGroupTasksToDB,
            // only produces a log line. The in-memory state has already changed.
            if (this.dbHelper.update2("googledrive_resume_table", values, "(task_id = ?)", whereArgs) == 0) {
                Log.e("GoogleDrive.java", "updateTaskStatus failed, filename = " + curTask.taskInfo.fileName + " newstatus = " + status);
            }
        }
    }

    /**
     * Handles a download in four cases. With no destination, the task fails with code 104 and
     * status 6. A removed card reports status 2. A folder task creates its directory, records
     * status 5 and moves on. A file task is marked running and then fetched, copied from the cache
     * or checked against the cache. Each branch ends by queuing async work or by handing control
     * to retryOrNextTask or removeGroupAndStartNext.
     */
    void executeDownloadTask(DriveIOTask task, MsgObj msgObj) {
        String dstPath = task.taskInfo.getDstPath();
        if (debugLog) {
            Log.d("GoogleDrive.java", "executeDownLoadTask DstPath : " + dstPath);
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        }
        if (dstPath == null || dstPath.length() == 0) {
            task.taskInfo.setRetryCount(104);
            task.setStatus(6, true);
            removeGroupAndStartNext(task.getTask());
        } else if (isExternalSdcardRemoved(task.context, dstPath)) {
            Log.e("GoogleDrive.java", "executeDownLoadTask, external sdcard is Removed!");
            dispatchStatus(task.taskInfo, 2);
            removeGroupAndStartNext(task.getTask());
        } else {
            File destFile = new File(dstPath);
            // getParent returns null for a path with no parent part. new File(null) then throws
            // NullPointerException, which executeTask catches, and the task fails with status 6.
            String destDir = destFile.getParent();
            File destDirFile = new File(destDir);
            if (!destDirFile.exists()) {
                // The result of mkdirs is ignored, so a directory that cannot be created only
                // shows up later as a failed transfer.
                destDirFile.mkdirs();
            }
            if (task.taskInfo.showNotification) {
                if (debugLog) {
                    Log.d("GoogleDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getState());
                    Log.d("GoogleDrive.java", "  file.exists() = " + destFile.exists());
                    Log.d("GoogleDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }
                if (!destFile.exists()) {
                    boolean isSuccess = destFile.mkdirs();
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "executeDownLoadTask isSuccess:" + isSuccess);
                    }
                } else if (debugLog) {
                    Log.d("GoogleDrive.java", "executeDownLoadTask file.exists()");
                }
                // Status 5 is recorded before the next task starts, so folder rows count as done
                // when readTasksFromDB rebuilds progress. The return skips the file-transfer logic
                // below.
                task.setStatus(5, true);
                retryOrNextTask(task);
                return;
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getState());
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            // Status 1 is set first. The check that follows stops a task that was paused or
            // cancelled in the meantime from queuing any transfer.
            task.setStatus(1, true);
            if (!task.isCancelled() && !task.isPaused()) {
                CacheData cacheData = DownloadUploadCache.getInstance().getCacheFilePath(task.taskInfo.getRemotePath(), task.taskInfo.getTimeStamp(), task.taskInfo.getId());
                if (debugLog) {
                    Log.d("GoogleDrive.java", "executeDownLoadTask getCacheFilePath end");
                }
                // The task key becomes an account of type "com.google". createDriveService uses
                // only its name to pick the credential account.
                Account curAccount = new Account(task.getTaskKey(), "com.google");
                com.google.api.services.drive.Drive drive = createDriveService(task.context, curAccount.name);
                // No cache entry for this remote id, timestamp and task id means a fresh download
                // through DownloadFileTask2.
                if (cacheData == null) {
                    Log.d("GoogleDrive.java", "cacheData == null, begin to download");
                    executeDownloadFile(task, drive, msgObj);
                } else {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                        Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                        Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getState());
                        Log.d("GoogleDrive.java", "  cachePath = " + cacheData.cachePath);
                        Log.d("GoogleDrive.java", "  time = " + task.taskInfo.getTimeStamp());
                        Log.d("GoogleDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                    }
                    // The threshold is 20971520 bytes, which is 20 × 1024 × 1024. Larger files go
                    // through ChecksumVerifyTask even when a cache path exists. Smaller files are
                    // copied straight from an existing cache file, or downloaded again if the
                    // cache file is gone. Example: a 30 MiB file with a cache hit goes to
                    // copyFromCache. A 5 MiB file whose cached copy exists goes to copyCachedFile.
                    if (task.taskInfo.totalSize > 20971520) {
                        copyFromCache(task, drive, msgObj, cacheData);
                    } else if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                        // downloadFile clears this flag on the clone it makes, so a resumed task
                        // does not claim to come from the cache.
                        task.taskInfo.fromCache = true;
                        copyCachedFile(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task, drive, msgObj);
                    }
                }
            }
        }
    }

    /**
     * getCacheDir is used as the temporary target file, and the same path is deleted when a
     * running download is cancelled. The async handle is kept in downloadOperation.
     */
    void executeDownloadFile(DriveIOTask task, com.google.api.services.drive.Drive drive, MsgObj msgObj) {
        File constTmpFile = new File(task.taskInfo.getCacheDir());
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getState());
            Log.d("GoogleDrive.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("GoogleDrive.java", "  task.taskInfo.getTransferred() = " + task.taskInfo.getTransferred());
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("GoogleDrive.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new DownloadFileTask2(this, task, constTmpFile, drive).executeOnExecutor(this.transferExecutor, new Void[0]);
    }

    /**
     * The checksum work runs on transferExecutor, so it waits behind any transfer already queued.
     * Its handle is kept in tertiaryOperation.
     */
    void copyFromCache(DriveIOTask task, com.google.api.services.drive.Drive drive, MsgObj msgObj, CacheData cacheItem) {
        task.tertiaryOperation = new ChecksumVerifyTask(this, cacheItem, task, drive, msgObj).executeOnExecutor(this.transferExecutor, new Void[0]);
    }

    /**
     * The source file goes to the constructor and the destination travels as the single element of
     * the execute arguments.
     */
    void moveLocalFile(DriveIOTask task, File constTmpFile, File destFile) {
        MoveFileTask2 moveTask = new MoveFileTask2(this, task, constTmpFile);
        File[] fileArr = new File[1];
        fileArr[0] = destFile;
        moveTask.executeOnExecutor(this.transferExecutor, fileArr);
    }

    /**
     * Moves the remaining tasks that belong under a folder onto a new remote id. Only tasks after
     * the group's current index are checked, and only those whose parentPath equals this task's
     * srcPath. Example: current index 3 in a group of 10 checks indexes 4 to 9. Direct children
     * are matched. Deeper descendants keep their old paths. Each match also gets a
     * RetryTaskRunnable queued on dbExecutor.
     */
    void updateDirectory(DriveIOTask task, String newDstDirId) {
        if (debugLog) {
            Log.d("GoogleDrive.java", "updateDirectory fileId:" + newDstDirId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }
        for (int index = task.taskInfo.getTaskGroup().getCurrentIndex() + 1; index < task.getTask().getTaskCount(); index++) {
            GoogleDriveTaskInfo item = (GoogleDriveTaskInfo) task.getTask().getTaskInfo(index);
            if (debugLog) {
                Log.d("GoogleDrive.java", "item.taskInfo.getParentPath():" + item.getParentPath() + " getFileName:" + item.getFileName());
            }
            // The comparison is exact string equality. A child whose parentPath differs even by a
            // trailing separator is not moved.
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (debugLog) {
                    Log.d("GoogleDrive.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                }
                item.setDstPath(newDstDirId);
                item.setRemotePath(newDstDirId);
                this.dbExecutor.execute(new RetryTaskRunnable(this, item, newDstDirId));
            }
        }
    }

    /**
     * Routes by task type: 1 to upload, 0 to download, and any other type does nothing. For a
     * group with statusCode 1 nothing starts without Wi-Fi. In that case param only decides
     * whether a toast appears, and the task stays current without running. An exception marks the
     * task failed and moves on to the next group.
     */
    void executeTask(DriveIOTask task, boolean param) {
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [executeTask] start ------");
            Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getState());
            Log.d("GoogleDrive.java", "  TaskType = " + task.taskInfo.getStorageType());
            Log.d("GoogleDrive.java", "  netType = " + task.getTask().getStatusCode());
            Log.d("GoogleDrive.java", "----- [executeTask] end ------");
        }
        try {
            if (task.taskInfo.getStorageType() == 1) {
                if (task.getTask().getStatusCode() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else if (param) {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    }
                } else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getStorageType() == 0) {
                if (task.getTask().getStatusCode() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownloadTask(task, null);
                    } else if (param) {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    }
                } else {
                    executeDownloadTask(task, null);
                }
            }
        } catch (Exception e) {
            Log.e("GoogleDrive.java", "executeTask Exception:" + e.toString());
            task.setStatus(6, true);
            removeGroupAndStartNext(task.getTask());
        }
    }

    /**
     * Takes a group out of its list and queues a DriveRefreshRunnable. It neither cancels
     * currentTask nor starts another group, so callers that remove the running group must do both
     * themselves. Removal by object uses equals and does nothing if the group is absent.
     */
    void removeGroup(DriveFileTask curTaskInfoGroup) {
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [removeGroup] start ------");
            Log.d("GoogleDrive.java", "before mTaskInfoGroupsList.size() = " + this.taskGroups.size() + ", mOnlyWifiGroupsList.size() = " + this.wifiOnlyGroups.size());
            Log.d("GoogleDrive.java", "  group.getId() = " + curTaskInfoGroup.getFilePath() + ", group.getNetType():" + curTaskInfoGroup.getStatusCode());
        }
        if (curTaskInfoGroup.getStatusCode() == 1) {
            this.wifiOnlyGroups.remove(curTaskInfoGroup);
        } else {
            this.taskGroups.remove(curTaskInfoGroup);
        }
        // The database and notification work for the removed group is deferred to dbExecutor and
        // runs after any earlier queued jobs.
        this.dbExecutor.execute(new DriveRefreshRunnable(this, curTaskInfoGroup));
        if (debugLog) {
            Log.d("GoogleDrive.java", "after mTaskInfoGroupsList.size() = " + this.taskGroups.size() + ", mOnlyWifiGroupsList.size() = " + this.wifiOnlyGroups.size());
            Log.d("GoogleDrive.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Appends each group to the tail of its list in input order, so groups already queued keep
     * running first. Nothing is started here.
     */
    void addGroups(ArrayList<DriveFileTask> groups) {
        int index = 0;
        while (index < groups.size()) {
            DriveFileTask group = groups.get(index);
            if (group.getStatusCode() == 1) {
                this.wifiOnlyGroups.add(group);
            } else {
                this.taskGroups.add(group);
            }
            index++;
        }
    }

    /**
     * The constant is written first, so a file with a null MIME type is treated as a file, not a
     * folder.
     */
    boolean isFolder(com.google.api.services.drive.model.File file) {
        return "application/vnd.google-apps.folder".equals(file.getMimeType());
    }

    /**
     * A linear, case-sensitive exact match. A null accountName throws NullPointerException on the
     * first comparison, and onRefresh's catch then ends that refresh pass.
     */
    boolean containsAccount(String[] googledriveAccountList, String accountName) {
        boolean isContains = false;
        int i = 0;
        while (i < googledriveAccountList.length) {
            if (!accountName.equals(googledriveAccountList[i])) {
                i++;
            } else {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    /**
     * Deletes only the group row. The task rows for the group stay until removeTasksByGroupId
     * runs, as readGroupsFromDB does right after this call.
     */
    void removeGroupFromDbById(int id) {
        if (debugLog) {
            Log.d("GoogleDrive.java", "removeGroupFomeDbByID for " + id);
        }
        if (this.dbHelper != null) {
            int numDeleted = this.dbHelper.delete2("google_task_group_table", "(_id = ?)", new String[]{"" + id});
            if (debugLog) {
                Log.d("GoogleDrive.java", "removeGroupFomeDbByID lines = " + numDeleted);
            }
        }
    }

    /**
     * While the group has more tasks, nextTask advances it and the next task becomes currentTask,
     * run with param true so a missing Wi-Fi connection shows a toast. After the last task, the
     * whole group is removed and the next group starts.
     */
    void retryOrNextTask(DriveIOTask task) {
        if (task.getTask().hasNext()) {
            GoogleDriveTaskInfo curTaskInfo = (GoogleDriveTaskInfo) task.taskInfo.getTaskGroup().nextTask();
            this.currentTask = new DriveIOTask(this, task.context, curTaskInfo);
            executeTask(this.currentTask, true);
            return;
        }
        removeGroupAndStartNext(task.getTask());
    }

    /**
     * The cached file is copied on transferExecutor, and the handle is kept in secondaryOperation.
     */
    void copyCachedFile(DriveIOTask task, String cachedFileName) {
        task.secondaryOperation = new CopyTask(this, task, cachedFileName).executeOnExecutor(this.transferExecutor, new Void[0]);
    }

    /**
     * Removes a finished or failed group and starts the head of a list. The list the removed group
     * came from is tried first, then the other one. Example: wifiOnlyGroups is [W2] and taskGroups
     * is [T1]. A removed group with status code 1 starts W2. Any other removed group starts T1.
     * With both lists empty, currentTask becomes null.
     */
    void removeGroupAndStartNext(DriveFileTask curTaskInfoGroup) {
        DriveFileTask group;
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("GoogleDrive.java", "  group.getId() = " + curTaskInfoGroup.getFilePath());
            Log.d("GoogleDrive.java", "  group.getNetType() = " + curTaskInfoGroup.getStatusCode());
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        if (curTaskInfoGroup.getStatusCode() == 1) {
            this.wifiOnlyGroups.remove(curTaskInfoGroup);
        } else {
            this.taskGroups.remove(curTaskInfoGroup);
        }
        // Unlike removeGroup, this queues a DriveReloadRunnable for the removed group.
        this.dbExecutor.execute(new DriveReloadRunnable(this, curTaskInfoGroup));
        if (debugLog) {
            Log.d("GoogleDrive.java", "group.currentTask().isError():" + curTaskInfoGroup.getCurrentTask().isFinished());
        }
        // The running task is cancelled only when it belongs to the removed group and that group's
        // current task reports finished. In every other case it is left running while a new
        // currentTask is assigned below.
        if (this.currentTask != null && this.currentTask.getTask().getFilePath().equals(curTaskInfoGroup.getFilePath()) && curTaskInfoGroup.getCurrentTask().isFinished()) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            this.currentTask.cancel();
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "mTaskInfoGroupsList.size()=" + this.taskGroups.size() + ", mOnlyWifiGroupsList.size()=" + this.wifiOnlyGroups.size());
        }
        if (curTaskInfoGroup.getStatusCode() == 1) {
            if (this.wifiOnlyGroups.size() > 0) {
                group = this.wifiOnlyGroups.get(0);
                this.currentTask = new DriveIOTask(this, group.getContext(), (GoogleDriveTaskInfo) group.getCurrentTask());
                if (debugLog) {
                    Log.d("GoogleDrive.java", "mOnlyWifiGroupsList task file name = " + this.currentTask.taskInfo.getFileName());
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  task status = " + this.currentTask.taskInfo.getState());
                }
                // A paused head still becomes currentTask but is not executed. The queue then
                // waits until something calls executeTask again, for example deleteFile with that
                // task's id.
                if (!this.currentTask.isPaused()) {
                    executeTask(this.currentTask, true);
                }
            } else if (this.taskGroups.size() > 0) {
                group = this.taskGroups.get(0);
                this.currentTask = new DriveIOTask(this, group.getContext(), (GoogleDriveTaskInfo) group.getCurrentTask());
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  task file name = " + this.currentTask.taskInfo.getFileName());
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  task status = " + this.currentTask.taskInfo.getState());
                }
                if (!this.currentTask.isPaused()) {
                    executeTask(this.currentTask, true);
                }
            } else {
                this.currentTask = null;
            }
        } else if (this.taskGroups.size() > 0) {
            group = this.taskGroups.get(0);
            this.currentTask = new DriveIOTask(this, group.getContext(), (GoogleDriveTaskInfo) group.getCurrentTask());
            if (debugLog) {
                Log.d("GoogleDrive.java", "  task file name = " + this.currentTask.taskInfo.getFileName());
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "  task status = " + this.currentTask.taskInfo.getState());
            }
            if (!this.currentTask.isPaused()) {
                executeTask(this.currentTask, true);
            }
        } else if (this.wifiOnlyGroups.size() > 0) {
            group = this.wifiOnlyGroups.get(0);
            this.currentTask = new DriveIOTask(this, group.getContext(), (GoogleDriveTaskInfo) group.getCurrentTask());
            if (debugLog) {
                Log.d("GoogleDrive.java", "mOnlyWifiGroupsList task file name = " + this.currentTask.taskInfo.getFileName());
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "  task status = " + this.currentTask.taskInfo.getState());
            }
            if (!this.currentTask.isPaused()) {
                executeTask(this.currentTask, true);
            }
        } else {
            this.currentTask = null;
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * Inserts the group row or updates it in place, keyed by group_uuid, which holds getFilePath.
     * readGroupsFromDB reads these values back by column position in
     * DbColumns.googledriveGroupColumns, so that array must stay in step with the names written
     * here.
     */
    void writeGroupToDB2(DriveFileTask curTaskInfoGroup) {
        if (debugLog) {
            Log.d("GoogleDrive.java", "---- writeGroupToDB() start ----");
        }
        if (this.dbHelper != null) {
            Cursor cursor = this.dbHelper.query2("google_task_group_table", DbColumns.googledriveGroupColumns, "(group_uuid = ?)", new String[]{curTaskInfoGroup.getFilePath()}, null, null, null);
            boolean isFound = false;
            if (cursor != null) {
                // Only whether a matching row exists matters. The cursor is closed right away.
                isFound = cursor.moveToNext();
                if (cursor != null) {
                    cursor.close();
                }
            }
            ContentValues values = new ContentValues();
            values.put("group_uuid", curTaskInfoGroup.getFilePath());
            values.put("group_token", curTaskInfoGroup.getLocalPath());
            values.put("group_file_size", Long.valueOf(curTaskInfoGroup.getSize(false)));
            values.put("group_app_name", curTaskInfoGroup.getId());
            values.put("group_app_type", Integer.valueOf(curTaskInfoGroup.getErrorCode()));
            values.put("group_net_type", Integer.valueOf(curTaskInfoGroup.getStatusCode()));
            values.put("group_account_name", curTaskInfoGroup.getRemotePath());
            if (debugLog) {
                Log.d("GoogleDrive.java", "  group.getId()    =" + curTaskInfoGroup.getFilePath());
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "  group.getTotalFileSize(false) =" + curTaskInfoGroup.getSize(false));
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "  group.getAppName() =" + curTaskInfoGroup.getId());
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "  group.getAppType() =" + curTaskInfoGroup.getErrorCode());
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "  group.getNetType() =" + curTaskInfoGroup.getStatusCode());
            }
            // An existing row is updated and a missing one is inserted. A failed update (zero
            // rows) or a failed insert (negative row id) logs an error and returns before the
            // closing debug line.
            if (isFound) {
                if (this.dbHelper.update2("google_task_group_table", values, "(group_uuid = ?)", new String[]{curTaskInfoGroup.getFilePath()}) == 0) {
                    Log.e("GoogleDrive.java", "writeGroupToDB, update db fail");
                    return;
                }
            } else if (this.dbHelper.insert2("google_task_group_table", values) < 0) {
                Log.e("GoogleDrive.java", "writeGroupToDB, insert db fail");
                return;
            }
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "---- writeGroupToDB() end ----");
        }
    }

    /**
     * Builds a Drive client for one device account with an OAuth2 credential that requests the
     * full drive scope. The system property googleapis.server, when set, replaces the library's
     * default root URL.
     */
    final com.google.api.services.drive.Drive createDriveService(Context context, String userName) {
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(context, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
        if (debugLog) {
            Log.d("GoogleDrive.java", "credential_n.getScope()=" + credential.getScope());
        }
        credential.setSelectedAccountName(userName);
        return new com.google.api.services.drive.Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential)
                .setRootUrl(System.getProperty("googleapis.server", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Inserts one row per task in group order, all through the same writable database. The first
     * failed insert stops the loop, and rows already inserted stay. readTasksFromDB reads these
     * columns back by position in DbColumns.googledriveResumeColumns.
     */
    void writeGroupTasksToDB(DriveFileTask curTaskInfoGroup) {
        if (this.dbHelper == null) {
            return;
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db != null) {
            for (int index = 0; index < curTaskInfoGroup.getTaskCount(); index++) {
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.getTaskInfo(index);
                ContentValues values = new ContentValues();
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", Integer.valueOf(taskInfo.state));
                values.put("task_type", Integer.valueOf(taskInfo.storageType));
                values.put("directory", Integer.valueOf(taskInfo.showNotification ? 1 : 0));
                values.put("file_scr_path", taskInfo.srcPath);
                values.put("file_tmp_path", taskInfo.cacheDir);
                values.put("file_parent_path", taskInfo.parentPath);
                values.put("file_dst_path", taskInfo.dstPath);
                values.put("file_size", Long.valueOf(taskInfo.totalSize));
                values.put("file_name", taskInfo.fileName);
                values.put("file_id", taskInfo.remotePath);
                values.put("task_group_uuid", taskInfo.getTaskGroup().getFilePath());
                values.put("task_msg_id", taskInfo.groupId);
                values.put("task_progress", Long.valueOf(taskInfo.transferred));
                values.put("task_upload_url", taskInfo.uploadUrl);
                if (this.dbHelper.insert3(db, "googledrive_resume_table", values) < 0) {
                    Log.e("GoogleDrive.java", "insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds groups from the group table and loads each group's tasks. A row is kept only if it
     * has a uuid and a token and at least one task loads. All other rows are collected and deleted
     * after the cursor closes, the group row by _id and its task rows by uuid. The groups are only
     * returned. Nothing is added to the queue lists here.
     */
    ArrayList<DriveFileTask> readGroupsFromDB(Context context) {
        ArrayList<DriveFileTask> groups = new ArrayList<>();
        if (this.dbHelper != null) {
            Cursor cursor = this.dbHelper.query2("google_task_group_table", DbColumns.googledriveGroupColumns, null, null, null, null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<>();
            ArrayList<String> invalidUuids = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns 0 to 7 are read by position and match the order writeGroupToDB2
                    // writes: id, uuid, token, size, app name, app type, net type, account name.
                    int id = cursor.getInt(0);
                    String uuid = cursor.getString(1);
                    String token = cursor.getString(2);
                    long totalSize = cursor.getLong(3);
                    String appName = cursor.getString(4);
                    int appType = cursor.getInt(5);
                    int netType = cursor.getInt(6);
                    String accountName = cursor.getString(7);
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("GoogleDrive.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(Integer.valueOf(id));
                        invalidUuids.add(uuid);
                    } else {
                        DriveFileTask newGroup = new DriveFileTask(this, context, uuid, token);
                        newGroup.setTotalSize(totalSize);
                        newGroup.setId(appName);
                        newGroup.setErrorCode(appType);
                        newGroup.setStatusCode(netType);
                        newGroup.setRemotePath(accountName);
                        readTasksFromDB(newGroup);
                        if (newGroup.getTaskCount() > 0) {
                            groups.add(newGroup);
                        } else {
                            invalidGroups.add(Integer.valueOf(id));
                            invalidUuids.add(uuid);
                            Log.e("GoogleDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if (debugLog) {
                Log.d("GoogleDrive.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            }
            // Deletion happens only after the cursor is closed, so the read loop never runs over
            // rows that are being removed.
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i++) {
                    int id2 = invalidGroups.get(i).intValue();
                    String uuid2 = invalidUuids.get(i);
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "invalidGroup " + i + " id=" + id2 + " uuid=" + uuid2);
                    }
                    removeGroupFromDbById(id2);
                    // A row without a uuid can have no task rows keyed to it, so only its group
                    // row is deleted.
                    if (uuid2 != null && uuid2.length() > 0) {
                        removeTasksByGroupId(uuid2);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Loads the group's task rows in cursor order. The current index is set to the number of rows
     * in state 5, and bytes done to the summed size of those rows that are not folders. Example:
     * states [5 folder, 5 file of 1000 bytes, 1 file of 3000 bytes] give index 2 and 1000 bytes
     * done. The index points at the right task only when the state-5 rows come before the others
     * in cursor order.
     */
    void readTasksFromDB(DriveFileTask group) {
        if (this.dbHelper != null && group != null && group.getFilePath() != null && group.getFilePath().length() > 0) {
            String filePath = group.getFilePath();
            Cursor cursor = this.dbHelper.query2("googledrive_resume_table", DbColumns.googledriveResumeColumns, "(task_group_uuid = ?)", new String[]{filePath}, null, null, null);
            if (cursor != null) {
                int progressIndex = 0;
                long progressSize = 0;
                while (cursor.moveToNext()) {
                    int taskType = cursor.getInt(3);
                    GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(this, taskType, group);
                    taskInfo.taskId = cursor.getString(1);
                    taskInfo.state = cursor.getInt(2);
                    taskInfo.showNotification = cursor.getInt(4) != 0;
                    taskInfo.srcPath = cursor.getString(5);
                    taskInfo.cacheDir = cursor.getString(6);
                    taskInfo.parentPath = cursor.getString(7);
                    taskInfo.dstPath = cursor.getString(8);
                    taskInfo.totalSize = cursor.getLong(9);
                    taskInfo.fileName = cursor.getString(10);
                    taskInfo.remotePath = cursor.getString(11);
                    // Column 12 is skipped, since the group link is already known from the query
                    // argument.
                    taskInfo.groupId = cursor.getString(13);
                    taskInfo.transferred = cursor.getLong(14);
                    taskInfo.uploadUrl = cursor.getString(15);
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "----- [readTaskFromDB]  start ------");
                        Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("GoogleDrive.java", "  status = " + taskInfo.getState());
                        Log.d("GoogleDrive.java", "----- [readTaskFromDB]  end ------");
                    }
                    // A row in state 2 calls group.reset() and returns at once. Rows after it are
                    // not read, and the index and bytes done are not set. The cursor is closed
                    // here because the return skips the close below.
                    if (taskInfo.state == 2) {
                        if (debugLog) {
                            Log.w("GoogleDrive.java", "group is canceled");
                        }
                        group.reset();
                        cursor.close();
                        return;
                    }
                    if (taskInfo.state == 5) {
                        progressIndex++;
                        if (!taskInfo.isShowNotification()) {
                            progressSize += taskInfo.getTotalSize();
                        }
                    }
                    group.addTaskInfo(taskInfo);
                }
                if (group.getTaskCount() > 0) {
                    group.setCurrentIndex(progressIndex);
                    group.setBytesDone(progressSize);
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "readTaskFromDB(), progressIndex=" + group.getCurrentIndex() + " ProgressSize=" + group.getBytesDone());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true for a null or empty name, when the device has no "com.google" accounts, or when
     * the name is not among them. It returns false only for an exact, case-sensitive match.
     */
    final boolean isLoginAccountRemoved(Context context, String userName) {
        boolean isRemoved = false;
        if (userName == null || userName.length() == 0) {
            return true;
        }
        String[] googledriveAccountList = TokenHelper.getInstance(context).getAccountNames("com.google");
        if (googledriveAccountList == null || googledriveAccountList.length == 0) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "isLoginAccountRemoved googledriveAccountList.length == 0 remove googledrive data!");
            }
            isRemoved = true;
        } else {
            if (debugLog) {
                Log.d("GoogleDrive.java", "isLoginAccountRemoved googledriveAccountList");
            }
            for (int index = 0; index < googledriveAccountList.length; index++) {
                if (userName.equals(googledriveAccountList[index])) {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "accountName.equals(googledriveAccountList[i].name)");
                    }
                    return false;
                }
            }
            return true;
        }
        return isRemoved;
    }

    /**
     * Probes a directory by creating a fixed-name subdirectory inside it. If the probe did not
     * exist, mkdirs runs, and a writable probe is deleted before returning true. If the probe
     * already existed, canWrite alone decides and the probe is kept. Any exception, for example a
     * SecurityException, returns false.
     */
    boolean canWriteToPath(String fullPath) {
        try {
            if (debugLog) {
                Log.d("GoogleDrive.java", "download fullPath:" + fullPath);
            }
            String path = fullPath + File.separator + "alexlee";
            if (debugLog) {
                Log.d("GoogleDrive.java", "download path:" + path);
            }
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (file.canWrite()) {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "download file.canWrite()");
                    }
                    file.delete();
                    return true;
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "download file.canWrite():" + file.canWrite());
                }
                return false;
            } else if (file.canWrite()) {
                return true;
            } else {
                if (debugLog) {
                    Log.d("GoogleDrive.java", "download !file.canWrite()");
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("GoogleDrive.java", "download exception");
            return false;
        }
    }

    /**
     * Deletes group rows by uuid only. Task rows are removed separately through
     * removeTasksByGroupId.
     */
    final void removeGroupFromDbByUuid(String appUUID) {
        if (debugLog) {
            Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID for " + appUUID);
        }
        if (this.dbHelper != null) {
            int numDeleted = this.dbHelper.delete2("google_task_group_table", "(group_uuid = ?)", new String[]{appUUID});
            if (debugLog) {
                Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID lines = " + numDeleted);
            }
        }
    }

    /**
     * Deletes every task row linked to the group's uuid. The group row itself is left in place.
     */
    final void removeTasksByGroupId(String groupUuid) {
        if (debugLog) {
            Log.d("GoogleDrive.java", "removeTaskByGroupId for " + groupUuid);
        }
        if (this.dbHelper != null) {
            int numDeleted = this.dbHelper.delete2("googledrive_resume_table", "(task_group_uuid = ?)", new String[]{groupUuid});
            if (debugLog) {
                Log.d("GoogleDrive.java", "removeTaskByGroupId lines = " + numDeleted);
            }
        }
    }

    /**
     * Creates nothing. It returns the current task of the first group, regular groups first and
     * then Wi-Fi-only ones, whose groupId equals aCallerId. Only each group's current task is
     * compared, so a match on a later task in a group is not found. It returns null when nothing
     * matches. A null aCallerId throws NullPointerException once a group is checked.
     */
    @Override
    TaskInfo newTaskInfo(Context context, String aCallerId) {
        int index;
        if (this.taskGroups != null) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "getTaskId mTaskInfoGroupsList.size():" + this.taskGroups.size() + " msgId:" + aCallerId);
            }
            for (index = 0; index < this.taskGroups.size(); index++) {
                TaskGroup curTaskInfoGroup = this.taskGroups.get(index);
                GoogleDriveTaskInfo curTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.getCurrentTask();
                if (debugLog) {
                    Log.d("GoogleDrive.java", "getTaskId fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "msgId:" + curTaskInfo.groupId + " taskId:" + curTaskInfo.taskId);
                }
                if (aCallerId.equals(curTaskInfo.groupId)) {
                    return curTaskInfo;
                }
            }
        }
        if (this.wifiOnlyGroups != null) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "getTaskId mOnlyWifiGroupsList.size():" + this.wifiOnlyGroups.size() + " msgId:" + aCallerId);
            }
            for (index = 0; index < this.wifiOnlyGroups.size(); index++) {
                TaskGroup curTaskInfoGroup = this.wifiOnlyGroups.get(index);
                GoogleDriveTaskInfo curTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.getCurrentTask();
                if (debugLog) {
                    Log.d("GoogleDrive.java", "getTaskId fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "msgId:" + curTaskInfo.groupId + " taskId:" + curTaskInfo.taskId);
                }
                if (aCallerId.equals(curTaskInfo.groupId)) {
                    return curTaskInfo;
                }
            }
        }
        return null;
    }

    /**
     * Fetches metadata for each requested id, logs and skips any id that fails, and then lets
     * addFileTasks expand folders recursively into a new list. A failure on one id does not stop
     * the others. IOExceptions thrown while listing folder contents inside addFileTasks do reach
     * the caller. If every fetch fails, the result is empty.
     */
    public ArrayList<GoogleDriveTaskInfo> expandFiles(com.google.api.services.drive.Drive drive, MsgObj.FileObj[] fileObjects, String destPath, DriveFileTask curTaskInfoGroup) throws IOException, com.google.android.gms.auth.GoogleAuthException {
        ArrayList<GoogleDriveTaskInfo> result = new ArrayList<>();
        ArrayList<com.google.api.services.drive.model.File> filelist = new ArrayList<>();
        for (MsgObj.FileObj fileObj : fileObjects) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "expandFiles  fileObj.getFileId():" + fileObj.getFileId());
            }
            com.google.api.services.drive.model.File file = null;
            try {
                // keeps the checked exception catches below valid
                if (false) {
                    throw (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) null;
                }
                if (false) {
                    throw (com.google.api.client.googleapis.json.GoogleJsonResponseException) null;
                }
                com.google.api.services.drive.Drive.Files.Get myGet = drive.files().get(fileObj.getFileId());
                if (debugLog) {
                    Log.d("GoogleDrive.java", "expandFiles myGet");
                }
                file = myGet.execute();
                Log.d("GoogleDrive.java", "expandFiles file");
            } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException ue) {
                Log.e("GoogleDrive.java", "expandFiles UserRecoverableAuthIOException");
            } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
                com.google.api.client.googleapis.json.GoogleJsonError error = e.getDetails();
                Log.e("GoogleDrive.java", "expandFiles GoogleJsonResponseException, errCode: " + error.getCode() + "; errMsg: " + error.getMessage());
            } catch (com.google.api.client.http.HttpResponseException e2) {
                Log.e("GoogleDrive.java", "expandFiles HttpResponseException, errCode: " + e2.getStatusCode() + "; errMsg: " + e2.getMessage());
            } catch (IOException e3) {
                e3.printStackTrace();
                Log.e("GoogleDrive.java", "expandFiles IOException");
            } catch (Exception e4) {
                e4.printStackTrace();
                Log.e("GoogleDrive.java", "expandFiles Exception");
            }
            if (file != null) {
                filelist.add(file);
            }
        }
        return addFileTasks(drive, filelist, result, destPath, curTaskInfoGroup);
    }

    /**
     * Re-sends progress for the current task of each group, regular groups first, using its stored
     * transferred count. No transfer is started or changed.
     */
    @Override
    void onStart(Context context) {
        int index;
        if (this.taskGroups != null) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + this.taskGroups.size());
            }
            for (index = 0; index < this.taskGroups.size(); index++) {
                TaskGroup curTaskInfoGroup = this.taskGroups.get(index);
                GoogleDriveTaskInfo curTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.getCurrentTask();
                if (debugLog) {
                    Log.d("GoogleDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
                }
                dispatchProgress(curTaskInfo, curTaskInfo.transferred);
            }
        }
        if (this.wifiOnlyGroups != null) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + this.wifiOnlyGroups.size());
            }
            for (index = 0; index < this.wifiOnlyGroups.size(); index++) {
                TaskGroup curTaskInfoGroup = this.wifiOnlyGroups.get(index);
                GoogleDriveTaskInfo curTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.getCurrentTask();
                if (debugLog) {
                    Log.d("GoogleDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
                }
                dispatchProgress(curTaskInfo, curTaskInfo.transferred);
            }
        }
    }

    /**
     * The first call creates DbProvider and queues InitDbTask3 on dbExecutor, so jobs queued later
     * run after it. Later calls only repeat setStatus(3, true) for a current task already in state
     * 3.
     */
    @Override
    void bindHandler(Context context, Handler currentHandler) {
        if (this.dbHelper != null) {
            if (!(this.currentTask == null || this.currentTask.taskInfo.state != 3 || this.currentTask == null)) {
                this.currentTask.setStatus(3, true);
            }
        } else {
            this.dbHelper = new DbProvider(context);
            new InitDbTask3(this, context).executeOnExecutor(this.dbExecutor, new Void[0]);
        }
    }

    /**
     * Answers a status query on the same MsgObj. Each queued group contributes one UnFinishTaskObj
     * built from its current task. Regular groups fill indexes 0 to len - 1 and Wi-Fi-only groups
     * follow. Example: two regular groups and one Wi-Fi-only group give an array of three, with
     * the Wi-Fi-only entry at index 2. With no groups, no array is set, but the reply is still
     * sent.
     */
    @Override
    void handleMessage(Context context, Message callback) {
        Bundle data = callback.getData();
        // The class loader must be set before getParcelable, or the bundle cannot rebuild the
        // MsgObj class when it unparcels.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj sourceMsgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        if (sourceMsgObj == null) {
            Log.e("GoogleDrive.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        int len = this.taskGroups.size();
        int lenWifiOnly = this.wifiOnlyGroups.size();
        if (len + lenWifiOnly > 0) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "onQueryUnfinishTask len:" + (len + lenWifiOnly));
            }
            MsgObj.UnFinishTaskObj[] unFinishTaskObjArray = new MsgObj.UnFinishTaskObj[(len + lenWifiOnly)];
            for (int index = 0; index < this.taskGroups.size(); index++) {
                TaskGroup curTaskInfoGroup = this.taskGroups.get(index);
                GoogleDriveTaskInfo curTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.getCurrentTask();
                if (debugLog) {
                    Log.d("GoogleDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
                }
                unFinishTaskObjArray[index] = new MsgObj.UnFinishTaskObj();
                unFinishTaskObjArray[index].setStorageType(curTaskInfo.getId());
                unFinishTaskObjArray[index].setNetType(curTaskInfo.getTaskGroup().getStatusCode());
                unFinishTaskObjArray[index].setTaskId(curTaskInfo.taskId);
                unFinishTaskObjArray[index].setFileName(curTaskInfo.fileName);
                unFinishTaskObjArray[index].setSrcPath(curTaskInfo.srcPath);
                unFinishTaskObjArray[index].setDstPath(curTaskInfo.dstPath);
                unFinishTaskObjArray[index].setProgress(curTaskInfo.transferred);
                unFinishTaskObjArray[index].setFileSize(curTaskInfo.totalSize);
                unFinishTaskObjArray[index].setStatus(curTaskInfo.state);
                // retryCount is sent as the error code and tag as the error message. The 104 set
                // by the upload and download checks reaches the caller this way.
                unFinishTaskObjArray[index].setErrorCode(curTaskInfo.retryCount);
                unFinishTaskObjArray[index].setErrorMessage(curTaskInfo.tag);
                unFinishTaskObjArray[index].setTaskType(curTaskInfo.storageType);
                unFinishTaskObjArray[index].setMsgId(curTaskInfo.groupId);
                unFinishTaskObjArray[index].setAppName(curTaskInfo.getTaskGroup().getId());
            }
            for (int index = 0; index < this.wifiOnlyGroups.size(); index++) {
                TaskGroup curTaskInfoGroup = this.wifiOnlyGroups.get(index);
                GoogleDriveTaskInfo curTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.getCurrentTask();
                if (debugLog) {
                    Log.d("GoogleDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getFilePath());
                }
                unFinishTaskObjArray[len + index] = new MsgObj.UnFinishTaskObj();
                unFinishTaskObjArray[len + index].setStorageType(curTaskInfo.getId());
                unFinishTaskObjArray[len + index].setNetType(curTaskInfo.getTaskGroup().getStatusCode());
                unFinishTaskObjArray[len + index].setTaskId(curTaskInfo.taskId);
                unFinishTaskObjArray[len + index].setFileName(curTaskInfo.fileName);
                unFinishTaskObjArray[len + index].setSrcPath(curTaskInfo.srcPath);
                unFinishTaskObjArray[len + index].setDstPath(curTaskInfo.dstPath);
                unFinishTaskObjArray[len + index].setProgress(curTaskInfo.transferred);
                unFinishTaskObjArray[len + index].setFileSize(curTaskInfo.totalSize);
                unFinishTaskObjArray[len + index].setStatus(curTaskInfo.state);
                unFinishTaskObjArray[len + index].setErrorCode(curTaskInfo.retryCount);
                unFinishTaskObjArray[len + index].setErrorMessage(curTaskInfo.tag);
                unFinishTaskObjArray[len + index].setTaskType(curTaskInfo.storageType);
                unFinishTaskObjArray[len + index].setMsgId(curTaskInfo.groupId);
                unFinishTaskObjArray[len + index].setAppName(curTaskInfo.getTaskGroup().getId());
            }
            sourceMsgObj.setUnFinishTaskObjs(unFinishTaskObjArray);
        }
        dispatchMessage(sourceMsgObj, callback.replyTo);
    }

    /**
     * Handles storage that has been removed. Each group is checked through its current task's
     * path: dstPath for a download (type 0) and srcPath otherwise. A matching group reports status
     * 2 and is removed. If it owned currentTask, that task is cancelled and, for downloads, its
     * cache file is deleted. After both lists are scanned, a new task starts only if the running
     * one was removed, with param false so no toast appears.
     */
    @Override
    void onStorageRemoved(Context context, ArrayList<String> removeStorages) {
        boolean isStartNewTask = false;
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [onSdcardRemoved] start ------");
            Log.d("GoogleDrive.java", "mRemovedSdcardList.size:" + removeStorages.size());
            if (this.currentTask != null) {
                Log.d("GoogleDrive.java", "  mCurTask uuid = " + this.currentTask.getTask().getFilePath());
                Log.d("GoogleDrive.java", "  mCurTask fileName = " + this.currentTask.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  mCurTask status = " + this.currentTask.taskInfo.getState());
            } else {
                Log.d("GoogleDrive.java", "  mCurTask = null");
            }
        }
        String path;
        DriveFileTask curTaskInfoGroup;
        if (this.taskGroups.size() > 0) {
            for (int index = 0; index < this.taskGroups.size(); index++) {
                curTaskInfoGroup = this.taskGroups.get(index);
                // Only the current task's path is checked. A group whose other tasks use the
                // removed storage is kept as long as its current task does not.
                if (curTaskInfoGroup.getCurrentTask().getStorageType() == 0) {
                    path = curTaskInfoGroup.getCurrentTask().dstPath;
                } else {
                    path = curTaskInfoGroup.getCurrentTask().srcPath;
                }
                if (isPathRemoved(removeStorages, path)) {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curTaskInfoGroup.getFilePath());
                    }
                    //cancel current task
                    if (this.currentTask != null && this.currentTask.getTask().getFilePath().equals(curTaskInfoGroup.getFilePath())) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "onSdcardRemoved remove mCurTask");
                        }
                        this.currentTask.cancel();
                        if (this.currentTask.taskInfo.getStorageType() == 0) {
                            boolean isSuccess = new File(this.currentTask.taskInfo.getCacheDir()).delete();
                            if (debugLog) {
                                Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                            }
                        }
                        //remember start new task
                        isStartNewTask = true;
                    }
                    //dispatch task status and remove task group
                    dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
                    removeGroup(curTaskInfoGroup);
                    // removeGroup shifted the later groups down by one, so the index steps back to
                    // check the group that now sits at this index. Example: removing B from [A, B,
                    // C] moves C to index 1, and index 1 is checked again.
                    index--;
                } else if (debugLog) {
                    Log.d("GoogleDrive.java", "onSdcardRemoved not contains destPath:" + path);
                }
            }
        }
        if (this.wifiOnlyGroups.size() > 0) {
            for (int index = 0; index < this.wifiOnlyGroups.size(); index++) {
                curTaskInfoGroup = this.wifiOnlyGroups.get(index);
                if (curTaskInfoGroup.getCurrentTask().getStorageType() == 0) {
                    path = curTaskInfoGroup.getCurrentTask().dstPath;
                } else {
                    path = curTaskInfoGroup.getCurrentTask().srcPath;
                }
                if (isPathRemoved(removeStorages, path)) {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curTaskInfoGroup.getFilePath());
                    }
                    if (this.currentTask != null && this.currentTask.getTask().getFilePath().equals(curTaskInfoGroup.getFilePath())) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "onSdcardRemoved remove mCurTask");
                        }
                        this.currentTask.cancel();
                        if (this.currentTask.taskInfo.getStorageType() == 0) {
                            boolean isSuccess = new File(this.currentTask.taskInfo.getCacheDir()).delete();
                            if (debugLog) {
                                Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
                    removeGroup(curTaskInfoGroup);
                    index--;
                } else if (debugLog) {
                    Log.d("GoogleDrive.java", "onSdcardRemoved not contains destPath:" + path);
                }
            }
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "  mTaskInfoGroupsList.size() = " + this.taskGroups.size() + "  mOnlyWifiGroupsList.size() = " + this.wifiOnlyGroups.size() + " isStartNewTask:" + isStartNewTask);
        }
        // taskGroups is preferred no matter which list held the removed task. When nothing was
        // removed from the running task but groups remain, currentTask is left as it is.
        if (this.taskGroups.size() > 0) {
            if (isStartNewTask) {
                curTaskInfoGroup = this.taskGroups.get(0);
                this.currentTask = new DriveIOTask(this, curTaskInfoGroup.getContext(), (GoogleDriveTaskInfo) curTaskInfoGroup.getCurrentTask());
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  task file name = " + this.currentTask.taskInfo.getFileName());
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  task status = " + this.currentTask.taskInfo.getState());
                }
                if (!this.currentTask.isPaused()) {
                    executeTask(this.currentTask, false);
                }
            } else {
                if (debugLog) {
                    Log.d("GoogleDrive.java", "don't need to start new task!");
                }
            }
        } else if (this.wifiOnlyGroups.size() > 0) {
            if (isStartNewTask) {
                curTaskInfoGroup = this.wifiOnlyGroups.get(0);
                this.currentTask = new DriveIOTask(this, curTaskInfoGroup.getContext(), (GoogleDriveTaskInfo) curTaskInfoGroup.getCurrentTask());
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  task file name = " + this.currentTask.taskInfo.getFileName());
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  task status = " + this.currentTask.taskInfo.getState());
                }
                if (!this.currentTask.isPaused()) {
                    executeTask(this.currentTask, false);
                }
            } else {
                if (debugLog) {
                    Log.d("GoogleDrive.java", "don't need to start new task!");
                }
            }
        } else {
            this.currentTask = null;
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [onSdcardRemoved] end ------");
        }
    }

    /**
     * Only appends the id, and logs even with debugging off. The same id can be appended more than
     * once.
     */
    @Override
    void setPath(String uuid) {
        Log.d("GoogleDrive.java", "addCancelList msgId:" + uuid);
        this.cancelList.add(uuid);
    }

    /**
     * StartTaskRunnable is posted through runOnMainThread, so its work runs on the main thread
     * rather than on the caller's.
     */
    @Override
    void onDestroy() {
        runOnMainThread(new StartTaskRunnable(this));
    }

    /**
     * With a current task, a final progress dispatch is sent with its transferred count. Without
     * one, nothing happens.
     */
    @Override
    void onPause(Context context) {
        if (this.currentTask != null) {
            if (debugLog) {
                Log.d("GoogleDrive.java", "onUpdateNotificationBar");
            }
            dispatchProgressFinished(this.currentTask.taskInfo, this.currentTask.taskInfo.transferred);
        }
    }

    /**
     * Checks run in order, and the first failure replies and stops. A null MsgObj, a null account
     * or no file objects reply with 1 and 999. A null file path or an empty storage name reply
     * with 0 and 5. A valid request goes to UploadTask3 on dbExecutor, behind any database work
     * already queued.
     */
    @Override
    void handleCommand(Context context, Message callback) {
        Log.d("GoogleDrive.java", "upload");
        Bundle data = callback.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        Messenger callBack = callback.replyTo;
        if (msgObj == null) {
            Log.e("GoogleDrive.java", "msgObj == null");
            dispatchMessageWithArgs(msgObj, callBack, 1, 999, "Invalid MsgObj");
            return;
        }
        String userName = msgObj.getStorageObj().getAccountName();
        if (userName == null) {
            Log.e("GoogleDrive.java", "accountName == null");
            dispatchMessageWithArgs(msgObj, callBack, 1, 999, "Invalid token");
        } else if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
            dispatchMessageWithArgs(msgObj, callBack, 1, 999, "Invalid fileObj");
        } else if (msgObj.getFileObjPath() == null) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
            dispatchMessageWithArgs(msgObj, callBack, 0, 5, "Invalid fileObj");
        } else if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("GoogleDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            dispatchMessageWithArgs(msgObj, callBack, 0, 5, "Invalid fileObj");
        } else {
            new UploadTask3(this, context, userName, msgObj, callBack).executeOnExecutor(this.dbExecutor, new Void[0]);
        }
    }

    /**
     * Looks through regular groups, then Wi-Fi-only ones, for any task with this id, not just
     * current tasks. The first match reports status 2 and removes its whole group. If the group
     * owns currentTask, that task is cancelled, a download's cache file is deleted, and the next
     * group starts. Otherwise the group is only removed. A null or empty id does nothing.
     */
    @Override
    void setTargetPath(String taskId) {
        boolean bFound = false;
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [cancel] start ------");
            Log.d("GoogleDrive.java", "  taskId = " + taskId);
            if (this.currentTask != null) {
                Log.d("GoogleDrive.java", "  mCurTask taskId = " + this.currentTask.taskInfo.getTaskId());
                Log.d("GoogleDrive.java", "  mCurTask fileName = " + this.currentTask.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  mCurTask status = " + this.currentTask.taskInfo.getState());
            } else {
                Log.d("GoogleDrive.java", "  mCurTask = null");
            }
        }
        int index;
        if (this.taskGroups.size() > 0 && taskId != null && taskId.length() > 0) {
            for (index = 0; index < this.taskGroups.size(); index++) {
                TaskGroup curTaskInfoGroup = this.taskGroups.get(index);
                for (int innerIndex = 0; innerIndex < curTaskInfoGroup.getTaskCount(); innerIndex++) {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curTaskInfoGroup.getTaskCount() + " curGroup.getUuid:" + curTaskInfoGroup.getFilePath());
                    }
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "taskid:" + curTaskInfoGroup.getTaskInfo(innerIndex).getTaskId() + " name:" + curTaskInfoGroup.getTaskInfo(innerIndex).getFileName());
                    }
                    if (curTaskInfoGroup.getTaskInfo(innerIndex).getTaskId().equals(taskId)) {
                        bFound = true;
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "cancel notify cancel action");
                        }
                        dispatchStatus(curTaskInfoGroup.getTaskInfo(innerIndex), 2);
                        break;
                    }
                }
                // The outer loop breaks straight after removing a group, so it never reads the
                // shifted list. Only the first group holding the id is affected.
                if (bFound) {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "  bFound == true mCurTask.getGroup().getUuid():" + (this.currentTask != null ? this.currentTask.getTask().getFilePath() : null));
                    }
                    if (this.currentTask != null && this.currentTask.getTask().getFilePath().equals(curTaskInfoGroup.getFilePath())) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "cancel removeGroupAndStartNewOne");
                        }
                        if (this.currentTask != null) {
                            this.currentTask.cancel();
                            if (this.currentTask.taskInfo.getStorageType() == 0) {
                                // Deletes the partial file at getCacheDir. The result is only
                                // logged, so a file that cannot be deleted does not stop the
                                // removal.
                                boolean isSuccess = new File(this.currentTask.taskInfo.getCacheDir()).delete();
                                if (debugLog) {
                                    Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                        removeGroupAndStartNext((DriveFileTask) curTaskInfoGroup);
                        break;
                    }
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "cancel removeGroup");
                    }
                    removeGroup((DriveFileTask) curTaskInfoGroup);
                    break;
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  bFound == false");
                }
            }
        }
        if (!bFound && this.wifiOnlyGroups.size() > 0 && taskId != null && taskId.length() > 0) {
            for (index = 0; index < this.wifiOnlyGroups.size(); index++) {
                TaskGroup curGroup = this.wifiOnlyGroups.get(index);
                for (int taskIndex = 0; taskIndex < curGroup.getTaskCount(); taskIndex++) {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:" + curGroup.getFilePath());
                    }
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "taskid:" + curGroup.getTaskInfo(taskIndex).getTaskId() + " name:" + curGroup.getTaskInfo(taskIndex).getFileName());
                    }
                    if (curGroup.getTaskInfo(taskIndex).getTaskId().equals(taskId)) {
                        bFound = true;
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "cancel notify cancel action");
                        }
                        dispatchStatus(curGroup.getTaskInfo(taskIndex), 2);
                        break;
                    }
                }
                if (bFound) {
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "  bFound == true mCurTask.getGroup().getUuid():" + (this.currentTask != null ? this.currentTask.getTask().getFilePath() : null));
                    }
                    if (this.currentTask != null && this.currentTask.getTask().getFilePath().equals(curGroup.getFilePath())) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "cancel removeGroupAndStartNewOne");
                        }
                        if (this.currentTask != null) {
                            this.currentTask.cancel();
                            if (this.currentTask.taskInfo.getStorageType() == 0) {
                                boolean isSuccess = new File(this.currentTask.taskInfo.getCacheDir()).delete();
                                if (debugLog) {
                                    Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                        removeGroupAndStartNext((DriveFileTask) curGroup);
                        break;
                    }
                    if (debugLog) {
                        Log.d("GoogleDrive.java", "cancel removeGroup");
                    }
                    removeGroup((DriveFileTask) curGroup);
                    break;
                }
                if (debugLog) {
                    Log.d("GoogleDrive.java", "  bFound == false");
                }
            }
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [cancel] end ------");
        }
    }

    /**
     * Brings the queue in line with the Google accounts on the device. With no accounts left, the
     * running task is cancelled and every group is dropped with status 2. Otherwise only groups
     * whose account (getRemotePath) is no longer listed are dropped, and the running task is
     * cancelled when it belongs to such an account. With no accounts, loop bounds are the list
     * sizes taken before any removal. An exception is logged and ends the pass.
     */
    @Override
    void onRefresh(Context context) {
        int groupIndex;
        boolean isStartNewTask = false;
        DriveFileTask curTaskInfoGroup;
        try {
            String[] googledriveAccountList = TokenHelper.getInstance(context).getAccountNames("com.google");
            int lenTask = this.taskGroups.size();
            int lenWifiOnly = this.wifiOnlyGroups.size();
            if (googledriveAccountList == null || googledriveAccountList.length == 0) {
                if (lenTask > 0 || lenWifiOnly > 0) {
                    if (this.currentTask != null) {
                        this.currentTask.cancel();
                        if (this.currentTask.taskInfo.getStorageType() == 0) {
                            boolean isSuccess = new File(this.currentTask.taskInfo.getCacheDir()).delete();
                            if (debugLog) {
                                Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    if (lenTask > 0) {
                        // removeGroup always takes out the head, so get(0) each time with the
                        // fixed lenTask removes exactly the groups that were queued at the start.
                        // Example: three groups means get(0) three times, leaving the list empty.
                        for (groupIndex = 0; groupIndex < lenTask; groupIndex++) {
                            TaskGroup curGroup = this.taskGroups.get(0);
                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup((DriveFileTask) curGroup);
                        }
                    }
                    if (lenWifiOnly > 0) {
                        for (groupIndex = 0; groupIndex < lenWifiOnly; groupIndex++) {
                            TaskGroup curGroup = this.wifiOnlyGroups.get(0);
                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup((DriveFileTask) curGroup);
                        }
                        // Both returns skip starting a new task, and currentTask is not cleared on
                        // this path.
                        return;
                    }
                    return;
                }
                return;
            }
            if (lenTask > 0) {
                for (groupIndex = 0; groupIndex < lenTask; groupIndex++) {
                    curTaskInfoGroup = this.taskGroups.get(groupIndex);
                    String accountName = curTaskInfoGroup.getRemotePath();
                    if (containsAccount(googledriveAccountList, accountName)) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                        }
                    } else {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                        }
                        if (this.currentTask != null && this.currentTask.getTask().getRemotePath().equals(accountName)) {
                            if (debugLog) {
                                Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");
                            }
                            this.currentTask.cancel();
                            isStartNewTask = true;
                            if (this.currentTask.taskInfo.getStorageType() == 0) {
                                boolean isSuccess = new File(this.currentTask.taskInfo.getCacheDir()).delete();
                                if (debugLog) {
                                    Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                        dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
                        removeGroup(curTaskInfoGroup);
                        // Both the index and the bound drop after a removal. The group shifted
                        // into this index is checked next, and the loop stops at the new, shorter
                        // length. Example: with lenTask 3 and the group at index 0 removed, index
                        // 0 is checked again against a bound of 2.
                        groupIndex--;
                        lenTask--;
                    }
                }
            }
            if (lenWifiOnly > 0) {
                for (groupIndex = 0; groupIndex < lenWifiOnly; groupIndex++) {
                    curTaskInfoGroup = this.wifiOnlyGroups.get(groupIndex);
                    String accountName = curTaskInfoGroup.getRemotePath();
                    if (containsAccount(googledriveAccountList, accountName)) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                        }
                    } else {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                        }
                        if (this.currentTask != null && this.currentTask.getTask().getRemotePath().equals(accountName)) {
                            if (debugLog) {
                                Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");
                            }
                            this.currentTask.cancel();
                            isStartNewTask = true;
                            if (this.currentTask.taskInfo.getStorageType() == 0) {
                                boolean isSuccess = new File(this.currentTask.taskInfo.getCacheDir()).delete();
                                if (debugLog) {
                                    Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                        dispatchStatus(curTaskInfoGroup.getCurrentTask(), 2);
                        removeGroup(curTaskInfoGroup);
                        groupIndex--;
                        lenWifiOnly--;
                    }
                }
            }
            if (isStartNewTask) {
                // taskGroups is preferred over wifiOnlyGroups. The new task runs with param false,
                // so a missing Wi-Fi connection shows no toast.
                DriveFileTask nextGroup = this.taskGroups.size() > 0 ? this.taskGroups.get(0) : (this.wifiOnlyGroups.size() > 0 ? this.wifiOnlyGroups.get(0) : null);
                if (nextGroup == null) {
                    this.currentTask = null;
                } else {
                    this.currentTask = new DriveIOTask(this, nextGroup.getContext(), (GoogleDriveTaskInfo) nextGroup.getCurrentTask());
                    if (!this.currentTask.isPaused()) {
                        executeTask(this.currentTask, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("GoogleDrive.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    /**
     * Mirrors handleCommand, except that the first three error replies pass 0 instead of 1 as the
     * first argument. A valid request goes to DownloadTask4 on dbExecutor.
     */
    @Override
    void handleRequest(Context aContext, Message aMessage) {
        Log.d("GoogleDrive.java", "download");
        Bundle data = aMessage.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        Messenger callBack = aMessage.replyTo;
        if (msgObj == null) {
            Log.e("GoogleDrive.java", "msgObj == null");
            dispatchMessageWithArgs(msgObj, callBack, 0, 999, "Invalid MsgObj");
            return;
        }
        String userName = msgObj.getStorageObj().getAccountName();
        if (userName == null) {
            Log.e("GoogleDrive.java", "accountName == null");
            dispatchMessageWithArgs(msgObj, callBack, 0, 999, "Invalid token");
        } else if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
            dispatchMessageWithArgs(msgObj, callBack, 0, 999, "Invalid fileObj");
        } else if (msgObj.getFileObjPath() == null) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
            dispatchMessageWithArgs(msgObj, callBack, 0, 5, "Invalid fileObj");
        } else if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("GoogleDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            dispatchMessageWithArgs(msgObj, callBack, 0, 5, "Invalid fileObj");
        } else {
            new DownloadTask4(this, msgObj, aContext, userName, callBack).executeOnExecutor(this.dbExecutor, new Void[0]);
        }
    }

    /**
     * If the id is currentTask's and that task is not paused, it is paused on the spot. Otherwise
     * the groups are searched, and on a match setStatus(3, false) is applied to a new wrapper
     * around the matching group's current task, which need not be the task whose id matched.
     * Nothing is cancelled or removed here.
     */
    @Override
    void downloadFile(String taskId) {
        boolean bFound = false;
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [pause] start ------");
            Log.d("GoogleDrive.java", "  taskId = " + taskId);
            if (this.currentTask != null) {
                Log.d("GoogleDrive.java", "  mCurTask taskId = " + this.currentTask.taskInfo.getTaskId());
                Log.d("GoogleDrive.java", "  mCurTask fileName = " + this.currentTask.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  mCurTask status = " + this.currentTask.taskInfo.getState());
                Log.d("GoogleDrive.java", "  mCurTask progress = " + this.currentTask.taskInfo.getTransferred());
            } else {
                Log.d("GoogleDrive.java", "  mCurTask = null");
            }
        }
        if (this.currentTask == null || !this.currentTask.taskInfo.getTaskId().equals(taskId) || this.currentTask.isPaused()) {
            int index;
            if (this.taskGroups.size() > 0 && taskId != null && taskId.length() > 0) {
                for (index = 0; index < this.taskGroups.size(); index++) {
                    TaskGroup curGroup = this.taskGroups.get(index);
                    for (int taskIndex = 0; taskIndex < curGroup.getTaskCount(); taskIndex++) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:" + curGroup.getFilePath());
                        }
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "taskid:" + curGroup.getTaskInfo(taskIndex).getTaskId() + " name:" + curGroup.getTaskInfo(taskIndex).getFileName());
                        }
                        if (curGroup.getTaskInfo(taskIndex).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + this.currentTask.getTask().getFilePath());
                        }
                        DriveIOTask task = new DriveIOTask(this, curGroup.getContext(), (GoogleDriveTaskInfo) curGroup.getCurrentTask());
                        task.setStatus(3, false);
                        break;
                    } else if (debugLog) {
                        Log.d("GoogleDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            if (!bFound && this.wifiOnlyGroups.size() > 0 && taskId != null && taskId.length() > 0) {
                for (index = 0; index < this.wifiOnlyGroups.size(); index++) {
                    TaskGroup curGroup = this.wifiOnlyGroups.get(index);
                    for (int taskIndex = 0; taskIndex < curGroup.getTaskCount(); taskIndex++) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:" + curGroup.getFilePath());
                        }
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "taskid:" + curGroup.getTaskInfo(taskIndex).getTaskId() + " name:" + curGroup.getTaskInfo(taskIndex).getFileName());
                        }
                        if (curGroup.getTaskInfo(taskIndex).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + this.currentTask.getTask().getFilePath());
                        }
                        DriveIOTask task = new DriveIOTask(this, curGroup.getContext(), (GoogleDriveTaskInfo) curGroup.getCurrentTask());
                        task.setStatus(3, false);
                        break;
                    } else if (debugLog) {
                        Log.d("GoogleDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        } else {
            if (debugLog) {
                Log.d("GoogleDrive.java", " @@ found @@ ");
            }
            this.currentTask.pause();
            if (this.currentTask.isDownloadTask()) {
                // A download is replaced by a clone placed at the group's current index, so the
                // group and the new currentTask share one object with fromCache cleared. The old
                // DriveIOTask keeps its operation handles. The existing clone comment lists what
                // is copied.
                GoogleDriveTaskInfo info = (GoogleDriveTaskInfo) this.currentTask.taskInfo.clone();
                info.fromCache = false;
                this.currentTask.taskInfo.getTaskGroup().setTaskInfo(this.currentTask.taskInfo.getTaskGroup().getCurrentIndex(), info);
                this.currentTask = new DriveIOTask(this, this.currentTask.context, info);
            }
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [pause] end ------");
        }
    }

    /**
     * If the id is currentTask's and that task is neither cancelled nor reporting isRunning4, it
     * is resumed and run again through executeTask with param true. Otherwise the search matches
     * the pause path and applies setStatus(4, false) to the matching group's current task.
     */
    @Override
    void deleteFile(String taskId) {
        boolean bFound = false;
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [resume] start ------");
            Log.d("GoogleDrive.java", "  taskId = " + taskId);
            if (this.currentTask != null) {
                Log.d("GoogleDrive.java", "  mCurTask taskId = " + this.currentTask.taskInfo.getTaskId());
                Log.d("GoogleDrive.java", "  mCurTask fileName = " + this.currentTask.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  mCurTask status = " + this.currentTask.taskInfo.getState());
                Log.d("GoogleDrive.java", "  mCurTask progress = " + this.currentTask.taskInfo.getTransferred());
            } else {
                Log.d("GoogleDrive.java", "  mCurTask = null");
            }
        }
        if (this.currentTask == null || !this.currentTask.taskInfo.getTaskId().equals(taskId) || this.currentTask.isCancelled() || this.currentTask.isRunning4()) {
            int index;
            if (this.taskGroups.size() > 0 && taskId != null && taskId.length() > 0) {
                for (index = 0; index < this.taskGroups.size(); index++) {
                    TaskGroup curGroup = this.taskGroups.get(index);
                    for (int taskIndex = 0; taskIndex < curGroup.getTaskCount(); taskIndex++) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:" + curGroup.getFilePath());
                        }
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "taskid:" + curGroup.getTaskInfo(taskIndex).getTaskId() + " name:" + curGroup.getTaskInfo(taskIndex).getFileName());
                        }
                        if (curGroup.getTaskInfo(taskIndex).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + this.currentTask.getTask().getFilePath());
                        }
                        DriveIOTask task = new DriveIOTask(this, curGroup.getContext(), (GoogleDriveTaskInfo) curGroup.getCurrentTask());
                        task.setStatus(4, false);
                        break;
                    } else if (debugLog) {
                        Log.d("GoogleDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            if (!bFound && this.wifiOnlyGroups.size() > 0 && taskId != null && taskId.length() > 0) {
                for (index = 0; index < this.wifiOnlyGroups.size(); index++) {
                    TaskGroup curGroup = this.wifiOnlyGroups.get(index);
                    for (int taskIndex = 0; taskIndex < curGroup.getTaskCount(); taskIndex++) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:" + curGroup.getFilePath());
                        }
                        if (debugLog) {
                            Log.d("GoogleDrive.java", "taskid:" + curGroup.getTaskInfo(taskIndex).getTaskId() + " name:" + curGroup.getTaskInfo(taskIndex).getFileName());
                        }
                        if (curGroup.getTaskInfo(taskIndex).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (debugLog) {
                            Log.d("GoogleDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + this.currentTask.getTask().getFilePath());
                        }
                        DriveIOTask task = new DriveIOTask(this, curGroup.getContext(), (GoogleDriveTaskInfo) curGroup.getCurrentTask());
                        task.setStatus(4, false);
                        break;
                    } else if (debugLog) {
                        Log.d("GoogleDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        } else {
            this.currentTask.resume();
            // Running the task again repeats the Wi-Fi check, so a Wi-Fi-only task resumed without
            // Wi-Fi shows a toast and stays current.
            executeTask(this.currentTask, true);
        }
        if (debugLog) {
            Log.d("GoogleDrive.java", "----- [resume] end ------");
        }
    }

    /**
     * Adds the fields this service needs on top of TaskInfo. All of them are copied by clone and,
     * except fromCache and timeStamp, saved as columns by writeGroupTasksToDB. The drive reference
     * lets the constructor pass the service type.
     */
    static final class GoogleDriveTaskInfo extends TaskInfo implements Cloneable {
        final GoogleDrive drive;
        /**
         * updateDirectory compares this value with a folder task's srcPath to find that folder's
         * children. addFileTasks leaves it null, and readTasksFromDB restores it from its column.
         */
        String parentPath = null;
        /**
         * Set only when executeDownloadTask copies from an existing cache file. It is not stored
         * in the database, so a task reloaded from disk starts with it false.
         */
        boolean fromCache = false;
        /**
         * Restored by readTasksFromDB. updateTaskStatus writes it back only together with
         * progress.
         */
        String uploadUrl = null;
        /** The file's modified time on the drive, the cache's key beside its id. */
        String timeStamp = null;

        String getTimeStamp() {
            return timeStamp;
        }

        void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getParentPath() {
            return this.parentPath;
        }

        public void setParentPath(String aParentPath) {
            this.parentPath = aParentPath;
        }

        /**
         * The service type comes from the owning drive, so a task always carries its drive's
         * value.
         */
        public GoogleDriveTaskInfo(GoogleDrive aDrive, int aTaskType, TaskGroup group) {
            super(aTaskType, aDrive.getServiceType(), group);
            this.drive = aDrive;
        }

        /**
         * Copies fields one by one instead of calling super.clone(). A new field must be added here,
         * or a pause loses it. The error code (retryCount) is not copied and starts at its default.
         */
        @Override
        protected Object clone() {
            GoogleDriveTaskInfo task = new GoogleDriveTaskInfo(this.drive, getStorageType(), getTaskGroup());
            task.taskId = this.taskId;
            task.fileName = this.fileName;
            task.filePath = this.filePath;
            task.cacheDir = this.cacheDir;
            task.dstPath = this.dstPath;
            task.transferred = this.transferred;
            task.totalSize = this.totalSize;
            task.showNotification = this.showNotification;
            task.srcPath = this.srcPath;
            task.state = this.state;
            task.status = this.status;
            task.tag = this.tag;
            task.parentPath = this.parentPath;
            task.remotePath = this.remotePath;
            task.fromCache = this.fromCache;
            task.msgObj = this.msgObj;
            task.messenger = this.messenger;
            task.fileObj = this.fileObj;
            task.fileObjs = this.fileObjs;
            task.groupId = this.groupId;
            task.startTime = this.startTime;
            task.duration = this.duration;
            task.uploadUrl = this.uploadUrl;
            return task;
        }
    }
}
