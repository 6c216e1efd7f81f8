/*
 * Runs the download and upload queue for one photo cloud storage service. Request messages are
 * checked and handed to background tasks that list remote media over an HTTP JSON API and expand
 * albums page by page into per-file task entries. Groups and entries are saved in two SQLite
 * tables so unfinished work can be restored. Groups sit in two in-memory lists, one for groups
 * whose status code is 1 (Wi-Fi only) and one for the rest, and one AuCloudIoTask at a time is
 * current. When a task finishes, fails or is cancelled, its group is removed and the first group
 * of a list becomes current. Database methods need bindHandler to have created dbHelper first;
 * until then they do nothing.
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
import android.webkit.MimeTypeMap;

import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.teltario.service.cloudstorage.api.AlbumListing;
import com.teltario.service.cloudstorage.api.ApiResponse;
import com.teltario.service.cloudstorage.api.MediaItem;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.UnFinishTaskObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the CloudBase service hooks for one storage service whose id, from getServiceId, is
 * 8.
 */
public class AuCloud extends CloudBase {

    private static final String TAG = "AuCloud.java";

    /**
     * Wraps every verbose Log.d and Log.w call below; Log.e calls and a few Log.d calls run
     * regardless of it.
     */
    static final boolean DEBUG_LOG = DebugConfig.debugEnabled;

    /**
     * The single entry being transferred. It is replaced whenever a group advances, is removed, or
     * is paused while running, and set to null when both group lists are empty.
     */
    AuCloudIoTask currentTask;
    /**
     * Created lazily by bindHandler. Every database helper here checks it for null and does
     * nothing until it exists.
     */
    private DbProvider dbHelper;
    /**
     * Message ids collected by setPath; this class only appends to the list.
     */
    volatile ArrayList<String> cancelMsgIds = new ArrayList<String>();
    /**
     * Groups whose status code is not 1, kept in arrival order. Index 0 is the group the removal
     * and restart paths start next when this list is preferred.
     */
    ArrayList<CloudFileTask> taskGroups = new ArrayList<CloudFileTask>();
    /**
     * Groups whose status code is 1. executeTask starts their entries only while Wi-Fi is
     * connected.
     */
    ArrayList<CloudFileTask> wifiOnlyGroups = new ArrayList<CloudFileTask>();
    /**
     * A single thread for setup, listing, database initialisation and per-file runnables, so those
     * jobs run one at a time in submission order.
     */
    ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * A single thread shared by the upload, download, copy, move and MD5-check tasks. At most one
     * of them runs at once, and later ones wait behind it.
     */
    private ExecutorService transferExecutor = Executors.newSingleThreadExecutor();
    /**
     * The number of items requested per page by both listing calls.
     */
    private final int pageSize = 100;

    public AuCloud() {
        super(false, false);
    }

