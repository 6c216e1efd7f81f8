/*
 * Runs Yandex Disk uploads and downloads for the cloud-storage service. Incoming command and
 * request messages are checked and handed to background jobs that build task groups. Groups wait
 * in two queues, one for groups limited to Wi-Fi and one for all others, and a single currentTask
 * is executed at a time: executeTask sends it down the upload or download path, and a finished,
 * failed or cancelled group leaves through removeGroupAndStartNext, which starts the head of the
 * next queue. Groups and their tasks are written to two SQLite tables, so readGroupsFromDB can
 * rebuild the queues and status changes can update task rows. Group cancel, drop and task-start
 * work goes to one single-thread executor, and transfer jobs go to a second one, so each kind runs
 * in submission order.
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
import com.yandex.disk.client.Credentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Yandex extends CloudBase {
    /**
     * Only switches the verbose Log.d output on and off; error logging with Log.e runs either way.
     */
    final static boolean DEBUG = DebugConfig.debugEnabled;

    /**
     * Stays null until the first bindHandler call creates it. Every database method in this class
     * checks for null first and quietly does nothing before then.
     */
    private DbProvider database;

    /**
     * Holds every id passed to setPath, in arrival order and with duplicates kept. No method in
     * this class removes entries.
     */
    volatile ArrayList<String> cancelList = new ArrayList<String>();
    /**
     * Set by bindHandler, handleCommand and handleRequest. getFileInfo and getFolderList pass it
     * to TransportClient.getInstance, so one of those calls must come before any remote listing.
     */
    Context context = null;
    /**
     * Queue for groups whose status code is not 1. Index 0 is the group started next when
     * removeGroupAndStartNext, onStorageRemoved or onRefresh picks new work.
     */
    ArrayList<YandexTaskGroup> taskInfoGroups = new ArrayList<YandexTaskGroup>();
    /**
     * Queue for groups with status code 1, which executeTask starts only while Wi-Fi is connected.
     * Index 0 is this queue's next candidate.
     */
    ArrayList<YandexTaskGroup> onlyWifiGroups = new ArrayList<YandexTaskGroup>();
    /**
     * Single thread for setup and group-structure work: YandexInitTask, UploadTask7, DownloadTask8
     * and the cancel, drop and task-start runnables run one after another in the order they were
     * submitted.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Second single thread for the transfer jobs (upload, download, cached download, cache copy,
     * local file). A new transfer therefore waits in line until the previous one has finished.
     */
    private ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();

    /**
     * The task that was started or chosen most recently. Group removal, cancel, pause and resume
     * compare against it, and it is set to null only when both queues are empty after a removal.
     */
    YandexIOTask currentTask;

    public Yandex() {
        super(false, false);
    }

    /**
     * Maps an error code to one of three outcomes: code 2 gives 2; codes 5, 201 and 209 give 0;
     * any other code gives 1. For example, 104 from a missing remote file gives 1 and 205 from a
     * server error also gives 1.
     */
    int removedByErrorCode(int code) {
        Log.d("Yandex.java", "isRemovedByErrorCode errorCode:" + code);
        int result = 1;
        switch (code) {
            case 2:
                result = 2;
                break;
            case 5:
            case 209:
            case 201:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Turns a Yandex client exception into this service's numeric error code. A null argument, the
     * three cancellation types and any type not listed all give 999. The first matching instanceof
     * test wins, so the branch order decides the code when an exception matches more than one
     * listed type.
     */
    int transformErrorCode(Exception t) {
        int res = 999;
        if (t != null) {
            // Cancellations are logged but keep 999, the same code an unknown failure gets.
            if (t instanceof com.yandex.disk.client.exceptions.CancelledDownloadException) {
                Log.e("Yandex.java", "transformErrorCode CancelledDownloadException");
            } else if (t instanceof com.yandex.disk.client.exceptions.CancelledPropfindException) {
                Log.e("Yandex.java", "transformErrorCode CancelledPropfindException");
            } else if (t instanceof com.yandex.disk.client.exceptions.CancelledUploadingException) {
                Log.e("Yandex.java", "transformErrorCode CancelledUploadingException");
            } else {
                // Codes by group: 3 for lack of space, 301 for file-count or file-size limits, 5
                // for precondition or range failures, 103 for a missing intermediate folder, 104
                // for a missing remote file, 205 for server-side faults, 204 for an unsupported
                // media type, 203 for client-setup, forbidden or uninitialized-user cases, 2 for
                // auth failures and 206 for WebDAV I/O errors. Types with no assignment here keep
                // 999.
                if (t instanceof com.yandex.disk.client.exceptions.DownloadNoSpaceAvailableException) {
                    res = 3;
                    Log.e("Yandex.java", "transformErrorCode DownloadNoSpaceAvailableException");
                } else if (t instanceof com.yandex.disk.client.exceptions.DownloadNoSpaceAvailableException) {
                    res = 3;
                    Log.e("Yandex.java", "transformErrorCode DownloadNoSpaceAvailableException");
                } else if (t instanceof com.yandex.disk.client.exceptions.DuplicateFolderException) {
                    Log.e("Yandex.java", "transformErrorCode DuplicateFolderException");
                } else if (t instanceof com.yandex.disk.client.exceptions.FileNotModifiedException) {
                    Log.e("Yandex.java", "transformErrorCode FileNotModifiedException");
                } else if (t instanceof com.yandex.disk.client.exceptions.FilesLimitExceededServerException) {
                    res = 301;
                    Log.e("Yandex.java", "transformErrorCode FilesLimitExceededServerException");
                } else if (t instanceof com.yandex.disk.client.exceptions.FileTooBigServerException) {
                    res = 301;
                    Log.e("Yandex.java", "transformErrorCode FileTooBigServerException");
                } else if (t instanceof com.yandex.disk.client.exceptions.InsufficientStorageException) {
                    res = 3;
                    Log.e("Yandex.java", "transformErrorCode InsufficientStorageException");
                } else if (t instanceof com.yandex.disk.client.exceptions.IntermediateFolderNotExistException) {
                    res = 103;
                    Log.e("Yandex.java", "transformErrorCode IntermediateFolderNotExistException");
                } else if (t instanceof com.yandex.disk.client.exceptions.PreconditionFailedException) {
                    res = 5;
                    Log.e("Yandex.java", "transformErrorCode PreconditionFailedException");
                } else if (t instanceof com.yandex.disk.client.exceptions.RangeNotSatisfiableException) {
                    res = 5;
                    Log.e("Yandex.java", "transformErrorCode RangeNotSatisfiableException");
                } else if (t instanceof com.yandex.disk.client.exceptions.RemoteFileNotFoundException) {
                    res = 104;
                    Log.e("Yandex.java", "transformErrorCode RemoteFileNotFoundException");
                } else if (t instanceof com.yandex.disk.client.exceptions.RequestInterruptedException) {
                    Log.e("Yandex.java", "transformErrorCode RequestInterruptedException");
                } else if (t instanceof com.yandex.disk.client.exceptions.ServerException) {
                    res = 205;
                    Log.e("Yandex.java", "transformErrorCode ServerException");
                } else if (t instanceof com.yandex.disk.client.exceptions.ServerWebdavException) {
                    res = 205;
                    Log.e("Yandex.java", "transformErrorCode ServerWebdavException");
                } else if (t instanceof com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException) {
                    res = 205;
                    Log.e("Yandex.java", "transformErrorCode ServiceUnavailableWebdavException");
                } else if (t instanceof com.yandex.disk.client.exceptions.SharingException) {
                    Log.e("Yandex.java", "transformErrorCode SharingException");
                } else if (t instanceof com.yandex.disk.client.exceptions.UnknownServerWebdavException) {
                    res = 205;
                    Log.e("Yandex.java", "transformErrorCode UnknownServerWebdavException");
                } else if (t instanceof com.yandex.disk.client.exceptions.UnsupportedMediaTypeException) {
                    res = 204;
                    Log.e("Yandex.java", "transformErrorCode UnsupportedMediaTypeException");
                } else if (t instanceof com.yandex.disk.client.exceptions.WebdavClientInitException) {
                    res = 203;
                    Log.e("Yandex.java", "transformErrorCode WebdavClientInitException");
                } else if (t instanceof com.yandex.disk.client.exceptions.WebdavFileNotFoundException) {
                    res = 104;
                    Log.e("Yandex.java", "transformErrorCode WebdavFileNotFoundException");
                } else if (t instanceof com.yandex.disk.client.exceptions.WebdavForbiddenException) {
                    res = 203;
                    Log.e("Yandex.java", "transformErrorCode WebdavForbiddenException");
                } else if (t instanceof com.yandex.disk.client.exceptions.WebdavInvalidUserException) {
                    res = 2;
                    Log.e("Yandex.java", "transformErrorCode WebdavInvalidUserException");
                } else if (t instanceof com.yandex.disk.client.exceptions.WebdavIOException) {
                    res = 206;
                    Log.e("Yandex.java", "transformErrorCode WebdavIOException");
                } else if (t instanceof com.yandex.disk.client.exceptions.WebdavNotAuthorizedException) {
                    res = 2;
                    Log.e("Yandex.java", "transformErrorCode WebdavNotAuthorizedException");
                } else if (t instanceof com.yandex.disk.client.exceptions.WebdavSharingForbiddenException) {
                    Log.e("Yandex.java", "transformErrorCode WebdavSharingForbiddenException");
                } else if (t instanceof com.yandex.disk.client.exceptions.WebdavUserNotInitialized) {
                    res = 203;
                    Log.e("Yandex.java", "transformErrorCode WebdavUserNotInitialized");
                }
            }
        }
        return res;
    }

    /**
     * Gets metadata for one remote path. It opens a client, lets RemoteListCollector add the
     * entries it receives to fileObjList, and returns the first entry. It returns null if the
     * request throws or produces nothing. Errors are only logged, so callers cannot tell a missing
     * file from a network failure.
     */
    private MsgObj.FileObj getFileInfo(String filename, Credentials credentials) {
        MsgObj.FileObj result = null;
        if (DEBUG) {
            Log.d("Yandex.java", "getFileInfo");
        }
        List<MsgObj.FileObj> fileObjList = new ArrayList<MsgObj.FileObj>();
        com.yandex.disk.client.TransportClient connectClient = null;
        try {
            connectClient = com.yandex.disk.client.TransportClient.getInstance(context, credentials);
            // The collector fills fileObjList through callbacks while getFileInfo runs, which is
            // why the list is read only after the try block.
            connectClient.getFileInfo(filename, new RemoteListCollector(this, fileObjList));
        } catch (com.yandex.disk.client.exceptions.WebdavException e) {
            Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
            Log.e("Yandex.java", "IOException e.toString():" + e.toString());
        } catch (Exception e) {
            Log.e("Yandex.java", "Exception e.toString():" + e.toString());
        } finally {
            // Runs on every path. If getInstance itself threw, connectClient is still null when it
            // reaches shutdown.
            com.yandex.disk.client.TransportClient.shutdown(connectClient);
        }

        // fileObjList is never null here, so only the size test decides whether null is returned.
        if (fileObjList != null && fileObjList.size() > 0) {
            if (DEBUG) {
                Log.d("Yandex.java", "fileObjList.size():" + fileObjList.size());
            }

            result = fileObjList.get(0);
        }

        return result;
    }

    /**
     * Reads the access token out of a JSON text such as {"token":"abc"}, which gives "abc". A null
     * argument, a value that is not a String, a JSON object without a "token" key and malformed
     * JSON all give null.
     */
    private String extractToken(Object authToken) {
        String token = null;

        if (authToken == null) {
            return null;
        }

        if (authToken instanceof String) {
            try {
                JSONObject root = new JSONObject((String) authToken);

                if (root.has("token")) {
                    token = (String) root.get("token");
                }

                if (token == null) {
                    return null;
                }
            } catch (JSONException e) {
                // On malformed JSON the token is reset to null; the exception is logged and not
                // passed on.
                token = null;
                Log.d("Yandex.java", e.toString());
                e.printStackTrace();
            }
        }

        return token;
    }

    /**
     * Walks the given entries depth-first and turns each into a download task in out. A folder's
     * task is added before the tasks for its contents. For example, rootPath "/sd/dl" and a folder
     * "A" holding "b.txt" give tasks with destinations "/sd/dl/A" and then "/sd/dl/A/b.txt". The
     * list it returns is out itself, with the new tasks appended.
     */
    private ArrayList<YandexTaskInfo> expandFileList(Credentials credentials, ArrayList<MsgObj.FileObj> list,
            ArrayList<YandexTaskInfo> out, String rootPath, YandexTaskGroup group) {
        if (DEBUG) {
            Log.d("Yandex.java", "ArrayList<YandexTaskInfo> expandFiles");
        }

        if (list != null && list.size() > 0) {
            if (DEBUG) {
                Log.d("Yandex.java", "files.size():" + list.size());
            }

            for (MsgObj.FileObj fileInfo : list) {
                // Local destination path: the parent destination, a '/', then the entry name,
                // built again at every level of recursion.
                String destPath = rootPath + '/' + fileInfo.getFileName();
                if (DEBUG) {
                    Log.d("Yandex.java", "fileInfo.getLastModified()=" + fileInfo.getLastModified());
                    Log.d("Yandex.java", "fileInfo.getFileName()=" + fileInfo.getFileName());
                    Log.d("Yandex.java", "fileInfo.getFileId()=" + fileInfo.getFullPath());
                    Log.d("Yandex.java", "destPath=" + destPath);
                    Log.d("Yandex.java", "fileInfo.getIsDirectory()" + fileInfo.getIsDirectory());
                    Log.d("Yandex.java", "fileInfo.getFileSize()=" + fileInfo.getFileSize());
                }

                // Type 0 marks a download. readTasksFromDB turns the task_type column back into
                // this constructor argument, and executeTask sends storage type 0 down the
                // download path.
                YandexTaskInfo taskInfo = new YandexTaskInfo(this, 0, group);
                // srcPath holds the text form of getLastModified(). For downloads,
                // executeDownloadTask later uses it as the first part of the cache lookup key.
                taskInfo.setSrcPath("" + fileInfo.getLastModified());
                taskInfo.setFileName(fileInfo.getFileName());
                // Remote path and file path both get the full remote path, because a download's
                // source is the remote file.
                taskInfo.setRemotePath(fileInfo.getFullPath());
                taskInfo.setDstPath(destPath);
                // This is the same getIsDirectory() flag that triggers recursion below. It is
                // written to the "directory" column, and executeDownloadTask treats a set flag as
                // a folder to create rather than a file to fetch.
                taskInfo.setShowNotification(fileInfo.getIsDirectory());
                taskInfo.setFilePath(fileInfo.getFullPath());
                // The metadata size becomes totalSize. executeDownloadTask compares totalSize with
                // its 20 MiB limit when it picks the cache path.
                taskInfo.setTotalSize((long) fileInfo.getFileSize());
                out.add(taskInfo);

                if (fileInfo.getIsDirectory()) {
                    // Recurses with a fresh remote listing of the folder and the folder's
                    // destination as the new root. If the listing fails, it returns an empty list;
                    // the inner call then only logs and adds no children. The recursion has no
                    // depth limit.
                    expandFileList(credentials, getFolderList(fileInfo.getFullPath(), credentials), out, destPath, group);
                }
            }
        } else {
            // An empty or null list only logs; out is returned unchanged.
            Log.e("Yandex.java", "files == null || && files.size() = 0");
        }
        return out;
    }

    /**
     * Replaces file_dst_path in the yandex_resume_table row that matches this task's id. A zero
     * update count is logged and not reported to the caller.
     */
    void updateTaskDstPath(YandexTaskInfo taskInfo, String dstPath) {
        if (database != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = { taskInfo.getTaskId() };
            ContentValues values = new ContentValues();

            values.put("file_dst_path", dstPath);

            int count = database.update2("yandex_resume_table", values, whereClause, whereArgs);

            if (count == 0) {
                Log.e("Yandex.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Starts an upload once the local source passes two checks: it exists and its length is at
     * least the bytes already sent. Example: transferred 5000 with a file now 4000 bytes long
     * fails, because the saved resume point lies past the end of the file. A failure ends the
     * whole group, not just this task.
     */
    void executeUploadTask(YandexIOTask task) {
        String desPath = task.taskInfo.getDstPath();

        Log.d("Yandex.java", "executeUploadTask desPath:" + desPath + " getSrcPath:" + task.taskInfo.getSrcPath() + ",fileName:"
                + task.taskInfo.getFileName());

        File file = new File(task.taskInfo.getFilePath());
        if (file == null || !file.exists() || file.length() < task.taskInfo.transferred) {
            Log.e("Yandex.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("Yandex.java", "  status = " + task.taskInfo.getState());
            Log.e("Yandex.java", "  desPath= " + desPath);
            Log.e("Yandex.java", "  file.exists() = " + file.exists());
            Log.e("Yandex.java", "----- [executeUploadTask] checkerror end ------");
            // The retry-count field carries the error code here; 104 is also the code
            // transformErrorCode gives for a missing file.
            task.taskInfo.setRetryCount(104);
            // State 6 is one of the two states (with 3) for which updateTaskStatus also stores
            // progress and the upload URL.
            task.setStatus(6, true);
            removeGroupAndStartNext(task.getGroup());
            return;
        }

        // A source on a removed external card is reported with status 2, the same status used for
        // cancellation, and its group is dropped so the next group can start.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getFilePath())) {
            Log.e("Yandex.java", "executeUploadTask, external sdcard is Removed!");
            dispatchStatus(task.taskInfo, 2);
            removeGroupAndStartNext(task.getGroup());
        } else {
            // Marks the task running before the job is queued. asyncExecutor is serial, so the
            // upload may start later than this call.
            task.setStatus(1, true);

            // The returned handle is kept on the task so the task's own cancel or pause logic can
            // reach the running job.
            task.uploadOperation = new UploadFileTask(this, task).executeOnExecutor(asyncExecutor);
        }
    }

    /**
     * Saves the task's current state to its row. The value written comes from taskInfo.state, not
     * from the status argument, which appears only in the failure log; callers must update
     * taskInfo.state before calling.
     */
    void updateTaskStatus(YandexIOTask task, int status) {
        if (database != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = { task.taskInfo.getTaskId() };
            ContentValues values = new ContentValues();

            values.put("task_state", task.taskInfo.state);
            if (DEBUG) {
                Log.d("Yandex.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.state);
            }
            // Progress and upload URL are saved only for states 6 and 3, so a stopped transfer
            // keeps the offset and URL it needs to resume. All other states leave those columns as
            // they were.
            if (task.taskInfo.state == 6 || task.taskInfo.state == 3) {
                if (DEBUG) {
                    Log.d("Yandex.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.transferred);
                }
                values.put("task_progress", task.taskInfo.transferred);
                values.put("task_upload_url", task.taskInfo.uploadUrl);
            }

            int count = database.update2("yandex_resume_table", values, whereClause, whereArgs);

            if (count == 0) {
                Log.e("Yandex.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + status);
            }
        }
    }

    /**
     * Prepares one download task. It rejects an empty destination or a removed card, creates the
     * parent folder, and then either creates a directory entry and moves on, or starts a fetch.
     * The fetch is a cached download for large files, a copy from cache when a cached file exists,
     * or a full download.
     */
    void executeDownloadTask(YandexIOTask task, MsgObj msgObj) {
        String destPath = task.taskInfo.getDstPath();
        if (DEBUG) {
            Log.d("Yandex.java", "executeDownLoadTask DstPath : " + destPath);
        }
        if (DEBUG) {
            Log.d("Yandex.java", "executeDownLoadTask srcpath : " + task.taskInfo.filePath);
        }

        // With no destination the task fails with code 104 and state 6, and the whole group is
        // dropped.
        if (destPath == null || destPath.length() == 0) {
            task.taskInfo.setRetryCount(104);
            task.setStatus(6, true);
            removeGroupAndStartNext(task.getGroup());
            return;
        }

        // A destination on a removed card is reported with status 2 and its group is dropped, as
        // in executeUploadTask.
        if (isExternalSdcardRemoved(task.context, destPath)) {
            Log.e("Yandex.java", "executeDownLoadTask, external sdcard is Removed!");
            dispatchStatus(task.taskInfo, 2);
            removeGroupAndStartNext(task.getGroup());
            return;
        }

        // The parent folder is created before either branch, so directory entries and files both
        // have a place to go; the mkdirs result is not checked.
        File file = new File(destPath);
        String parentFile = file.getParent();
        File fileParent = new File(parentFile);
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }

        // For a folder entry, no transfer is made. The folder is created, the task is marked 5,
        // and restartTask moves straight to the next task in the group or ends the group.
        if (task.taskInfo.showNotification) {
            if (DEBUG) {
                Log.d("Yandex.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + task.taskInfo.getState());
                Log.d("Yandex.java", "  file.exists() = " + file.exists());
                Log.d("Yandex.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }

            if (!file.exists()) {
                file.mkdir();
            }

            // readTasksFromDB counts state-5 rows as finished when it rebuilds a group's position.
            task.setStatus(5, true);

            restartTask(task);
        } else {
            if (DEBUG) {
                Log.d("Yandex.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("Yandex.java", "  srcPath = " + task.taskInfo.getSrcPath());
                Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + task.taskInfo.getState());
                Log.d("Yandex.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            task.setStatus(1, true);

            // If marking the task running left it cancelled or paused, nothing is started and the
            // group stays in its queue untouched.
            if (task.isCancelled() || task.isPaused()) {
                return;
            }

            // The cache lookup key is the remote path, the last-modified text stored in srcPath by
            // expandFileList, and the task id. A null result means no cache entry exists, so a
            // normal download starts.
            CacheData cacheData = DownloadUploadCache.getInstance().getCacheFilePath(task.taskInfo.getFilePath(), task.taskInfo.getSrcPath(),
                    task.taskInfo.getId());
            if (cacheData == null) {
                Log.d("Yandex.java", "cacheData == null, begin to download");
                executeDownloadFile(task, msgObj);
            } else {
                if (DEBUG) {
                    Log.d("Yandex.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getState());
                    Log.d("Yandex.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("Yandex.java", "  time = " + task.taskInfo.getSrcPath());
                    Log.d("Yandex.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }

                boolean gainCache = false;
                // The limit is 20 * 1024 * 1024 = 20,971,520 bytes. A 25,000,000-byte file goes to
                // CachedDownloadTask even if its cache path is empty. A 5,000,000-byte file is
                // copied from cache only when the cached file still exists on disk, and is
                // otherwise downloaded in full.
                if (task.taskInfo.totalSize > 20 * 1024 * 1024) {
                    executeCachedDownload(task, msgObj, cacheData);
                } else {
                    if (cacheData.cachePath != null && cacheData.cachePath.length() > 0) {
                        File checkfile = new File(cacheData.cachePath);
                        if (checkfile.exists()) {
                            gainCache = true;
                        }
                    }

                    if (gainCache) {
                        // cacheUsed records that this task's data came from the cache. The pause
                        // path in downloadFile clears it on the copy that replaces a paused
                        // download.
                        task.taskInfo.cacheUsed = true;
                        executeCopyTask(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task, msgObj);
                    }
                }
            }
        }
    }

    /**
     * The handle is kept in thumbnailOperation. The job runs on the serial transfer executor
     * behind any earlier transfer.
     */
    private void executeCachedDownload(YandexIOTask task, MsgObj msgObj, CacheData cacheData) {
        task.thumbnailOperation = new CachedDownloadTask(this, cacheData, task, msgObj).executeOnExecutor(asyncExecutor);
    }

    /**
     * Queues a LocalFileTask for destFile, with constTmpFile passed as the job's execute argument
     * rather than through its constructor.
     */
    void executeFileTask(YandexIOTask task, File destFile, File constTmpFile) {
        new LocalFileTask(this, task, destFile).executeOnExecutor(asyncExecutor, constTmpFile);
    }

    /**
     * After the folder for this task has been created remotely under dirId, points its direct
     * children at it. Each later task whose parentPath equals this task's filePath gets dirId as
     * destination and remote path, and then a TaskStartRunnable is queued for it on the serial
     * executor.
     */
    void updateDirectory(YandexIOTask task, String dirId) {
        if (DEBUG) {
            Log.d("Yandex.java", "updateDirectory fileId:" + dirId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }

        // Scanning starts just after the group's current index, so only tasks after the current
        // one can be redirected.
        for (int i = task.taskInfo.getTaskGroup().getCurrentIndex() + 1; i < task.getGroup().getTaskCount(); i++) {
            YandexTaskInfo item = (YandexTaskInfo) task.getGroup().getTaskInfo(i);
            if (DEBUG) {
                Log.d("Yandex.java", "item.taskInfo.getParentPath():" + item.getParentPath() + " getFileName:" + item.getFileName());
            }
            if (item.getParentPath().equals(task.taskInfo.getFilePath())) {
                if (DEBUG) {
                    Log.d("Yandex.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                }
                item.setDstPath(dirId);
                item.setRemotePath(dirId);

                executor.execute(new TaskStartRunnable(this, item, dirId));
            }
        }
    }

    /**
     * Sends a task to upload (storage type 1) or download (storage type 0). A group with status
     * code 1 starts only while Wi-Fi is connected; otherwise nothing happens, the task stays
     * current and waits, and a toast is shown only when showToast is true. Any other storage type
     * is ignored.
     */
    void executeTask(YandexIOTask task, boolean showToast) {
        if (DEBUG) {
            Log.d("Yandex.java", "----- [executeTask] start ------");
            Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getState());
            Log.d("Yandex.java", "  TaskType = " + task.taskInfo.getStorageType());
            Log.d("Yandex.java", "  netType = " + task.getGroup().getStatusCode());
            Log.d("Yandex.java", "----- [executeTask] end ------");
        }

        if (task.taskInfo.getStorageType() == 1) {
            if (task.getGroup().getStatusCode() == 1) { // only wifi
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeUploadTask(task);
                } else {
                    if (showToast) {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    }
                }
            } else {
                executeUploadTask(task);
            }
        } else if (task.taskInfo.getStorageType() == 0) {
            if (task.getGroup().getStatusCode() == 1) { // only wifi
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    // Downloads started here get no MsgObj; executeDownloadTask forwards the null
                    // to the fetch job.
                    executeDownloadTask(task, null);
                } else {
                    if (showToast) {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    }
                }
            } else {
                executeDownloadTask(task, null);
            }
        }
    }

    /**
     * Takes a group out of its queue and queues a CancelGroupRunnable for it, without starting
     * anything else. Callers that need the next group started use removeGroupAndStartNext instead.
     */
    void removeGroup(YandexTaskGroup group) {
        if (DEBUG) {
            Log.d("Yandex.java", "----- [removeGroup] start ------");
            Log.d("Yandex.java", "before mTaskInfoGroupsList.size() = " + taskInfoGroups.size() + ", mOnlyWifiGroupsList.size() = "
                    + onlyWifiGroups.size());
            Log.d("Yandex.java", "  group.getId() = " + group.getFilePath() + ", group.getNetType():" + group.getStatusCode());
        }

        // The queue is chosen by the group's current status code, the same test addGroups uses
        // when it files the group.
        if (group.getStatusCode() == 1) {
            onlyWifiGroups.remove(group);
        } else {
            taskInfoGroups.remove(group);
        }

        // The cancel work runs later on the serial executor, after any work already queued there.
        executor.execute(new CancelGroupRunnable(this, group));

        if (DEBUG) {
            Log.d("Yandex.java", "after mTaskInfoGroupsList.size() = " + taskInfoGroups.size() + ", mOnlyWifiGroupsList.size() = "
                    + onlyWifiGroups.size());
            Log.d("Yandex.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Appends each group to the end of the queue that matches its status code, keeping their
     * relative order. Groups added here start only after every group already waiting in that
     * queue.
     */
    void addGroups(ArrayList<YandexTaskGroup> mGroups) {
        for (int i = 0; i < mGroups.size(); i++) {
            YandexTaskGroup mGroup = mGroups.get(i);
            if (mGroup.getStatusCode() == 1) {
                onlyWifiGroups.add(mGroup);
            } else {
                taskInfoGroups.add(mGroup);
            }
        }
    }

    /**
     * Exact, case-sensitive search used to match account names; an empty array gives false.
     */
    private boolean containsString(String[] fileNames, String fileName) {

        boolean contain = false;
        for (int i = 0; i < fileNames.length; i++) {
            if (fileName.equals(fileNames[i])) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * Lists the direct children of a remote folder, asking for pages of 200 entries.
     * PagedListCollector fills fileObjList through callbacks. Any error is only logged, so the
     * caller gets whatever arrived before the failure, possibly nothing.
     */
    private ArrayList<MsgObj.FileObj> getFolderList(String fileId, Credentials credentials) {
        if (DEBUG) {
            Log.d("Yandex.java", "GetFolderList");
        }
        com.yandex.disk.client.TransportClient connectClient = null;
        ArrayList yadisklist = new ArrayList();
        ArrayList<MsgObj.FileObj> fileObjList = new ArrayList<MsgObj.FileObj>();

        try {
            connectClient = com.yandex.disk.client.TransportClient.getInstance(context, credentials);
            connectClient.getList(fileId, 200, new PagedListCollector(this, yadisklist, fileObjList));
        } catch (com.yandex.disk.client.exceptions.WebdavException e) {
            Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
            Log.e("Yandex.java", "IOException e.toString():" + e.toString());
        } catch (Exception e) {
            Log.e("Yandex.java", "Exception e.toString():" + e.toString());
        } finally {
            com.yandex.disk.client.TransportClient.shutdown(connectClient);
        }
        return fileObjList;
    }

    /**
     * Deletes a group row by its numeric _id. readGroupsFromDB uses it for invalid rows whose uuid
     * may be empty and so cannot be matched by uuid.
     */
    private void removeGroupFromDbById(int id) {
        if (DEBUG) {
            Log.d("Yandex.java", "removeGroupFomeDbByID for " + id);
        }

        if (database != null) {
            String whereClause = "(_id = ?)";
            String[] whereArgs = new String[1];
            whereArgs[0] = "" + id;
            int count = database.delete2("yandex_task_group_table", whereClause, whereArgs);
            if (DEBUG) {
                Log.d("Yandex.java", "removeGroupFomeDbByID lines = " + count);
            }
        }
    }

    /**
     * Moves on inside the group: if more tasks remain, the group's next task becomes currentTask
     * and runs with the toast enabled; otherwise the group is finished and removeGroupAndStartNext
     * takes over.
     */
    void restartTask(YandexIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo taskInfo = task.taskInfo.getTaskGroup().nextTask();
            currentTask = new YandexIOTask(this, task.context, (YandexTaskInfo) taskInfo);
            executeTask(currentTask, true);
        } else {
            removeGroupAndStartNext(task.getGroup());
        }
    }

    /**
     * Starts a full download that writes into the task's cacheDir path as its temporary file; the
     * handle is kept in downloadOperation.
     */
    void executeDownloadFile(YandexIOTask task, MsgObj msgObj) {

        File cacheFile = new File(task.taskInfo.getCacheDir());

        if (DEBUG) {
            Log.d("Yandex.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("Yandex.java", "  size = " + task.taskInfo.getTotalSize());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getState());
            Log.d("Yandex.java", "  constTmpFile = " + cacheFile.getAbsolutePath());
            Log.d("Yandex.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getTransferred());
            Log.d("Yandex.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("Yandex.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new DownloadFileTask3(this, task, cacheFile).executeOnExecutor(asyncExecutor);
    }

    /**
     * Copies an existing cached file for the task instead of downloading it; the handle is kept in
     * secondaryDownloadOperation.
     */
    void executeCopyTask(YandexIOTask task, String filePath) {
        task.secondaryDownloadOperation = new CacheCopyTask(this, filePath, task).executeOnExecutor(asyncExecutor);
    }

    /**
     * Ends a group and picks the next work. It removes the group from its queue, queues a
     * DropGroupRunnable, stops currentTask if it belongs to this group and that group's current
     * task reports finished, and then starts the head of a queue, if any.
     */
    void removeGroupAndStartNext(YandexTaskGroup group) {
        if (DEBUG) {
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("Yandex.java", "  group.getId() = " + group.getFilePath());
            Log.d("Yandex.java", "  group.getNetType() = " + group.getStatusCode());
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] end ------");
        }

        if (group.getStatusCode() == 1) {
            onlyWifiGroups.remove(group);
        } else {
            taskInfoGroups.remove(group);
        }

        // The drop runs on the serial executor, after the group has already left the queue in
        // memory.
        executor.execute(new DropGroupRunnable(this, group));

        if (DEBUG) {
            Log.d("Yandex.java", "group.currentTask().isError():" + group.getCurrentTask().isFinished());
        }

        // Groups are matched by getFilePath, the same value stored as group_uuid, rather than by
        // object identity.
        if (currentTask != null && currentTask.getGroup().getFilePath().equals(group.getFilePath()) && group.getCurrentTask().isFinished()) {
            if (DEBUG) {
                Log.d("Yandex.java", "removeGroupAndStartNewOne cancel mCurtask");
            }

            currentTask.cancel();
        }

        if (DEBUG) {
            Log.d("Yandex.java", "mTaskInfoGroupsList.size()=" + taskInfoGroups.size() + ", mOnlyWifiGroupsList.size()=" + onlyWifiGroups.size());
        }

        // The next group comes from the queue that matches the dropped group's type, with the
        // other queue as fallback. Example: a general group is dropped, taskInfoGroups is empty
        // and onlyWifiGroups holds W1; W1 becomes currentTask and, without Wi-Fi, waits in
        // executeTask.
        if (group.getStatusCode() == 1) { // only wifi
            if (onlyWifiGroups.size() > 0) {
                YandexTaskGroup startGroup = onlyWifiGroups.get(0);
                currentTask = new YandexIOTask(this, startGroup.getContext(), (YandexTaskInfo) startGroup.getCurrentTask());
                if (DEBUG) {
                    Log.d("Yandex.java", "mOnlyWifiGroupsList task file name = " + currentTask.taskInfo.getFileName());
                }
                if (DEBUG) {
                    Log.d("Yandex.java", "  task status = " + currentTask.taskInfo.getState());
                }

                // A paused head becomes currentTask but is not executed; the resume path in
                // deleteFile is what restarts it.
                if (!currentTask.isPaused()) {
                    executeTask(currentTask, true);
                }
            } else {
                if (taskInfoGroups.size() > 0) {
                    YandexTaskGroup startGroup = taskInfoGroups.get(0);
                    currentTask = new YandexIOTask(this, startGroup.getContext(), (YandexTaskInfo) startGroup.getCurrentTask());
                    if (DEBUG) {
                        Log.d("Yandex.java", "  task file name = " + currentTask.taskInfo.getFileName());
                    }
                    if (DEBUG) {
                        Log.d("Yandex.java", "  task status = " + currentTask.taskInfo.getState());
                    }

                    if (!currentTask.isPaused()) {
                        executeTask(currentTask, true);
                    }
                } else {
                    // Both queues are empty, so nothing is current any more.
                    currentTask = null;
                }
            }
        } else {
            if (taskInfoGroups.size() > 0) {
                YandexTaskGroup startGroup = taskInfoGroups.get(0);
                currentTask = new YandexIOTask(this, startGroup.getContext(), (YandexTaskInfo) startGroup.getCurrentTask());
                if (DEBUG) {
                    Log.d("Yandex.java", "  task file name = " + currentTask.taskInfo.getFileName());
                }
                if (DEBUG) {
                    Log.d("Yandex.java", "  task status = " + currentTask.taskInfo.getState());
                }

                if (!currentTask.isPaused()) {
                    executeTask(currentTask, true);
                }
            } else {
                if (onlyWifiGroups.size() > 0) {
                    YandexTaskGroup startGroup = onlyWifiGroups.get(0);
                    currentTask = new YandexIOTask(this, startGroup.getContext(), (YandexTaskInfo) startGroup.getCurrentTask());
                    if (DEBUG) {
                        Log.d("Yandex.java", "mOnlyWifiGroupsList task file name = " + currentTask.taskInfo.getFileName());
                    }
                    if (DEBUG) {
                        Log.d("Yandex.java", "  task status = " + currentTask.taskInfo.getState());
                    }

                    if (!currentTask.isPaused()) {
                        executeTask(currentTask, true);
                    }
                } else {
                    currentTask = null;
                }
            }
        }

        if (DEBUG) {
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * Inserts or updates the group row whose group_uuid is the group's getFilePath value. Columns:
     * token from getKey, size from getSize(false), app name from getId, app type from
     * getErrorCode, net type from getStatusCode, account name from getRemotePath. readGroupsFromDB
     * reverses this mapping.
     */
    void writeGroupToDB(YandexTaskGroup group) {
        if (DEBUG) {
            Log.d("Yandex.java", "---- writeGroupToDB() start ----");
        }

        if (database != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = { group.getFilePath() };
            Cursor c = database.query2("yandex_task_group_table", DbColumns.yandexGroupColumns, whereClause, whereArgs, null, null,
                    null);
            boolean exists = false;
            if (c != null) {
                // A row exists if the query returns at least one match; the cursor is closed
                // before anything is written.
                exists = (c.moveToNext());
                if (c != null) {
                    c.close();
                }
            }

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getFilePath());
            values.put("group_token", group.getKey());
            values.put("group_file_size", group.getSize(false));
            values.put("group_app_name", group.getId());
            values.put("group_app_type", group.getErrorCode());
            values.put("group_net_type", group.getStatusCode());
            values.put("group_account_name", group.getRemotePath());

            if (DEBUG) {
                Log.d("Yandex.java", "  group.getId()    =" + group.getFilePath());
            }
            if (DEBUG) {
                Log.d("Yandex.java", "  group.getTotalFileSize(false) =" + group.getSize(false));
            }
            if (DEBUG) {
                Log.d("Yandex.java", "  group.getAppName() =" + group.getId());
            }
            if (DEBUG) {
                Log.d("Yandex.java", "  group.getAppType() =" + group.getErrorCode());
            }
            if (DEBUG) {
                Log.d("Yandex.java", "  group.getNetType() =" + group.getStatusCode());
            }

            // A negative id from the insert, or zero rows from the update, is logged and the
            // method returns with nothing reported to the caller.
            if (!exists) {
                long id = database.insert2("yandex_task_group_table", values);
                if (id < 0) {
                    Log.e("Yandex.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int lines = database.update2("yandex_task_group_table", values, whereClause, whereArgs);
                if (lines == 0) {
                    Log.e("Yandex.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DEBUG) {
            Log.d("Yandex.java", "---- writeGroupToDB() end ----");
        }
    }

    /**
     * Inserts one yandex_resume_table row for each task, in group order. It stops at the first
     * failed insert, so rows already written for earlier tasks stay. readTasksFromDB reads these
     * columns back by position.
     */
    void writeTasksToDB(YandexTaskGroup group) {
        if (database != null) {
            // The writable database is fetched once and passed to every insert3 call in the loop.
            SQLiteDatabase db = database.getWritableDatabase();
            if (db != null) {
                for (int i = 0; i < group.getTaskCount(); i++) {
                    YandexTaskInfo taskInfo = (YandexTaskInfo) group.getTaskInfo(i);
                    ContentValues values = new ContentValues();
                    values.put("task_id", taskInfo.taskId);
                    values.put("task_state", taskInfo.state);
                    values.put("task_type", taskInfo.storageType);
                    // The directory flag is stored as 1 or 0; readTasksFromDB turns any non-zero
                    // value back into true.
                    values.put("directory", taskInfo.showNotification ? 1 : 0);
                    values.put("file_scr_path", taskInfo.filePath);
                    values.put("file_tmp_path", taskInfo.cacheDir);
                    values.put("file_parent_path", taskInfo.parentPath);
                    values.put("file_size", taskInfo.totalSize);
                    values.put("file_name", taskInfo.fileName);
                    values.put("file_id", taskInfo.remotePath);
                    values.put("task_group_uuid", taskInfo.getTaskGroup().getFilePath());
                    values.put("task_msg_id", taskInfo.groupId);
                    values.put("task_progress", taskInfo.transferred);
                    values.put("task_upload_url", taskInfo.uploadUrl);
                    values.put("file_dst_path", taskInfo.dstPath);

                    long id = database.insert3(db, "yandex_resume_table", values);
                    if (id < 0) {
                        Log.e("Yandex.java", "insert db fail");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns true for a null or empty path. Otherwise the answer depends only on the accounts of
     * the Yandex account type: none gives true, one or more gives false.
     */
    final boolean isLoginAccountRemoved(Context context, String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return true;
        }

        String[] YandexAccountList = TokenHelper.getInstance(context).getAccountNames("com.teltario.account.ydcloud");

        boolean result = true;
        if (YandexAccountList == null || YandexAccountList.length == 0) {
            if (DEBUG) {
                Log.d("Yandex.java", "isLoginAccountRemoved yandexAccountList.length == 0 remove Yandex data!");
            }
            result = true;
        } else {
            if (DEBUG) {
                Log.d("Yandex.java", "isLoginAccountRemoved YandexAccountList");
            }
            result = false;
        }

        return result;
    }

    /**
     * Rebuilds task groups from the group table. Each row with a uuid and token gets a new group
     * with its settings restored and its tasks loaded. Rows with a missing uuid or token, and
     * groups that end up with no tasks, are collected and deleted with their task rows once the
     * cursor is closed.
     */
    ArrayList<YandexTaskGroup> readGroupsFromDB(Context context) {
        // These positions must match the column order of DbColumns.yandexGroupColumns, because the
        // values are read by index, not by name.
        final int ID_INDEX = 0;
        final int GROUP_UUID_INDEX = 1;
        final int TOKEN_INDEX = 2;
        final int SIZE_INDEX = 3;
        final int APPNAME_INDEX = 4;
        final int APPTYPE_INDEX = 5;
        final int NETTYPE_INDEX = 6;
        final int ACCOUNT_NAME_INDEX = 7;
        ArrayList<YandexTaskGroup> groups = new ArrayList<YandexTaskGroup>();
        if (database != null) {
            Cursor c = database.query2("yandex_task_group_table", DbColumns.yandexGroupColumns, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupUuids = new ArrayList<String>();
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(ID_INDEX);
                    String uuid = c.getString(GROUP_UUID_INDEX);
                    String token = c.getString(TOKEN_INDEX);
                    long groupSize = c.getLong(SIZE_INDEX);
                    String appName = c.getString(APPNAME_INDEX);
                    int appType = c.getInt(APPTYPE_INDEX);
                    int netType = c.getInt(NETTYPE_INDEX);
                    String yadiskFlag = c.getString(ACCOUNT_NAME_INDEX);
                    // A row missing either its uuid or its token cannot be rebuilt and is marked
                    // for deletion.
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("Yandex.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupUuids.add(uuid);
                    } else {
                        YandexTaskGroup group = new YandexTaskGroup(this, context, uuid, token);
                        group.setTotalSize(groupSize);
                        group.setId(appName);
                        group.setErrorCode(appType);
                        group.setStatusCode(netType);
                        group.setRemotePath(yadiskFlag);
                        // Groups whose task read yields no tasks are also marked invalid, so their
                        // leftover rows are deleted below.
                        readTasksFromDB(group);
                        if (group.getTaskCount() > 0) {
                            groups.add(group);
                        } else {
                            invalidGroupIds.add(id);
                            invalidGroupUuids.add(uuid);
                            Log.e("Yandex.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    }
                }
            }
            // The cursor is closed before the deletions so the table is not changed while it is
            // being read.
            if (c != null) {
                c.close();
            }

            if (DEBUG) {
                Log.d("Yandex.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            }

            if (invalidGroupIds.size() > 0) {
                for (int i = 0; i < invalidGroupIds.size(); i++) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupUuids.get(i);
                    if (DEBUG) {
                        Log.d("Yandex.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    }
                    removeGroupFromDbById(id);
                    // Task rows are found by group uuid, so they are deleted only when the uuid is
                    // non-empty; the group row itself goes by _id in every case.
                    if (uuid != null && uuid.length() > 0) {
                        removeTasksByGroupId(uuid);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Loads a group's task rows in the order the query returns them and restores its position. The
     * column positions used are those of DbColumns.yandexResumeColumns, and position 12 is not
     * read. The group's current index becomes the number of state-5 rows, and its byte count
     * becomes the total size of those rows that are not directories.
     */
    private void readTasksFromDB(YandexTaskGroup group) {
        if (database != null && group != null && group.getFilePath() != null && group.getFilePath().length() > 0) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = { group.getFilePath() };

            Cursor c = database.query2("yandex_resume_table", DbColumns.yandexResumeColumns, whereClause, whereArgs, null, null,
                    null);
            if (c != null) {
                int progressIndex = 0;
                long progressSize = 0;
                while (c.moveToNext()) {
                    int taskType = c.getInt(3);
                    YandexTaskInfo taskInfo = new YandexTaskInfo(this, taskType, group);
                    taskInfo.taskId = c.getString(1);
                    taskInfo.state = c.getInt(2);
                    taskInfo.showNotification = c.getInt(4) != 0;
                    taskInfo.filePath = c.getString(5);
                    taskInfo.cacheDir = c.getString(6);
                    taskInfo.parentPath = c.getString(7);
                    taskInfo.dstPath = c.getString(8);
                    taskInfo.totalSize = c.getLong(9);
                    taskInfo.fileName = c.getString(10);
                    taskInfo.remotePath = c.getString(11);
                    taskInfo.groupId = c.getString(13);
                    taskInfo.transferred = c.getLong(14);
                    taskInfo.uploadUrl = c.getString(15);

                    if (DEBUG) {
                        Log.d("Yandex.java", "----- [readTaskFromDB]  start ------");
                        Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("Yandex.java", "  status = " + taskInfo.getState());
                        Log.d("Yandex.java", "----- [readTaskFromDB]  end ------");
                    }
                    // A single row in state 2 ends the read: the group is reset and the method
                    // returns, so the index and byte counters below are not set.
                    if (taskInfo.state == 2) {
                        if (DEBUG) {
                            Log.w("Yandex.java", "group is canceled");
                        }
                        group.reset();
                        c.close();
                        return;
                    }
                    // Example: rows in states 5 (folder), 5 (file of 300 bytes) and 1 (file of 200
                    // bytes) give index 2 and 300 bytes done. The index is a count, not a
                    // position, so it matches the resume point only when finished rows come before
                    // the rest.
                    if (taskInfo.state == 5) {
                        progressIndex++;
                        if (!taskInfo.isShowNotification()) {
                            progressSize += taskInfo.getTotalSize();
                        }
                    }
                    group.addTaskInfo(taskInfo);
                }
                // Counters are applied only when at least one task was loaded.
                if (group.getTaskCount() > 0) {
                    group.setCurrentIndex(progressIndex);
                    group.setBytesDone(progressSize);
                }
                if (DEBUG) {
                    Log.d("Yandex.java", "readTaskFromDB(), progressIndex=" + group.getCurrentIndex() + " ProgressSize=" + group.getBytesDone());
                }
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Tests whether a download folder can be written by way of a "tmpwritecheck" subfolder. For
     * "/sd/Download" it checks "/sd/Download/tmpwritecheck". If the subfolder is missing, it is
     * created, tested and deleted again; if it already exists, it is only tested and left in
     * place. Any exception gives false.
     */
    boolean checkDownloadPath(String destPath) {
        boolean result = false;
        try {
            if (DEBUG) {
                Log.d("Yandex.java", "download fullPath:" + destPath);
            }
            String downloadPath = destPath + File.separator + "tmpwritecheck";
            if (DEBUG) {
                Log.d("Yandex.java", "download path:" + downloadPath);
            }
            File dirfile = new File(downloadPath);
            if (!dirfile.exists()) {
                // The mkdirs result is not checked; canWrite returns false for a path that does
                // not exist, so a failed creation still gives false.
                dirfile.mkdirs();
                if (dirfile.canWrite()) {
                    if (DEBUG) {
                        Log.d("Yandex.java", "download file.canWrite()");
                    }
                    dirfile.delete();
                    result = true;
                } else {
                    Log.e("Yandex.java", "download file.canWrite():" + dirfile.canWrite());
                }
            } else {
                if (dirfile.canWrite()) {
                    result = true;
                } else {
                    Log.e("Yandex.java", "111 download file.canWrite():" + dirfile.canWrite());
                }
            }
        } catch (Exception e) {
            Log.e("Yandex.java", "download exception");
        }
        return result;
    }

    /**
     * Deletes the group row whose group_uuid matches; the task rows are removed separately by
     * removeTasksByGroupId.
     */
    final void removeGroupFromDbByUUID(String uuid) {
        if (DEBUG) {
            Log.d("Yandex.java", "removeGroupFomeDbByUUID for " + uuid);
        }

        if (database != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = { uuid };
            int count = database.delete2("yandex_task_group_table", whereClause, whereArgs);
            if (DEBUG) {
                Log.d("Yandex.java", "removeGroupFomeDbByUUID lines = " + count);
            }
        }
    }

    /**
     * Deletes every task row whose task_group_uuid matches the given group uuid.
     */
    final void removeTasksByGroupId(String id) {
        if (DEBUG) {
            Log.d("Yandex.java", "removeTaskByGroupId for " + id);
        }

        if (database != null) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = { id };
            int count = database.delete2("yandex_resume_table", whereClause, whereArgs);
            if (DEBUG) {
                Log.d("Yandex.java", "removeTaskByGroupId lines = " + count);
            }
        }
    }

    /**
     * Passed by every YandexTaskInfo to the TaskInfo constructor.
     */
    public int getTypeId() {
        return 9;
    }

    /**
     * Finds a queued task by message id; it creates nothing. It checks the general queue first and
     * then the Wi-Fi queue, comparing msgId only with each group's current task's groupId, and
     * returns the first match or null.
     */
    @Override
    TaskInfo newTaskInfo(Context context, String msgId) {

        if (taskInfoGroups != null) {
            if (DEBUG) {
                Log.d("Yandex.java", "getTaskId mTaskInfoGroupsList.size():" + taskInfoGroups.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < taskInfoGroups.size(); i++) {
                YandexTaskGroup item = taskInfoGroups.get(i);
                YandexTaskInfo taskInfo = (YandexTaskInfo) item.getCurrentTask();
                if (DEBUG) {
                    Log.d("Yandex.java", "getTaskId fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + item.getFilePath());
                }

                if (DEBUG) {
                    Log.d("Yandex.java", "msgId:" + taskInfo.groupId + " taskId:" + taskInfo.taskId);
                }

                if (msgId.equals(taskInfo.groupId)) {
                    return taskInfo;
                }
            }
        }

        if (onlyWifiGroups != null) {
            if (DEBUG) {
                Log.d("Yandex.java", "getTaskId mOnlyWifiGroupsList.size():" + onlyWifiGroups.size() + " msgId:" + msgId);
            }

            for (int i = 0; i < onlyWifiGroups.size(); i++) {
                YandexTaskGroup item = onlyWifiGroups.get(i);
                YandexTaskInfo taskInfo = (YandexTaskInfo) item.getCurrentTask();
                if (DEBUG) {
                    Log.d("Yandex.java", "getTaskId fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + item.getFilePath());
                }

                if (DEBUG) {
                    Log.d("Yandex.java", "msgId:" + taskInfo.groupId + " taskId:" + taskInfo.taskId);
                }

                if (msgId.equals(taskInfo.groupId)) {
                    return taskInfo;
                }
            }
        }

        return null;
    }

    /**
     * Builds download tasks for the requested remote paths. Fresh metadata is fetched for every
     * path first; if any lookup returns null, the whole call returns null and no tasks are built.
     * Otherwise expandFileList expands the entries, recursing into folders, under rootPath.
     */
    public ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, MsgObj.FileObj[] fileObjs, String rootPath,
            YandexTaskGroup group) throws IOException {
        if (DEBUG) {
            Log.d("Yandex.java", "expandFiles");
        }
        ArrayList<YandexTaskInfo> taskInfos = new ArrayList<YandexTaskInfo>();
        ArrayList<MsgObj.FileObj> fileInfos = new ArrayList<MsgObj.FileObj>();
        for (MsgObj.FileObj fileObj : fileObjs) {
            MsgObj.FileObj fileInfo = getFileInfo(fileObj.getFullPath(), credentials);
            if (fileInfo == null) {
                return null;
            }
            fileInfos.add(fileInfo);
        }
        return expandFileList(credentials, fileInfos, taskInfos, rootPath, group);
    }

    /**
     * Sends out progress again for each queued group's current task, general groups first and then
     * Wi-Fi groups, using the byte counts already stored.
     */
    @Override
    void onStart(Context context) {
        if (taskInfoGroups != null) {
            if (DEBUG) {
                Log.d("Yandex.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + taskInfoGroups.size());
            }

            for (int i = 0; i < taskInfoGroups.size(); i++) {
                YandexTaskGroup item = taskInfoGroups.get(i);
                YandexTaskInfo taskInfo = (YandexTaskInfo) item.getCurrentTask();
                if (DEBUG) {
                    Log.d("Yandex.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():"
                            + item.getFilePath());
                }
                dispatchProgress(taskInfo, taskInfo.transferred);
            }
        }

        if (onlyWifiGroups != null) {
            if (DEBUG) {
                Log.d("Yandex.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + onlyWifiGroups.size());
            }

            for (int i = 0; i < onlyWifiGroups.size(); i++) {
                YandexTaskGroup item = onlyWifiGroups.get(i);
                YandexTaskInfo taskInfo = (YandexTaskInfo) item.getCurrentTask();
                if (DEBUG) {
                    Log.d("Yandex.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():"
                            + item.getFilePath());
                }
                dispatchProgress(taskInfo, taskInfo.transferred);
            }
        }
    }

    /**
     * The first call creates the database helper and queues YandexInitTask on the serial executor,
     * so init runs before any later command or request job queued there. Later calls only re-send
     * state 3 for a current task that is already in that state.
     */
    @Override
    void bindHandler(Context context, Handler handler) {
        this.context = context;
        if (database == null) {
            database = new DbProvider(context);
            new YandexInitTask(this, context).executeOnExecutor(executor);
        } else {
            // Applying state 3 again passes it through setStatus once more, for the newly bound
            // handler.
            if (currentTask != null && currentTask.taskInfo.state == 3) {
                currentTask.setStatus(3, true);
            }
        }
    }

    /**
     * Replies with one snapshot entry per queued group, built from that group's current task.
     * General groups fill the first slots and Wi-Fi groups follow, starting at index
     * taskInfoGroupLen; for example, 2 general and 1 Wi-Fi group give indices 0 and 1, then 2.
     * With both queues empty, the reply carries no array.
     */
    @Override
    void handleMessage(Context context, Message msg) {
        Bundle data = msg.getData();
        // The class loader must be set before getParcelable so the bundle can rebuild MsgObj and
        // its nested types.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("Yandex.java", "onQueryUnfinishTask msgObj == null");
        } else {
            int taskInfoGroupLen = taskInfoGroups.size();
            int onlyWifiGroupLen = onlyWifiGroups.size();

            if ((taskInfoGroupLen + onlyWifiGroupLen) > 0) {
                if (DEBUG) {
                    Log.d("Yandex.java", "onQueryUnfinishTask len:" + (taskInfoGroupLen + onlyWifiGroupLen));
                }
                // The array size comes from the queue lengths taken just above, and the loops fill
                // exactly that many slots.
                MsgObj.UnFinishTaskObj[] unfinishTaskObjs = new MsgObj.UnFinishTaskObj[taskInfoGroupLen + onlyWifiGroupLen];
                for (int i = 0; i < taskInfoGroups.size(); i++) {
                    YandexTaskGroup item = taskInfoGroups.get(i);
                    YandexTaskInfo taskInfo = (YandexTaskInfo) item.getCurrentTask();
                    if (DEBUG) {
                        Log.d("Yandex.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():"
                                + item.getFilePath());
                    }
                    unfinishTaskObjs[i] = new MsgObj.UnFinishTaskObj();
                    unfinishTaskObjs[i].setId(taskInfo.id);
                    unfinishTaskObjs[i].setNetType(taskInfo.getTaskGroup().getStatusCode());
                    unfinishTaskObjs[i].setTaskId(taskInfo.taskId);
                    unfinishTaskObjs[i].setFileName(taskInfo.fileName);
                    unfinishTaskObjs[i].setSrcPath(taskInfo.filePath);
                    unfinishTaskObjs[i].setDstPath(taskInfo.dstPath);
                    unfinishTaskObjs[i].setProgress(taskInfo.transferred);
                    unfinishTaskObjs[i].setFileSize(taskInfo.totalSize);
                    unfinishTaskObjs[i].setStatus(taskInfo.state);
                    unfinishTaskObjs[i].setRetryCount(taskInfo.retryCount);
                    unfinishTaskObjs[i].setTag(taskInfo.tag);
                    unfinishTaskObjs[i].setTaskType(taskInfo.storageType);
                    unfinishTaskObjs[i].setMsgId(taskInfo.groupId);
                    unfinishTaskObjs[i].setAppName(taskInfo.getTaskGroup().getId());
                }

                for (int i = 0; i < onlyWifiGroups.size(); i++) {
                    YandexTaskGroup item = onlyWifiGroups.get(i);
                    YandexTaskInfo taskInfo = (YandexTaskInfo) item.getCurrentTask();
                    if (DEBUG) {
                        Log.d("Yandex.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():"
                                + item.getFilePath());
                    }
                    unfinishTaskObjs[taskInfoGroupLen + i] = new MsgObj.UnFinishTaskObj();
                    unfinishTaskObjs[taskInfoGroupLen + i].setId(taskInfo.id);
                    unfinishTaskObjs[taskInfoGroupLen + i].setNetType(taskInfo.getTaskGroup().getStatusCode());
                    unfinishTaskObjs[taskInfoGroupLen + i].setTaskId(taskInfo.taskId);
                    unfinishTaskObjs[taskInfoGroupLen + i].setFileName(taskInfo.fileName);
                    unfinishTaskObjs[taskInfoGroupLen + i].setSrcPath(taskInfo.filePath);
                    unfinishTaskObjs[taskInfoGroupLen + i].setDstPath(taskInfo.dstPath);
                    unfinishTaskObjs[taskInfoGroupLen + i].setProgress(taskInfo.transferred);
                    unfinishTaskObjs[taskInfoGroupLen + i].setFileSize(taskInfo.totalSize);
                    unfinishTaskObjs[taskInfoGroupLen + i].setStatus(taskInfo.state);
                    unfinishTaskObjs[taskInfoGroupLen + i].setRetryCount(taskInfo.retryCount);
                    unfinishTaskObjs[taskInfoGroupLen + i].setTag(taskInfo.tag);
                    unfinishTaskObjs[taskInfoGroupLen + i].setTaskType(taskInfo.storageType);
                    unfinishTaskObjs[taskInfoGroupLen + i].setMsgId(taskInfo.groupId);
                    unfinishTaskObjs[taskInfoGroupLen + i].setAppName(taskInfo.getTaskGroup().getId());
                }
                msgObj.setUnFinishTaskObjs(unfinishTaskObjs);
            }
            // A reply is sent whenever the message carried a MsgObj, even if no tasks are queued.
            dispatchMessage(msgObj, msg.replyTo);
        }
    }

    /**
     * Removes every group whose current task uses a path on a removed card. That path is the
     * destination for downloads and the local source for uploads. A removed group is reported with
     * status 2; if it was running, it is also cancelled and its temporary download file is
     * deleted. A new task is started only when the running one was removed.
     */
    @Override
    void onStorageRemoved(Context context, final ArrayList<String> removedSdcardList) {
        String destPath;
        if (DEBUG) {
            Log.d("Yandex.java", "----- [onSdcardRemoved] start ------");
            Log.d("Yandex.java", "mRemovedSdcardList.size:" + removedSdcardList.size());
            if (currentTask != null) {
                Log.d("Yandex.java", "  mCurTask uuid = " + currentTask.getGroup().getFilePath());
                Log.d("Yandex.java", "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + currentTask.taskInfo.getState());
            } else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        boolean isStartNewTask = false;
        if (taskInfoGroups.size() > 0) {
            for (int i = 0; i < taskInfoGroups.size(); i++) {
                YandexTaskGroup curGroup = this.taskInfoGroups.get(i);
                if (curGroup.getCurrentTask().getStorageType() == 0) {
                    destPath = curGroup.getCurrentTask().dstPath;
                } else {
                    destPath = curGroup.getCurrentTask().filePath;
                }

                // Only the group's current task's path is checked; other tasks in the group are
                // not examined.
                if (isPathRemoved(removedSdcardList, destPath)) {
                    if (DEBUG) {
                        Log.d("Yandex.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getFilePath());
                    }
                    if (currentTask != null && currentTask.getGroup().getFilePath().equals(curGroup.getFilePath())) {
                        if (DEBUG) {
                            Log.d("Yandex.java", "onSdcardRemoved remove mCurTask");
                        }
                        currentTask.cancel();
                        if (currentTask.taskInfo.getStorageType() == 0) {
                            File tmpTaskFile = new File(currentTask.taskInfo.getCacheDir());
                            boolean isSuccess = tmpTaskFile.delete();
                            if (DEBUG) {
                                Log.d("Yandex.java", "isSuccess:" + isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    dispatchStatus(curGroup.getCurrentTask(), 2);
                    removeGroup(curGroup);
                    // removeGroup has just shortened the list, so the index is moved back to visit
                    // the element that slid into this slot.
                    i--;
                } else {
                    if (DEBUG) {
                        Log.d("Yandex.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }
        }

        if (onlyWifiGroups.size() > 0) {
            for (int i = 0; i < onlyWifiGroups.size(); i++) {
                YandexTaskGroup curGroup = this.onlyWifiGroups.get(i);

                if (curGroup.getCurrentTask().getStorageType() == 0) {
                    destPath = curGroup.getCurrentTask().dstPath;
                } else {
                    destPath = curGroup.getCurrentTask().filePath;
                }

                if (isPathRemoved(removedSdcardList, destPath)) {
                    if (DEBUG) {
                        Log.d("Yandex.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getFilePath());
                    }
                    if (currentTask != null && currentTask.getGroup().getFilePath().equals(curGroup.getFilePath())) {
                        if (DEBUG) {
                            Log.d("Yandex.java", "onSdcardRemoved remove mCurTask");
                        }
                        currentTask.cancel();
                        if (currentTask.taskInfo.getStorageType() == 0) {
                            File tmpTaskFile = new File(currentTask.taskInfo.getCacheDir());
                            boolean isSuccess = tmpTaskFile.delete();
                            if (DEBUG) {
                                Log.d("Yandex.java", "isSuccess:" + isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    dispatchStatus(curGroup.getCurrentTask(), 2);
                    removeGroup(curGroup);
                    i--;
                } else {
                    if (DEBUG) {
                        Log.d("Yandex.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }
        }

        if (DEBUG) {
            Log.d("Yandex.java",
                    "  mTaskInfoGroupsList.size() = " + taskInfoGroups.size() + "  mOnlyWifiGroupsList.size() = " + onlyWifiGroups.size()
                            + " isStartNewTask:" + isStartNewTask);
        }

        // A replacement starts only if the running group was removed, taking the head of the
        // general queue first; showToast is false so this path never shows the no-Wi-Fi toast.
        if (taskInfoGroups.size() > 0) {
            if (isStartNewTask) {
                YandexTaskGroup startGroup = taskInfoGroups.get(0);
                currentTask = new YandexIOTask(this, startGroup.getContext(), (YandexTaskInfo) startGroup.getCurrentTask());
                if (DEBUG) {
                    Log.d("Yandex.java", "  task file name = " + currentTask.taskInfo.getFileName());
                }
                if (DEBUG) {
                    Log.d("Yandex.java", "  task status = " + currentTask.taskInfo.getState());
                }

                if (!currentTask.isPaused()) {
                    executeTask(currentTask, false);
                }
            } else {
                if (DEBUG) {
                    Log.d("Yandex.java", "don't need to start new task!");
                }
            }
        } else if (onlyWifiGroups.size() > 0) {
            if (isStartNewTask) {
                YandexTaskGroup startGroup = onlyWifiGroups.get(0);
                currentTask = new YandexIOTask(this, startGroup.getContext(), (YandexTaskInfo) startGroup.getCurrentTask());
                if (DEBUG) {
                    Log.d("Yandex.java", "  task file name = " + currentTask.taskInfo.getFileName());
                }
                if (DEBUG) {
                    Log.d("Yandex.java", "  task status = " + currentTask.taskInfo.getState());
                }

                if (!currentTask.isPaused()) {
                    executeTask(currentTask, false);
                }
            } else {
                if (DEBUG) {
                    Log.d("Yandex.java", "don't need to start new task!");
                }
            }
        } else {
            // Both queues are now empty, so there is no current task, whether or not it was
            // removed above.
            currentTask = null;
        }

        if (DEBUG) {
            Log.d("Yandex.java", "----- [onSdcardRemoved] end ------");
        }

    }

    @Override
    void setPath(String path) {
        // Logged and recorded only; no transfer is touched here.
        Log.d("Yandex.java", "addCancelList msgId:" + path);
        cancelList.add(path);
    }

    @Override
    void onDestroy() {
        // Teardown is posted to the main thread through DestroyRequest instead of running on the
        // caller's thread.
        runOnMainThread(new DestroyRequest(this));
    }

    @Override
    void onPause(Context context) {
        // Only the current task gets a final progress dispatch, with its stored byte count; queued
        // tasks get nothing.
        if (currentTask != null) {
            if (DEBUG) {
                Log.d("Yandex.java", "onUpdateNotificationBar");
            }
            dispatchProgressFinished(currentTask.taskInfo, currentTask.taskInfo.transferred);
        }
    }

    /**
     * Checks an upload command and queues UploadTask7 to build and start the tasks. A missing
     * message, token or file list is rejected with code 999, and a missing target path or storage
     * name with code 5. Each rejection replies through dispatchMessageWithArgs and returns.
     */
    @Override
    void handleCommand(Context context, Message msg) {
        Log.d("Yandex.java", "upload");
        this.context = context;
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        Messenger messenger = msg.replyTo;
        if (msgObj == null) {
            Log.e("Yandex.java", "msgObj == null");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 1, 999, "Invalid MsgObj");
            return;
        }

        // The token comes from the JSON auth string through extractToken; anything without a
        // "token" field ends up in the rejection below.
        String token = extractToken(msgObj.getStorageObj().getAuthToken());

        if (token == null) {
            Log.e("Yandex.java", "token == null");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 1, 999, "Invalid token");
            return;
        }

        MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();
        if (fileObjs == null || fileObjs.length == 0) {
            Log.e("Yandex.java", "msgObj.getFileObjFiles() == null");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 1, 999, "Invalid fileObj");
            return;
        }

        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        if (fileObjPath == null) {
            Log.e("Yandex.java", "msgObj.getFileObjPath() == null");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("Yandex.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 0, 5, "Invalid fileObj");
            return;
        }

        // The heavy work runs on the serial executor, so commands are processed in arrival order
        // and after YandexInitTask.
        new UploadTask7(this, context, token, msgObj, messenger).executeOnExecutor(executor);
    }

    /**
     * Cancels the group that holds the task with this id. Every task in every group is searched,
     * general queue first. A match is reported with status 2. If the matched group is the running
     * one, the task is cancelled, a download's temporary file is deleted and the next group is
     * started; otherwise the group is only removed. Only the first matching group is handled.
     */
    @Override
    void setTargetPath(String taskId) {
        boolean bFound = false;
        if (DEBUG) {
            Log.d("Yandex.java", "----- [cancel] start ------");
            Log.d("Yandex.java", "  taskId = " + taskId);
            if (currentTask != null) {
                Log.d("Yandex.java", "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d("Yandex.java", "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + currentTask.taskInfo.getState());
            } else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }

        if (taskInfoGroups.size() > 0) {
            if (taskId != null && taskId.length() > 0) {
                for (int i = 0; i < taskInfoGroups.size(); i++) {
                    YandexTaskGroup curGroup = taskInfoGroups.get(i);
                    for (int j = 0; j < curGroup.getTaskCount(); j++) {
                        if (DEBUG) {
                            Log.d("Yandex.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:"
                                    + curGroup.getFilePath());
                        }
                        if (DEBUG) {
                            Log.d("Yandex.java", "taskid:" + curGroup.getTaskInfo(j).getTaskId() + " name:" + curGroup.getTaskInfo(j).getFileName());
                        }
                        if (curGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                            if (DEBUG) {
                                Log.d("Yandex.java", "cancel notify cancel action");
                            }
                            dispatchStatus(curGroup.getTaskInfo(j), 2);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DEBUG) {
                            Log.d("Yandex.java", "  bFound == true mCurTask.getGroup().getUuid():" + currentTask.getGroup().getFilePath());
                        }
                        // Running and matched groups are compared by getFilePath.
                        if (currentTask.getGroup().getFilePath().equals(curGroup.getFilePath())) {
                            if (DEBUG) {
                                Log.d("Yandex.java", "cancel removeGroupAndStartNewOne");
                            }
                            if (currentTask != null) {
                                currentTask.cancel();
                                if (currentTask.taskInfo.getStorageType() == 0) {
                                    File tmpTaskFile = new File(currentTask.taskInfo.getCacheDir());
                                    boolean isSuccess = tmpTaskFile.delete();
                                    if (DEBUG) {
                                        Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }
                            removeGroupAndStartNext(curGroup);
                        } else {
                            if (DEBUG) {
                                Log.d("Yandex.java", "cancel removeGroup");
                            }
                            removeGroup(curGroup);
                        }
                        break;
                    } else {
                        if (DEBUG) {
                            Log.d("Yandex.java", "  bFound == false");
                        }
                    }
                }
            }
        }

        // The Wi-Fi queue is searched only when the general queue had no match, using the same
        // steps.
        if (!bFound) {
            if (onlyWifiGroups.size() > 0) {
                if (taskId != null && taskId.length() > 0) {

                    for (int i = 0; i < onlyWifiGroups.size(); i++) {
                        YandexTaskGroup curGroup = onlyWifiGroups.get(i);
                        for (int j = 0; j < curGroup.getTaskCount(); j++) {
                            if (DEBUG) {
                                Log.d("Yandex.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount()
                                        + " curGroup.getUuid:" + curGroup.getFilePath());
                            }
                            if (DEBUG) {
                                Log.d("Yandex.java", "taskid:" + curGroup.getTaskInfo(j).getTaskId() + " name:" + curGroup.getTaskInfo(j).getFileName());
                            }
                            if (curGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "cancel notify cancel action");
                                }
                                dispatchStatus(curGroup.getTaskInfo(j), 2);
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound) {
                            if (DEBUG) {
                                Log.d("Yandex.java", "  bFound == true mCurTask.getGroup().getUuid():" + currentTask.getGroup().getFilePath());
                            }
                            if (currentTask.getGroup().getFilePath().equals(curGroup.getFilePath())) {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "cancel removeGroupAndStartNewOne");
                                }
                                if (currentTask != null) {
                                    currentTask.cancel();
                                    if (currentTask.taskInfo.getStorageType() == 0) {
                                        File tmpTaskFile = new File(currentTask.taskInfo.getCacheDir());
                                        boolean isSuccess = tmpTaskFile.delete();
                                        if (DEBUG) {
                                            Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                        }
                                    }
                                }
                                removeGroupAndStartNext(curGroup);
                            } else {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "cancel removeGroup");
                                }
                                removeGroup(curGroup);
                            }
                            break;
                        } else {
                            if (DEBUG) {
                                Log.d("Yandex.java", "  bFound == false");
                            }
                        }
                    }
                }
            }
        }

        if (DEBUG) {
            Log.d("Yandex.java", "----- [cancel] end ------");
        }
    }

    /**
     * Brings the queues in line with the signed-in accounts. With no Yandex account left, the
     * running task is cancelled and every group is removed and reported with status 2. Otherwise
     * only groups whose stored account name is not among the accounts are removed, and a
     * replacement starts if the running task belonged to one of them. Any exception is logged and
     * ends the pass.
     */
    @Override
    void onRefresh(Context context) {
        try {
            String[] YandexAccountList = TokenHelper.getInstance(context).getAccountNames("com.teltario.account.ydcloud");
            int taskInfoGroupLen = taskInfoGroups.size();
            int onlyWifiGroupLen = onlyWifiGroups.size();

            String accoutName;
            if (YandexAccountList == null || YandexAccountList.length == 0) {
                // Only the lengths taken before the loops are used, so the removals in the loops
                // do not change how many times they run.
                if ((taskInfoGroupLen + onlyWifiGroupLen) > 0) {
                    if (currentTask != null) {
                        currentTask.cancel();
                        if (currentTask.taskInfo.getStorageType() == 0) {
                            File tmpTaskFile = new File(currentTask.taskInfo.getCacheDir());
                            boolean isSuccess = tmpTaskFile.delete();
                            if (DEBUG) {
                                Log.d("Yandex.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    if (taskInfoGroupLen > 0) {
                        for (int i = 0; i < taskInfoGroupLen; i++) {
                            // Always the head: removeGroup shortens the list each time, so taking
                            // index 0 for each of the saved length's iterations empties the queue.
                            // With 3 groups, three passes each remove the current first group.
                            YandexTaskGroup curGroup = taskInfoGroups.get(0);
                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }

                    if (onlyWifiGroupLen > 0) {
                        for (int i = 0; i < onlyWifiGroupLen; i++) {
                            YandexTaskGroup curGroup = onlyWifiGroups.get(0);
                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
            } else {
                boolean isStartNewTask = false;
                if (taskInfoGroupLen > 0) {
                    for (int i = 0; i < taskInfoGroupLen; i++) {
                        YandexTaskGroup curGroup = taskInfoGroups.get(i);
                        // getRemotePath holds the account name, the value writeGroupToDB stores in
                        // group_account_name.
                        accoutName = curGroup.getRemotePath();
                        if (containsString(YandexAccountList, accoutName)) {
                            if (DEBUG) {
                                Log.d("Yandex.java", "cancelAllTaskByLoginAccount contains accountName:" + accoutName);
                            }
                        } else {
                            if (DEBUG) {
                                Log.d("Yandex.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accoutName);
                            }
                            // The running task is matched by account name, not by group, so any
                            // running group of that account is stopped.
                            if (currentTask != null && currentTask.getGroup().getRemotePath().equals(accoutName)) {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                }
                                currentTask.cancel();
                                isStartNewTask = true;
                                if (currentTask.taskInfo.getStorageType() == 0) {
                                    File tmpTaskFile = new File(currentTask.taskInfo.getCacheDir());
                                    boolean isSuccess = tmpTaskFile.delete();
                                    if (DEBUG) {
                                        Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }
                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup(curGroup);
                            // Both the index and the saved length go down by one, because the
                            // removal shifted the remaining groups left.
                            i--;
                            taskInfoGroupLen--;
                        }

                    }
                }

                if (onlyWifiGroupLen > 0) {

                    for (int i = 0; i < onlyWifiGroupLen; i++) {
                        YandexTaskGroup curGroup = onlyWifiGroups.get(i);
                        accoutName = curGroup.getRemotePath();
                        if (containsString(YandexAccountList, accoutName)) {
                            if (DEBUG) {
                                Log.d("Yandex.java", "cancelAllTaskByLoginAccount contains accountName:" + accoutName);
                            }
                        } else {
                            if (DEBUG) {
                                Log.d("Yandex.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accoutName);
                            }
                            if (currentTask != null && currentTask.getGroup().getRemotePath().equals(accoutName)) {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                }
                                currentTask.cancel();
                                isStartNewTask = true;
                                if (currentTask.taskInfo.getStorageType() == 0) {
                                    File tmpTaskFile = new File(currentTask.taskInfo.getCacheDir());
                                    boolean isSuccess = tmpTaskFile.delete();
                                    if (DEBUG) {
                                        Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }
                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup(curGroup);
                            i--;
                            onlyWifiGroupLen--;
                        }
                    }
                }
                // The replacement is the head of the general queue, or else of the Wi-Fi queue;
                // with both empty, there is no current task.
                if (isStartNewTask) {
                    YandexTaskGroup startGroup = taskInfoGroups.size() > 0 ? taskInfoGroups.get(0)
                            : onlyWifiGroups.size() > 0 ? onlyWifiGroups.get(0) : null;
                    if (startGroup == null) {
                        currentTask = null;
                    } else {
                        currentTask = new YandexIOTask(this, startGroup.getContext(), (YandexTaskInfo) startGroup.getCurrentTask());
                        if (!currentTask.isPaused()) {
                            executeTask(currentTask, false);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("Yandex.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    /**
     * Checks a download request and queues DownloadTask8 to build and start the tasks. Every
     * rejection replies with first argument 0, using code 999 for a missing message, token or file
     * list and 5 for a missing target path or storage name.
     */
    @Override
    void handleRequest(Context context, Message msg) {
        Log.d("Yandex.java", "download");
        this.context = context;
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        Messenger messenger = msg.replyTo;
        if (msgObj == null) {
            Log.e("Yandex.java", "msgObj == null");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 0, 999, "Invalid MsgObj");
            return;
        }

        String token = extractToken(msgObj.getStorageObj().getAuthToken());

        if (token == null) {
            Log.e("Yandex.java", "token == null");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 0, 999, "Invalid token");
            return;
        }

        MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();
        if (fileObjs == null || fileObjs.length == 0) {
            Log.e("Yandex.java", "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 0, 999, "Invalid fileObj");
            return;
        }

        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        if (fileObjPath == null) {
            Log.e("Yandex.java", "msgObj.getFileObjPath() == null");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("Yandex.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            dispatchMessageWithArgs(msgObj, msg.replyTo, 0, 5, "Invalid fileObj");
            return;
        }

        // Queued on the serial executor, so it runs after any earlier command or request job and
        // after YandexInitTask.
        new DownloadTask8(this, msgObj, context, token, messenger).executeOnExecutor(executor);
    }

    /**
     * Pauses by task id. If the id is the running current task and it is not paused, the task is
     * paused directly. Otherwise the group holding the id is found, general queue first, and its
     * current task is set to state 3. That current task may not be the task whose id matched.
     */
    @Override
    void downloadFile(String taskId) {
        boolean bFound = false;
        if (DEBUG) {
            Log.d("Yandex.java", "----- [pause] start ------");
            Log.d("Yandex.java", "  taskId = " + taskId);
            if (currentTask != null) {
                Log.d("Yandex.java", "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d("Yandex.java", "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + currentTask.taskInfo.getState());
                Log.d("Yandex.java", "  mCurTask progress = " + currentTask.taskInfo.getTransferred());
            } else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }

        if (currentTask != null && currentTask.taskInfo.getTaskId().equals(taskId) && !currentTask.isPaused()) {
            if (DEBUG) {
                Log.d("Yandex.java", " @@ found @@ ");
            }
            currentTask.pause();

            // A paused download is replaced: a copy with cacheUsed cleared takes the current slot
            // in its group and gets a new YandexIOTask, so resuming begins from a fresh task
            // object and does not reuse the earlier cache choice.
            if (currentTask.isDownloadTask()) {
                YandexTaskInfo newTaskInfo = (YandexTaskInfo) currentTask.taskInfo.clone();
                newTaskInfo.cacheUsed = false;
                currentTask.taskInfo.getTaskGroup().setTaskInfo(currentTask.taskInfo.getTaskGroup().getCurrentIndex(), newTaskInfo);
                currentTask = new YandexIOTask(this, currentTask.context, newTaskInfo);
            }
        } else {
            if (taskInfoGroups.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < taskInfoGroups.size(); i++) {
                        YandexTaskGroup curGroup = taskInfoGroups.get(i);
                        for (int j = 0; j < curGroup.getTaskCount(); j++) {
                            if (DEBUG) {
                                Log.d("Yandex.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:"
                                        + curGroup.getFilePath());
                            }
                            if (DEBUG) {
                                Log.d("Yandex.java", "taskid:" + curGroup.getTaskInfo(j).getTaskId() + " name:" + curGroup.getTaskInfo(j).getFileName());
                            }
                            if (curGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound) {
                            if (DEBUG) {
                                Log.d("Yandex.java", " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getGroup().getFilePath());
                            }
                            // A new task wrapper is built only to apply the status; it does not
                            // become currentTask and starts nothing.
                            YandexIOTask rightTask = new YandexIOTask(this, curGroup.getContext(), (YandexTaskInfo) curGroup.getCurrentTask());
                            rightTask.setStatus(3, false);
                            break;
                        } else {
                            if (DEBUG) {
                                Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }

            if (!bFound) {
                if (onlyWifiGroups.size() > 0) {
                    if (taskId != null && taskId.length() > 0) {
                        for (int i = 0; i < onlyWifiGroups.size(); i++) {
                            YandexTaskGroup curGroup = onlyWifiGroups.get(i);
                            for (int j = 0; j < curGroup.getTaskCount(); j++) {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount()
                                            + " curGroup.getUuid:" + curGroup.getFilePath());
                                }
                                if (DEBUG) {
                                    Log.d("Yandex.java", "taskid:" + curGroup.getTaskInfo(j).getTaskId() + " name:" + curGroup.getTaskInfo(j).getFileName());
                                }
                                if (curGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if (bFound) {
                                if (DEBUG) {
                                    Log.d("Yandex.java", " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getGroup().getFilePath());
                                }
                                YandexIOTask rightTask = new YandexIOTask(this, curGroup.getContext(), (YandexTaskInfo) curGroup.getCurrentTask());
                                rightTask.setStatus(3, false);
                                break;
                            } else {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
                                }
                            }
                        }
                    }
                }
            }
        }

        if (DEBUG) {
            Log.d("Yandex.java", "----- [pause] end ------");
        }
    }

    /**
     * Resumes by task id. If the id is the current task and it is neither cancelled nor running,
     * the task is resumed and executed at once. Otherwise the group holding the id gets state 4 on
     * its current task, which starts nothing; the group runs when it becomes current.
     */
    @Override
    void deleteFile(String taskId) {
        boolean bFound = false;
        if (DEBUG) {
            Log.d("Yandex.java", "----- [resume] start ------");
            Log.d("Yandex.java", "  taskId = " + taskId);
            if (currentTask != null) {
                Log.d("Yandex.java", "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d("Yandex.java", "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + currentTask.taskInfo.getState());
                Log.d("Yandex.java", "  mCurTask progress = " + currentTask.taskInfo.getTransferred());
            } else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }

        // The Wi-Fi and storage-type checks in executeTask still apply after a resume.
        if (currentTask != null && currentTask.taskInfo.getTaskId().equals(taskId) && !currentTask.isCancelled() && !currentTask.isRunning()) {
            currentTask.resume();
            executeTask(currentTask, true);
        } else {
            if (taskInfoGroups.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < taskInfoGroups.size(); i++) {
                        YandexTaskGroup curGroup = taskInfoGroups.get(i);
                        for (int j = 0; j < curGroup.getTaskCount(); j++) {
                            if (DEBUG) {
                                Log.d("Yandex.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:"
                                        + curGroup.getFilePath());
                            }
                            if (DEBUG) {
                                Log.d("Yandex.java", "taskid:" + curGroup.getTaskInfo(j).getTaskId() + " name:" + curGroup.getTaskInfo(j).getFileName());
                            }
                            if (curGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound) {
                            if (DEBUG) {
                                Log.d("Yandex.java", " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getGroup().getFilePath());
                            }
                            // As in the pause path, the wrapper exists only to set the status on
                            // the group's current task.
                            YandexIOTask rightTask = new YandexIOTask(this, curGroup.getContext(), (YandexTaskInfo) curGroup.getCurrentTask());
                            rightTask.setStatus(4, false);
                            break;
                        } else {
                            if (DEBUG) {
                                Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }

            if (!bFound) {
                if (onlyWifiGroups.size() > 0) {
                    if (taskId != null && taskId.length() > 0) {
                        for (int i = 0; i < onlyWifiGroups.size(); i++) {
                            YandexTaskGroup curGroup = onlyWifiGroups.get(i);
                            for (int j = 0; j < curGroup.getTaskCount(); j++) {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getTaskCount()
                                            + " curGroup.getUuid:" + curGroup.getFilePath());
                                }
                                if (DEBUG) {
                                    Log.d("Yandex.java", "taskid:" + curGroup.getTaskInfo(j).getTaskId() + " name:" + curGroup.getTaskInfo(j).getFileName());
                                }
                                if (curGroup.getTaskInfo(j).getTaskId().equals(taskId)) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if (bFound) {
                                if (DEBUG) {
                                    Log.d("Yandex.java", " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getGroup().getFilePath());
                                }
                                YandexIOTask rightTask = new YandexIOTask(this, curGroup.getContext(), (YandexTaskInfo) curGroup.getCurrentTask());
                                rightTask.setStatus(4, false);
                                break;
                            } else {
                                if (DEBUG) {
                                    Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
                                }
                            }
                        }
                    }
                }
            }
        }

        if (DEBUG) {
            Log.d("Yandex.java", "----- [resume] end ------");
        }
    }

    /**
     * Yandex-specific task record. On top of TaskInfo it adds the parent path used to match child
     * tasks in updateDirectory, the cache flag, and the upload URL saved with progress.
     */
    static final class YandexTaskInfo extends TaskInfo implements Cloneable {
        final Yandex owner;
        String parentPath = null;
        boolean cacheUsed = false;
        String uploadUrl = null;

        /**
         * The type id passed to TaskInfo always comes from the owner's getTypeId.
         */
        public YandexTaskInfo(Yandex yandex, int taskType, TaskGroup taskGroup) {
            super(taskType, yandex.getTypeId(), taskGroup);
            owner = yandex;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Builds the copy with the constructor and then assigns the listed fields one by one. Only
         * those fields carry over, and reference fields such as msgObj, messenger, fileObj and
         * fileObjs point to the same objects as the original. The pause path uses this to put a
         * fresh record into the group.
         */
        @Override
        protected Object clone() {
            YandexTaskInfo taskinfo = new YandexTaskInfo(owner, this.getStorageType(), this.getTaskGroup());
            taskinfo.taskId = this.taskId;
            taskinfo.fileName = this.fileName;
            taskinfo.filePath = this.filePath;
            taskinfo.cacheDir = this.cacheDir;
            taskinfo.dstPath = this.dstPath;
            taskinfo.transferred = this.transferred;
            taskinfo.totalSize = this.totalSize;
            taskinfo.showNotification = this.showNotification;
            taskinfo.srcPath = this.srcPath;
            taskinfo.state = this.state;
            taskinfo.tag = this.tag;
            taskinfo.parentPath = this.parentPath;
            taskinfo.remotePath = this.remotePath;
            taskinfo.cacheUsed = this.cacheUsed;
            taskinfo.msgObj = this.msgObj;
            taskinfo.messenger = this.messenger;
            taskinfo.fileObj = this.fileObj;
            taskinfo.fileObjs = this.fileObjs;
            taskinfo.groupId = this.groupId;
            taskinfo.uploadUrl = this.uploadUrl;
            return taskinfo;
        }
    }
}
