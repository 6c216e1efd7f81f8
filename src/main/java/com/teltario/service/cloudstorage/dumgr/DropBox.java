/*
 * Runs a queue of Dropbox upload and download jobs for a cloud-storage service and mirrors it in
 * two SQLite tables that readTaskGroupsFromDb reads back. Incoming messages are checked in
 * handleCommand and handleRequest, then group-building tasks on the single-threaded dbExecutor
 * produce DropBoxOperation groups that addGroups files into taskGroups or, for status code 1, into
 * onlyWifiGroups. One task at a time is held in currentTask: executeTask2 starts its transfer on
 * the single-threaded transferExecutor, and startNewTask or removeGroupAndStartNewOne moves on to
 * the next task or group. bindHandler must be called first, since it sets the context and database
 * that the storage helpers and parseTokens use.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.teltario.service.cloudstorage.StringRes;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

public class DropBox extends CloudBase {

    private static final String TAG = "DropBox.java";

    /**
     * Read once when the class loads; every verbose Log.d in this class is gated on it, while
     * Log.e calls and a few Log.d calls run regardless.
     */
    static final boolean DEBUG2 = DebugConfig.debugEnabled;

    /**
     * Static and mutable, so every DropBox instance shares one pair; parseTokens overwrites both
     * on each call, choosing the pair by the kind of token it is given.
     */
    public static String appKey = "YOUR_DROPBOX_APP_KEY";
    public static String appSecret = "YOUR_DROPBOX_APP_SECRET";
    public final static Session.AccessType accessType = Session.AccessType.DROPBOX;

    /**
     * Set by bindHandler on every call. parseTokens reads it for String tokens, so parsing before
     * bindHandler throws NullPointerException, which parseTokens catches and turns into a null
     * result.
     */
    private Context context;

    /**
     * A single thread, so database work runs strictly in submission order: InitDbTask2, the
     * group-building tasks, CleanupGroupRunnable, ResetGroupRunnable and DropBoxTaskRunnable all
     * queue behind one another.
     */
    ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Null until the first bindHandler call; every storage helper below checks for null and then
     * does nothing, without reporting an error.
     */
    private DbProvider taskDatabase;
    /**
     * A single thread, so at most one of the upload, modified-time, download, checksum, copy and
     * move tasks runs its background work at a time; the rest wait in order.
     */
    private ExecutorService transferExecutor = Executors.newSingleThreadExecutor();

    /**
     * Groups are kept in queue order and the head of a list is the one restarted after a removal;
     * addGroups sends a group with status code 1 to onlyWifiGroups and every other group here, and
     * removeGroup uses the same test to choose the list to remove from.
     */
    ArrayList<DropBoxOperation> taskGroups = new ArrayList<DropBoxOperation>();
    ArrayList<DropBoxOperation> onlyWifiGroups = new ArrayList<DropBoxOperation>();

    /**
     * The task being driven now. It is replaced by startNewTask, removeGroupAndStartNewOne,
     * onRefresh, onStorageRemoved and downloadFile, and set to null when a restart finds both
     * queues empty.
     */
    DropBoxIOTask currentTask;

    /**
     * isResumeUpload takes a parameter with this same name, so inside that method the parameter is
     * read, not this field.
     */
    volatile long historySpeed = 0;
    /**
     * Appended to by setPath. volatile covers only the reference; the list itself is a plain
     * ArrayList.
     */
    volatile ArrayList<String> cancelMsgIds = new ArrayList<String>();

    public DropBox() {
        super(false, false);
    }

    /**
     * Maps an incoming code to the internal error code, starting from 201 so 302 and 404 keep it.
     * Examples: 206 gives 0, 400 and 411 give 5, 401 gives 2, 406 and 409 give 203, any of 500 to
     * 503 gives 205, 507 gives 3, and an unlisted code such as 418 gives 999. The log line is
     * written on every call, not only in debug.
     */
    int transformErrorCode(int code) {
        int errorCode = 201;
        Log.d(TAG, "transformErrorCode errorCode:" + code);
        switch (code) {
            case 206:
                errorCode = 0;
                break;
            case 302:
            case 404:
                break;
            case 400:
                errorCode = 5;
                break;
            case 401:
                errorCode = 2;
                break;
            case 403:
                errorCode = 209;
                break;
            case 405:
                errorCode = 202;
                break;
            case 406:
                errorCode = 203;
                break;
            case 409:
                errorCode = 203;
                break;
            case 411:
                errorCode = 5;
                break;
            case 500:
                errorCode = 205;
                break;
            case 501:
                errorCode = 205;
                break;
            case 502:
                errorCode = 205;
                break;
            case 503:
                errorCode = 205;
                break;
            case 507:
                errorCode = 3;
                break;
            default:
                errorCode = 999;
                break;
        }

        return errorCode;
    }

    /**
     * Turns an internal code into a status of 0, 1 or 2. Chained with transformErrorCode: 401
     * becomes 2 and then status 2; 404 becomes 201 and then status 0; 500 becomes 205 and 418
     * becomes 999, and both fall to the default status 1.
     */
    int removalStatusForError(int code) {
        int status = 1;
        Log.d(TAG, "isRemovedByErrorCode errorCode:" + code);
        switch (code) {
            case 2:
                status = 2;
                break;
            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                status = 0;
                break;
            default:
                break;
        }

        return status;
    }

    /**
     * Fetches server metadata for each selected object, then expands folders into their full
     * contents. rootPath comes from the first object alone, so every object is treated as sharing
     * that parent when local paths are built; an empty array throws ArrayIndexOutOfBoundsException
     * at fileobj[0]. Dropbox exceptions from any metadata call propagate and leave no partial
     * result.
     */
    ArrayList<DropBoxTaskInfo> expandFileObjects(
            final DropboxAPI<AndroidAuthSession> client,
            MsgObj.FileObj[] fileobj, String destination, DropBoxOperation operation) throws DropboxException, DropboxIOException, DropboxParseException {
        // Passed into expandFiles as the accumulator, so the same list collects tasks from every
        // level of the recursion and is what the caller receives.
        ArrayList<DropBoxTaskInfo> list = new ArrayList<DropBoxTaskInfo>();
        List<DropboxAPI.Entry> entrys = new ArrayList<DropboxAPI.Entry>();
        String rootPath = fileobj[0].getParentPath();

        for (final MsgObj.FileObj obj : fileobj) {
            if (DEBUG2) Log.d(TAG, "fileObj path : " + obj.getFullPath());
            // One client.metadata call per selected object; each call goes to the server, so this
            // blocks and must stay off the main thread.
            DropboxAPI.Entry entry = client
                    .metadata(obj.getFullPath(), 0, null, true, null);
            // entrys keeps the order of fileobj, so tasks for the selected objects come out in the
            // order the caller listed them.
            entrys.add(entry);
        }

        return expandFiles(client, entrys, list, destination, rootPath, operation);
    }

    /**
     * Walks the entries depth first and adds each one before its children, so a folder's task
     * always comes before the tasks of its contents. executeDownloadTask relies on this to create
     * a folder before its files arrive, and propagateDstPath only looks at tasks after the current
     * index.
     */
    private ArrayList<DropBoxTaskInfo> expandFiles(
            final DropboxAPI<AndroidAuthSession> client,
            final List<DropboxAPI.Entry> filesEntry,
            final ArrayList<DropBoxTaskInfo> dropBoxTaskInfos,
            final String destination,
            final String rootPath,
            DropBoxOperation operation) throws DropboxException, DropboxIOException, DropboxParseException {
        if (DEBUG2) Log.d(TAG, "expandFiles 2");
        if (filesEntry != null && filesEntry.size() > 0) {
            if (DEBUG2) Log.d(TAG, "expandFiles filesEntry.size():" + filesEntry.size());
            for (DropboxAPI.Entry entry : filesEntry) {
                // The first rootPath.length() characters of entry.path are cut off and the rest is
                // joined to destination with "/". With rootPath "/A/" and entry.path "/A/b.txt",
                // destination "/sdcard/x" becomes "/sdcard/x/b.txt". If entry.path is shorter than
                // rootPath, substring throws StringIndexOutOfBoundsException.
                String path = destination + "/" + entry.path.substring(rootPath.length());
                // Storage type 0 is the value executeTask2 routes to executeDownloadTask, so every
                // task built here is a download.
                DropBoxTaskInfo info = new DropBoxTaskInfo(this, 0, operation);
                // The entry's modified string is kept in srcPath and the remote path is left
                // empty; entry.path goes into filePath instead, which later tasks compare with
                // parentPath.
                info.setSrcPath(entry.modified);
                info.setFileName(entry.fileName());
                info.setRemotePath("");
                info.setDstPath(path);
                // The folder flag is stored as showNotification: writeTasksToDb persists it in the
                // directory column and executeDownloadTask uses it to create a folder instead of
                // downloading data.
                info.setShowNotification(entry.isDir);
                info.setFilePath(entry.path);
                // Total size is recorded only for files; folders keep the constructor's value.
                if (!entry.isDir) {
                    info.setTotalSize(entry.bytes);
                }
                dropBoxTaskInfos.add(info);
                if (DEBUG2)
                    Log.d(TAG, "entry.fileName():" + entry.fileName() + " path:" + path
                            + " entry.isDir:" + entry.isDir);
                // Each folder costs one more metadata call and one more recursion level, with no
                // depth limit; a folder with no listed contents gives null or an empty list, and
                // either ends that branch.
                if (entry.isDir) {
                    expandFiles(client, fetchEntries(client, entry.path),
                            dropBoxTaskInfos, destination, rootPath, operation);
                }
            }
        }
        return dropBoxTaskInfos;
    }

    /**
     * Repeats the same client.metadata call as expandFileObjects and returns entry.contents, which
     * may be null; expandFiles tolerates that.
     */
    private List<DropboxAPI.Entry> fetchEntries(final DropboxAPI<AndroidAuthSession> client,
                                                     String path) throws DropboxException, DropboxIOException, DropboxParseException {
        DropboxAPI.Entry entry = client
                .metadata(path, 0, null, true, null);
        return entry.contents;
    }

    /**
     * Deletes the group row by its integer _id rather than by uuid, which is how
     * readTaskGroupsFromDb removes rows whose uuid is null or empty.
     */
    private void removeGroupFromDbById(int id) {
        if (DEBUG2) Log.d(TAG, "removeGroupFomeDbByID for " + id + " mDBProvider:" + taskDatabase);
        if (taskDatabase != null) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = "" + id;

            int lines = taskDatabase.delete2("dropbox_task_group_table", "(_id = ?)", selectionArgs);
            if (DEBUG2) Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Deletes only the group row; the task rows that share this uuid are removed separately by
     * removeTasksByGroupId.
     */
    final void removeGroupFromDbByUuid(String uuid) {
        if (DEBUG2) Log.d(TAG, "removeGroupFomeDbByUUID for " + uuid + " mDBProvider:" + taskDatabase);
        if (taskDatabase != null) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = uuid;

            int lines = taskDatabase.delete2("dropbox_task_group_table", "(group_uuid = ?)", selectionArgs);
            if (DEBUG2) Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * The group's uuid is the link between the two tables: resume rows carry it in
     * task_group_uuid, so this removes every task of one group at once.
     */
    final void removeTasksByGroupId(String groupid) {
        if (DEBUG2) Log.d(TAG, "removeTaskByGroupId for " + groupid + " mDBProvider:" + taskDatabase);
        if (taskDatabase != null) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = groupid;

            int lines = taskDatabase.delete2("dropbox_resume_table", "(task_group_uuid = ?)", selectionArgs);
            if (DEBUG2) Log.d(TAG, "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Returns true for a null or empty name and when no Dropbox account exists at all; otherwise
     * true unless one account name matches exactly. With accounts {"a", "b"}, "b" gives false and
     * "c" gives true. The context parameter hides the field of the same name.
     */
    final boolean isLoginAccountRemoved(Context context, String accountName) {
        boolean isRemoved = true;
        if (accountName == null || accountName.length() == 0) {
            return isRemoved;
        }

        String[] dropboxAccount = TokenHelper.getInstance(context).getAccountNames("com.dropbox.android.account");
        if (dropboxAccount == null || dropboxAccount.length == 0) {
            if (DEBUG2) Log.d(TAG, "isLoginAccountRemoved dropboxAccount.length == 0 remove dropbox data!");
            return isRemoved;
        }

        if (DEBUG2) Log.d(TAG, "isLoginAccountRemoved dropboxAccount");

        for (int i = 0; i < dropboxAccount.length; i++) {
            if (accountName.equals(dropboxAccount[i])) {
                isRemoved = false;
                if (DEBUG2) Log.d(TAG, "accountName.equals(dropboxAccount[i].name)");
                break;
            }
        }
        return isRemoved;
    }

    /**
     * This value is passed into every DropBoxTaskInfo through the TaskInfo constructor.
     */
    public int getServiceType() {
        return 3;
    }

    /**
     * Looks up a task by message id, comparing only the current task of each group with its
     * groupId, so a later task in a group that carries the id is not found. taskGroups is searched
     * before onlyWifiGroups, the first match wins, and null is returned when nothing matches; a
     * null msgId throws NullPointerException as soon as one group exists.
     */
    @Override
    TaskInfo newTaskInfo(Context context, String msgId) {

        DropBoxTaskInfo dropBoxTaskInfo;

        if (taskGroups != null) {

            if (DEBUG2)
                Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + taskGroups.size()
                        + " msgId:" + msgId);

            for (int i = 0; i < taskGroups.size(); i++) {
                TaskGroup curTaskInfoGroup = taskGroups.get(i);
                dropBoxTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.getCurrentTask();

                if (DEBUG2)
                    Log.d(TAG, "getTaskId fileName:" + dropBoxTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getFilePath());

                if (DEBUG2)
                    Log.d(TAG, "msgId:" + dropBoxTaskInfo.groupId + " taskId:"
                            + dropBoxTaskInfo.taskId);

                if (msgId.equals(dropBoxTaskInfo.groupId)) {
                    return dropBoxTaskInfo;
                }
            }
        }

        if (onlyWifiGroups != null) {
            if (DEBUG2)
                Log.d(TAG, "getTaskId mOnlyWifiGroupsList.size():" + onlyWifiGroups.size()
                        + " msgId:" + msgId);
            for (int i = 0; i < onlyWifiGroups.size(); i++) {
                TaskGroup curTaskInfoGroup = onlyWifiGroups.get(i);
                dropBoxTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.getCurrentTask();

                if (DEBUG2)
                    Log.d(TAG, "getTaskId fileName:" + dropBoxTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getFilePath());

                if (DEBUG2)
                    Log.d(TAG, "msgId:" + dropBoxTaskInfo.groupId + " taskId:"
                            + dropBoxTaskInfo.taskId);

                if (msgId.equals(dropBoxTaskInfo.groupId)) {
                    return dropBoxTaskInfo;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the queued groups from the group table, reading columns by position in
     * DbColumns.dropboxGroupColumns. A row is dropped when its uuid or token is null or empty, or
     * when it ends up with no tasks; dropped rows and their tasks are deleted from the database,
     * and the valid groups are returned in cursor order for addGroups.
     */
    ArrayList<DropBoxOperation> readTaskGroupsFromDb(Context context) {
        if (DEBUG2) Log.d(TAG, "readTaskGroupFromDB  mDBProvider:" + taskDatabase);
        ArrayList<DropBoxOperation> groups = new ArrayList<DropBoxOperation>();

        if (taskDatabase != null) {

            Cursor cursor = taskDatabase.query2("dropbox_task_group_table",
                    DbColumns.dropboxGroupColumns, null, null, null, null, null);

            DropBoxOperation newGroup = null;
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidRemoteIds = new ArrayList<String>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int groupId = cursor.getInt(0);
                    String uuid = cursor.getString(1);
                    String token = cursor.getString(2);
                    long totalSize = cursor.getLong(3);
                    String appName = cursor.getString(4);
                    int appType = cursor.getInt(5);
                    int netType = cursor.getInt(6);
                    String accountName = cursor.getString(7);

                    if (DEBUG2)
                        Log.d(TAG, "readTaskGroupFromDB id:" + groupId + " uuid:" + uuid
                                + " totalFileSize:" + totalSize);

                    // A row with a good uuid but an empty token is also dropped, and its tasks are
                    // deleted below because the uuid is usable for that.
                    if (uuid == null || uuid.length() == 0 || token == null
                            || token.length() == 0) {
                        Log.e(TAG, "readTaskGroupFromDB(), invalid group");

                        invalidGroups.add(groupId);
                        invalidRemoteIds.add(uuid);

                        continue;
                    }

                    // The stored columns are mapped back onto the same setters writeGroupToDb
                    // reads them from: app name to setId, app type to setErrorCode, net type to
                    // setStatusCode and account name to setRemotePath; the token goes to the
                    // constructor.
                    newGroup = new DropBoxOperation(this, context, uuid, token);
                    newGroup.setTotalSize(totalSize);
                    newGroup.setId(appName);
                    newGroup.setErrorCode(appType);
                    newGroup.setStatusCode(netType);
                    newGroup.setRemotePath(accountName);

                    // Loads this group's task rows, which may also reset the group when a
                    // cancelled task is found, so the count checked next is taken after that.
                    readTasksFromDb(newGroup);

                    if (DEBUG2)
                        Log.d(TAG, "readTaskGroupFromDB newGroup.getCount():"
                                + newGroup.getTaskCount());

                    if (newGroup.getTaskCount() > 0) {
                        groups.add(newGroup);
                    } else {
                        // A group without tasks is invalid and gets deleted
                        invalidGroups.add(groupId);
                        invalidRemoteIds.add(uuid);

                        Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }

            // The deletes run only after the cursor is closed, so rows are not removed from the
            // table the cursor is still reading.
            if (cursor != null) {
                cursor.close();
            }

            if (DEBUG2) Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            if (invalidGroups.size() > 0) {
                // invalidGroups and invalidRemoteIds are filled together, so the same index refers
                // to the same row in both lists.
                for (int i = 0; i < invalidGroups.size(); i++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidRemoteIds.get(i);
                    if (DEBUG2) Log.d(TAG, "invalidGroup removeGroupFomeDbByID:" + i + " id=" + id + " uuid=" + uuid);

                    removeGroupFromDbById(id);
                    // Remove tasks
                    if (uuid != null && uuid.length() > 0) {
                        if (DEBUG2) Log.d(TAG, "1111 removeTaskByGroupUUId");
                        removeTasksByGroupId(uuid);
                    }
                }
            }
        }

        return groups;
    }

    /**
     * Loads one group's task rows, reading columns by position in DbColumns.dropboxResumeColumns.
     * The first row in state 2 stops reading and resets the group. Rows in state 5 are counted,
     * and for non-folder rows their sizes are summed, to restore progress: states 5 (file, 100
     * bytes), 5 (folder), 1 give current index 2 and 100 bytes done. The count is used as an
     * index, so it points just past the finished tasks only when they are the first rows returned,
     * and the query has no ordering clause.
     */
    private void readTasksFromDb(DropBoxOperation group) {
        if (DEBUG2) Log.d(TAG, "readTaskFromDB group.getUuid():" + group.getFilePath()
                + " mDBProvider:" + taskDatabase);

        DropBoxTaskInfo newTaskInfo;
        if (taskDatabase != null && group != null && group.getFilePath() != null
                && group.getFilePath().length() > 0) {
            if (DEBUG2) Log.d(TAG, "readTaskFromDB group.getUuid() 1");
            String[] selectionArgs = new String[1];
            selectionArgs[0] = group.getFilePath();

            Cursor cursor = taskDatabase.query2("dropbox_resume_table",
                    DbColumns.dropboxResumeColumns, "(task_group_uuid = ?)", selectionArgs, null, null, null);

            long progressSize = 0;
            int progressIndex = 0;

            if (cursor != null) {
                boolean isCanceled = false;
                while (cursor.moveToNext()) {
                    int storageType = cursor.getInt(3);
                    // The storage type from column 3 decides later whether executeTask2 treats the
                    // task as an upload or a download.
                    newTaskInfo = new DropBoxTaskInfo(this, storageType, group);
                    newTaskInfo.taskId = cursor.getString(1);
                    newTaskInfo.state = cursor.getInt(2);
                    newTaskInfo.showNotification = (cursor.getInt(4) != 0);
                    newTaskInfo.filePath = cursor.getString(5);
                    newTaskInfo.cacheDir = cursor.getString(6);
                    newTaskInfo.parentPath = cursor.getString(7);
                    newTaskInfo.dstPath = cursor.getString(8);
                    newTaskInfo.totalSize = cursor.getLong(9);
                    newTaskInfo.fileName = cursor.getString(10);
                    newTaskInfo.remotePath = cursor.getString(11);
                    newTaskInfo.groupId = cursor.getString(13);
                    newTaskInfo.transferred = cursor.getLong(14);
                    newTaskInfo.uploadId = cursor.getString(15);
                    newTaskInfo.startTime = cursor.getLong(16);

                    if (DEBUG2) Log.d(TAG, "----- [readTaskFromDB]  start ------");
                    if (DEBUG2) Log.d(TAG, "  fileName = " + newTaskInfo.getFileName());
                    if (DEBUG2) Log.d(TAG, "  status = " + newTaskInfo.getState());
                    if (DEBUG2) Log.d(TAG, "  offset = " + newTaskInfo.getStartTime());
                    if (DEBUG2) Log.d(TAG, "----- [readTaskFromDB]  end ------");

                    // Tasks read before this row have already been added to the group;
                    // group.reset() after the loop deals with them.
                    if (newTaskInfo.state == 2) {
                        isCanceled = true;
                        break;
                    }

                    // Folder rows carry the showNotification flag and are counted toward the index
                    // but add no bytes, since expandFiles gives them no size.
                    if (newTaskInfo.state == 5) {
                        progressIndex++;
                        if (!newTaskInfo.isShowNotification()) {
                            progressSize += newTaskInfo.getTotalSize();
                        }
                    }

                    group.addTaskInfo(newTaskInfo);
                }

                if (isCanceled) {
                    if (DEBUG2) Log.d(TAG, "group is canceled");
                    group.reset();
                } else {
                    if (DEBUG2) Log.d(TAG, "readTaskFromDB(), group.getCount()" + group.getTaskCount());

                    // A group that ended with no tasks keeps its default index and byte count;
                    // readTaskGroupsFromDb then drops it.
                    if (group.getTaskCount() > 0) {
                        group.setCurrentIndex(progressIndex);
                        group.setBytesDone(progressSize);
                    }

                    if (DEBUG2) Log.d(TAG, "readTaskFromDB(), progressIndex=" + group.getCurrentIndex() + " ProgressSize=" + group.getBytesDone());
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the group row as an upsert keyed on uuid: it first checks whether a row with this
     * uuid exists, then inserts or updates. The values are the inverse of the mapping in
     * readTaskGroupsFromDb. A failed insert (negative row id) or an update that changes no row is
     * only logged.
     */
    void writeGroupToDb(DropBoxOperation group) {

        if (DEBUG2) Log.d(TAG, "---- writeGroupToDB() start ---- group.getUuid():" + group.getFilePath() + " mDBProvider:" + taskDatabase);

        if (taskDatabase != null) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = group.getFilePath();
            Cursor cursor = taskDatabase.query2("dropbox_task_group_table",
                    DbColumns.dropboxGroupColumns, "(group_uuid = ?)", selectionArgs, null, null, null);

            // true when at least one row already has this uuid, which selects the update path and
            // avoids a second row for the same group.
            boolean hasExit = false;
            if (cursor != null) {
                hasExit = cursor.moveToNext();

                if (cursor != null) {
                    cursor.close();
                }
            }

            ContentValues groupValues = new ContentValues();
            groupValues.put("group_uuid", group.getFilePath());
            // The token is read from getRemotePath2 while the account name is read from
            // getRemotePath, matching the order readTaskGroupsFromDb restores them in.
            groupValues.put("group_token", group.getRemotePath2());
            groupValues.put("group_file_size", group.getSize(false));
            groupValues.put("group_app_name", group.getId());
            groupValues.put("group_app_type", group.getErrorCode());
            groupValues.put("group_net_type", group.getStatusCode());
            groupValues.put("group_account_name", group.getRemotePath());

            if (DEBUG2) Log.d(TAG, "  group.getId()    =" + group.getFilePath() + " hasExit:" + hasExit);
            if (DEBUG2) Log.d(TAG, "  group.getTotalFileSize(false) =" + group.getSize(false));
            if (DEBUG2) Log.d(TAG, "  group.getAppName() =" + group.getId());
            if (DEBUG2) Log.d(TAG, "  group.getAppType() =" + group.getErrorCode());
            if (DEBUG2) Log.d(TAG, "  group.getNetType() =" + group.getStatusCode());

            if (!hasExit) {
                Log.d(TAG, "dddddd");
                long l = taskDatabase.insert2("dropbox_task_group_table", groupValues);
                if (l < 0) {
                    Log.e(TAG, "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                Log.d(TAG, "ffffff");
                int ret = taskDatabase.update2("dropbox_task_group_table", groupValues, "(group_uuid = ?)", selectionArgs);
                if (ret == 0) {
                    Log.e(TAG, "writeGroupToDB, update db fail");
                    return;
                }
            }
        }

        if (DEBUG2) Log.d(TAG, "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one resume row per task in group order, all through one writable handle and with no
     * check for existing rows, so calling it twice for the same group stores each task twice. The
     * first failed insert stops the loop and leaves the rows already written.
     */
    void writeTasksToDb(DropBoxOperation group) {
        if (taskDatabase != null) {
            SQLiteDatabase db = taskDatabase.getWritableDatabase();
            if (db != null) {
                for (int i = 0; i < group.getTaskCount(); i++) {
                    DropBoxTaskInfo taskInfo = (DropBoxTaskInfo) group.getTaskInfo(i);

                    ContentValues taskValues = new ContentValues();
                    taskValues.put("task_id", taskInfo.taskId);
                    taskValues.put("task_state", taskInfo.state);
                    taskValues.put("task_type", taskInfo.storageType);
                    // The folder flag is stored as 1 or 0 and read back by readTasksFromDb as
                    // cursor.getInt(4) != 0.
                    taskValues.put("directory", taskInfo.showNotification ? 1 : 0);
                    taskValues.put("file_scr_path", taskInfo.filePath);
                    taskValues.put("file_tmp_path", taskInfo.cacheDir);
                    taskValues.put("file_parent_path", taskInfo.parentPath);
                    taskValues.put("file_size", taskInfo.totalSize);
                    taskValues.put("file_name", taskInfo.fileName);
                    taskValues.put("file_id", taskInfo.remotePath);
                    // Each row is tagged with the group's uuid, which is the key readTasksFromDb
                    // and removeTasksByGroupId select on.
                    taskValues.put("task_group_uuid", taskInfo.getTaskGroup().getFilePath());
                    taskValues.put("task_msg_id", taskInfo.groupId);
                    taskValues.put("task_progress", taskInfo.transferred);
                    taskValues.put("task_uploadid", taskInfo.uploadId);
                    taskValues.put("task_offset", taskInfo.startTime);
                    taskValues.put("file_dst_path", taskInfo.dstPath);

                    long l = taskDatabase.insert3(db, "dropbox_resume_table", taskValues);
                    if (l < 0) {
                        Log.e(TAG, "insert db fail");
                        return;
                    }
                }
            }
        }

    }

    /**
     * Writes the task's own current state; the status parameter is used only in the failure log.
     * Progress, offset and upload id are written only when the state is 6 or 3, so a task moving
     * to state 1 updates task_state alone. Rows are matched by task id, and zero updated rows is
     * only logged.
     */
    void updateTaskStatus(DropBoxIOTask task, int status) {
        if (taskDatabase != null) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = task.taskInfo.getTaskId();

            ContentValues taskValues = new ContentValues();
            taskValues.put("task_state", task.taskInfo.state);

            if (DEBUG2) Log.d(TAG, "updateTaskStatus task.taskInfo.status:" + task.taskInfo.state);

            if (task.taskInfo.state == 6 || task.taskInfo.state == 3) {
                if (DEBUG2) Log.d(TAG, "updateTaskStatus progress:" + task.taskInfo.transferred + " offset:" + task.taskInfo.startTime);
                taskValues.put("task_progress", task.taskInfo.transferred);
                taskValues.put("task_offset", task.taskInfo.startTime);
                taskValues.put("task_uploadid", task.taskInfo.uploadId);
            }

            int ret = taskDatabase.update2("dropbox_resume_table", taskValues, "(task_id = ?)", selectionArgs);
            if (ret == 0) {
                Log.e(TAG, "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + status);
            }
        }
    }

    /**
     * Called after a destination changes so that a restored task points at the new path; matched
     * by task id, and a miss is only logged.
     */
    void updateTaskDstPath(DropBoxTaskInfo taskInfo, String mDstPath) {
        if (taskDatabase != null) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = taskInfo.getTaskId();

            ContentValues taskValues = new ContentValues();
            taskValues.put("file_dst_path", mDstPath);

            int ret = taskDatabase.update2("dropbox_resume_table", taskValues, "(task_id = ?)", selectionArgs);
            if (ret == 0) {
                Log.e(TAG, "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + mDstPath);
            }
        }
    }

    /**
     * Starts one upload. The remote path joins the destination and file name without doubling the
     * slash: "/" with "a.jpg" gives "/a.jpg", "/Photos" gives "/Photos/a.jpg". A missing local
     * file fails the task and moves on to the next group. A null source path makes new File throw
     * NullPointerException, which executeTask2 catches.
     */
    void executeUploadTask(DropBoxIOTask task) {
        File file = new File(task.taskInfo.getFilePath());
        String album = null;
        if ("/".equals(task.taskInfo.getDstPath())) {
            album = task.taskInfo.getDstPath() + task.taskInfo.fileName;
        } else {
            album = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;
        }
        if (DEBUG2) Log.d(TAG, "executeUploadTask desPath:" + album + ", getSrcPath:"
                + task.taskInfo.getFilePath() + ",filename:"
                + task.taskInfo.getFileName());
        if (album == null || album.length() == 0 || (file == null || !file.exists())) {    //task is error.
            Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
            Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.e(TAG, "  status = " + task.taskInfo.getState());
            Log.e(TAG, "  desPath= " + album);
            Log.e(TAG, "  file.exists() = " + file.exists());
            Log.e(TAG, "----- [executeUploadTask] checkerror end ------");

            // The retry count is set to 104 before the state change to 6 is reported, so listeners
            // receive both together.
            task.taskInfo.setRetryCount(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getOperation());
        } else {
            // check if removable sdcard is removed.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getFilePath())) {
                Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
                dispatchStatus(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getOperation());

            } else {
                // The task is marked 1 before the upload is queued, and the current time in
                // milliseconds is handed to UploadTask2 as its offset value.
                task.setStatus(1, true);
                long offset = System.currentTimeMillis();

                task.uploadTask = new UploadTask2(this, album, task, file, offset)
                        .executeOnExecutor(transferExecutor);
            }
        }
    }

    /**
     * Advances within the finished task's group when it has more tasks, making the next one
     * currentTask and starting it with the no-Wi-Fi notice allowed. When the group is exhausted
     * the whole group is removed and the head of a queue is started instead.
     */
    void startNewTask(DropBoxIOTask task) {
        if (task.getOperation().hasNext()) {
            if (DEBUG2) Log.d(TAG, "startNewTask executeTask(mCurTask)");
            TaskInfo info = task.taskInfo.getTaskGroup()
                    .nextTask();
            currentTask = new DropBoxIOTask(this, task.context,
                    (DropBoxTaskInfo) info);
            executeTask2(currentTask, true);

        } else {
            if (DEBUG2)
                Log.d(TAG, "startNewTask removeGroupAndStartNewOne task.getGroup():" + task.getOperation());
            removeGroupAndStartNewOne(task.getOperation());
        }
    }

    /**
     * Starts one download. The destination's parent directory is created first and the result of
     * mkdirs is ignored. For a bare file name getParent() returns null, and new File(null) throws
     * NullPointerException, which executeTask2 catches and reports as a failed task.
     */
    void executeDownloadTask(DropBoxIOTask task) {
        String desPath = task.taskInfo.getDstPath();
        if (DEBUG2) Log.d(TAG, "executeDownLoadTask copy path : " + desPath);
        if (desPath == null || desPath.length() == 0) {

            task.taskInfo.setRetryCount(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getOperation());

        } else {
            // check if removable sdcard is removed.
            if (isExternalSdcardRemoved(task.context, desPath)) {
                Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
                dispatchStatus(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getOperation());

            } else {
                // getParent() of a bare name is null and new File(null) throws
                // NullPointerException, which executeTask2 turns into a failed task.
                File tmpFile = new File(desPath);
                String filePath = tmpFile.getParent();
                File path = new File(filePath);
                if (!path.exists()) {
                    path.mkdirs();
                }

                // Tasks with showNotification set (expandFiles sets it from entry.isDir) transfer no
                // data. The destination is created as a directory, the task is marked 5, and the
                // next task starts synchronously. A run of such tasks nests startNewTask,
                // executeTask2 and executeDownloadTask calls once per task on the stack.
                if (task.taskInfo.showNotification) {
                    if (DEBUG2)
                        Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    if (DEBUG2)
                        Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    if (DEBUG2)
                        Log.d(TAG, "  status = " + task.taskInfo.getState());
                    if (DEBUG2)
                        Log.d(TAG, "  file.exists() = " + tmpFile.exists());
                    if (DEBUG2)
                        Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                    // mkdirs is used so any missing ancestors are created as well; its result is
                    // only logged and the task is marked done either way.
                    if (!tmpFile.exists()) {
                        boolean ret = tmpFile.mkdirs();
                        if (DEBUG2)
                            Log.d(TAG, "executeDownLoadTask isSuccess:" + ret);

                    } else {
                        if (DEBUG2)
                            Log.d(TAG, "executeDownLoadTask file.exists()");
                    }
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    if (DEBUG2)
                        Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    if (DEBUG2) Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    if (DEBUG2) Log.d(TAG, "  status = " + task.taskInfo.getState());
                    if (DEBUG2)
                        Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");

                    // The task is marked 1 before ModifiedTimeTask is queued; the download itself
                    // is started later through executeDownloadFile.
                    task.setStatus(1, true);
                    task.initTask = new ModifiedTimeTask(this,
                            task).executeOnExecutor(transferExecutor);
                }
            }
        }
    }

    /**
     * Downloads into the task's cacheDir file rather than its destination; onRefresh,
     * setTargetPath and onStorageRemoved delete that same cacheDir file when they cancel a running
     * download.
     */
    void executeDownloadFile(DropBoxIOTask task) {
        File tmpFile = new File(task.taskInfo.getCacheDir());
        if (DEBUG2) {
            Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d(TAG, "  status = " + task.taskInfo.getState());
            Log.d(TAG, "  progress = " + task.taskInfo.getTransferred());
            Log.d(TAG, "  constTmpFile = " + tmpFile.getAbsolutePath());
            Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d(TAG, "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadTask = new DownloadFileTask(this, task, tmpFile).executeOnExecutor(transferExecutor);
    }

    /**
     * Sends a progress update with the transferred byte count for the current task of every queued
     * group, ordinary groups first and then Wi-Fi-only groups; with both queues empty nothing is
     * sent.
     */
    @Override
    void onStart(Context context) {
        DropBoxTaskInfo taskInfo;
        if (taskGroups != null) {
            if (DEBUG2)
                Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():"
                        + taskGroups.size());
            for (int i = 0; i < taskGroups.size(); i++) {
                TaskGroup curTaskInfoGroup = taskGroups.get(i);
                taskInfo = (DropBoxTaskInfo) curTaskInfoGroup.getCurrentTask();

                if (DEBUG2)
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:"
                            + taskInfo.fileName
                            + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getFilePath());

                dispatchProgress(taskInfo, taskInfo.transferred);
            }
        }

        if (onlyWifiGroups != null) {
            if (DEBUG2)
                Log.d(TAG, "onGetUnfinishTask mOnlyWifiGroupsList.size():"
                        + onlyWifiGroups.size());

            for (int i = 0; i < onlyWifiGroups.size(); i++) {
                TaskGroup curTaskInfoGroup = onlyWifiGroups
                        .get(i);
                taskInfo = (DropBoxTaskInfo) curTaskInfoGroup.getCurrentTask();
                if (DEBUG2)
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:"
                            + taskInfo.fileName
                            + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getFilePath());

                dispatchProgress(taskInfo, taskInfo.transferred);
            }
        }
    }

    /**
     * The first call creates the database helper and queues InitDbTask2 on dbExecutor. Later calls
     * only report state 3 again for the current task when that task is in state 3. The context is
     * stored on every call.
     */
    @Override
    void bindHandler(Context context, Handler handler) {
        this.context = context;
        if (taskDatabase == null) {
            taskDatabase = new DbProvider(context);
            new InitDbTask2(this, context).executeOnExecutor(dbExecutor);
        } else {
            if (currentTask != null && currentTask.taskInfo.state == 3) {
                currentTask.setStatus(3, true);
            }
        }
    }

    /**
     * Answers a query with one entry per queued group, describing its current task. Ordinary
     * groups fill indices 0 to n-1 and Wi-Fi-only groups follow, so two ordinary groups and one
     * Wi-Fi group give an array of three with the Wi-Fi entry at index 2. With no groups the
     * message goes back without an array. The reply goes to message.replyTo.
     */
    @Override
    void handleMessage(Context context, Message message) {
        Bundle bundle = message.getData();
        // The bundle must know the class loader that holds MsgObj before getParcelable can rebuild
        // it; Android bundles otherwise unmarshal with a default loader.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e(TAG, "onQueryUnfinishTask msgObj == null");
        } else {
            DropBoxTaskInfo taskInfo;

            int len = 0;
            // The ordinary-group count is kept so the Wi-Fi-only entries can be written after it
            // in the same array.
            int taskGroupsLen = taskGroups.size();
            len += taskGroupsLen;
            len += onlyWifiGroups.size();
            if (len > 0) {
                if (DEBUG2) Log.d(TAG, "onQueryUnfinishTask len:" + len);
                MsgObj.UnFinishTaskObj[] obj = new MsgObj.UnFinishTaskObj[len];
                for (int i = 0; i < taskGroups.size(); i++) {
                    TaskGroup curTaskInfoGroup = taskGroups.get(i);
                    taskInfo = (DropBoxTaskInfo) curTaskInfoGroup.getCurrentTask();

                    if (DEBUG2)
                        Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:"
                                + taskInfo.fileName
                                + " curTaskInfoGroup.getUuid():"
                                + curTaskInfoGroup.getFilePath());

                    obj[i] = new MsgObj.UnFinishTaskObj();
                    obj[i].setId(taskInfo.id);
                    obj[i].setNetType(taskInfo.getTaskGroup().getStatusCode());
                    obj[i].setTaskId(taskInfo.taskId);
                    obj[i].setFileName(taskInfo.fileName);
                    obj[i].setSrcPath(taskInfo.filePath);
                    obj[i].setDstPath(taskInfo.dstPath);
                    obj[i].setProgress(taskInfo.transferred);
                    obj[i].setFileSize(taskInfo.totalSize);
                    obj[i].setStatus(taskInfo.state);
                    obj[i].setRetryCount(taskInfo.retryCount);
                    obj[i].setTag(taskInfo.tag);
                    obj[i].setTaskType(taskInfo.storageType);
                    obj[i].setMsgId(taskInfo.groupId);
                    obj[i].setAppName(taskInfo.getTaskGroup().getId());
                }

                for (int i = 0; i < onlyWifiGroups.size(); i++) {
                    TaskGroup curTaskInfoGroup = onlyWifiGroups.get(i);
                    taskInfo = (DropBoxTaskInfo) curTaskInfoGroup.getCurrentTask();
                    if (DEBUG2)
                        Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:"
                                + taskInfo.fileName
                                + " curTaskInfoGroup.getUuid():"
                                + curTaskInfoGroup.getFilePath());
                    obj[taskGroupsLen + i] = new MsgObj.UnFinishTaskObj();
                    obj[taskGroupsLen + i].setId(taskInfo.id);
                    obj[taskGroupsLen + i].setNetType(taskInfo.getTaskGroup().getStatusCode());
                    obj[taskGroupsLen + i].setTaskId(taskInfo.taskId);
                    obj[taskGroupsLen + i].setFileName(taskInfo.fileName);
                    obj[taskGroupsLen + i].setSrcPath(taskInfo.filePath);
                    obj[taskGroupsLen + i].setDstPath(taskInfo.dstPath);
                    obj[taskGroupsLen + i].setProgress(taskInfo.transferred);
                    obj[taskGroupsLen + i].setFileSize(taskInfo.totalSize);
                    obj[taskGroupsLen + i].setStatus(taskInfo.state);
                    obj[taskGroupsLen + i].setRetryCount(taskInfo.retryCount);

                    obj[taskGroupsLen + i].setTag(taskInfo.tag);
                    obj[taskGroupsLen + i].setTaskType(taskInfo.storageType);
                    obj[taskGroupsLen + i].setMsgId(taskInfo.groupId);
                    obj[taskGroupsLen + i].setAppName(taskInfo.getTaskGroup().getId());
                }

                msgObj.setUnFinishTaskObjs(obj);
            }
            dispatchMessage(msgObj, message.replyTo);
        }
    }

    /**
     * Exact string match against each account name; a null destPath throws NullPointerException on
     * the first comparison, which onRefresh catches.
     */
    private boolean containsAccount(String[] accounts, String destPath) {
        boolean isContain = false;

        for (int i = 0; i < accounts.length; i++) {
            if (destPath.equals(accounts[i])) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Returns a two-element array of token and secret, or null. A String is parsed as JSON: a
     * missing key leaves that element null rather than failing, malformed JSON or a missing
     * context gives null, and the app key and secret are reloaded from resources. Any other
     * non-null object is cast to TokenPair, outside the try, so a different type throws
     * ClassCastException to the caller. Both non-null paths overwrite the static app key and
     * secret.
     */
    String[] parseTokens(Object o) {
        String[] tokens = null;
        if (o == null) {
            tokens = null;
        } else if (o instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) o);
                String token = null;
                String secret = null;

                if (jsonObject.has("ASUS_DROPBOX_TOKEN_KEY"))
                    token = (String) jsonObject.get("ASUS_DROPBOX_TOKEN_KEY");

                if (jsonObject.has("ASUS_DROPBOX_TOKEN_SECRET"))
                    secret = (String) jsonObject.get("ASUS_DROPBOX_TOKEN_SECRET");

                if (DEBUG2) Log.d(TAG, "key: " + (token != null) + "; secret: " + (secret != null));
                appKey = context.getString(StringRes.dropbox_app_key);
                appSecret = context.getString(StringRes.dropbox_app_secret);

                tokens = new String[]{token, secret};

            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.e(TAG, "JSONException key null");
                tokens = null;

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception key null");
                tokens = null;
            }
        } else {
            // A TokenPair switches the static app key and secret to the second pair of constants.
            TokenPair oauth = (TokenPair) o;
            appKey = "YOUR_ALT_DROPBOX_APP_KEY";
            appSecret = "YOUR_ALT_DROPBOX_APP_SECRET";

            tokens = new String[]{oauth.key, oauth.secret};
        }

        return tokens;
    }

    /**
     * Validates an upload request and answers the first failure through dispatchMessageWithArgs.
     * In order: null message object, non-String token, token that does not parse, no file objects,
     * null file path, empty storage name. The first three reply with 1 and 999 and the last two
     * with 0 and 5. The do/while(false) lets each failed check break out right after its reply.
     */
    @Override
    void handleCommand(Context context, Message message) {
        Log.d(TAG, "upload");

        Bundle bundle = message.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        Messenger messenger = message.replyTo;

        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");

            // The reply is still sent with the null message object, so dispatchMessageWithArgs
            // receives null here.
            dispatchMessageWithArgs(msgObj, messenger,
                    1, 999, "Invalid MsgObj");

        } else if (msgObj.getStorageObj().getAuthToken() == null
                || !(msgObj.getStorageObj().getAuthToken() instanceof String)) {
            Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");

            dispatchMessageWithArgs(msgObj, messenger,
                    1, 999, "Invalid token");

        } else {
            do {
                String token = (String) msgObj.getStorageObj().getAuthToken();
                String[] tokens = parseTokens(token);
                if (tokens == null) {
                    Log.e(TAG, "tokens == null");

                    dispatchMessageWithArgs(msgObj, messenger,
                            1, 999, "Invalid token");
                    break;
                }

                if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
                    Log.e(TAG, "msgObj.getFileObjFiles() == null");

                    dispatchMessageWithArgs(msgObj, messenger,
                            1, 999, "Invalid fileObj");
                    break;
                }

                if (msgObj.getFileObjPath() == null) {
                    Log.e(TAG, "msgObj.getFileObjPath() == null");

                    dispatchMessageWithArgs(msgObj, messenger,
                            0, 5, "Invalid fileObj");
                    break;
                }

                if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
                    Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");

                    dispatchMessageWithArgs(msgObj, messenger,
                            0, 5, "Invalid fileObj");
                    break;
                }

                // Only the raw token string is handed on; the parsed pair was used just to
                // validate it.
                new UploadGroupTask(this, context, token, msgObj, messenger).executeOnExecutor(dbExecutor);
            } while (false);
        }
    }

    /**
     * Validates a download request with the same checks and order as handleCommand, except that
     * the first three failures reply with 0 instead of 1. On success DownloadTask3 receives both
     * the raw token and the parsed pair and runs on dbExecutor, after any database work already
     * queued.
     */
    @Override
    void handleRequest(Context context, Message message) {
        Log.d(TAG, "download");

        Bundle bundle = message.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        Messenger messenger = message.replyTo;

        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");

            dispatchMessageWithArgs(msgObj, messenger,
                    0, 999, "Invalid MsgObj");

        } else if (msgObj.getStorageObj().getAuthToken() == null
                || !(msgObj.getStorageObj().getAuthToken() instanceof String)) {
            Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");

            dispatchMessageWithArgs(msgObj, messenger,
                    0, 999, "Invalid token");

        } else {
            do {
                String token = (String) msgObj.getStorageObj().getAuthToken();
                String[] tokens = parseTokens(token);
                if (tokens == null) {
                    Log.e(TAG, "tokens == null");

                    dispatchMessageWithArgs(msgObj, messenger,
                            0, 999, "Invalid token");
                    break;
                }

                if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
                    Log.e(TAG, "msgObj.getFileObjFiles() == null");

                    dispatchMessageWithArgs(msgObj, messenger,
                            0, 999, "Invalid fileObj");
                    break;
                }

                if (msgObj.getFileObjPath() == null) {
                    Log.e(TAG, "msgObj.getFileObjPath() == null");

                    dispatchMessageWithArgs(msgObj, messenger,
                            0, 5, "Invalid fileObj");
                    break;
                }

                if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
                    Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");

                    dispatchMessageWithArgs(msgObj, messenger,
                            0, 5, "Invalid fileObj");
                    break;
                }

                new DownloadTask3(this, msgObj, context, token, tokens, messenger).executeOnExecutor(dbExecutor);
            } while (false);
        }
    }

    /**
     * Appends groups at the end of their list, so groups queued earlier stay ahead of them; status
     * code 1 selects onlyWifiGroups and any other value selects taskGroups.
     */
    void addGroups(ArrayList<DropBoxOperation> groups) {
        for (int i = 0; i < groups.size(); i++) {
            DropBoxOperation operation = groups.get(i);
            if (operation.getStatusCode() == 1) {
                onlyWifiGroups.add(operation);
            } else {
                taskGroups.add(operation);
            }
        }
    }

    /**
     * Tests whether a "ganxin" subfolder under storagePath can be written: "/storage/x" is probed
     * as "/storage/x/ganxin". When the folder is missing it is created, checked and, if writable,
     * deleted again, so a successful probe leaves nothing behind. When it exists, only canWrite is
     * checked. A failed mkdirs shows up as canWrite false, and any exception also gives false.
     */
    boolean checkDownloadDir(String storagePath) {
        boolean isSuccess = false;
        String path;
        String fullPath = storagePath;
        try {
            if (DEBUG2)
                Log.d(TAG, "download fullPath:" + fullPath);
            path = fullPath + File.separator
                    + "ganxin";
            if (DEBUG2)
                Log.d(TAG, "download path:" + path);
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                isSuccess = file.canWrite();
                if (!isSuccess) {
                    Log.e(TAG, "download file.canWrite():"
                            + file.canWrite());
                } else {
                    if (DEBUG2)
                        Log.d(TAG, "download file.canWrite()");
                    isSuccess = true;
                    file.delete();
                }
            } else {
                if (!file.canWrite()) {
                    Log.e(TAG, "download !file.canWrite()");
                } else {
                    isSuccess = true;
                }
            }
        } catch (Exception e) {
            isSuccess = false;
            Log.e(TAG, "download exception");
        }
        return isSuccess;
    }

    /**
     * Adds the given id to cancelMsgIds; repeated ids are stored again.
     */
    @Override
    void setPath(String accountName) {
        Log.d(TAG, "addCancelList msgId:" + accountName);
        cancelMsgIds.add(accountName);
    }

    /**
     * Returns false only for a task under 52428800 bytes (50 × 1024 × 1024) whose running flag is
     * set, and then only when the speed argument is 0 with Wi-Fi connected, or above 300. A 10 MB
     * running task at speed 0 on Wi-Fi gives false; at speed 200 it gives true; a 60 MB task
     * always gives true, as does a missing connectivity service.
     */
    boolean isResumeUpload(DropBoxIOTask task, long historySpeed) {
        if (DEBUG2) Log.d(TAG, "isResumeUpload fileSize:" + task.taskInfo.totalSize + " historySpeed:" + historySpeed + " isNewTask" + task.taskInfo.running);

        NetworkInfo.State state = null;
        ConnectivityManager connectivityManager = null;
        if (task.context != null) {
            connectivityManager = (ConnectivityManager) task.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager != null) {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            state = (wifiInfo == null) ? null : wifiInfo.getState();

            if (historySpeed == 0) {
                if (NetworkInfo.State.CONNECTED == state && task.taskInfo.totalSize < 52428800L && task.taskInfo.running) {
                    return false;
                }
            } else if (historySpeed > 300L && task.taskInfo.totalSize < 52428800L && task.taskInfo.running) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares queued groups with the Dropbox accounts on the device. With accounts present,
     * groups whose account is not listed get status 2 and are removed, cancelling the current task
     * if it belongs to one. With no accounts left, the current task is cancelled and every group
     * in both queues is removed. Any exception is only logged, so removal can stop part way.
     */
    @Override
    void onRefresh(Context context) {

        try {
            DropBoxOperation operation;
            String accountName;

            String[] keyAccountName = TokenHelper.getInstance(context).getAccountNames("com.dropbox.android.account");

            // Sizes are captured before removals begin and are decreased by hand inside the loops,
            // since removeGroup shrinks the lists.
            int sizeList = taskGroups.size();
            int sizeWifiList = onlyWifiGroups.size();

            if (keyAccountName != null && keyAccountName.length != 0) {
                boolean startNewOne = false;

                if (sizeList > 0) {
                    // filter taskGroups
                    for (int i = 0; i < sizeList; i++) {
                        operation = taskGroups.get(i);
                        accountName = operation.getRemotePath();

                        boolean isContain = containsAccount(keyAccountName, accountName);
                        if (isContain) {
                            if (DEBUG2)
                                Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                        } else {
                            Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                            if (currentTask != null
                                    && currentTask.getOperation().getRemotePath().equals(
                                    accountName)) {
                                if (DEBUG2)
                                    Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                currentTask.cancel();
                                startNewOne = true;

                                // Storage type 0 is a download, whose partial data sits in the
                                // cacheDir file, so that file is deleted with the cancelled task.
                                if (currentTask.taskInfo.getStorageType() == 0) {
                                    boolean isSuccess = new File(
                                            currentTask.taskInfo.getCacheDir()).delete();
                                    if (DEBUG2)
                                        Log.d(TAG, "isSuccess:" + isSuccess);
                                }
                            }

                            dispatchStatus(operation.getCurrentTask(), 2);
                            // removeGroup does not choose a new current task; the head of a queue
                            // is started below when the running task was cancelled.
                            removeGroup(operation);
                            // Stepping back keeps the next group from being skipped: in [A, B, C]
                            // removing B at index 1 moves i back to 0, and the loop increment
                            // lands on C at index 1.
                            i--;
                            sizeList--;
                        }
                    }
                }

                if (sizeWifiList > 0) {
                    // filter onlyWifiGroups
                    for (int i = 0; i < sizeWifiList; i++) {
                        operation = onlyWifiGroups.get(i);
                        accountName = operation.getRemotePath();

                        boolean isContain = containsAccount(keyAccountName, accountName);
                        if (isContain) {
                            if (DEBUG2)
                                Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                        } else {
                            Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                            if (currentTask != null
                                    && currentTask.getOperation().getRemotePath().equals(
                                    accountName)) {
                                if (DEBUG2)
                                    Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                currentTask.cancel();
                                startNewOne = true;

                                if (currentTask.taskInfo.getStorageType() == 0) {
                                    boolean isSuccess = new File(
                                            currentTask.taskInfo.getCacheDir()).delete();
                                    if (DEBUG2)
                                        Log.d(TAG, "isSuccess:" + isSuccess);
                                }
                            }

                            dispatchStatus(operation.getCurrentTask(), 2);
                            removeGroup(operation);
                            i--;
                            sizeWifiList--;
                        }
                    }
                }

                // A replacement is started only when the running task was cancelled; ordinary
                // groups come before Wi-Fi-only groups, and a paused head becomes currentTask
                // without being executed.
                if (startNewOne) {
                    operation = taskGroups.size() > 0 ? taskGroups.get(0)
                            : onlyWifiGroups.size() > 0 ? onlyWifiGroups.get(0) : null;
                    if (operation == null) {
                        currentTask = null;
                    } else {
                        currentTask = new DropBoxIOTask(this, operation.getContext(),
                                (DropBoxTaskInfo) operation.getCurrentTask());
                        if (!currentTask.isPaused()) {
                            executeTask2(currentTask, false);
                        }
                    }
                }
            } else { // The dropbox account is logout.
                // With no accounts left, every group goes, so the current task is cancelled before
                // the queues are emptied.
                if (sizeList > 0 || sizeWifiList > 0) {

                    if (currentTask != null) {
                        currentTask.cancel();

                        if (currentTask.taskInfo.getStorageType() == 0) {
                            boolean isSuccess = new File(currentTask.taskInfo.getCacheDir())
                                    .delete();

                            if (DEBUG2) Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }

                    if (sizeList > 0) {
                        // filter taskGroups
                        for (int i = 0; i < sizeList; i++) {
                            // Index 0 is read each time because removeGroup takes the head out of
                            // the list, so sizeList iterations empty it.
                            TaskGroup group = taskGroups.get(0);

                            dispatchStatus(group.getCurrentTask(), 2);
                            removeGroup((DropBoxOperation) group);
                        }
                    }

                    if (sizeWifiList > 0) {
                        // filter onlyWifiGroups
                        for (int i = 0; i < sizeWifiList; i++) {
                            TaskGroup group = onlyWifiGroups.get(0);

                            dispatchStatus(group.getCurrentTask(), 2);
                            removeGroup((DropBoxOperation) group);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    /**
     * Resumes a task by id. When it is the current task and that task is neither cancelled nor
     * running, it is resumed and started again with the no-Wi-Fi notice allowed. Otherwise the
     * first group containing the id gets state 4 set on a new wrapper around its current task,
     * which is not necessarily the matched one, and nothing is executed. Ordinary groups are
     * searched before Wi-Fi-only groups.
     */
    @Override
    void deleteFile(String taskId) {
        TaskGroup operation;

        if (DEBUG2) {
            Log.d(TAG, "----- [resume] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (currentTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + currentTask.taskInfo.getState());
                Log.d(TAG, "  mCurTask progress = " + currentTask.taskInfo.getTransferred());
                Log.d(TAG, "  mCurTask offset = " + currentTask.taskInfo.getStartTime());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        if (currentTask != null && currentTask.taskInfo.getTaskId().equals(taskId) && !currentTask.isCanceled()
                && !currentTask.isRunning3()) {
            if (DEBUG2) Log.d(TAG, "resume 1111111");
            currentTask.resume();
            executeTask2(currentTask, true);
        } else {
            boolean bFound = false;
            if (taskGroups.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < taskGroups.size(); i++) {
                    operation = taskGroups.get(i);
                    for (int j = 0; j < operation.getTaskCount(); j++) {
                        if (DEBUG2)
                            Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + operation.getTaskCount() + " curGroup.getUuid:" + operation.getFilePath());
                        if (DEBUG2)
                            Log.d(TAG, "taskid:" + operation.getTaskInfo(j).getTaskId() + " name:" + operation.getTaskInfo(j).getFileName());
                        if (operation.getTaskInfo(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DEBUG2)
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getOperation().getFilePath());

                        DropBoxIOTask iOTask = new DropBoxIOTask(this, operation.getContext(),
                                (DropBoxTaskInfo) operation.getCurrentTask());
                        iOTask.setStatus(4, false);
                        break;
                    } else {
                        if (DEBUG2) Log.d(TAG, "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if (!bFound) {
                if (onlyWifiGroups.size() > 0 && taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < onlyWifiGroups.size(); i++) {
                        operation = onlyWifiGroups.get(i);
                        for (int j = 0; j < operation.getTaskCount(); j++) {
                            if (DEBUG2)
                                Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + operation.getTaskCount() + " curGroup.getUuid:" + operation.getFilePath());
                            if (DEBUG2)
                                Log.d(TAG, "taskid:" + operation.getTaskInfo(j).getTaskId() + " name:" + operation.getTaskInfo(j).getFileName());
                            if (operation.getTaskInfo(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (bFound) {
                            if (DEBUG2)
                                Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getOperation().getFilePath());

                            DropBoxIOTask iOTask = new DropBoxIOTask(this,
                                    operation.getContext(),
                                    (DropBoxTaskInfo) operation.getCurrentTask());
                            iOTask.setStatus(4, false);
                            break;
                        } else {
                            if (DEBUG2) Log.d(TAG, "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }

        if (DEBUG2) Log.d(TAG, "----- [resume] end ------");
    }

    /**
     * Cancels by task id: status 2 is sent for the matched task itself, and then the whole group
     * holding it is removed, not only that task. If that group owns the current task, the task is
     * cancelled, a download's cacheDir file is deleted and the next group is started; otherwise
     * the group is dropped and the current task keeps running. Ordinary groups are searched first.
     */
    @Override
    void setTargetPath(String filePath) {
        boolean bFound;
        TaskGroup operation;
        if (DEBUG2) {
            Log.d(TAG, "----- [cancel] start ------");
            Log.d(TAG, "  taskId = " + filePath);

            if (currentTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + currentTask.taskInfo.getState());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        bFound = false;
        if (taskGroups.size() > 0 && filePath != null && filePath.length() > 0) {
            for (int i = 0; i < taskGroups.size(); i++) {
                operation = taskGroups.get(i);
                for (int j = 0; j < operation.getTaskCount(); j++) {
                    if (DEBUG2)
                        Log.d(TAG, "taskId=" + filePath + " curGroup.getCount():" + operation.getTaskCount() + " curGroup.getUuid:" + operation.getFilePath());
                    if (DEBUG2)
                        Log.d(TAG, "taskid:" + operation.getTaskInfo(j).getTaskId() + " name:" + operation.getTaskInfo(j).getFileName());
                    if (operation.getTaskInfo(j).getTaskId().equals(filePath)) {
                        if (DEBUG2) Log.d(TAG, "cancel notify cancel action");
                        dispatchStatus(operation.getTaskInfo(j), 2);
                        bFound = true;
                        break;
                    }
                }

                if (bFound) {
                    if (DEBUG2)
                        Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + currentTask.getOperation().getFilePath());

                    // Groups are compared by their uuid string, not by identity, to decide whether
                    // the running task must be stopped.
                    if (currentTask.getOperation().getFilePath().equals(operation.getFilePath())) {
                        if (DEBUG2) Log.d(TAG, "cancel removeGroupAndStartNewOne");

                        if (currentTask != null) {
                            currentTask.cancel();

                            if (currentTask.taskInfo.getStorageType() == 0) {
                                boolean isSuccess = new File(currentTask.taskInfo.getCacheDir()).delete();

                                if (DEBUG2)
                                    Log.d(TAG, "isSuccess:" + isSuccess);
                            }
                        }

                        removeGroupAndStartNewOne((DropBoxOperation) operation);
                    } else {
                        if (DEBUG2)
                            Log.d(TAG, "cancel removeGroup");
                        removeGroup((DropBoxOperation) operation);
                    }
                    break;
                } else {
                    if (DEBUG2)
                        Log.d(TAG, "  bFound == false");
                }
            }
        }

        if (!bFound && onlyWifiGroups.size() > 0 && filePath != null && filePath.length() > 0) {
            for (int i = 0; i < onlyWifiGroups.size(); i++) {
                operation = onlyWifiGroups.get(i);
                for (int j = 0; j < operation.getTaskCount(); j++) {
                    if (DEBUG2)
                        Log.d(TAG, "mOnlyWifiGroupsList taskId=" + filePath + " curGroup.getCount():" + operation.getTaskCount() + " curGroup.getUuid:" + operation.getFilePath());
                    if (DEBUG2)
                        Log.d(TAG, "taskid:" + operation.getTaskInfo(j).getTaskId() + " name:" + operation.getTaskInfo(j).getFileName());
                    if (operation.getTaskInfo(j).getTaskId().equals(filePath)) {
                        if (DEBUG2)
                            Log.d(TAG, "cancel notify cancel action");
                        dispatchStatus(operation.getTaskInfo(j), 2);
                        bFound = true;
                        break;
                    }
                }

                if (bFound) {
                    if (DEBUG2)
                        Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + currentTask.getOperation().getFilePath());

                    if (currentTask.getOperation().getFilePath().equals(operation.getFilePath())) {
                        if (DEBUG2) Log.d(TAG, "cancel removeGroupAndStartNewOne");
                        if (currentTask != null) {
                            currentTask.cancel();

                            if (currentTask.taskInfo.getStorageType() == 0) {
                                boolean isSuccess = new File(
                                        currentTask.taskInfo.getCacheDir()).delete();
                                if (DEBUG2)
                                    Log.d(TAG, "isSuccess:" + isSuccess);
                            }
                        }

                        removeGroupAndStartNewOne((DropBoxOperation) operation);
                    } else {
                        if (DEBUG2) Log.d(TAG, "cancel removeGroup");
                        removeGroup((DropBoxOperation) operation);
                    }
                    break;
                } else {
                    if (DEBUG2) Log.d(TAG, "  bFound == false");
                }
            }
        }

        if (DEBUG2) {
            Log.d(TAG, "----- [cancel] end ------");
        }
    }

    /**
     * Pauses a task by id. When it is the current task and not already paused, it is paused, and
     * if it was running, its slot in the group and currentTask are replaced by a copy whose paused
     * flag is false; the new wrapper is not running, so deleteFile's first branch can later resume
     * it. Otherwise the first group containing the id has state 3 set on a wrapper of its current
     * task, ordinary groups first.
     */
    @Override
    void downloadFile(String taskId) {
        TaskGroup operation;

        if (DEBUG2) {
            Log.d(TAG, "----- [pause] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (currentTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + currentTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + currentTask.taskInfo.getState());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        if (currentTask != null && currentTask.taskInfo.getTaskId().equals(taskId) && !currentTask.isPaused()) {
            if (DEBUG2) Log.d(TAG, " @@ found @@ ");
            currentTask.pause();
            if (currentTask.isRunning3()) {
                // Replace the running task with a fresh copy so it can be restarted later
                DropBoxTaskInfo taskInfo = (DropBoxTaskInfo) currentTask.taskInfo.clone();
                taskInfo.paused = false;
                // The copy is put back at the group's current index, so the group and currentTask
                // refer to the same new task info.
                currentTask.taskInfo.getTaskGroup().setTaskInfo(
                        currentTask.taskInfo.getTaskGroup().getCurrentIndex(), taskInfo);
                currentTask = new DropBoxIOTask(this, currentTask.context, taskInfo);
            }
        } else {
            boolean bFound = false;
            if (taskGroups.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < taskGroups.size(); i++) {
                    operation = taskGroups.get(i);
                    for (int j = 0; j < operation.getTaskCount(); j++) {
                        if (DEBUG2)
                            Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + operation.getTaskCount() + " curGroup.getUuid:" + operation.getFilePath());
                        if (DEBUG2)
                            Log.d(TAG, "taskid:" + operation.getTaskInfo(j).getTaskId() + " name:" + operation.getTaskInfo(j).getFileName());
                        if (operation.getTaskInfo(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DEBUG2)
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getOperation().getFilePath());

                        new DropBoxIOTask(this, operation.getContext(),
                                (DropBoxTaskInfo) operation.getCurrentTask()).setStatus(3, false);
                        break;
                    } else {
                        if (DEBUG2) Log.d(TAG, "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if (!bFound && onlyWifiGroups.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < onlyWifiGroups.size(); i++) {
                    operation = onlyWifiGroups.get(i);
                    for (int j = 0; j < operation.getTaskCount(); j++) {
                        if (DEBUG2)
                            Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + operation.getTaskCount() + " curGroup.getUuid:" + operation.getFilePath());
                        if (DEBUG2)
                            Log.d(TAG, "taskid:" + operation.getTaskInfo(j).getTaskId() + " name:" + operation.getTaskInfo(j).getFileName());
                        if (operation.getTaskInfo(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DEBUG2)
                            Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + currentTask.getOperation().getFilePath());

                        new DropBoxIOTask(this, operation.getContext(),
                                (DropBoxTaskInfo) operation.getCurrentTask()).setStatus(3, false);
                        break;
                    } else {
                        if (DEBUG2) Log.d(TAG, "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if (DEBUG2) Log.d(TAG, "----- [pause] end ------");
    }

    /**
     * The cleanup runs through runOnMainThread rather than on the calling thread.
     */
    @Override
    void onDestroy() {
        runOnMainThread(new PendingTaskRunnable(this));
    }

    /**
     * Reports the current task's transferred bytes through dispatchProgressFinished; with no
     * current task nothing is sent.
     */
    @Override
    void onPause(Context context) {
        if (currentTask != null) {
            if (DEBUG2) Log.d(TAG, "onUpdateNotificationBar");
            dispatchProgressFinished(currentTask.taskInfo,
                    currentTask.taskInfo.transferred);
        }
    }

    /**
     * Opens a download stream for a file on the Dropbox content server starting at a byte offset.
     * A path without a leading slash gets one, and the URL is built under "/files/" plus the
     * session's access type with the rev and locale parameters and API version 1. The Range header
     * "bytes=" + offset + "-" asks for the data from that offset to the end, so offset 1024 sends
     * "bytes=1024-". A null path throws NullPointerException.
     */
    public DropboxAPI.DropboxInputStream getFileStream(
            DropboxAPI<AndroidAuthSession> client,
            String path, String rev, long offset) throws DropboxException, DropboxIOException {

        if (!path.startsWith("/"))
            path = "/" + path;
        if (DEBUG2) Log.d(TAG, "getFileStream path:" + path + " offset:" + offset);

        AndroidAuthSession session = client.getSession();
        // The access type is inserted through its toString form, directly before the file path.
        String fileUrl = "/files/" + session.getAccessType() + path;

        String[] params;

        params = new String[]{"rev", rev, "locale", session.getLocale().toString()};

        String url = RESTUtility.buildURL(session.getContentServer(), 1, fileUrl, params);
        if (DEBUG2) Log.d(TAG, "getFileStream target:" + url);

        HttpGet request = new HttpGet(url);
        request.setHeader("Range", "bytes=" + offset + "-");
        // The session's sign(HttpRequest) call is applied to the request before it is sent.
        session.sign(request);

        HttpResponse response = RESTUtility.execute(session,
                request);
        // The returned stream wraps both the request and the response; the caller reads and closes
        // it.
        return new DropboxAPI.DropboxInputStream(request, response);
    }

    /**
     * Drops groups whose files are on removed storage. For each group only its current task is
     * checked: a download's destination path, an upload's local source path. Matching groups get
     * status 2 and are removed, and a running task among them is cancelled with a download's
     * cacheDir file deleted. Then the head of taskGroups, or else of onlyWifiGroups, is started if
     * the running task was cancelled.
     */
    @Override
    void onStorageRemoved(Context context, ArrayList<String> removedPaths) {
        if (DEBUG2) {
            Log.d(TAG, "----- [onSdcardRemoved] start ------");
            Log.d(TAG, "mRemovedSdcardList.size:" + removedPaths.size());
            if (currentTask != null) {
                Log.d(TAG, "  mCurTask uuid = " + currentTask.getOperation().getFilePath());
                Log.d(TAG, "  mCurTask fileName = " + currentTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + currentTask.taskInfo.getState());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        boolean startNewOne = false;

        DropBoxOperation operation;
        String destPath;
        if (taskGroups.size() > 0) {
            for (int i = 0; i < taskGroups.size(); i++) {
                operation = taskGroups.get(i);
                // Storage type 0 writes to the device, so its destination is what can vanish;
                // other types read a local file, so their source path is checked.
                if (operation.getCurrentTask().getStorageType() == 0) {
                    destPath = operation.getCurrentTask().dstPath;
                } else {
                    destPath = operation.getCurrentTask().filePath;
                }

                if (isPathRemoved(removedPaths, destPath)) {
                    if (DEBUG2)
                        Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                + operation.getFilePath());
                    if (currentTask != null
                            && currentTask.getOperation().getFilePath().equals(
                            operation.getFilePath())) {
                        if (DEBUG2)
                            Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        currentTask.cancel();

                        if (currentTask.taskInfo.getStorageType() == 0) {
                            boolean isSuccess = new File(
                                    currentTask.taskInfo.getCacheDir())
                                    .delete();
                            if (DEBUG2)
                                Log.d(TAG, "isSuccess:" + isSuccess);
                        }

                        startNewOne = true;
                    }

                    dispatchStatus(operation.getCurrentTask(), 2);
                    removeGroup(operation);
                    // Stepping back keeps the next group from being skipped, since the loop reads
                    // size() on each pass and the removed group's successor now sits at index i.
                    i--;
                } else {
                    if (DEBUG2)
                        Log.d(TAG, "onSdcardRemoved not contains destPath:"
                                + destPath);
                }
            }
        }

        if (onlyWifiGroups.size() > 0) {
            for (int i = 0; i < onlyWifiGroups.size(); i++) {
                operation = onlyWifiGroups.get(i);
                if (operation.getCurrentTask().getStorageType() == 0) {
                    destPath = operation.getCurrentTask().dstPath;
                } else {
                    destPath = operation.getCurrentTask().filePath;
                }

                if (isPathRemoved(removedPaths, destPath)) {
                    if (DEBUG2)
                        Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                + operation.getFilePath());
                    if (currentTask != null
                            && currentTask.getOperation().getFilePath().equals(
                            operation.getFilePath())) {
                        if (DEBUG2)
                            Log.d(TAG, "onSdcardRemoved remove mCurTask");

                        currentTask.cancel();

                        if (currentTask.taskInfo.getStorageType() == 0) {
                            boolean isSuccess = new File(
                                    currentTask.taskInfo.getCacheDir())
                                    .delete();
                            if (DEBUG2)
                                Log.d(TAG, "isSuccess:" + isSuccess);
                        }

                        startNewOne = true;
                    }

                    dispatchStatus(operation.getCurrentTask(), 2);
                    removeGroup(operation);
                    i--;
                } else {
                    if (DEBUG2)
                        Log.d(TAG, "onSdcardRemoved not contains destPath:"
                                + destPath);
                }
            }
        }

        if (DEBUG2)
            Log.d(TAG, "  mTaskInfoGroupsList.size() = " + taskGroups.size()
                    + "  mOnlyWifiGroupsList.size() = "
                    + onlyWifiGroups.size() + " isStartNewTask:"
                    + startNewOne);
        // When both queues are empty, currentTask is cleared whether or not anything was
        // cancelled; a paused head becomes currentTask without being executed.
        if (taskGroups.size() > 0) {
            if (startNewOne) {
                operation = taskGroups.get(0);

                currentTask = new DropBoxIOTask(this,
                        operation.getContext(),
                        (DropBoxTaskInfo) operation.getCurrentTask());

                if (DEBUG2) Log.d(TAG, "  task file name = "
                        + currentTask.taskInfo.getFileName());
                if (DEBUG2) Log.d(TAG, "  task status = "
                        + currentTask.taskInfo.getState());

                if (!currentTask.isPaused()) {
                    executeTask2(currentTask, false);
                }
            } else {
                if (DEBUG2) Log.d(TAG, "don't need to start new task!");
            }
        } else if (onlyWifiGroups.size() > 0) {
            if (startNewOne) {
                operation = onlyWifiGroups.get(0);

                currentTask = new DropBoxIOTask(this,
                        operation.getContext(),
                        (DropBoxTaskInfo) operation.getCurrentTask());

                if (DEBUG2) Log.d(TAG, "  task file name = "
                        + currentTask.taskInfo.getFileName());
                if (DEBUG2) Log.d(TAG, "  task status = "
                        + currentTask.taskInfo.getState());

                if (!currentTask.isPaused()) {
                    executeTask2(currentTask, false);
                }
            } else {
                if (DEBUG2) Log.d(TAG, "don't need to start new task!");
            }
        } else {
            currentTask = null;
        }

        if (DEBUG2) Log.d(TAG, "----- [onSdcardRemoved] end ------");
    }

    /**
     * Queues CheckDownloadTask behind any other transfer work and keeps its handle on the task as
     * checksumTask.
     */
    void startTransfer(DropBoxIOTask iotask, CacheData cacheData) {
        iotask.checksumTask = new CheckDownloadTask(this, cacheData, iotask).executeOnExecutor(transferExecutor);
    }

    /**
     * Queues CopyFileTask for the given path on transferExecutor and keeps its handle as
     * thumbnailTask.
     */
    void startThumbnailTask(DropBoxIOTask iotask, String path) {
        iotask.thumbnailTask = new CopyFileTask(this, iotask, path).executeOnExecutor(transferExecutor);
    }

    /**
     * Queues MoveFileTask with targetPath as its execute argument; no handle is kept on the task.
     */
    void startFileMove(DropBoxIOTask iotask, File src, File targetPath) {
        new MoveFileTask(this, iotask, src).executeOnExecutor(transferExecutor, targetPath);
    }

    void propagateDstPath(DropBoxIOTask task, String dstPath) {
        // Point the remaining tasks whose parent is this folder at its new destination.
        DropBoxTaskInfo taskInfo;
        // Only direct children match, because parentPath is compared with equals: a folder with
        // filePath "/A/B" updates a task whose parentPath is "/A/B" but not one whose parentPath
        // is "/A/B/C". In-memory values change at once, while each database update waits its turn
        // on dbExecutor.
        for (int i = task.taskInfo.getTaskGroup().getCurrentIndex() + 1; i < task.getOperation().getTaskCount(); i++) {
            taskInfo = (DropBoxTaskInfo) task.getOperation().getTaskInfo(i);
            if (taskInfo.getParentPath().equals(task.taskInfo.getFilePath())) {
                taskInfo.setDstPath(dstPath);
                taskInfo.setRemotePath(dstPath);
                dbExecutor.execute(new DropBoxTaskRunnable(this, taskInfo, dstPath));
            }
        }
    }

    /**
     * Starts a task according to its storage type; types other than 0 and 1 do nothing. A
     * Wi-Fi-only group without Wi-Fi is not started and stays current, and showToast only decides
     * whether the no-Wi-Fi notice appears. Any exception thrown while starting marks the task
     * failed and moves on to the next group.
     */
    void executeTask2(DropBoxIOTask task, boolean showToast) {
        if (DEBUG2) Log.d(TAG, "----- [executeTask] start ------");
        if (DEBUG2) Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
        if (DEBUG2) Log.d(TAG, "  status = " + task.taskInfo.getState());
        if (DEBUG2) Log.d(TAG, "  TaskType = " + task.taskInfo.getStorageType());
        if (DEBUG2) Log.d(TAG, "  netType = " + task.getOperation().getStatusCode());
        if (DEBUG2) Log.d(TAG, "----- [executeTask] end ------");
        try {
            if (task.taskInfo.getStorageType() == 1) { // Upload file
                if (task.getOperation().getStatusCode() == 1) {
                    // The Wi-Fi state is read from the DownloadAndUploadManager singleton at start
                    // time; it is not checked again once a transfer has begun.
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
            } else if (task.taskInfo.getStorageType() == 0) { // Download file
                if (task.getOperation().getStatusCode() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownloadTask(task);
                    } else {
                        if (showToast) {
                            DownloadAndUploadManager.getInstance().showNoWifiToast();
                        }
                    }
                } else {
                    executeDownloadTask(task);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "executeTask exception", e);
            task.taskInfo.setRetryCount(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getOperation());
        }
    }

    /**
     * Takes a group out of its queue and queues CleanupGroupRunnable on dbExecutor. It does not
     * touch currentTask and starts nothing, so callers that removed the running group must choose
     * a new current task themselves.
     */
    void removeGroup(DropBoxOperation operation) {
        if (DEBUG2) {
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "before mTaskInfoGroupsList.size() = " + taskGroups.size()
                    + ", mOnlyWifiGroupsList.size() = " + onlyWifiGroups.size());
            Log.d(TAG, "  group.getId() = " + operation.getFilePath()
                    + ", group.getNetType():" + operation.getStatusCode());
        }

        // Remove group from queue
        if (operation.getStatusCode() == 1) {
            onlyWifiGroups.remove(operation);
        } else {
            taskGroups.remove(operation);
        }

        dbExecutor.execute(new CleanupGroupRunnable(this, operation));

        if (DEBUG2) {
            Log.d(TAG, "after mTaskInfoGroupsList.size() = " + taskGroups.size()
                    + ", mOnlyWifiGroupsList.size() = " + onlyWifiGroups.size());
            Log.d(TAG, "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes a group, queues ResetGroupRunnable, and starts the head of a queue. After a
     * Wi-Fi-only group the Wi-Fi queue is tried first, after an ordinary group the ordinary queue
     * is tried first, and with both empty currentTask becomes null. A paused head becomes
     * currentTask without running. executeTask2 calls back here on failure, so a run of failing
     * groups nests these calls.
     */
    void removeGroupAndStartNewOne(DropBoxOperation operation) {
        DropBoxIOTask iOTask;

        if (DEBUG2) {
            Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
            Log.d(TAG, "  group.getId() = " + operation.getFilePath());
            Log.d(TAG, "  group.getNetType() = " + operation.getStatusCode());
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        }

        // Remove group from queue
        if (operation.getStatusCode() == 1) {
            onlyWifiGroups.remove(operation);
        } else {
            taskGroups.remove(operation);
        }

        dbExecutor.execute(new ResetGroupRunnable(this, operation));

        // Cancel current task
        if (DEBUG2)
            Log.d(TAG, "group.currentTask().isError():" + operation.getCurrentTask().isFinished());

        // The running task is cancelled only when it belongs to the removed group and that group's
        // current task reports finished; otherwise it is simply replaced as currentTask below.
        if (currentTask != null
                && currentTask.getOperation().getFilePath().equals(
                operation.getFilePath())
                && (operation.getCurrentTask().isFinished())) {
            if (DEBUG2) Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
            currentTask.cancel();
        }

        // Add new current task
        if (DEBUG2)
            Log.d(TAG, "mTaskInfoGroupsList.size()=" + taskGroups.size() + ", mOnlyWifiGroupsList.size()=" + onlyWifiGroups.size());
        if (operation.getStatusCode() == 1) {

            if (onlyWifiGroups.size() > 0) {
                operation = onlyWifiGroups.get(0);

                iOTask = new DropBoxIOTask(this, operation.getContext(),
                        (DropBoxTaskInfo) operation.getCurrentTask());
                currentTask = iOTask;

                if (DEBUG2) Log.d(TAG, "mOnlyWifiGroupsList task file name = " + currentTask.taskInfo.getFileName());
                if (DEBUG2) Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());

                if (!currentTask.isPaused()) {
                    executeTask2(currentTask, true);
                }

            } else if (taskGroups.size() > 0) {
                operation = taskGroups.get(0);

                iOTask = new DropBoxIOTask(this, operation.getContext(),
                        (DropBoxTaskInfo) operation.getCurrentTask());
                currentTask = iOTask;

                if (DEBUG2) Log.d(TAG, "  task file name = " + currentTask.taskInfo.getFileName());
                if (DEBUG2) Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());

                if (!currentTask.isPaused()) {
                    executeTask2(currentTask, true);
                }

            } else {
                currentTask = null;
            }
        } else {

            if (taskGroups.size() > 0) {
                operation = taskGroups.get(0);

                iOTask = new DropBoxIOTask(this, operation.getContext(),
                        (DropBoxTaskInfo) operation.getCurrentTask());

                currentTask = iOTask;

                if (DEBUG2) Log.d(TAG, "  task file name = " + currentTask.taskInfo.getFileName());
                if (DEBUG2) Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());

                if (!currentTask.isPaused()) {
                    executeTask2(currentTask, true);
                }

            } else if (onlyWifiGroups.size() > 0) {
                operation = onlyWifiGroups.get(0);

                iOTask = new DropBoxIOTask(this, operation.getContext(),
                        (DropBoxTaskInfo) operation.getCurrentTask());
                currentTask = iOTask;

                if (DEBUG2) Log.d(TAG, "mOnlyWifiGroupsList task file name = " + currentTask.taskInfo.getFileName());
                if (DEBUG2) Log.d(TAG, "  task status = " + currentTask.taskInfo.getState());

                if (!currentTask.isPaused()) {
                    executeTask2(currentTask, true);
                }

            } else {
                currentTask = null;
            }
        }
        if (DEBUG2) Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * Task record for this service: adds the parent folder path used by propagateDstPath, a paused
     * flag, and an upload id that updateTaskStatus persists.
     */
    static final class DropBoxTaskInfo extends TaskInfo implements Cloneable {

        /**
         * Kept so clone can build the copy through the same constructor and service type.
         */
        final DropBox dropBox;
        String parentPath;
        boolean paused;
        String uploadId;

        /**
         * The storage type selects the path in executeTask2: 0 is handled as a download and 1 as
         * an upload.
         */
        public DropBoxTaskInfo(DropBox dropBox, int storageType, TaskGroup taskGroup) {
            super(storageType, dropBox.getServiceType(), taskGroup);
            this.dropBox = dropBox;
            parentPath = null;
            paused = false;
            uploadId = null;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        @Override
        protected Object clone() {
            // The copy stays in the same task group and receives the listed fields one by one;
            // msgObj, messenger, fileObj and fileObjs are reference assignments, so the copy
            // shares those objects with the original.
            DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(dropBox, getStorageType(), getTaskGroup());
            // Copy basic values
            taskInfo.taskId = taskId;
            taskInfo.fileName = fileName;
            taskInfo.filePath = filePath;
            taskInfo.cacheDir = cacheDir;
            taskInfo.dstPath = dstPath;
            taskInfo.transferred = transferred;
            taskInfo.totalSize = totalSize;
            taskInfo.showNotification = showNotification;
            taskInfo.srcPath = srcPath;
            taskInfo.state = state;
            taskInfo.tag = tag;
            taskInfo.parentPath = parentPath;
            taskInfo.remotePath = remotePath;
            taskInfo.paused = paused;
            taskInfo.msgObj = msgObj;
            taskInfo.messenger = messenger;
            taskInfo.fileObj = fileObj;
            taskInfo.fileObjs = fileObjs;
            // Set DB related values
            taskInfo.groupId = groupId;
            taskInfo.uploadId = uploadId;
            taskInfo.startTime = startTime;
            return taskInfo;
        }
    }
}