    /**
     * Maps a result code to one of three values. Code 2 stays 2; codes 5, 201 and 209 give 0; any
     * other code, negative ones included, gives 1. For example, 404 gives 1.
     */
    int toRemoveState(int code) {
        Log.d(TAG, "isRemovedByErrorCode errorCode:" + code);
        switch (code) {
            case 2:
                return 2;
            case 5:
            case 201:
            case 209:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Reads the access_token member out of a JSON string token. A null or non-String argument,
     * unparsable JSON or a missing member all give null, and both request handlers reject that as
     * an invalid token.
     */
    private String parseAccessToken(Object tokenObj) {
        if(tokenObj == null){
            return null;
        }

        if (!(tokenObj instanceof String)) {
            return null;
        }

        String accessToken = null;
        try {
            JSONObject json = new JSONObject((String) tokenObj);
            accessToken = json.has("access_token") ? (String)json.get("access_token") : null;
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * Collects every item of an album by asking getMediaListInAlbum for successive pages of
     * pageSize items, starting at page 1. The continuation flag is read from the first item of
     * each page, because each item of a page carries the same flag. A null page (any request
     * error) or an empty page ends the loop. A failure part way through returns the items gathered
     * so far, and a failure on page 1 returns an empty list rather than null.
     */
    private ArrayList<FileObj> listChildFiles(String fileId, String token) {
        if(DEBUG_LOG){
            Log.d(TAG, "childList fileID ="+fileId);
        }

        boolean hasNextPage = false;
        int pageNum = 1;
        ArrayList<FileObj> childFileList = new ArrayList<FileObj>();

        do {
            FileObj[] childFiles = getMediaListInAlbum(fileId, token, pageSize, pageNum);
            if (childFiles != null) {
                for (FileObj file : childFiles) {
                    childFileList.add(file);
                }
                if (childFiles.length > 0) {
                    // Example: if the server flags pages 1 and 2 as having a next page and page 3
                    // as not, three requests are made, and pageNum ends at 4.
                    hasNextPage = childFiles[0].hasNextPage();
                }
                else {
                    hasNextPage = false;
                }
            }
            else {
                hasNextPage = false;
            }

            if(DEBUG_LOG){
                Log.d(TAG, "childList hasNextPage ="+hasNextPage+"" + " pageNum:" + pageNum);
            }
            pageNum++;
        } while (hasNextPage);

        return childFileList;
    }

    /**
     * Turns listed items into download entries, depth first. Each item is appended to expandFiles;
     * if it is a directory, its album contents are listed and appended straight after it, with
     * path extended by its name. The same list is filled in place and returned. An item whose name
     * would leave path is skipped, together with anything below it. A null or empty list only logs
     * and adds nothing.
     */
    private ArrayList<AuCloudTaskInfo> expandFileList(String token, ArrayList<FileObj> files, ArrayList<AuCloudTaskInfo> expandFiles, String path, CloudFileTask newFileGroup) {
        if(DEBUG_LOG){
            Log.d(TAG, "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        }

        if ((files != null) && (files.size() > 0)) {
            if(DEBUG_LOG){
                Log.d(TAG, "files.size():" + files.size());
            }

            for (FileObj fileInfo : files) {
                // Example: path "Photos" and name "a.jpg" give "Photos/a.jpg". A name of "../x"
                // gives a path that isInsideFolder rejects.
                String absolutePath = path + "/" + fileInfo.getFileName();
                if (!isInsideFolder(path, absolutePath)) {
                    Log.e(TAG, "expandFileList, destination outside target folder, skip: " + fileInfo.getFileName());
                    continue;
                }
                if(DEBUG_LOG) {
                    Log.d(TAG, "fileInfo.getLastModified()=" + fileInfo.getLastModified());
                    Log.d(TAG, "fileInfo.getFileName()=" + fileInfo.getFileName());
                    Log.d(TAG, "fileInfo.getFileId()=" + fileInfo.getFileId());
                    Log.d(TAG, "destPath=" + absolutePath);
                    Log.d(TAG, "fileInfo.getIsDirectory()"+ fileInfo.getIsDirectory());
                    Log.d(TAG, "fileInfo.getFileSize()=" + fileInfo.getFileSize());
                }

                // Storage type 0 marks a download; executeTask and onStorageRemoved branch on this
                // value.
                final AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(this, 0, newFileGroup);
                // The source path field carries the remote last-modified time in milliseconds, as
                // text. executeDownloadTask passes it, along with the file id, to the cache
                // lookup.
                taskInfo.setSrcPath("" + fileInfo.getLastModified());
                taskInfo.setFileName(fileInfo.getFileName());
                taskInfo.setRemotePath(fileInfo.getFileId());
                taskInfo.setDstPath(absolutePath);
                // The show-notification flag holds whether the item is a directory.
                // executeDownloadTask, readTasksFromDb and writeTasksToDb all read and store it
                // that way.
                taskInfo.setShowNotification(fileInfo.getIsDirectory());
                taskInfo.setFilePath(fileInfo.getFileId()); // for auone cloud, set file path to file id
                taskInfo.setTotalSize((long) fileInfo.getFileSize());

                expandFiles.add(taskInfo);
                // Recursion depth follows directory nesting, and each level issues at least one
                // listing request.
                if (fileInfo.getIsDirectory()) {
                    ArrayList<FileObj> childFiles = listChildFiles(fileInfo.getFileId(), token);
                    expandFileList(token, childFiles, expandFiles, absolutePath, newFileGroup);
                }
            }
        } else {
            Log.e(TAG, "files == null || && files.size() = 0");
        }

        return expandFiles;
    }

    /**
     * True only when childPath resolves strictly below folder. Both are paths under the download
     * folder ("" is its top), so both are canonicalised under one anchor: ".." in a file name
     * cannot move the result out of folder.
     */
    private boolean isInsideFolder(String folder, String childPath) {
        try {
            File anchor = new File(File.separator + "download");
            // Example: folder "x" and child "x/../../y" canonicalise to "/download/x" and
            // "/download/y", so the result is false.
            String base = new File(anchor, folder).getCanonicalPath();
            String child = new File(anchor, childPath).getCanonicalPath();
            // The trailing separator stops a sibling such as "/download/ab" from passing as inside
            // "/download/a".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The length check rejects a child that canonicalises back to the folder itself, such
            // as an empty name or ".".
            return child.startsWith(prefix) && child.length() > prefix.length();
        } catch (IOException e) {
            Log.e(TAG, "isInsideFolder IOException:" + e.toString());
            return false;
        }
    }

    /**
     * Rewrites the stored destination of one task row, matched by task id. Nothing happens before
     * dbHelper exists, and a missing row is only logged.
     */
    void updateTaskDstPath(AuCloudTaskInfo taskInfo, String dstPath) {
        if (dbHelper != null) {
            final String whereClause = "(task_id = ?)";
            final String[] whereArgs = new String[] { taskInfo.getTaskId() };
            final ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int lines = dbHelper.update2("aucloud_resume_table", values, whereClause, whereArgs);
            if(lines == 0) {
                Log.e(TAG, "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Starts one upload after three checks. The file's MIME type must be uploadable, the local
     * file must exist and be at least as long as the bytes already sent, and its storage must
     * still be mounted. If any check fails, the whole group ends through
     * removeGroupAndStartNewOne, so later files of that group are not tried.
     */
    void executeUploadTask(final AuCloudIoTask task) {
        // The MIME type comes only from the extension in the file path, not from the file's
        // content.
        final String mimeType = getMimeType(task.taskInfo.getFilePath());
        if(!isUploadableMimeType(mimeType)) {
            Log.e(TAG, "executeUploadTask, The specified extension or file format cannot be uploaded!");
            // An unsupported type is reported as retry count 5 with status 6 and a text tag. A
            // missing or shortened file uses retry count 104 instead.
            task.taskInfo.setRetryCount(5);
            task.taskInfo.setTag("The specified extension or file format cannot be uploaded!");
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getTask());
        } else {
            final File file = new File(task.taskInfo.getFilePath());
            final String desPath = task.taskInfo.getDstPath();
            Log.d(TAG, "executeUploadTask desPath:"+desPath+" getSrcPath:"+task.taskInfo.getFilePath()+",fileName:"+task.taskInfo.getFileName());
            // A file shorter than the transferred count cannot resume from that offset. For
            // example, 1000 bytes on disk with 4096 recorded as sent fails here.
            if (file == null || !file.exists()  || file.length() < task.taskInfo.transferred) {
                Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
                Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
                Log.e(TAG, "  status = " + task.taskInfo.getState());
                Log.e(TAG, "  desPath= " + desPath);
                Log.e(TAG, "  file.exists() = " + file.exists());
                Log.e(TAG, "----- [executeUploadTask] checkerror end ------");

                task.taskInfo.setRetryCount(104);
                task.setStatus(6, true);
                removeGroupAndStartNewOne(task.getTask());
            } else {
                if (isExternalSdcardRemoved(task.context, task.taskInfo.getFilePath())) {
                    Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
                    // Status 2 is dispatched directly rather than through setStatus, and then the
                    // group is dropped.
                    dispatchStatus(task.taskInfo, 2);
                    removeGroupAndStartNewOne(task.getTask());
                } else {
                    // Status 1 is set before the transfer is queued on the transfer thread, and
                    // the returned handle is kept on the task.
                    task.setStatus(1, true);
                    task.uploadOperation = new UploadTask(this, task).executeOnExecutor(transferExecutor);
                }
            }
        }
    }

    /**
     * Saves the task's in-memory state to its row. The value written is taskInfo.state; newStatus
     * appears only in the failure log, so the info must already hold the new state.
     */
    void updateTaskStatus(AuCloudIoTask task, int newStatus) {
        if (dbHelper != null) {

            final String whereClause = "(task_id = ?)";
            final String[] whereArgs = new String[] { task.taskInfo.getTaskId() };
            final ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.state);

            if(DEBUG_LOG){
                Log.d(TAG, "updateTaskStatus task.taskInfo.status:"+task.taskInfo.state);
            }
            // Only for states 6 and 3 are the transferred byte count and the temp path also saved.
            // These are the values readTasksFromDb restores at indices 14 and 15.
            if ( (task.taskInfo.state == 6) || (task.taskInfo.state == 3) ) {
                if(DEBUG_LOG){
                    Log.d(TAG, "updateTaskStatus task.taskInfo.progress:"+task.taskInfo.transferred);
                }
                values.put("task_progress", task.taskInfo.transferred);
                values.put("task_upload_url", task.taskInfo.tempPath);
            }

            int lines = dbHelper.update2("aucloud_resume_table", values, whereClause, whereArgs);
            if(lines == 0) {
                Log.e(TAG, "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * True when accountName is null or empty, when no account of this type is registered, or when
     * the name is not among them. It is false only for an exact, case-sensitive match.
     */
    final boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName != null && accountName.length() != 0) {
            String[] aucloudAccountList = TokenHelper.getInstance(context).getAccountNames("com.teltario.account.aucloud");
            boolean isOnline = false;
            if (aucloudAccountList != null && aucloudAccountList.length != 0) {
                if(DEBUG_LOG){
                    Log.d(TAG, "isLoginAccountRemoved aucloudAccountList");
                }
                for (int j = 0; j < aucloudAccountList.length; j++) {
                    if (accountName.equals(aucloudAccountList[j]))
                        isOnline = true;
                }
                if (!isOnline) {
                    return true;
                }
            } else {
                if(DEBUG_LOG){
                    Log.d(TAG, "isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
                }
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Returns "" when the path has no dot. Otherwise it returns what MimeTypeMap gives for the
     * lowercased text after the last dot, which is null for an unknown extension. Example:
     * "/sdcard/DCIM/a.JPG" gives extension "jpg" and type "image/jpeg".
     */
    private String getMimeType(String filePath) {
        String type = "";
        String extension = null;
        int lastPointIndex = filePath.lastIndexOf('.');
        if (lastPointIndex >= 0) {
            extension = filePath.substring(lastPointIndex + 1).toLowerCase();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            type = mimeTypeMap.getMimeTypeFromExtension(extension);
            if(DEBUG_LOG){
                Log.d(TAG,"getMimeType extension:"+extension+", mimeType:"+type);
            }
        }
        return type;
    }

    /**
     * Accepts exactly six MIME types. Null and "" both give false, because each constant is on the
     * left of equals.
     */
    private boolean isUploadableMimeType(String mimeType) {
        if ("image/jpeg".equals(mimeType)) {
            return true;
        } else if ("video/3gpp".equals(mimeType)) {
            return true;
        } else if ("video/mp4".equals(mimeType)) {
            return true;
        } else if ("video/webm".equals(mimeType)) {
            return true;
        } else if ("application/octet-stream".equals(mimeType)) {
            return true;
        } else if ("video/quicktime".equals(mimeType)) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds all saved groups and their entries from the two tables. Column indices 0 to 7 must
     * stay in the order of DbColumns.aucloudGroupColumns. Rows with no uuid or token, and groups
     * that load no entries, are collected and deleted after the cursor is closed, together with
     * their task rows when the uuid is non-empty. Returns the usable groups in query order, or an
     * empty list when dbHelper is null.
     */
    ArrayList<CloudFileTask> readTaskGroupsFromDb(Context context) {
        ArrayList<CloudFileTask> newGroups = new ArrayList<CloudFileTask>();

        if (dbHelper != null) {
            Cursor cursor = dbHelper.query2("aucloud_task_group_table", DbColumns.aucloudGroupColumns, null, null, null, null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUuid = new ArrayList<String>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String groupUuid = cursor.getString(1);
                    String groupToken = cursor.getString(2);
                    long fileSize = cursor.getLong(3);
                    String appName = cursor.getString(4);
                    int appType = cursor.getInt(5);
                    int netType = cursor.getInt(6);
                    String loginName = cursor.getString(7);

                    // Both uuid and token are required. The uuid keys the group's task rows, and
                    // the token goes into the CloudFileTask constructor.
                    if (groupUuid == null || groupUuid.length() == 0 || groupToken == null || groupToken.length() == 0) {
                        Log.e(TAG, "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidGroupsUuid.add(groupUuid);
                        continue;
                    }

                    // The saved fields go back through setters whose names differ from their
                    // meaning here: app name into setId, app type into setErrorCode, network type
                    // into setStatusCode and account name into setRemotePath. writeGroupToDb reads
                    // them back through the matching getters.
                    final CloudFileTask newGroup = new CloudFileTask(this, context, groupUuid, groupToken);
                    newGroup.setTotalSize(fileSize);
                    newGroup.setId(appName);
                    newGroup.setErrorCode(appType);
                    newGroup.setStatusCode(netType);
                    newGroup.setRemotePath(loginName);

                    // Loading may reset the group (a row in state 2 does this), and the group is
                    // kept only if getTaskCount is still above zero afterwards.
                    readTasksFromDb(newGroup);
                    if (newGroup.getTaskCount() > 0) {
                        newGroups.add(newGroup);
                    } else {
                        invalidGroups.add(id);
                        invalidGroupsUuid.add(groupUuid);
                        Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        continue;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            if(DEBUG_LOG){
                Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            }
            // The two invalid lists are filled together, so index i in each refers to the same
            // row.
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidGroupsUuid.get(i);
                    if(DEBUG_LOG){
                        Log.d(TAG, "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    }
                    removeGroupFromDbById(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTasksByGroupId(uuid);
                    }
                }
            }
        }
        return newGroups;
    }

    /**
     * Inserts or updates the group row keyed by its uuid (getFilePath); the lookup query decides
     * which. The columns mirror readTaskGroupsFromDb: getFileId is the token, getId the app name,
     * getErrorCode the app type, getStatusCode the network type and getRemotePath the account
     * name.
     */
    void writeGroupToDb(CloudFileTask newGroup) {
        if(DEBUG_LOG){
            Log.d(TAG, "---- writeGroupToDB() start ----");
        }
        if (dbHelper != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = new String[] { newGroup.getFilePath() };
            Cursor cursor = dbHelper.query2("aucloud_task_group_table", DbColumns.aucloudGroupColumns, whereClause, whereArgs,null, null, null);
            boolean found = false;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    found = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            final ContentValues newValues = new ContentValues();
            newValues.put("group_uuid", newGroup.getFilePath());
            newValues.put("group_token", newGroup.getFileId());
            newValues.put("group_file_size", newGroup.getSize(false));
            newValues.put("group_app_name", newGroup.getId());
            newValues.put("group_app_type", newGroup.getErrorCode());
            newValues.put("group_net_type", newGroup.getStatusCode());
            newValues.put("group_account_name", newGroup.getRemotePath());

            if(DEBUG_LOG){
                Log.d(TAG, "  group.getId()    =" + newGroup.getFilePath());
                Log.d(TAG, "  group.getTotalFileSize(false) =" + newGroup.getSize(false));
                Log.d(TAG, "  group.getAppName() =" + newGroup.getId());
                Log.d(TAG, "  group.getAppType() =" + newGroup.getErrorCode());
                Log.d(TAG, "  group.getNetType() =" + newGroup.getStatusCode());
            }

            if (!found) {
                // An insert counts as failed when the returned id is negative, and an update when
                // zero rows changed. Either failure is logged and returns before the end log.
                long ret = dbHelper.insert2("aucloud_task_group_table", newValues);
                if (ret < 0) {
                    Log.e(TAG, "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                long ret = dbHelper.update2("aucloud_task_group_table", newValues, whereClause, whereArgs);
                if (ret == 0) {
                    Log.e(TAG, "writeGroupToDB, update db fail");
                    return;
                }
            }

        }
        if(DEBUG_LOG){
            Log.d(TAG, "---- writeGroupToDB() end ----");
        }
    }

    /**
     * Loads every task row whose group uuid equals the group's, building AuCloudTaskInfo objects
     * in cursor order. Indices 1 to 15 (12 is not read) must match DbColumns.aucloudResumeColumns.
     * Nothing happens for a null group, an empty uuid, or before dbHelper exists.
     */
    private void readTasksFromDb(CloudFileTask newGroup) {
        if (dbHelper != null && newGroup != null && newGroup.getFilePath() != null && newGroup.getFilePath().length() > 0) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = new String[] { newGroup.getFilePath() };
            Cursor cursor = dbHelper.query2("aucloud_resume_table", DbColumns.aucloudResumeColumns, whereClause, whereArgs, null, null, null);
            if (cursor != null) {
                int selStartIndex = 0;
                long size = 0;
                while (cursor.moveToNext()) {
                    // Column 3 is the storage type: 0 for a download and 1 for an upload, as
                    // executeTask reads it.
                    int storeType = cursor.getInt(3);
                    final AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(this, storeType, newGroup);
                    taskInfo.taskId = cursor.getString(1);
                    taskInfo.state = cursor.getInt(2);
                    // The directory column is stored as 0 or 1 and restored as the
                    // show-notification flag.
                    taskInfo.showNotification = (cursor.getInt(4) == 0 ? false : true);
                    taskInfo.filePath = cursor.getString(5);
                    taskInfo.cacheDir = cursor.getString(6);
                    taskInfo.parentPath = cursor.getString(7);
                    taskInfo.dstPath = cursor.getString(8);
                    taskInfo.totalSize = cursor.getLong(9);
                    taskInfo.fileName = cursor.getString(10);
                    taskInfo.remotePath = cursor.getString(11);
                    taskInfo.groupId = cursor.getString(13);
                    taskInfo.transferred = cursor.getLong(14);
                    taskInfo.tempPath = cursor.getString(15);

                    if(DEBUG_LOG){
                        Log.d(TAG, "----- [readTaskFromDB]  start ------");
                        Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                        Log.d(TAG, "  status = " + taskInfo.getState());
                        Log.d(TAG, "----- [readTaskFromDB]  end ------");
                    }

                    // Any row in state 2 discards the whole group. The group is reset, the cursor
                    // is closed and loading stops, even if later rows are unfinished.
                    if (taskInfo.state == 2) {
                        if(DEBUG_LOG){
                            Log.w(TAG, "group is canceled");
                        }
                        newGroup.reset();
                        cursor.close();
                        return;
                    }

                    // Rows in state 5 count as done. Each one moves the starting index on by one
                    // and, if it is not a directory, adds its size to the bytes done. Example:
                    // rows in states 5, 5 and 1, with the two done files sized 10 and 20, give
                    // index 2 and 30 bytes done. The index points at the first unfinished entry
                    // only when done rows come first in cursor order.
                    if (taskInfo.state == 5) {
                        selStartIndex++;
                        if (!taskInfo.isShowNotification()) {
                            size += taskInfo.getTotalSize();
                        }
                    }
                    newGroup.addTaskInfo(taskInfo);
                }
                if (newGroup.getTaskCount() > 0) {
                    newGroup.setCurrentIndex(selStartIndex);
                    newGroup.setBytesDone(size);
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "readTaskFromDB(), progressIndex="
                            + newGroup.getCurrentIndex() + " ProgressSize=" + newGroup.getBytesDone() );
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the group row with this uuid. Its task rows stay; removeTasksByGroupId deletes
     * those.
     */
    final void removeGroupFromDbByUuid(String uuid) {
        if(DEBUG_LOG){
            Log.d(TAG, "removeGroupFomeDbByUUID for " + uuid);
        }
        if (dbHelper != null) {
            String whereClause = "group_uuid = ?";
            String[] whereArgs = new String[] { uuid };
            int lines = dbHelper.delete2("aucloud_task_group_table", "(" + whereClause + ")", whereArgs);
            if(DEBUG_LOG){
                Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }

    /**
     * Deletes every task row of one group, matched by the group's uuid.
     */
    final void removeTasksByGroupId(String groupUuid) {
        if(DEBUG_LOG){
            Log.d(TAG, "removeTaskByGroupId for " + groupUuid);
        }
        if (dbHelper != null) {
            String whereClause = "task_group_uuid = ?";
            String[] whereArgs = new String[] { groupUuid };
            int lines = dbHelper.delete2("aucloud_resume_table", "(" + whereClause + ")", whereArgs);
            if(DEBUG_LOG){
                Log.d(TAG, "removeTaskByGroupId lines = " + lines);
            }
        }
    }

    /**
     * Deletes a group row by its integer _id. readTaskGroupsFromDb uses this for rows whose uuid
     * may be missing.
     */
    private void removeGroupFromDbById(int id) {
        if(DEBUG_LOG){
            Log.d(TAG, "removeGroupFomeDbByID for " + id);
        }
        if (dbHelper != null) {
            String whereClause = "_id = ?";
            String[] whereArgs = new String[] { "" + id };
            int lines = dbHelper.delete2("aucloud_task_group_table", "(" + whereClause + ")", whereArgs);
            if(DEBUG_LOG){
                Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
            }
        }
    }

    /**
     * Inserts one row per entry of the group through a single writable database handle. The group
     * uuid comes from the group and the message id from groupId. The first failed insert stops the
     * loop, leaving the earlier rows written.
     */
    void writeTasksToDb(CloudFileTask newGroup) {
        if (dbHelper != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null) {
                for (int i = 0; i < newGroup.getTaskCount(); i++) {
                    AuCloudTaskInfo taskInfo = (AuCloudTaskInfo)newGroup.getTaskInfo(i);
                    ContentValues values = new ContentValues();
                    values.put("task_id", taskInfo.taskId);
                    values.put("task_state", taskInfo.state);
                    values.put("task_type", taskInfo.storageType);
                    // The show-notification flag is stored under directory as 1 or 0, and
                    // readTasksFromDb reads it back at index 4.
                    values.put("directory", (taskInfo.showNotification ? 1 : 0));
                    values.put("file_scr_path", taskInfo.filePath);
                    values.put("file_tmp_path", taskInfo.cacheDir);
                    values.put("file_parent_path", taskInfo.parentPath);
                    values.put("file_size", taskInfo.totalSize);
                    values.put("file_name", taskInfo.fileName);
                    values.put("file_id", taskInfo.remotePath);
                    values.put("task_group_uuid", taskInfo.getTaskGroup().getFilePath());
                    values.put("task_msg_id", taskInfo.groupId);
                    values.put("task_progress", taskInfo.transferred);
                    values.put("task_upload_url", taskInfo.tempPath);
                    values.put("file_dst_path", taskInfo.dstPath);

                    long ret = dbHelper.insert3(db, "aucloud_resume_table", values);
                    if (ret < 0) {
                        Log.e(TAG, "insert db fail");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs one download entry. An empty destination fails the group with retry count 104 and
     * status 6, and a removed storage card cancels it with status 2. Otherwise the parent folder
     * is created. A directory entry is finished at once and the group advances; a file entry is
     * served from the local cache when possible, or downloaded.
     */
    void executeDownloadTask(final AuCloudIoTask task, final MsgObj msgObj) {
        final String desPath = task.taskInfo.getDstPath();
        if(DEBUG_LOG){
            Log.d(TAG, "executeDownLoadTask DstPath : " + desPath);
        }
        if(DEBUG_LOG){
            Log.d(TAG, "executeDownLoadTask srcpath : " + task.taskInfo.filePath);
        }
        if (desPath == null || desPath.length() == 0) {
            task.taskInfo.setRetryCount(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getTask());
            return;
        }

        if (isExternalSdcardRemoved(task.context, desPath)) {
            Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
            dispatchStatus(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getTask());
        } else {
            File file = new File(desPath);
            String path = file.getParent();
            File pfile = new File(path);
            // Missing parent folders are created before either branch, so a directory entry and a
            // file entry both find their parent present.
            if (!pfile.exists()) {
                pfile.mkdirs();
            }

            // The show-notification flag marks a directory. The directory is created locally,
            // marked with status 5, and restartTask moves straight to the next entry with no
            // network work.
            if (task.taskInfo.showNotification) {
                if(DEBUG_LOG){
                    Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getState());
                    Log.d(TAG, "  file.exists() = " + file.exists());
                    Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }
                if (!file.exists()) {
                    file.mkdir();
                }
                task.setStatus(5, true);
                restartTask(task);
            } else {
                if(DEBUG_LOG){
                    Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getState());
                    Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }

                // Status 1 is set first. A task that is cancelled or paused by then stops here,
                // before any cache lookup or transfer.
                task.setStatus(1, true);
                if (task.isCancelled() || task.isPaused()) {
                    return;
                }
                // The cache is looked up by file id (remote path), by the last-modified text kept
                // in srcPath, and by getId.
                CacheData cacheData = DownloadUploadCache.getInstance().getCacheFilePath(
                        task.taskInfo.getRemotePath(),
                        task.taskInfo.getSrcPath(),
                        task.taskInfo.getId());
                if (cacheData == null) {
                    Log.d(TAG, "cacheData == null, begin to download");
                    executeDownloadFile(task, msgObj);
                } else {
                    if(DEBUG_LOG){
                        Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath start ------");
                        Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                        Log.d(TAG, "  status = " + task.taskInfo.getState());
                        Log.d(TAG, "  cachePath = " + cacheData.cachePath);
                        Log.d(TAG, "  time = " + task.taskInfo.getSrcPath());
                        Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath end ------");
                    }

                    // A cache hit larger than 20971520 bytes (20 × 1024 × 1024) goes to
                    // Md5VerifyTask instead of a plain copy. Example: a 30 MB file takes that
                    // path. A 5 MB file is copied from the cache path if that file still exists,
                    // and is downloaded otherwise.
                    if (task.taskInfo.totalSize > 20971520L) {
                        executeCacheTask(task, msgObj, cacheData);
                    } else {
                        if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath)).exists()) {
                            // The directory flag is set to true just before a cache copy.
                            // downloadFile clears it on the clone it makes when it pauses a
                            // running task.
                            task.taskInfo.directory = true;
                            executeLocalCopy(task, cacheData.cachePath);
                        } else {
                            executeDownloadFile(task, msgObj);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the download folder exists or can be made, and can be written.
     */
    boolean ensureDownloadDir(String path) {
        // A path that exists as a regular file fails both isDirectory and mkdirs, so the result is
        // false.
        File dir = new File(path);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Queues an MD5 check of the cached copy on the transfer thread, and keeps its handle as the
     * task's other operation.
     */
    private void executeCacheTask(AuCloudIoTask task, MsgObj msgObj, CacheData cacheData) {
        task.otherOperation = new Md5VerifyTask(this, cacheData, task, msgObj).executeOnExecutor(transferExecutor);
    }

    /**
     * Queues a move of sourcefile to targetFile on the transfer thread. The handle is not stored
     * in any of the task's operation fields.
     */
    void copyFileInBackground(AuCloudIoTask task, File sourcefile, File targetFile) {
        final AuCloudMoveTask task2 = new AuCloudMoveTask(this, task, sourcefile);
        task2.executeOnExecutor(transferExecutor, targetFile);
    }

    /**
     * Passes a newly known id down to the children of the task's entry. Every later entry in the
     * group whose parent path equals this entry's file path gets dstPath as both its destination
     * and its remote path, and a TaskFileRunnable for it is queued on the task executor. Only
     * entries after the group's current index are scanned. Example: current index 3 in a group of
     * 10 checks indices 4 to 9.
     */
    void updateDirectory(final AuCloudIoTask task, String dstPath) {
        if(DEBUG_LOG) {
            Log.d(TAG, "updateDirectory fileId:" + dstPath + " task.taskInfo.getSrcPath():" + task.taskInfo.getFilePath());
        }
        int startIndex = task.taskInfo.getTaskGroup().getCurrentIndex();
        for (int i = (startIndex + 1); i < task.getTask().getTaskCount(); i++) {
            AuCloudTaskInfo taskInfo = (AuCloudTaskInfo)task.getTask().getTaskInfo(i);
            if(DEBUG_LOG) {
                Log.d(TAG, "item.taskInfo.getParentPath():" + taskInfo.getParentPath() + " getFileName:"+taskInfo.getFileName());
            }
            if (taskInfo.getParentPath().equals(task.taskInfo.getFilePath())) {
                if(DEBUG_LOG) {
                    Log.d(TAG, "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                }
                taskInfo.setDstPath(dstPath); // for auone cloud, set file id to dstPath!
                taskInfo.setRemotePath(dstPath);
                taskExecutor.execute(new TaskFileRunnable(this, taskInfo, dstPath));
            }
        }
    }

    /**
     * Downloads into the path held in cacheDir; the cancel paths in this class delete that same
     * file.
     */
    private void executeDownloadFile(AuCloudIoTask task, MsgObj msgObj) {
        final File restoreFile = new File(task.taskInfo.getCacheDir());
        if(DEBUG_LOG){
            Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d(TAG, "  size = " + task.taskInfo.getTotalSize());
            Log.d(TAG, "  status = " + task.taskInfo.getState());
            Log.d(TAG, "  constTmpFile = " + restoreFile.getAbsolutePath());
            Log.d(TAG, "  task.taskInfo.getProgress() = " + task.taskInfo.getTransferred());
            Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d(TAG, "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new DownloadTask2(this, task, restoreFile).executeOnExecutor(transferExecutor);
    }

    /**
     * Queues a copy from the cache path on the transfer thread, and keeps its handle as the task's
     * extra operation.
     */
    private void executeLocalCopy(AuCloudIoTask task, String cachePath) {
        task.extraOperation = new AuCloudCopyTask(this, cachePath, task).executeOnExecutor(transferExecutor);
    }

    /**
     * Chooses the work by storage type: 1 uploads, 0 downloads, and any other value does nothing.
     * A group with status code 1 starts only while Wi-Fi is connected. Otherwise the task stays
     * current but idle, nothing is queued for later, and a toast is shown only when retry is true.
     */
    void executeTask(AuCloudIoTask task, boolean retry) {
        if(DEBUG_LOG){
            Log.d(TAG, "----- [executeTask] start ------");
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getState());
            Log.d(TAG, "  TaskType = " + task.taskInfo.getStorageType());
            Log.d(TAG, "  netType = " + task.getTask().getStatusCode());
            Log.d(TAG, "----- [executeTask] end ------");
        }

        if (task.taskInfo.getStorageType() == 1) {
            if (task.getTask().getStatusCode() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeUploadTask(task);
                } else {
                    if (retry) {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    }
                }
            } else {
                executeUploadTask(task);
            }
        } else if (task.taskInfo.getStorageType() == 0) {
            if (task.getTask().getStatusCode() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeDownloadTask(task, null);
                } else {
                    if (retry) {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();
                    }
                }
            } else {
                executeDownloadTask(task, null);
            }
        }
    }

    /**
     * Drops a group from the list its status code selects, queues ResetTaskRunnable2 for it, and
     * makes the first group of a list current. The current task is cancelled only when it belongs
     * to this group and the group's current entry reports finished. The next group comes from the
     * list of the same kind first, then from the other list, and it starts unless paused. With
     * both lists empty, currentTask becomes null.
     */
    private void removeGroupAndStartNewOne(CloudFileTask group) {
        if(DEBUG_LOG){
            Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
            Log.d(TAG, "  group.getId() = " + group.getFilePath());
            Log.d(TAG, "  group.getNetType() = " + group.getStatusCode());
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        }

        if (group.getStatusCode() == 1) {
            wifiOnlyGroups.remove(group);
        } else {
            taskGroups.remove(group);
        }

        // The reset runs later on the task executor, after any work already queued there.
        taskExecutor.execute(new ResetTaskRunnable2(this, group));

        if(DEBUG_LOG){
            Log.d(TAG, "group.currentTask().isError():"+group.getCurrentTask().isFinished());
        }
        if (currentTask != null && currentTask.getTask().getFilePath().equals(group.getFilePath())
                && group.getCurrentTask().isFinished()) {
            if(DEBUG_LOG){
                Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
            }
            currentTask.cancel();
        }
        if(DEBUG_LOG){
            Log.d(TAG, "mTaskInfoGroupsList.size()=" + taskGroups.size() + ", mOnlyWifiGroupsList.size()=" + wifiOnlyGroups.size());
        }

        // Example: with one normal and two Wi-Fi-only groups left, removing a Wi-Fi-only group
        // makes the first remaining Wi-Fi-only group current. Removing a normal group in the same
        // state makes the normal group current.
        if (group.getStatusCode() == 1) {
            if (wifiOnlyGroups.size() > 0) {
                CloudFileTask curListGroup = wifiOnlyGroups.get(0);
                // A fresh AuCloudIoTask wraps the group's current entry; the previous currentTask
                // object is not reused.
                currentTask = new AuCloudIoTask(this, curListGroup.getContext(), (AuCloudTaskInfo) curListGroup.getCurrentTask());
                if(DEBUG_LOG){
                    Log.d(TAG, "mOnlyWifiGroupsList task file name = " + currentTask.taskInfo.getFileName());
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());
                }
                if (!currentTask.isPaused()) {
                    executeTask(currentTask, true);
                }

            } else if (taskGroups.size() > 0) {
                CloudFileTask curListGroup = taskGroups.get(0);
                currentTask = new AuCloudIoTask(this, curListGroup.getContext(), (AuCloudTaskInfo) curListGroup.getCurrentTask());
                if(DEBUG_LOG){
                    Log.d(TAG, "  task file name = " + currentTask.taskInfo.getFileName());
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());
                }
                if (!currentTask.isPaused()) {
                    executeTask(currentTask, true);
                }
            } else {
                currentTask = null;
            }
        } else {
            if (taskGroups.size() > 0) {
                CloudFileTask curListGroup = taskGroups.get(0);
                currentTask = new AuCloudIoTask(this, curListGroup.getContext(), (AuCloudTaskInfo) curListGroup.getCurrentTask());
                if(DEBUG_LOG){
                    Log.d(TAG, "  task file name = " + currentTask.taskInfo.getFileName());
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());
                }
                if (!currentTask.isPaused()) {
                    executeTask(currentTask, true);
                }
            } else if (wifiOnlyGroups.size() > 0) {
                CloudFileTask curListGroup = wifiOnlyGroups.get(0);
                currentTask = new AuCloudIoTask(this, curListGroup.getContext(),(AuCloudTaskInfo) curListGroup.getCurrentTask());
                if(DEBUG_LOG){
                    Log.d(TAG, "mOnlyWifiGroupsList task file name = " + currentTask.taskInfo.getFileName());
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());
                }
                if (!currentTask.isPaused()) {
                    executeTask(currentTask, true);
                }
            } else {
                currentTask = null;
            }
        }

        if(DEBUG_LOG){
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * Drops a group from its list and queues ResetTaskRunnable for it, without touching
     * currentTask or starting anything. The callers in this class that remove the running group
     * cancel it and choose the next one themselves.
     */
    void removeGroup(CloudFileTask group) {
        if(DEBUG_LOG){
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "before mTaskInfoGroupsList.size() = " + taskGroups.size() + ", mOnlyWifiGroupsList.size() = " + wifiOnlyGroups.size());
            Log.d(TAG, "  group.getId() = " + group.getFilePath() +", group.getNetType():" + group.getStatusCode());
        }

        if (group.getStatusCode() == 1) {
            wifiOnlyGroups.remove(group);
        } else {
            taskGroups.remove(group);
        }

        taskExecutor.execute(new ResetTaskRunnable(this, group));

        if(DEBUG_LOG){
            Log.d(TAG, "after mTaskInfoGroupsList.size() = " + taskGroups.size() + ", mOnlyWifiGroupsList.size() = " + wifiOnlyGroups.size());
            Log.d(TAG, "----- [removeGroup] end ------");
        }
    }

    /**
     * Appends restored groups to the two lists by status code, keeping their order. Existing
     * entries are kept, so a second call with the same groups adds them twice.
     */
    void distributeGroups(ArrayList<CloudFileTask> groups) {
        for (int i = 0; i < groups.size(); i++) {
            CloudFileTask curGroup = groups.get(i);
            if (curGroup.getStatusCode() == 1) {
                wifiOnlyGroups.add(curGroup);
            } else {
                taskGroups.add(curGroup);
            }
        }
    }

    /**
     * A linear search using equals; an empty array gives false.
     */
    private boolean containsString(String[] array, String target) {
        boolean contains = false;
        for (int j = 0; j < array.length; j++) {
            if (target.equals(array[j])) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Copies sourceFile to targetFile, dropping its last headerLength bytes, and then deletes the
     * source. Returns true once the copy is flushed, whether or not the delete succeeds, and false
     * on any exception.
     */
    boolean copyAuCloudFile(File sourceFile, File targetFile) {
        boolean isSuccess = false;
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuf = null;
        // the trailing multipart boundary is cut off the copied file
        String MULTIPART_BOUNDARY = "__boundary_au_smart_cloud__";
        // headerLength is 2×2 + 27 + 2×2 = 35 bytes: two "--" and two CRLF around the 27-character
        // boundary.
        int headerLength = 2*"--".length() + MULTIPART_BOUNDARY.length() + 2*"\r\n".length() ;
        try {
            long len = sourceFile.length();
            if (DEBUG_LOG) {
                Log.d(TAG, "copyAuCloudFile len:"+len+" targetFile.len:"+targetFile.length());
            }
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
            outBuf = new BufferedOutputStream(new FileOutputStream(targetFile));

            byte[] buff = new byte[8192];
            long currentSize = 0;
            int len5 = 0;
            while ( (len5 = inBuff.read(buff)) != -1 ) {
                currentSize += len5;
                // Once the running total comes within headerLength of the end, only the part of
                // the chunk before the cut is written. Example: a 10000-byte source read as 8192
                // and then 1808 bytes writes 8192, then 1808 − 35 = 1773, for 9965. A source of
                // 8200 read as 8192 and then 8 loses 27 from the first chunk; the second has diff
                // capped at 8 and writes nothing, for 8165. A source of 35 bytes or fewer yields
                // an empty target.
                if (currentSize + headerLength > len) {
                    int diff = (int)((currentSize + headerLength - len));
                    if (diff > len5) {
                        diff = len5;
                    }
                    if (DEBUG_LOG) {
                        Log.d(TAG, "copyAuCloudFile diff:"+diff);
                    }
                    outBuf.write(buff, 0, len5 - diff);
                } else {
                    outBuf.write(buff, 0, len5);
                }
            }
            outBuf.flush();
            if (DEBUG_LOG) {
                Log.d(TAG, "copyAuCloudFile targetFile.len:"+targetFile.length());
            }

            // The source is deleted only after the copy is flushed. A failed delete is logged but
            // does not change the result.
            boolean deleted = sourceFile.delete();
            if (DEBUG_LOG) {
                Log.d(TAG, "copyFile isSuccess:"+deleted);
            }
            isSuccess = true;
        } catch (IOException e) {
            Log.e(TAG, "IOException:"+e.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception:"+e.toString());
        } finally {
            if (inBuff != null) {
                try {
                    inBuff.close();
                } catch (Exception e) {
                }
            }
            if (outBuf != null) {
                try {
                    outBuf.close();
                } catch (Exception e) {
                }
            }
        }
        return isSuccess;
    }

    /**
     * Maps download error codes to three outcomes: 101 to 104, 1001 and 1101 give 5; 201, 204 and
     * 1102 give 2; 701, 702, 801, 901 and 1100 give 205. Any other code gives 999.
     */
    int transformDownloadErrorCode(int errorCode)
    {
        Log.d(TAG, "transformDownloadErrorCode errorCode:" + errorCode);

        int type = 999;
        switch (errorCode)
        {
            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            case 1101:
                type = 5;
                break;

            case 201:
            case 204:
            case 1102:
                type = 2;
                break;

            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                type = 205;
                break;
        }
        return type;
    }

    /**
     * Uses the same table as transformDownloadErrorCode, except that 1002 and 1003 also give 5.
     * Example: 1002 gives 5 for an upload but 999 for a download.
     */
    int transformUploadErrorCode(int errorCode)
    {
        Log.d(TAG, "transformUploadErrorCode errorCode:" + errorCode);

        int type = 999;
        switch (errorCode)
        {
            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            case 1002:
            case 1003:
            case 1101:
                type = 5;
                break;

            case 201:
            case 204:
            case 1102:
                type = 2;
                break;

            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                type = 205;
                break;
        }
        return type;
    }

    /**
     * A group with a task after the current one advances to it. A finished group is removed, and
     * the next group is started.
     */
    void restartTask(AuCloudIoTask task) {
        if (task.getTask().hasNext()) {
            // nextTask moves the group's index forward, so the new AuCloudIoTask wraps the entry
            // after the one just handled, and it starts with retry true.
            TaskInfo newTaskInfo =  task.taskInfo.getTaskGroup().nextTask();
            currentTask = new AuCloudIoTask(this, task.context, (AuCloudTaskInfo) newTaskInfo);
            executeTask(currentTask, true);
        } else {
            removeGroupAndStartNewOne(task.getTask());
        }
    }

    /**
     * This value is handed to every AuCloudTaskInfo through its constructor.
     */
    public int getServiceId() {
        return 8;
    }

    /**
     * Looks only at the current entry of each group, not at every entry, and returns the first
     * whose message id (groupId) equals msgId. Normal groups are searched before Wi-Fi-only ones,
     * and null means no match.
     */
    @Override
    TaskInfo newTaskInfo(Context context, String msgId) {
        if (taskGroups != null) {
            if(DEBUG_LOG){
                Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + taskGroups.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < taskGroups.size(); i++) {
                CloudFileTask curGroup = taskGroups.get(i);
                AuCloudTaskInfo item = (AuCloudTaskInfo)curGroup.getCurrentTask();
                if(DEBUG_LOG){
                    Log.d(TAG, "getTaskId fileName:" + item.fileName + " curTaskInfoGroup.getUuid():" + curGroup.getFilePath());
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "msgId:" + item.groupId + " taskId:" + item.taskId);
                }
                if (msgId.equals(item.groupId)) {
                    return item;
                }
            }
        }

        if (wifiOnlyGroups != null) {
            if(DEBUG_LOG){
                Log.d(TAG, "getTaskId mOnlyWifiGroupsList.size():" + wifiOnlyGroups.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < wifiOnlyGroups.size(); i++) {
                CloudFileTask curGroup = wifiOnlyGroups.get(i);
                AuCloudTaskInfo item = (AuCloudTaskInfo)curGroup.getCurrentTask();
                if(DEBUG_LOG){
                    Log.d(TAG, "getTaskId fileName:" + item.fileName + " curTaskInfoGroup.getUuid():" + curGroup.getFilePath());
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "msgId:" + item.groupId + " taskId:" + item.taskId);
                }
                if (msgId.equals(item.groupId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the requested items into task entries. Each given file id is looked up with
     * getFileInfo, page by page; all returned items are gathered into one list, and expandFileList
     * then turns them into entries under path. The given FileObj values contribute only their ids,
     * while names, dates and flags come from the lookups. A failed lookup ends paging for that
     * file and moves on to the next.
     */
    public ArrayList<AuCloudTaskInfo> expandFiles(String token, FileObj[] files, String path, CloudFileTask newFileGroup) throws IOException {
        if(DEBUG_LOG){
            Log.d(TAG, "expandFiles");
        }
        ArrayList<AuCloudTaskInfo> expandFiles = new ArrayList<AuCloudTaskInfo>();
        int pageNum = 1;
        FileObj[] childFiles = null;
        boolean hasNextPage = false;

        // each given file is paged from page 1
        ArrayList<FileObj> pcFileList = new ArrayList<FileObj>();
        for (FileObj file : files) {
            pageNum = 1;
            do {
                childFiles = getFileInfo(file.getFileId(), token, pageSize, pageNum);
                if (childFiles != null) {
                    for (FileObj f : childFiles) {
                        pcFileList.add(f);
                    }
                    if (childFiles.length > 0) {
                        hasNextPage = childFiles[0].hasNextPage();
                    }
                    else {
                        hasNextPage = false;
                    }
                }
                else {
                    hasNextPage = false;
                }

                if(DEBUG_LOG){
                    Log.d(TAG, "childList hasNextPage ="+hasNextPage+"" + " pageNum:" + pageNum);
                }
                pageNum++;
            } while (hasNextPage);
        }

        // path is both the base for each entry's destination and the folder that isInsideFolder
        // checks names against.
        return expandFileList(token, pcFileList, expandFiles, path, newFileGroup);
    }

    /**
     * Dispatches the stored transferred count of each group's current entry, normal groups first.
     * Nothing is started or changed.
     */
    @Override
    void onStart(Context context) {
        if (taskGroups != null) {
            if(DEBUG_LOG){
                Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + taskGroups.size());
            }
            for (int i = 0; i < taskGroups.size(); i++) {
                CloudFileTask curGroup = taskGroups.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo) curGroup.getCurrentTask();
                if(DEBUG_LOG){
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curGroup.getFilePath());
                }

                dispatchProgress(mCurTaskInfo, mCurTaskInfo.transferred);
            }
        }

        if (wifiOnlyGroups != null) {
            if(DEBUG_LOG){
                Log.d(TAG, "onGetUnfinishTask mOnlyWifiGroupsList.size():" + wifiOnlyGroups.size());
            }
            for (int i = 0; i < wifiOnlyGroups.size(); i++) {
                CloudFileTask curGroup = wifiOnlyGroups.get(i);
                AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo) curGroup.getCurrentTask();
                if(DEBUG_LOG){
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curGroup.getFilePath());
                }
                dispatchProgress(mCurTaskInfo, mCurTaskInfo.transferred);
            }
        }
    }

    /**
     * The first call creates dbHelper and queues InitDbTask6 on the task executor, so database
     * work queued after it on that thread runs after initialisation. Later calls only re-apply
     * status 3 to the current task when its state is already 3.
     */
    @Override
    void bindHandler(Context context, Handler dummyHandler) {
        if (dbHelper != null) {
            if (currentTask != null) {
                if (currentTask.taskInfo.state == 3) {
                    currentTask.setStatus(3, true);
                }
            }
        } else {
            dbHelper = new DbProvider(context);
            new InitDbTask6(this, context).executeOnExecutor(taskExecutor);
        }
    }

    /**
     * Answers a query for unfinished work, describing only the current entry of each group. Normal
     * groups fill indices 0 to size−1 and Wi-Fi-only groups follow them. Example: 2 normal groups
     * and 1 Wi-Fi-only group give an array of 3, with the Wi-Fi-only entry at index 2. With no
     * groups, the reply goes out without an array; a missing MsgObj is only logged and nothing is
     * sent.
     */
    @Override
    void handleMessage(Context context, Message msg) {
        Bundle data = msg.getData();
        // The class loader must be set before getParcelable so that the MsgObj class can be found
        // when the bundle is unparcelled.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e(TAG, "onQueryUnfinishTask msgObj == null");
        } else {
            int size = taskGroups.size();
            int len = size + wifiOnlyGroups.size();
            if (len > 0) {
                if(DEBUG_LOG){
                    Log.d(TAG, "onQueryUnfinishTask len:"+len);
                }
                UnFinishTaskObj[] uto = new UnFinishTaskObj[len];
                for (int i = 0; i < taskGroups.size(); i++) {
                    CloudFileTask curGroup = taskGroups.get(i);
                    AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo) curGroup.getCurrentTask();
                    if(DEBUG_LOG){
                        Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curGroup.getFilePath());
                    }
                    uto[i] = new UnFinishTaskObj();
                    uto[i].setId(mCurTaskInfo.id);
                    uto[i].setNetType(mCurTaskInfo.getTaskGroup().getStatusCode());
                    uto[i].setTaskId(mCurTaskInfo.taskId);
                    uto[i].setFileName(mCurTaskInfo.fileName);
                    uto[i].setSrcPath(mCurTaskInfo.filePath);
                    uto[i].setDstPath(mCurTaskInfo.dstPath);
                    uto[i].setProgress(mCurTaskInfo.transferred);
                    uto[i].setFileSize(mCurTaskInfo.totalSize);
                    uto[i].setStatus(mCurTaskInfo.state);
                    uto[i].setRetryCount(mCurTaskInfo.retryCount);
                    uto[i].setTag(mCurTaskInfo.tag);
                    uto[i].setStorageType(mCurTaskInfo.storageType);
                    uto[i].setMsgId(mCurTaskInfo.groupId);
                    uto[i].setAppName(mCurTaskInfo.getTaskGroup().getId());
                }

                for (int i = 0; i < wifiOnlyGroups.size(); i++) {
                    CloudFileTask curGroup = wifiOnlyGroups.get(i);
                    AuCloudTaskInfo mCurTaskInfo = (AuCloudTaskInfo) curGroup.getCurrentTask();
                    if(DEBUG_LOG){
                        Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curGroup.getFilePath());
                    }
                    uto[size+i] = new UnFinishTaskObj();
                    uto[size+i].setId(mCurTaskInfo.id);
                    uto[size+i].setNetType(mCurTaskInfo.getTaskGroup().getStatusCode());
                    uto[size+i].setTaskId(mCurTaskInfo.taskId);
                    uto[size+i].setFileName(mCurTaskInfo.fileName);
                    uto[size+i].setSrcPath(mCurTaskInfo.filePath);
                    uto[size+i].setDstPath(mCurTaskInfo.dstPath);
                    uto[size+i].setProgress(mCurTaskInfo.transferred);
                    uto[size+i].setFileSize(mCurTaskInfo.totalSize);
                    uto[size+i].setStatus(mCurTaskInfo.state);
                    uto[size+i].setRetryCount(mCurTaskInfo.retryCount);
                    uto[size+i].setTag(mCurTaskInfo.tag);
                    uto[size+i].setStorageType(mCurTaskInfo.storageType);
                    uto[size+i].setMsgId(mCurTaskInfo.groupId);
                    uto[size+i].setAppName(mCurTaskInfo.getTaskGroup().getId());
                }
                msgObj.setUnFinishTaskObjs(uto);
            }

            dispatchMessage(msgObj, msg.replyTo);
        }
    }

    /**
     * Cancels every group whose current entry lives on a removed storage path. A download is
     * checked by its destination and an upload by its source file. Each such group gets status 2
     * and is removed. If the running group is among them, its transfer is cancelled and a
     * download's temp file is deleted. Afterwards the first remaining group, normal before
     * Wi-Fi-only, starts with retry false, so no Wi-Fi toast appears.
     */
    @Override
    void onStorageRemoved(Context context, ArrayList<String> removedPaths) {
        if (DEBUG_LOG) {
            Log.d(TAG, "----- [onSdcardRemoved] start ------");
            Log.d(TAG, "mRemovedSdcardList.size:"+removedPaths.size());
            if (currentTask != null) {
                Log.d(TAG, "  mCurTask uuid = " + currentTask.getTask().getFilePath());
                Log.d(TAG, "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + currentTask.taskInfo.getState());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        boolean isStartNewTask = false;
        String destPath = null;
        CloudFileTask curGroup = null;
        if (taskGroups.size() > 0)
        {
            for (int i = 0; i < taskGroups.size(); i++)
            {
                curGroup = taskGroups.get(i);
                // Any storage type other than 0 is checked by its local source path, as an upload
                // is.
                if (curGroup.getCurrentTask().getStorageType() == 0) {
                    destPath = curGroup.getCurrentTask().dstPath;
                } else {
                    destPath = curGroup.getCurrentTask().filePath;
                }
                if(isPathRemoved(removedPaths, destPath)) {
                    if (DEBUG_LOG) {
                        Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getFilePath());
                    }
                    if (currentTask != null && currentTask.getTask().getFilePath().equals(curGroup.getFilePath()))
                    {
                        if (DEBUG_LOG) {
                            Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        }
                        currentTask.cancel();
                        if (currentTask.taskInfo.getStorageType() == 0) {
                            // This is the temp file named by cacheDir, the same path
                            // executeDownloadFile writes into.
                            boolean isSuccess = (new File(currentTask.taskInfo.getCacheDir())).delete();
                            if (DEBUG_LOG) {
                                Log.d(TAG, "isSuccess:"+isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    dispatchStatus(curGroup.getCurrentTask(), 2);
                    removeGroup(curGroup);
                    // removeGroup has already taken the group out of this list, so the index steps
                    // back to visit the entry that moved into its place. Example: removing index 1
                    // of [A, B, C] leaves [A, C], and i-- followed by i++ visits C at index 1.
                    i--;
                } else {
                    if (DEBUG_LOG) {
                        Log.d(TAG,"onSdcardRemoved not contains destPath:"+destPath);
                    }
                }
            }
        }

        if (wifiOnlyGroups.size() > 0) {
            for (int i = 0; i < wifiOnlyGroups.size(); i++)
            {
                curGroup = wifiOnlyGroups.get(i);
                if (curGroup.getCurrentTask().getStorageType() == 0) {
                    destPath = curGroup.getCurrentTask().dstPath;
                } else {
                    destPath = curGroup.getCurrentTask().filePath;
                }
                if(isPathRemoved(removedPaths, destPath)) {
                    if (DEBUG_LOG) {
                        Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getFilePath());
                    }
                    if (currentTask != null && currentTask.getTask().getFilePath().equals(curGroup.getFilePath()))
                    {
                        if (DEBUG_LOG) {
                            Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        }
                        currentTask.cancel();
                        if (currentTask.taskInfo.getStorageType() == 0) {
                            boolean isSuccess = (new File(currentTask.taskInfo.getCacheDir())).delete();
                            if (DEBUG_LOG) {
                                Log.d(TAG, "isSuccess:"+isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    dispatchStatus(curGroup.getCurrentTask(), 2);
                    removeGroup(curGroup);
                    // The same step back as for the normal list, because removeGroup shrinks
                    // wifiOnlyGroups immediately.
                    i--;
                } else {
                    if (DEBUG_LOG) {
                        Log.d(TAG,"onSdcardRemoved not contains destPath:"+destPath);
                    }
                }
            }
        }

        if (DEBUG_LOG) {
            Log.d(TAG, "  mTaskInfoGroupsList.size() = " + taskGroups.size() + "  mOnlyWifiGroupsList.size() = " + wifiOnlyGroups.size()+" isStartNewTask:"+isStartNewTask);
        }
        // Restart prefers the normal list, even when the cancelled group was Wi-Fi-only.
        if (taskGroups.size() > 0) {
            if (isStartNewTask) {
                curGroup = taskGroups.get(0);
                currentTask = new AuCloudIoTask(this, curGroup.getContext(), (AuCloudTaskInfo)curGroup.getCurrentTask());
                if(DEBUG_LOG){
                    Log.d(TAG, "  task file name = " + currentTask.taskInfo.getFileName());
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());
                }
                if (!currentTask.isPaused()) {
                    executeTask(currentTask, false);
                }
            } else {
                if (DEBUG_LOG) {
                    Log.d(TAG, "don't need to start new task!");
                }
            }
        } else if (wifiOnlyGroups.size() > 0) {
            if (isStartNewTask) {
                curGroup = wifiOnlyGroups.get(0);
                currentTask = new AuCloudIoTask(this, curGroup.getContext(), (AuCloudTaskInfo)curGroup.getCurrentTask());
                if(DEBUG_LOG){
                    Log.d(TAG, "  task file name = " + currentTask.taskInfo.getFileName());
                }
                if(DEBUG_LOG){
                    Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());
                }
                if (!currentTask.isPaused()) {
                    executeTask(currentTask, false);
                }
            } else {
                if (DEBUG_LOG) {
                    Log.d(TAG, "don't need to start new task!");
                }
            }
        } else {
            currentTask = null;
        }
        if(DEBUG_LOG){
            Log.d(TAG, "----- [onSdcardRemoved] end ------");
        }
    }

    /**
     * Records a message id in cancelMsgIds; this method does not cancel or stop any work.
     */
    @Override
    void setPath(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        cancelMsgIds.add(msgId);
    }

    /**
     * Hands an AuCloudStartTask to runOnMainThread; no other work happens here.
     */
    @Override
    void onDestroy() {
        runOnMainThread(new AuCloudStartTask(this));
    }

    /**
     * Reports the running task's transferred count as finished progress, and does nothing when
     * there is no current task.
     */
    @Override
    void onPause(Context context) {
        if (currentTask != null) {
            if(DEBUG_LOG){
                Log.d(TAG, "onUpdateNotificationBar");
            }
            dispatchProgressFinished(currentTask.taskInfo, currentTask.taskInfo.transferred);
        }
    }

    /**
     * Checks an upload request before queuing AuCloudUploadTask on the task executor. A missing
     * MsgObj, an unreadable token or no file objects are answered with code 999; a missing file
     * path or storage name gets code 5. The first dispatch argument is 1 for the first three
     * rejections and 0 for the last two, whereas handleRequest always passes 0.
     */
    @Override
    void handleCommand(Context context, Message msg) {
        Log.d(TAG, "upload");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger messenger = msg.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            dispatchMessageWithArgs(msgObj, messenger, 1, 999, "Invalid MsgObj");
        } else {
            String token = parseAccessToken(msgObj.getStorageObj().getAuthToken());
            if (token == null) {
                Log.e(TAG, "token == null");
                dispatchMessageWithArgs(msgObj, messenger, 1, 999, "Invalid token");
            } else {
                if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
                    Log.e(TAG, "msgObj.getFileObjFiles() == null");
                    dispatchMessageWithArgs(msgObj, messenger, 1, 999, "Invalid fileObj");
                    return;
                }
                if (msgObj.getFileObjPath() == null) {
                    Log.e(TAG, "msgObj.getFileObjPath() == null");
                    dispatchMessageWithArgs(msgObj, messenger, 0, 5, "Invalid fileObj");
                    return;
                }

                // StorageObj
                if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
                    Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
                    dispatchMessageWithArgs(msgObj, messenger, 0, 5, "Invalid fileObj");
                    return;
                }

                new AuCloudUploadTask(this, context, token, msgObj, messenger).executeOnExecutor(taskExecutor);
            }
        }
    }

    /**
     * Cancels the group holding an entry with this id. Normal groups are searched first, entry by
     * entry, and the matching entry gets status 2. If that group is the running one, the transfer
     * is cancelled, a download's temp file is deleted and the next group starts; otherwise the
     * group is only removed. Only the first match is handled, Wi-Fi-only groups are searched only
     * when no normal group matched, and a null or empty id does nothing.
     */
    @Override
    void setTargetPath(String msgId) {
        boolean bFound = false;
        if(DEBUG_LOG){
            Log.d(TAG, "----- [cancel] start ------");
            Log.d(TAG, "  taskId = " + msgId);
            if (currentTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + currentTask.taskInfo.getState());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        if (taskGroups.size() > 0 && msgId != null && msgId.length() > 0) {
            for(int i = 0; i < taskGroups.size(); i++) {
                CloudFileTask curGroup = taskGroups.get(i);
                for (int j = 0; j < curGroup.getTaskCount(); j++) {
                    if(DEBUG_LOG){
                        Log.d(TAG,"taskId="+msgId+" curGroup.getCount():"+curGroup.getTaskCount()+" curGroup.getUuid:"+curGroup.getFilePath());
                    }
                    if(DEBUG_LOG){
                        Log.d(TAG,"taskid:"+curGroup.getTaskInfo(j).getTaskId()+" name:"+curGroup.getTaskInfo(j).getFileName());
                    }
                    // Ids are compared by calling equals on each stored task id, so every entry
                    // searched here needs a non-null task id.
                    if (curGroup.getTaskInfo(j).getTaskId().equals(msgId)) {
                        bFound = true;
                        if(DEBUG_LOG){
                            Log.d(TAG,"cancel notify cancel action");
                        }
                        dispatchStatus(curGroup.getTaskInfo(j), 2);
                        break;
                    }
                }
                if (bFound == true) {
                    if(DEBUG_LOG){
                        Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + currentTask.getTask().getFilePath());
                    }
                    if (currentTask.getTask().getFilePath().equals(curGroup.getFilePath())) {
                        if(DEBUG_LOG){
                            Log.d(TAG,"cancel removeGroupAndStartNewOne");
                        }
                        if (currentTask != null) {
                            currentTask.cancel();
                            if (currentTask.taskInfo.getStorageType() == 0) {
                                boolean isSuccess = (new File(currentTask.taskInfo.getCacheDir())).delete();
                                if (DEBUG_LOG) {
                                    Log.d(TAG, "isSuccess:" + isSuccess);
                                }
                            }
                        }
                        removeGroupAndStartNewOne(curGroup);
                    } else {
                        if(DEBUG_LOG){
                            Log.d(TAG,"cancel removeGroup");
                        }
                        removeGroup(curGroup);
                    }
                    break;
                } else {
                    if(DEBUG_LOG){
                        Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }

        if (bFound == false && wifiOnlyGroups.size() > 0 && msgId != null && msgId.length() > 0) {
            for(int i = 0; i < wifiOnlyGroups.size(); i++) {
                CloudFileTask curGroup = wifiOnlyGroups.get(i);
                for (int j = 0; j < curGroup.getTaskCount(); j++) {
                    if(DEBUG_LOG){
                        Log.d(TAG,"mOnlyWifiGroupsList taskId="+msgId+" curGroup.getCount():"+curGroup.getTaskCount()+" curGroup.getUuid:"+curGroup.getFilePath());
                    }
                    if(DEBUG_LOG){
                        Log.d(TAG,"taskid:"+curGroup.getTaskInfo(j).getTaskId()+" name:"+curGroup.getTaskInfo(j).getFileName());
                    }
                    if (curGroup.getTaskInfo(j).getTaskId().equals(msgId)) {
                        bFound = true;
                        if(DEBUG_LOG){
                            Log.d(TAG,"cancel notify cancel action");
                        }
                        dispatchStatus(curGroup.getTaskInfo(j), 2);
                        break;
                    }
                }
                if (bFound == true) {
                    if(DEBUG_LOG){
                        Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + currentTask.getTask().getFilePath());
                    }
                    if (currentTask.getTask().getFilePath().equals(curGroup.getFilePath())) {
                        if(DEBUG_LOG){
                            Log.d(TAG,"cancel removeGroupAndStartNewOne");
                        }
                        if (currentTask != null) {
                            currentTask.cancel();
                            if (currentTask.taskInfo.getStorageType() == 0) {
                                boolean isSuccess = (new File(currentTask.taskInfo.getCacheDir())).delete();
                                if (DEBUG_LOG) {
                                    Log.d(TAG, "isSuccess:" + isSuccess);
                                }
                            }
                        }
                        removeGroupAndStartNewOne(curGroup);
                    } else {
                        if(DEBUG_LOG){
                            Log.d(TAG,"cancel removeGroup");
                        }
                        removeGroup(curGroup);
                    }
                    break;
                } else {
                    if(DEBUG_LOG){
                        Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }

        if(DEBUG_LOG){
            Log.d(TAG, "----- [cancel] end ------");
        }
    }

    /**
     * The download counterpart of handleCommand, with the same checks except that every rejection
     * passes 0 as the first argument. A valid request is queued as DownloadTask on the task
     * executor.
     */
    @Override
    void handleRequest(Context context, Message msg) {
        Log.d(TAG, "download");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger messenger = msg.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            dispatchMessageWithArgs(msgObj, messenger, 0, 999, "Invalid MsgObj");
        } else {
            String token = parseAccessToken(msgObj.getStorageObj().getAuthToken());
            if (token == null) {
                Log.e(TAG, "token == null");
                dispatchMessageWithArgs(msgObj, messenger, 0, 999, "Invalid token");
            } else {
                if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
                    Log.e(TAG, "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
                    dispatchMessageWithArgs(msgObj, messenger, 0, 999, "Invalid fileObj");
                    return;
                }
                if (msgObj.getFileObjPath() == null) {
                    Log.e(TAG, "msgObj.getFileObjPath() == null");
                    dispatchMessageWithArgs(msgObj, messenger, 0, 5, "Invalid fileObj");
                    return;
                }

                // StorageObj
                if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
                    Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
                    dispatchMessageWithArgs(msgObj, messenger, 0, 5, "Invalid fileObj");
                    return;
                }

                new DownloadTask(this, msgObj, context, token, messenger).executeOnExecutor(taskExecutor);
            }
        }
    }

    /**
     * Pauses the entry with this id. If it is the current task and not already paused, it is
     * paused. If it was still running, the group's entry is replaced by a clone with the directory
     * flag cleared, and currentTask is rebuilt around that clone. Otherwise the group holding the
     * id is found, normal groups first, and status 3 is set through a new task wrapping that
     * group's current entry, which may be a different entry from the matching one.
     */
    @Override
    void downloadFile(String msgId) {
        boolean bFound = false;

        if(DEBUG_LOG){
            Log.d(TAG, "----- [pause] start ------");
            Log.d(TAG, "  taskId = " + msgId);
            if (currentTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + currentTask.taskInfo.getState());
                Log.d(TAG, "  mCurTask progress = " + currentTask.taskInfo.getTransferred());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        // A current task that is already paused does not take this branch; it falls through to the
        // group search below.
        if (currentTask != null && currentTask.taskInfo.getTaskId().equals(msgId) && !currentTask.isPaused()) {
            if(DEBUG_LOG){
                Log.d(TAG, " @@ found @@ ");
            }
            currentTask.pause();
            if (currentTask.isRunning()) {
                AuCloudTaskInfo ncurTaskInfo = (AuCloudTaskInfo) currentTask.taskInfo.clone();
                ncurTaskInfo.directory = false;

                // The clone goes in at the group's current index, where the running entry sits.
                // The object the running operation was given is no longer held by the group or by
                // currentTask.
                currentTask.taskInfo.getTaskGroup().setTaskInfo(currentTask.taskInfo.getTaskGroup().getCurrentIndex(), ncurTaskInfo);
                currentTask = new AuCloudIoTask(this, currentTask.context, ncurTaskInfo);
            }
        } else {
            if (taskGroups.size() > 0 && msgId != null && msgId.length() > 0) {
                bFound = false;
                for (int i = 0; i < taskGroups.size(); i++) {
                    CloudFileTask curGroup = taskGroups.get(i);
                    for (int j = 0; j < curGroup.getTaskCount(); j++) {
                        if(DEBUG_LOG){
                            Log.d(TAG, "taskId=" + msgId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:" + curGroup.getFilePath());
                        }
                        if(DEBUG_LOG){
                            Log.d(TAG, "taskid:" + curGroup.getTaskInfo(j).getTaskId() + " name:" + curGroup.getTaskInfo(j).getFileName());
                        }
                        if (curGroup.getTaskInfo(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if(DEBUG_LOG){
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getTask().getFilePath());
                        }
                        new AuCloudIoTask(this, curGroup.getContext(), (AuCloudTaskInfo) curGroup.getCurrentTask()).setStatus(3, false);
                        break;
                    } else {
                        if(DEBUG_LOG){
                            Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }

            if (bFound == false && wifiOnlyGroups.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < wifiOnlyGroups.size(); i++) {
                    CloudFileTask curGroup = wifiOnlyGroups.get(i);
                    for (int j = 0; j < curGroup.getTaskCount(); j++) {
                        if(DEBUG_LOG){
                            Log.d(TAG, "mOnlyWifiGroupsList taskId=" + msgId + " curGroup.getCount():" + curGroup.getTaskCount() + " curGroup.getUuid:" + curGroup.getFilePath());
                        }
                        if(DEBUG_LOG){
                            Log.d(TAG, "taskid:" + curGroup.getTaskInfo(j).getTaskId() + " name:" + curGroup.getTaskInfo(j).getFileName());
                        }
                        if (curGroup.getTaskInfo(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if(DEBUG_LOG){
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getTask().getFilePath());
                        }
                        new AuCloudIoTask(this, curGroup.getContext(), (AuCloudTaskInfo) curGroup.getCurrentTask()).setStatus(3, false);
                        break;
                    } else {
                        if(DEBUG_LOG){
                            Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }

        if(DEBUG_LOG){
            Log.d(TAG, "----- [pause] end ------");
        }
    }

    /**
     * Resumes the entry with this id. A current task that matches, is not cancelled and is not
     * running is resumed and started at once with retry true, so a Wi-Fi-only group without Wi-Fi
     * shows the toast. Otherwise the group holding the id is found, normal groups first, and
     * status 4 is set through a new task wrapping that group's current entry, without starting a
     * transfer.
     */
    @Override
    void deleteFile(String msgId) {
        if(DEBUG_LOG){
            Log.d(TAG, "----- [resume] start ------");
            Log.d(TAG, "  taskId = " + msgId);
            if (currentTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + currentTask.taskInfo.getState());
                Log.d(TAG, "  mCurTask progress = " + currentTask.taskInfo.getTransferred());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        boolean bFound = false;
        // A matching current task that is still running falls through to the group search, which
        // only sets status 4 on its group's current entry.
        if (currentTask != null && currentTask.taskInfo.getTaskId().equals(msgId) && !currentTask.isCancelled() && !currentTask.isRunning()) {
            currentTask.resume();
            executeTask(currentTask, true);
        } else {
            if (taskGroups.size() > 0 && msgId != null && msgId.length() > 0) {
                bFound = false;
                for (int i = 0; i < taskGroups.size(); i++) {
                    CloudFileTask curGroup = taskGroups.get(i);
                    for (int j = 0; j < curGroup.getTaskCount(); j++) {
                        if(DEBUG_LOG){
                            Log.d(TAG, "taskId=" + msgId + " curGroup.getCount():" + curGroup.getTaskCount()+" curGroup.getUuid:"+curGroup.getFilePath());
                        }
                        if(DEBUG_LOG){
                            Log.d(TAG, "taskid:" + curGroup.getTaskInfo(j).getTaskId()+" name:"+curGroup.getTaskInfo(j).getFileName());
                        }
                        if (curGroup.getTaskInfo(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if(DEBUG_LOG){
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getTask().getFilePath());
                        }
                        new AuCloudIoTask(this, curGroup.getContext(), (AuCloudTaskInfo)curGroup.getCurrentTask()).setStatus(4, false);
                        break;
                    } else {
                        if(DEBUG_LOG){
                            Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }

            if (bFound == false && wifiOnlyGroups.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < wifiOnlyGroups.size(); i++) {
                    CloudFileTask curGroup = wifiOnlyGroups.get(i);
                    for (int j = 0; j < curGroup.getTaskCount(); j++) {
                        if(DEBUG_LOG){
                            Log.d(TAG, "mOnlyWifiGroupsList taskId=" + msgId + " curGroup.getCount():" + curGroup.getTaskCount()+" curGroup.getUuid:"+curGroup.getFilePath());
                        }
                        if(DEBUG_LOG){
                            Log.d(TAG, "taskid:" + curGroup.getTaskInfo(j).getTaskId()+" name:"+curGroup.getTaskInfo(j).getFileName());
                        }
                        if (curGroup.getTaskInfo(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if(DEBUG_LOG){
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getTask().getFilePath());
                        }
                        new AuCloudIoTask(this, curGroup.getContext(), (AuCloudTaskInfo)curGroup.getCurrentTask()).setStatus(4, false);
                        break;
                    } else {
                        if(DEBUG_LOG){
                            Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }

        if(DEBUG_LOG){
            Log.d(TAG, "----- [resume] end ------");
        }
    }

    /**
     * Fetches one page of media information for fileId with a bearer-token GET and turns the JSON
     * reply into FileObj values. The host comes from the aucloud.api.server system property, with
     * a built-in default. Returns null for a non-200 status, a missing body, a stat other than
     * "ok", a missing media array or any exception; an empty media array gives an empty array. The
     * HTTP client is shut down and the stream closed on every path.
     */
    public FileObj[] getFileInfo(String fileId, String token, int perPage, int page) {
        if(DEBUG_LOG){
            Log.d(TAG, "getFileInfo");
        }
        final HttpClientHolder connectClient = new HttpClientHolder();
        InputStream in = null;
        FileObj[] fileobjs = null;
        String uri = "https://" + System.getProperty("aucloud.api.server", "au-cloud-api.auone.jp") + "/v1/service?method=auone.photoapi.media.getInfo&format=json&media_id="+fileId
                + "&per_page=" + perPage
                + "&page=" + page;
        if(DEBUG_LOG){
            Log.d(TAG, "getFileInfo uri:" + uri);
        }

        HashMap<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Connection", "close");
        extraHeaders.put("Content-Type","text/plain");
        extraHeaders.put("Authorization", "Bearer " + token);
        try {
            HttpResponse response = connectClient.get(uri, extraHeaders);
            if (response.getStatusLine().getStatusCode() == 200) {
                in = response.getEntity().getContent();
                if (in != null) {
                    // The whole body is buffered before parsing, and
                    // ByteArrayOutputStream.toString decodes it with the platform default charset.
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    while (true) {
                        int l = in.read(buf);
                        if (l == -1) {
                            break;
                        }
                        sb.write(buf, 0, l);
                    }

                    String temp = sb.toString();
                    if(DEBUG_LOG){
                        Log.d(TAG, "getFileInfo temp: " + temp);
                    }
                    JSONObject json = new JSONObject(temp);
                    ApiResponse response2 = ApiResponse.fromJson(json);
                    String stat = response2.getStat();
                    if(DEBUG_LOG){
                        Log.d(TAG, "getFileInfo stat:" + stat);
                    }
                    if (stat.equals("ok")) {

                        AlbumListing album = response2.getResponse();
                        int fileCount = album.getMediaCount();
                        if(DEBUG_LOG){
                            Log.d(TAG, "getFileInfo totalSize:" + fileCount);
                        }
                        MediaItem[] mediaItems = album.getMedia();
                        if (mediaItems != null) {
                            // The array is sized from the length of the media array, not from
                            // the reported media count.
                            fileobjs = new FileObj[mediaItems.length];
                            for (int i = 0; i < mediaItems.length; i++) {
                                String fileName = mediaItems[i].getTitle();
                                String id = mediaItems[i].getId();

                                String lastTime = mediaItems[i].getUpdateDate();
                                // Dates use the pattern yyyy-MM-dd HH:mm:ss in the device's
                                // default time zone. An unparsable or null value is caught and
                                // leaves the time at 0.
                                SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                long lastModified = 0;
                                try {
                                    Date dateTmp2 = format2.parse(lastTime);
                                    lastModified = dateTmp2.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String createTime = mediaItems[i].getCreateDate();
                                long createdTime = 0;
                                try {
                                    Date dateTmp2 = format2.parse(createTime);
                                    createdTime = dateTmp2.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                fileobjs[i] = new FileObj(fileName,"",false, 0, lastModified, "-WR", false);
                                fileobjs[i].setFileId(id);
                                fileobjs[i].setCreateTime(createdTime);
                                // Every item of the page carries the page-level next-page flag: 1
                                // means true and any other value false. This is why the callers
                                // can read the flag from item 0.
                                int hasNextPage = album.getHasNextPage();
                                boolean hasNextPageBoolean = false;
                                if (hasNextPage == 1) {
                                    hasNextPageBoolean = true;
                                }
                                fileobjs[i].setHasNextPage(hasNextPageBoolean);
                                if(DEBUG_LOG){
                                    Log.d(TAG, "file name: " + fileName +"; fileId: " + id +
                                            "; mediaId: " + fileId + "; isDirectory: " + "false" +
                                            "; create time: " + fileobjs[i].getCreateTime()+ "; modify time: " + lastTime +
                                            "; fileSize: " + fileobjs[i].getFileSize() +
                                            "; hasNextpage:"+hasNextPageBoolean);
                                }

                            }
                        }
                    } else {
                        int errorCode = response2.getCode();
                        String errorMsg = response2.getMessage();
                        if(DEBUG_LOG){
                            Log.d(TAG, "getFileInfo: " + fileId + " ERROR!!" + ", error code: " + errorCode + "; error message: " + errorMsg);
                        }
                    }
                } else {
                    Log.e(TAG, "getFileInfo: " + fileId + " ERROR!!" + ", response is null");
                }
            } else {
                Log.e(TAG, "getFileInfo: " + fileId + " ERROR!!" + ", http response error code: " + response.getStatusLine().getStatusCode());
            }
        } catch (JSONException e) {
            // Any failure after items were partly built still returns null, never a partial page.
            Log.e(TAG, "JSONException getFileInfo: " + fileId + " ERROR!!" + ", " + e.getMessage());
            fileobjs = null;
        } catch (IOException e) {
            Log.e(TAG, "IOException getFileInfo: " + fileId + " ERROR!!" + ", " + e.getMessage());
            fileobjs = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception getFileInfo: " + fileId + " ERROR!!" + ", " + e.getMessage());
            fileobjs = null;
        } finally {
            connectClient.shutdown();

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return fileobjs;
    }

    /**
     * Fetches one page of an album's items in the same way as getFileInfo, and also records
     * albumId as each item's parent path. Unlike getFileInfo, an empty media array gives null,
     * which listChildFiles treats as the last page.
     */
    public FileObj[] getMediaListInAlbum(String albumId, String token, int perPage, int page) {
        if(DEBUG_LOG){
            Log.d(TAG, "getMediaListInAlbum temp");
        }
        final HttpClientHolder connectClient = new HttpClientHolder();
        InputStream in = null;
        FileObj[] fileobjs = null;
        String uri = "https://" + System.getProperty("aucloud.api.server", "au-cloud-api.auone.jp") + "/v1/service?method=auone.photoapi.album.getMedia&format=json&album_id="
                + albumId
                + "&per_page=" + perPage
                + "&page=" + page;
        if(DEBUG_LOG){
            Log.d(TAG, "getMediaListInAlbum uri:" + uri);
        }

        HashMap<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Connection", "close");
        extraHeaders.put("Content-Type","text/plain");
        extraHeaders.put("Authorization", "Bearer " + token);
        try {
            HttpResponse response = connectClient.get(uri, extraHeaders);

            if (response.getStatusLine().getStatusCode() == 200) {
                in = response.getEntity().getContent();
                if (in != null) {
                    // The content length is read only for logging; the body is read to the end of
                    // the stream whatever it says.
                    long len = response.getEntity().getContentLength();
                    if(DEBUG_LOG){
                        Log.d(TAG, "getMediaListInAlbum response.getEntity().getContentLength()=" + len);
                    }
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    while (true) {
                        int l = in.read(buf);
                        if (l == -1) {
                            break;
                        }
                        sb.write(buf, 0, l);
                    }

                    String temp = sb.toString();
                    if(DEBUG_LOG){
                        Log.d(TAG, "getMediaListInAlbum temp: " + temp);
                    }
                    JSONObject json = new JSONObject(temp);
                    ApiResponse response2 = ApiResponse.fromJson(json);
                    String stat = response2.getStat();
                    if(DEBUG_LOG){
                        Log.d(TAG, "getMediaListInAlbum stat:" + stat);
                    }
                    if (stat.equals("ok")) {

                        AlbumListing album = response2.getResponse();
                        int fileCount = album.getMediaCount();
                        if(DEBUG_LOG){
                            Log.d(TAG, "getFileInfo totalSize:" + fileCount);
                        }
                        MediaItem[] mediaItems = album.getMedia();
                        if (mediaItems != null && mediaItems.length > 0) {
                            fileobjs = new FileObj[mediaItems.length];
                            for (int i = 0; i < mediaItems.length; i++) {
                                String fileName = mediaItems[i].getTitle();
                                String id = mediaItems[i].getId();
                                String lastTime = mediaItems[i].getUpdateDate();
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                long lastModified = 0;
                                try {
                                    Date dateTmp = format.parse(lastTime);
                                    lastModified = dateTmp.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String createTime = mediaItems[i].getCreateDate();
                                long createdTime = 0;
                                try {
                                    Date dateTmp = format.parse(createTime);
                                    createdTime = dateTmp.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                fileobjs[i] = new FileObj(fileName,"",false, 0, lastModified, "-WR", false);
                                fileobjs[i].setFileId(id);
                                fileobjs[i].setCreateTime(createdTime);
                                fileobjs[i].setParentPath(albumId);
                                int hasNextPage = album.getHasNextPage();
                                boolean hasNextPageBoolean = false;
                                if (hasNextPage == 1) {
                                    hasNextPageBoolean = true;
                                }
                                fileobjs[i].setHasNextPage(hasNextPageBoolean);

                                if(DEBUG_LOG){
                                    Log.d(TAG, "file name: " + fileName +"; fileId: " + id +
                                            "; file parent path: " + albumId + "; isDirectory: " + "false" +
                                            "; create time: " + fileobjs[i].getCreateTime()+ "; modify time: " + lastTime + "; fileSize: " + "0" +
                                            "; hasNextpage:"+hasNextPageBoolean);
                                }
                            }
                        }

                    } else {
                        int errorCode = response2.getCode();
                        String errorMsg = response2.getMessage();
                        if(DEBUG_LOG){
                            Log.d(TAG, "getMediaListInAlbum: " + albumId + " ERROR!!" + ", error code: " + errorCode + "; error message: " + errorMsg);
                        }
                    }
                } else {
                    Log.e(TAG, "getMediaListInAlbum: " + albumId + " ERROR!!" + ", response is null");
                }
            } else {
                Log.e(TAG, "getMediaListInAlbum: " + albumId + " ERROR!!" + ", http response error code: " + response.getStatusLine().getStatusCode());
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException getMediaListInAlbum: " + albumId + " ERROR!!" + ", " + e.getMessage());
            fileobjs = null;
        } catch (IOException e) {
            Log.e(TAG, "IOException getMediaListInAlbum: " + albumId + " ERROR!!" + ", " + e.getMessage());
            fileobjs = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception getMediaListInAlbum: " + albumId + " ERROR!!" + ", " + e.getMessage());
            fileobjs = null;
        } finally {
            connectClient.shutdown();

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return fileobjs;
    }

    /**
     * Cancels groups whose account is no longer registered. With no accounts at all, the running
     * transfer is cancelled (deleting a download's temp file), and every group in both lists gets
     * status 2 and is removed. Otherwise each group's saved account name (getRemotePath) is
     * checked against the registered names, and only groups that do not match are cancelled. Any
     * exception is caught and logged.
     */
    @Override
    void onRefresh(Context context) {
        try {
            String[] aucloudAccountList = TokenHelper.getInstance(context).getAccountNames("com.teltario.account.aucloud");

            int size = taskGroups.size();
            int len = wifiOnlyGroups.size();
            // A null account list and an empty one are handled the same way.
            if (aucloudAccountList == null || aucloudAccountList.length == 0) {
                if (size > 0 || len > 0) {
                    int i = 0;
                    if (currentTask != null) {
                        currentTask.cancel();
                        // remove the temp file.
                        if (currentTask.taskInfo.getStorageType() == 0) {
                            boolean isSuccess = (new File(currentTask.taskInfo.getCacheDir())).delete();
                            if (DEBUG_LOG) {
                                Log.d(TAG, "isSuccess:"+isSuccess);
                            }
                        }
                    }

                    if (size > 0) {
                        // removeGroup shrinks the list each time, so index 0 is taken size times
                        // to empty it. Example: with 3 groups, the loop removes the first element
                        // three times.
                        for (i = 0; i < size; i++) {
                            CloudFileTask curGroup = taskGroups.get(0);
                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }

                    if (len > 0) {
                        for (i = 0; i < len; i++) {
                            CloudFileTask curGroup = wifiOnlyGroups.get(0);
                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
            } else {
                boolean isStartNewTask = false;
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        CloudFileTask curGroup = taskGroups.get(i);
                        String curUserCenterAccountName = curGroup.getRemotePath();
                        // The match is exact and case-sensitive, as in isLoginAccountRemoved.
                        if (!containsString(aucloudAccountList, curUserCenterAccountName)) {
                            if (DEBUG_LOG) {
                                Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + curUserCenterAccountName);
                            }
                            if (currentTask != null && currentTask.getTask().getRemotePath().equals(curUserCenterAccountName)) {
                                if (DEBUG_LOG) {
                                    Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                }
                                currentTask.cancel();
                                isStartNewTask = true;
                                // remove the temp file.
                                if (currentTask.taskInfo.getStorageType() == 0) {
                                    boolean isSuccess = (new File(currentTask.taskInfo.getCacheDir())).delete();
                                    if (DEBUG_LOG) {
                                        Log.d(TAG, "isSuccess:"+isSuccess);
                                    }
                                }
                            }

                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup(curGroup);
                            // Stepping i back and shrinking size together keeps the loop on the
                            // element that moved into this slot and stops it at the new end.
                            // Example: removing index 0 of 3 groups leaves 2, and the loop next
                            // checks index 0 again against a size of 2.
                            i--;
                            size--;
                        } else {
                            if (DEBUG_LOG) {
                                Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + curUserCenterAccountName);
                            }
                        }
                    }
                }
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        CloudFileTask curGroup = wifiOnlyGroups.get(i);
                        String curUserCenterAccountName = curGroup.getRemotePath();
                        if (!containsString(aucloudAccountList, curUserCenterAccountName)) {
                            if (DEBUG_LOG) {
                                Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + curUserCenterAccountName);
                            }
                            if (currentTask != null && currentTask.getTask().getRemotePath().equals(curUserCenterAccountName)) {
                                if (DEBUG_LOG) {
                                    Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                }
                                currentTask.cancel();
                                isStartNewTask = true;
                                // remove the temp file.
                                if (currentTask.taskInfo.getStorageType() == 0) {
                                    boolean isSuccess = (new File(currentTask.taskInfo.getCacheDir())).delete();
                                    if (DEBUG_LOG) {
                                        Log.d(TAG, "isSuccess:"+isSuccess);
                                    }
                                }
                            }

                            dispatchStatus(curGroup.getCurrentTask(), 2);
                            removeGroup(curGroup);
                            i--;
                            len--;
                        } else {
                            if (DEBUG_LOG) {
                                Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + curUserCenterAccountName);
                            }
                        }
                    }
                }
                // A new entry starts only when the running group was cancelled; it comes from the
                // normal list first and starts with retry false.
                if (isStartNewTask) {
                    if (taskGroups.size() > 0 || wifiOnlyGroups.size() > 0) {
                        CloudFileTask nextGroup = taskGroups.size() > 0 ? taskGroups.get(0) : wifiOnlyGroups.get(0);
                        currentTask = new AuCloudIoTask(this, nextGroup.getContext(), (AuCloudTaskInfo) nextGroup.getCurrentTask());
                        if (!currentTask.isPaused()) {
                            executeTask(currentTask, false);
                        }
                    } else {
                        currentTask = null;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "cancelAllTaskByLoginAccount Exception:"+ex.toString());
        }
    }

    /**
     * The task entry for this service. It adds a parent path, a directory flag and a temp path to
     * TaskInfo. updateDirectory matches on the parent path, and the temp path is saved to and
     * restored from the task_upload_url column.
     */
    static final class AuCloudTaskInfo extends TaskInfo
      implements Cloneable
    {
      final AuCloud cloud;
      String parentPath;
      boolean directory;
      String tempPath;

      public AuCloudTaskInfo(AuCloud cloud, int storageType, TaskGroup taskGroup)
      {
        super(storageType, cloud.getServiceId(), taskGroup);
        this.cloud = cloud;
        this.parentPath = null;
        this.directory = false;
        this.tempPath = null;
      }

      public String getParentPath()
      {
        return this.parentPath;
      }

      public void setParentPath(String parentPath)
      {
        this.parentPath = parentPath;
      }

      /**
       * Builds a new entry in the same group and copies each field listed here one by one. msgObj,
       * messenger and the file objects are shared by reference with the original.
       */
      @Override
      protected Object clone()
      {
        AuCloudTaskInfo info = new AuCloudTaskInfo(this.cloud, getStorageType(), getTaskGroup());
        info.taskId = this.taskId;
        info.fileName = this.fileName;
        info.filePath = this.filePath;
        info.cacheDir = this.cacheDir;
        info.dstPath = this.dstPath;
        info.transferred = this.transferred;
        info.totalSize = this.totalSize;
        info.showNotification = this.showNotification;
        info.srcPath = this.srcPath;
        info.state = this.state;
        info.tag = this.tag;
        info.parentPath = this.parentPath;
        info.remotePath = this.remotePath;
        info.directory = this.directory;
        info.msgObj = this.msgObj;
        info.messenger = this.messenger;
        info.fileObj = this.fileObj;
        info.fileObjs = this.fileObjs;
        info.groupId = this.groupId;
        info.tempPath = this.tempPath;
        return info;
      }
    }
}
