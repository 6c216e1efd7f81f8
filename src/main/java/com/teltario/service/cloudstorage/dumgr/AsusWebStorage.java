/*
 * Queues the web storage's transfers as task groups and runs one transfer, currentTask, at a time.
 * bindHandler has to come first: it creates taskDatabase and queues InitDbTask on the
 * single-thread executor, and every table method except updateTaskStatus uses taskDatabase without
 * a null check. A download (handleRequest) or upload (handleCommand) is first checked for a
 * readable session and files, then handed to a builder on that executor; addGroups puts built
 * groups into taskInfoGroups or, for net type 1, onlyWifiGroups. When a task ends,
 * finishCurrentTask runs the group's next task, or removeGroup drops the group and startNextGroup
 * takes the head of taskInfoGroups before onlyWifiGroups.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.fileops.AsusWebStorageHandler;
import com.teltario.service.cloudstorage.fileops.ExpandedFiles;
import com.teltario.service.cloudstorage.fileops.FileEntry;
import com.teltario.service.cloudstorage.fileops.WebStorageFileUtility;

import app.net.api.ApiConfig;
import app.net.api.BaseApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The web storage's downloads and uploads (type 5). A group holds the files of one request; groups
 * wait in taskInfoGroups (or onlyWifiGroups, net type 1) and run one task at a time, currentTask.
 * Groups and their tasks are kept in the tables asuswebstorage_task_group_table and
 * asuswebstorage_task_table, so they outlive the process. The account's token is the JSON the
 * account's sign-in stores (see fileops.AsusWebStorageHandler).
 */
public class AsusWebStorage extends CloudBase {

    static final boolean debug = DebugConfig.debugEnabled;
    private static final String TAG = "AsusWebStorage.java";

    /**
     * Set by bindHandler and null until the manager has bound.
     */
    private Context context;
    /**
     * Created only on the first bindHandler; saveGroupToDb, updateETag, readTaskGroupsFromDb and
     * the two remove methods dereference it directly, so they need a bind first.
     */
    private DbProvider taskDatabase;
    /** One thread: database work and group building run in submission order. */
    final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Groups that may run on any network; startNextGroup takes from this list before it looks at
     * onlyWifiGroups.
     */
    final ArrayList<TaskOperation> taskInfoGroups = new ArrayList<TaskOperation>();
    final ArrayList<TaskOperation> onlyWifiGroups = new ArrayList<TaskOperation>();
    /**
     * The one task that is running or paused, or null when no group is active. finishCurrentTask,
     * startNextGroup and resume (deleteFile) replace it.
     */
    AsusWebStorageIOTask currentTask;
    /** Message ids cancelled before their group was built. */
    final List<String> cancelledMsgIds = Collections.synchronizedList(new ArrayList<String>());

    /** The running upload's source and the offset the server already holds. */
    InputStream uploadInputStream;
    long uploadOffset;

    public AsusWebStorage() {
        super(true, true);
    }

    /**
     * 5 is handed to every task info as its service type, and readConfig builds its storage object
     * with the same 5.
     */
    public int getServiceType() {
        return 5;
    }

    /** A task of a group: what the web storage needs beside the common task fields. */
    static final class AsusWebStorageTaskInfo extends TaskInfo implements Cloneable {
        String accountName;
        String authToken;
        boolean resumable;
        String remoteDir;
        /**
         * executeDownloadFile fills this with the direct-download address built from the session's
         * relay host, the token and fileId.
         */
        String serverUrl;
        /** The entry on the server and its folder, the entry's attribute, whether it is a folder. */
        String fileId;
        String parentId;
        String attribute;
        boolean isDirectory;
        /** An upload's SHA-512 and its transaction. */
        String fileCheckSum;
        String transactionId;
        int tryCounter;
        /** A download served from the cache; an upload's log of what the server holds (none kept here). */
        boolean fromCache;
        String tempLogPath;
        int errorCode;
        String errorMessage;
        /**
         * The owning storage; clone passes it on so the copy belongs to the same storage.
         */
        final AsusWebStorage storage;

        /**
         * storageType is the task's direction: readTaskGroupsFromDb passes the stored task_type,
         * and expandFiles passes 0 for download tasks.
         */
        AsusWebStorageTaskInfo(AsusWebStorage storage, int storageType, TaskGroup taskGroup) {
            super(storageType, storage.getServiceType(), taskGroup);
            this.storage = storage;
        }

        public String getAccountName() {
            return accountName;
        }

        public void setAuthToken(String authToken) {
            this.authToken = authToken;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public void setRemoteDir(String remoteDir) {
            this.remoteDir = remoteDir;
        }

        public String getRemoteDir() {
            return remoteDir;
        }

        /** The server folder of the entry; an upload's is the destination its group builder gives (dstPath). */
        public String getParentId() {
            return parentId != null ? parentId : dstPath;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public int getTryCounter() {
            return tryCounter;
        }

        public void setTryCounter(int tryCounter) {
            this.tryCounter = tryCounter;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /** A download's modified time on the server, kept as its source's time (srcPath). */
        public void setModifiedTime(String modifiedTime) {
            this.srcPath = modifiedTime;
        }

        public boolean shouldDeleteTempLog() {
            return tempLogPath != null;
        }

        public String getTempLogPath() {
            return tempLogPath;
        }

        /** The local file: a download's target, an upload's source. */
        public String getLocalPath() {
            return isUpload() ? filePath : dstPath;
        }

        @Override
        protected Object clone() {
            // Copies the fields one by one into a new info with the same storage, type and group.
            // Object fields such as msgObj, messenger, fileObj and fileObjs are assigned, so the
            // copy shares those objects with the original.
            AsusWebStorageTaskInfo info = new AsusWebStorageTaskInfo(storage, getStorageType(), getTaskGroup());
            info.taskId = taskId;
            info.fileName = fileName;
            info.filePath = filePath;
            info.cacheDir = cacheDir;
            info.dstPath = dstPath;
            info.transferred = transferred;
            info.totalSize = totalSize;
            info.showNotification = showNotification;
            info.srcPath = srcPath;
            info.state = state;
            info.tag = tag;
            info.remoteDir = remoteDir;
            info.remotePath = remotePath;
            info.resumable = resumable;
            info.msgObj = msgObj;
            info.messenger = messenger;
            info.fileObj = fileObj;
            info.fileObjs = fileObjs;
            info.groupId = groupId;
            info.authToken = authToken;
            info.serverUrl = serverUrl;
            info.accountName = accountName;
            info.fileId = fileId;
            info.parentId = parentId;
            info.attribute = attribute;
            info.isDirectory = isDirectory;
            info.fileCheckSum = fileCheckSum;
            info.transactionId = transactionId;
            return info;
        }
    }

    /** The account's session from a group's or a request's token, or null when it can't be read. */
    static ApiConfig readConfig(String accountName, String token) {
        // Wraps the account name and token in a type-5 storage object, so the handler's
        // readConfig, which reads a request's MsgObj, can also parse a token kept outside a
        // request.
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(5, accountName, token));
        return AsusWebStorageHandler.readConfig(msg);
    }

    private static ApiConfig configOf(AsusWebStorageIOTask task) {
        TaskOperation group = task.getTaskOperation();
        // A group keeps its account name as the remote path and its token as the operation id
        // (saveGroupToDb stores them as group_account_name and group_token), so these two values
        // recover the session.
        return readConfig(group.getRemotePath(), group.getOperationId());
    }

    /** Maps a server's status or an HTTP status to the code a task fails with. */
    int convertAwsErrorCode(int status) {
        // For example, HTTP 401 becomes 2 like the server's own 2. HTTP 404 and status 218 become
        // 5, and 224 and 507 become 3. The values 3, 206 and 6006 pass through unchanged, and any
        // unlisted status, such as 500, becomes 999.
        switch (status) {
        case 0:
            return 0;
        case 2:
        case 401:
            return 2;
        case 3:
        case 206:
        case 6006:
            return status;
        case 5:
        case 218:
        case 404:
            return 5;
        case 224:
        case 507:
            return 3;
        default:
            return 999;
        }
    }

    /** Errors after which the task's partial file is worth nothing. */
    boolean errorNeedDeleteTask(int errorCode) {
        // These are the results convertAwsErrorCode gives for 2/401, 224/507 and 5/218/404.
        return errorCode == 2 || errorCode == 3 || errorCode == 5;
    }

    boolean isSdcardErrorCode(int errorCode) {
        // convertAwsErrorCode passes 206 through unchanged, so this test works on either the raw
        // status or the converted code.
        return errorCode == 206;
    }

    // ---- the manager's calls ----

    @Override
    void onStart(Context context) {
        // Re-sends the progress of each group's current task, so a newly started view shows where
        // every group stands; a group with no current task is skipped.
        for (TaskOperation group : allGroups()) {
            TaskInfo info = group.getCurrentTask();
            if (info != null) {
                dispatchProgress(info, info.getTransferred());
            }
        }
    }

    private List<TaskOperation> allGroups() {
        // Returns a copy, with the any-network groups first. onRefresh calls removeGroup inside
        // its loop, and removeGroup changes the live lists, which would break an iteration over
        // them directly.
        List<TaskOperation> groups = new ArrayList<TaskOperation>(taskInfoGroups);
        groups.addAll(onlyWifiGroups);
        return groups;
    }

    @Override
    void bindHandler(Context context, Handler handler) {
        this.context = context;
        // Only the first bind opens the tables and queues InitDbTask. A later bind instead sets a
        // paused current task's status to 3.
        if (taskDatabase == null) {
            taskDatabase = new DbProvider(context);
            new InitDbTask(this, context).executeOnExecutor(singleThreadExecutor);
        } else if (currentTask != null && currentTask.isPaused()) {
            currentTask.setStatus(3, true);
        }
    }

    /** Answers the query for unfinished tasks: the current task of every group. */
    @Override
    void handleMessage(Context context, Message message) {
        // A message that carries no MsgObj gets no reply at all.
        MsgObj msgObj = msgObjOf(message);
        if (msgObj == null) {
            return;
        }
        // Only each group's current task is reported, never the group's later queued tasks.
        List<MsgObj.UnFinishTaskObj> tasks = new ArrayList<MsgObj.UnFinishTaskObj>();
        for (TaskOperation group : allGroups()) {
            TaskInfo info = group.getCurrentTask();
            if (info == null) {
                continue;
            }
            MsgObj.UnFinishTaskObj task = new MsgObj.UnFinishTaskObj();
            task.setId(info.getId());
            task.setNetType(group.getNetType());
            task.setTaskId(info.getTaskId());
            task.setFileName(info.getFileName());
            task.setSrcPath(info.getFilePath());
            task.setDstPath(info.getDstPath());
            task.setProgress(info.getTransferred());
            task.setFileSize(info.getTotalSize());
            task.setStatus(info.getState());
            task.setTaskType(info.getStorageType());
            task.setAppName(group.getAppName());
            tasks.add(task);
        }
        // With no groups, the reply still goes out, just without the unfinished-task array.
        if (!tasks.isEmpty()) {
            msgObj.setUnFinishTaskObjs(tasks.toArray(new MsgObj.UnFinishTaskObj[0]));
        }
        dispatchMessage(msgObj, message.replyTo);
    }

    private static MsgObj msgObjOf(Message message) {
        Bundle bundle = message.getData();
        // The Bundle must know MsgObj's class loader to unparcel it; with the default loader,
        // reading bundle_key_msgobj can fail to find the class.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        return bundle.getParcelable("bundle_key_msgobj");
    }

    /** Checks a transfer request; its token's session, or null after the error reply (direction 0 download, 1 upload). */
    private ApiConfig checkRequest(MsgObj msgObj, Messenger messenger, int direction) {
        // The checks run in order: token, then file list, then destination path. The first failure
        // decides the reply; for example, an empty file array gives 999 even when the path is also
        // missing. A null msgObj counts as an invalid token.
        ApiConfig config = msgObj == null ? null : AsusWebStorageHandler.readConfig(msgObj);
        if (config == null) {
            dispatchMessageWithArgs(msgObj, messenger, direction, 999, "Invalid token");
        } else if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
            dispatchMessageWithArgs(msgObj, messenger, direction, 999, "Invalid fileObj");
        } else if (msgObj.getFileObjPath() == null) {
            dispatchMessageWithArgs(msgObj, messenger, direction, 5, "Invalid fileObj");
        } else {
            return config;
        }
        return null;
    }

    /** Download: the files of the request into the local folder of getFileObjPath. */
    @Override
    void handleRequest(Context context, Message message) {
        MsgObj msgObj = msgObjOf(message);
        ApiConfig config = checkRequest(msgObj, message.replyTo, 0);
        if (config != null) {
            // The builder is queued on singleThreadExecutor behind InitDbTask and any earlier
            // request, so builders run one after another in arrival order. The raw token string
            // goes along for the group to keep.
            new WebStorageDownloadTask(this, msgObj, context, (String) msgObj.getStorageObj().getAuthToken(), config,
                    message.replyTo).executeOnExecutor(singleThreadExecutor);
        }
    }

    /** Upload: the local files of the request into the folder of getFileObjPath. */
    @Override
    void handleCommand(Context context, Message message) {
        MsgObj msgObj = msgObjOf(message);
        ApiConfig config = checkRequest(msgObj, message.replyTo, 1);
        if (config != null) {
            new WebStorageUploadTask(this, context, (String) msgObj.getStorageObj().getAuthToken(), msgObj, config,
                    message.replyTo).executeOnExecutor(singleThreadExecutor);
        }
    }

    /** A request cancelled before its group exists. */
    @Override
    void setPath(String msgId) {
        // Only records the id; no group or task is touched here.
        cancelledMsgIds.add(msgId);
    }

    /** The current task of the group built for a request. */
    @Override
    TaskInfo newTaskInfo(Context context, String msgId) {
        // Compares the request's message id with each current task's groupId, the value
        // readTaskGroupsFromDb restores from task_msg_id. Only current tasks are compared, and
        // null means no group has been built for the id yet.
        for (TaskOperation group : allGroups()) {
            TaskInfo info = group.getCurrentTask();
            if (info != null && msgId.equals(info.groupId)) {
                return info;
            }
        }
        return null;
    }

    private AsusWebStorageIOTask findTask(String taskId) {
        // The live currentTask is returned, so pause and cancel act on the running transfer. For
        // other groups, a new wrapper is made around that group's current task info. A task that
        // is queued but not yet current in its group is not found and gives null.
        if (currentTask != null && currentTask.taskInfo.getTaskId().equals(taskId)) {
            return currentTask;
        }
        for (TaskOperation group : allGroups()) {
            TaskInfo info = group.getCurrentTask();
            if (info != null && info.getTaskId().equals(taskId)) {
                return new AsusWebStorageIOTask(this, group.getContext(), (AsusWebStorageTaskInfo) info);
            }
        }
        return null;
    }

    /** Cancel. */
    @Override
    void setTargetPath(String taskId) {
        AsusWebStorageIOTask task = findTask(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    /** Pause. */
    @Override
    void downloadFile(String taskId) {
        AsusWebStorageIOTask task = findTask(taskId);
        if (task != null) {
            task.pause();
        }
    }

    /** Resume. */
    @Override
    void deleteFile(String taskId) {
        AsusWebStorageIOTask task = findTask(taskId);
        // Only a paused task resumes. It becomes currentTask even if another task was current, and
        // executeTask runs it with showToast true.
        if (task != null && task.isPaused()) {
            task.resume();
            currentTask = task;
            executeTask(task, true);
        }
    }

    @Override
    void onStorageRemoved(Context context, ArrayList<String> paths) {
        for (TaskOperation group : allGroups()) {
            TaskInfo info = group.getCurrentTask();
            // An upload reads its source path and a download writes its target, so that is the
            // path checked against the removed storages.
            if (info != null && isPathRemoved(paths, info.isUpload() ? info.getFilePath() : info.getDstPath())) {
                new AsusWebStorageIOTask(this, context, (AsusWebStorageTaskInfo) info).cancel();
            }
        }
    }

    /** Drops the groups of accounts no longer signed in. */
    @Override
    void onRefresh(Context context) {
        // A group's remote path holds its account name; isLoginAccountRemoved treats a null name
        // as removed, so such a group is always dropped.
        for (TaskOperation group : allGroups()) {
            if (isLoginAccountRemoved(context, group.getRemotePath())) {
                removeGroup(group);
            }
        }
    }

    @Override
    void onPause(Context context) {
        // Only a running task is paused; a waiting or already paused task is left as it is.
        if (currentTask != null && currentTask.isRunning()) {
            currentTask.pause();
        }
    }

    @Override
    void onDestroy() {
        // Work already submitted to the executor still runs, but new submissions are rejected, so
        // this storage can't queue database work after it is destroyed.
        singleThreadExecutor.shutdown();
    }

    /** True when the device has no web-storage account of this name any more. */
    boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null) {
            return true;
        }
        // Accounts of this type are matched by exact, case-sensitive name; for example, "User"
        // does not match a group kept for "user", so that group is dropped.
        for (android.accounts.Account account : android.accounts.AccountManager.get(context)
                .getAccountsByType("com.teltario.account.asusservice")) {
            if (account.name.equals(accountName)) {
                return false;
            }
        }
        return true;
    }

    // ---- groups ----

    void addGroups(ArrayList<TaskGroup> groups) {
        // Net type 1 goes to onlyWifiGroups and any other value to taskInfoGroups. Each group has
        // to be a TaskOperation, or the cast throws ClassCastException.
        for (TaskGroup group : groups) {
            (group.getNetType() == 1 ? onlyWifiGroups : taskInfoGroups).add((TaskOperation) group);
        }
    }

    /** Shows a new group's tasks as waiting. */
    void addGroupTaskToView(TaskOperation group) {
        for (int i = 0; i < group.getTaskCount(); i++) {
            // Status 7 goes out for each of the group's tasks, not only its current one.
            dispatchStatus(group.getTaskInfo(i), 7);
        }
    }

    /** Takes the group off its queue and out of the tables, and starts the next group's task. */
    void removeGroup(TaskOperation group) {
        // The group is removed from both lists because its net type isn't checked here. Its table
        // rows are dropped later on the executor, in order after any database work queued before.
        taskInfoGroups.remove(group);
        onlyWifiGroups.remove(group);
        singleThreadExecutor.execute(new WebStorageRefreshRunnable(this, group));
        // The queue only advances when the removed group owned the running task; removing a
        // waiting group leaves the running task alone.
        if (currentTask != null && currentTask.getTaskOperation() == group) {
            currentTask = null;
            startNextGroup();
        }
    }

    private void startNextGroup() {
        // Any-network groups come first; onlyWifiGroups is used only when taskInfoGroups is empty.
        List<TaskOperation> queue = !taskInfoGroups.isEmpty() ? taskInfoGroups : onlyWifiGroups;
        if (queue.isEmpty()) {
            return;
        }
        TaskOperation group = queue.get(0);
        currentTask = new AsusWebStorageIOTask(this, group.getContext(), (AsusWebStorageTaskInfo) group.getCurrentTask());
        // If the head group's current task is paused, it becomes currentTask but is not started;
        // it waits for resume.
        if (!currentTask.isPaused()) {
            executeTask(currentTask, false);
        }
    }

    /** The task is done: on to the group's next task, or the group is finished. */
    void finishCurrentTask(AsusWebStorageIOTask task) {
        TaskOperation group = task.getTaskOperation();
        // Tasks for a folder's contents keep the local folder path as remoteDir. Once the folder
        // exists on the server, its new fileId becomes their dstPath, which getParentId returns
        // while parentId is null. For example, tasks with remoteDir /sdcard/A get the id of the
        // server folder just made for /sdcard/A. This needs the folder's task to come before its
        // contents' tasks in the group.
        if (task.taskInfo.isUpload() && task.taskInfo.isDirectory) {
            // what the uploaded folder holds goes into the folder just made
            for (int i = 0; i < group.getTaskCount(); i++) {
                AsusWebStorageTaskInfo info = (AsusWebStorageTaskInfo) group.getTaskInfo(i);
                if (task.taskInfo.getFilePath().equals(info.getRemoteDir())) {
                    info.setDstPath(task.taskInfo.fileId);
                }
            }
        }
        // nextTask moves the group's index on, and the next task starts at once with showToast
        // false.
        if (group.hasNext()) {
            currentTask = new AsusWebStorageIOTask(this, task.context, (AsusWebStorageTaskInfo) group.nextTask());
            executeTask(currentTask, false);
        } else {
            removeGroup(group);
        }
    }

    static void notifyTaskFinished(AsusWebStorage storage, AsusWebStorageIOTask task) {
        // Status 5 is set and sent before the queue moves on, so the finish is reported before the
        // next task starts.
        task.setStatus(5, true);
        storage.finishCurrentTask(task);
    }

    /** A finished task found still current when a new group arrives. */
    void notifyTaskOperator(AsusWebStorageIOTask task, boolean start) {
        // With start false, nothing happens.
        if (start) {
            finishCurrentTask(task);
        }
    }

    void onTaskStatusChanged(AsusWebStorageIOTask task, int status) {
        dispatchStatus(task.taskInfo, status);
    }

    void handleTaskAction(AsusWebStorageTaskInfo taskInfo, String fileName) {
        // Re-applies the current state through updateTaskStatus, which stores state and progress
        // and dispatches the status for the info that now holds the new name.
        taskInfo.setFileName(fileName);
        updateTaskStatus(taskInfo, taskInfo.getState());
    }

    void updateProgress(AsusWebStorageTaskInfo taskInfo, long total, long done) {
        // The done count is kept on the info before dispatching, so a later handleMessage query or
        // updateTaskStatus write reports the same figure; no table row is written here.
        taskInfo.setTransferred(done);
        dispatchRangeProgress(taskInfo, total, done);
    }

    /** Keeps an upload's transaction, so a later run resumes it. */
    void updateETag(AsusWebStorageIOTask task) {
        // The row is found by task_id. readTaskGroupsFromDb reads both columns back into the info
        // when the groups are rebuilt.
        ContentValues values = new ContentValues();
        values.put("translation_id", task.taskInfo.transactionId);
        values.put("file_check_sum", task.taskInfo.fileCheckSum);
        taskDatabase.update2("asuswebstorage_task_table", values, "(task_id = ?)", new String[] {task.taskInfo.getTaskId()});
    }

    // ---- running a task ----

    void startTask(AsusWebStorageIOTask task) {
        // Starting and resuming go through executeTask with showToast true.
        executeTask(task, true);
    }

    void startDownloadTask(AsusWebStorageIOTask task) {
        executeTask(task, true);
    }

    /** A download first asks for the file's modified time, to take a cached copy when it is current. */
    void executeTask(AsusWebStorageIOTask task, boolean showToast) {
        // Downloads set status 1 here; uploads set it in executeUploadTask. The session always
        // comes from the group's stored account and token, not from the request.
        if (task.taskInfo.isDownload()) {
            task.setStatus(1, true);
            new ModifiedTimeTask2(this, task, configOf(task)).execute();
        } else {
            executeUploadTask(task, showToast);
        }
    }

    /** After a download's file is in place (AsusMoveTask): the queue goes on. */
    void executeUploadTask(AsusWebStorageIOTask task) {
        finishCurrentTask(task);
    }

    void executeUploadTask(AsusWebStorageIOTask task, boolean showToast) {
        task.setStatus(1, true);
        // The operation is kept on the task, so pause and cancel on that task can reach the
        // running upload.
        task.uploadOperation = new UploadTask9(this, task, configOf(task));
        task.uploadOperation.execute();
    }

    /** A download goes to the task's temporary file first, then to its target. */
    void executeDownloadFile(AsusWebStorageIOTask task, ApiConfig account) {
        AsusWebStorageTaskInfo info = task.taskInfo;
        // A folder needs no transfer: its local directory is made and the task is finished at
        // once, which moves the queue on.
        if (info.isDirectory) {
            new File(info.getDstPath()).mkdirs();
            notifyTaskFinished(this, task);
            return;
        }
        task.setStatus(1, true);
        // For a relay host h, token t and file id 42, this gives BaseApi.url(h) followed by
        // /webrelay/directdownload/t/?fi=42.
        info.serverUrl = BaseApi.url(account.webRelay) + "/webrelay/directdownload/" + account.token + "/?fi=" + info.fileId;
        // The file is first written to the task's cache path; executeFileMove later puts it at its
        // target.
        task.downloadOperation = new DownloadFileTask4(this, task, new File(info.getCacheDir()));
        task.downloadOperation.execute();
    }

    /** The cached copy of the file stands for the download. */
    void executeTaskFileCheck(AsusWebStorageIOTask task, String cachePath) {
        new CopyFileTask2(this, task, cachePath).execute();
    }

    void executeApiRequest(AsusWebStorageIOTask task, ApiConfig account, CacheData cacheData) {
        new CacheVerifyTask(this, cacheData, task, account).execute();
    }

    /** Puts the downloaded file (in its temporary place) at its target. */
    void executeFileMove(AsusWebStorageIOTask task, File downloaded, File target) {
        new AsusMoveTask(this, task, downloaded).execute(target);
    }

    /** Opens an upload's POST of bytes to a web-relay path. */
    HttpURLConnection openConnection(String host, String path) throws IOException {
        // Both timeouts are 60 000 ms. The connection is a POST with output enabled, so the caller
        // writes the body before reading the response.
        HttpURLConnection connection = (HttpURLConnection) new URL(BaseApi.url(host) + path).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    boolean prepareDownloadDir(String path) {
        File dir = new File(path);
        // True only if the path is, or can be made, a writable directory; a path that names an
        // existing plain file fails because mkdirs fails on it.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** The tasks of a download: each selected entry and what its folders hold, with paths below the target. */
    ArrayList<AsusWebStorageTaskInfo> expandFiles(ApiConfig account, MsgObj.FileObj[] fileObjs, TaskOperation group)
            throws IOException {
        // An empty expansion throws with the message "218", the same server status that
        // convertAwsErrorCode maps to 5.
        ExpandedFiles expanded = WebStorageFileUtility.expandFiles(account, fileObjs);
        if (expanded.entries.isEmpty()) {
            throw new IOException("218");
        }
        ArrayList<AsusWebStorageTaskInfo> infos = new ArrayList<AsusWebStorageTaskInfo>();
        for (FileEntry entry : expanded.entries) {
            // Each entry becomes a download task (type 0). Its dstPath is the entry's local path,
            // and both fileId and the remote path are the server's entry id. Folders stay as tasks
            // so that executeDownloadFile can create them.
            AsusWebStorageTaskInfo info = new AsusWebStorageTaskInfo(this, 0, group);
            info.setFileName(entry.name);
            info.setDstPath(entry.path);
            info.setTotalSize(entry.size);
            info.fileId = entry.entryId;
            info.setRemotePath(entry.entryId);
            info.isDirectory = entry.isDirectory;
            infos.add(info);
        }
        return infos;
    }

    String buildFileAuthToken(File file) {
        // For /sdcard/a.jpg of 1024 bytes last modified at 5000 ms, this gives
        // "/sdcard/a.jpg:1024:5000", so any change of size or time changes the string.
        return file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
    }

    void deleteTempLog(AsusWebStorageIOTask task, String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    void deleteDestTempFile(AsusWebStorageTaskInfo taskInfo) {
        // For a download, the cache path is the temporary file the transfer writes; uploads keep
        // theirs.
        if (taskInfo.isDownload() && taskInfo.getCacheDir() != null) {
            new File(taskInfo.getCacheDir()).delete();
        }
    }

    // ---- the tables ----

    void updateTaskStatus(AsusWebStorageTaskInfo taskInfo, int status) {
        // The info is updated even before the tables exist: the row write is skipped while
        // taskDatabase is null, and the status is dispatched either way. Progress is stored with
        // the state so that readTaskGroupsFromDb can restore it.
        taskInfo.setStatus(status);
        if (taskDatabase != null) {
            ContentValues values = new ContentValues();
            values.put("task_state", status);
            values.put("task_progress", taskInfo.getTransferred());
            taskDatabase.update2("asuswebstorage_task_table", values, "(task_id = ?)", new String[] {taskInfo.getTaskId()});
        }
        dispatchStatus(taskInfo, status);
    }

    /**
     * The account name goes to group_account_name and the token to group_token; configOf and
     * readTaskGroupsFromDb rely on this same mapping.
     */
    void saveGroupToDb(TaskOperation group) {
        ContentValues groupValues = new ContentValues();
        groupValues.put("group_uuid", group.getUuid());
        groupValues.put("group_token", group.getOperationId());
        groupValues.put("group_file_size", group.getTotalSize(false));
        groupValues.put("group_app_name", group.getAppName());
        groupValues.put("group_app_type", group.getPackageName());
        groupValues.put("group_net_type", group.getNetType());
        groupValues.put("group_account_name", group.getRemotePath());
        taskDatabase.insert2("asuswebstorage_task_group_table", groupValues);
        // One row per task, each carrying the group's uuid as task_group_uuid, so the reload and
        // removeTasksByGroupId can find the rows.
        for (int i = 0; i < group.getTaskCount(); i++) {
            AsusWebStorageTaskInfo info = (AsusWebStorageTaskInfo) group.getTaskInfo(i);
            ContentValues values = new ContentValues();
            values.put("task_id", info.getTaskId());
            values.put("task_state", info.getState());
            values.put("task_type", info.getStorageType());
            values.put("task_directory", info.isDirectory ? 1 : 0);
            values.put("task_file_scr_path", info.getFilePath());
            values.put("task_file_tmp_path", info.getCacheDir());
            values.put("task_file_parent_path", info.parentId);
            values.put("task_file_dst_path", info.getDstPath());
            values.put("task_file_size", info.getTotalSize());
            values.put("task_file_name", info.getFileName());
            values.put("task_file_id", info.fileId);
            values.put("task_group_uuid", group.getUuid());
            values.put("task_msg_id", info.groupId);
            values.put("task_progress", info.getTransferred());
            values.put("task_attribute", info.attribute);
            values.put("file_check_sum", info.fileCheckSum);
            values.put("translation_id", info.transactionId);
            taskDatabase.insert2("asuswebstorage_task_table", values);
        }
    }

    /** The groups kept in the tables, each with its tasks; the first unfinished task is current. */
    ArrayList<TaskGroup> readTaskGroupsFromDb(Context context) {
        ArrayList<TaskGroup> groups = new ArrayList<TaskGroup>();
        // Columns are read by index, so they follow the order of
        // DbColumns.asuswebstorageGroupColumns; index 0 is never read.
        Cursor cursor = taskDatabase.query2("asuswebstorage_task_group_table", DbColumns.asuswebstorageGroupColumns,
                null, null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            // Index 7 becomes the remote path, which is the account name that configOf and
            // onRefresh use.
            TaskOperation group = new TaskOperation(this, context, cursor.getString(1), cursor.getString(2));
            group.setTotalSize(cursor.getLong(3));
            group.setId(cursor.getString(4));
            group.setErrorCode(cursor.getInt(5));
            group.setStatusCode(cursor.getInt(6));
            group.setRemotePath(cursor.getString(7));
            Cursor tasks = taskDatabase.query2("asuswebstorage_task_table", DbColumns.asuswebstorageTaskColumns,
                    "(task_group_uuid = ?)", new String[] {group.getUuid()}, null, null, null);
            while (tasks != null && tasks.moveToNext()) {
                // Index 3 is the stored task_type; indexes 0 and 12 are not read.
                AsusWebStorageTaskInfo info = new AsusWebStorageTaskInfo(this, tasks.getInt(3), group);
                info.taskId = tasks.getString(1);
                info.setState(tasks.getInt(2));
                info.isDirectory = tasks.getInt(4) == 1;
                info.setFilePath(tasks.getString(5));
                info.setCacheDir(tasks.getString(6));
                info.parentId = tasks.getString(7);
                info.setDstPath(tasks.getString(8));
                info.setTotalSize(tasks.getLong(9));
                info.setFileName(tasks.getString(10));
                info.fileId = tasks.getString(11);
                info.setGroupId(tasks.getString(13));
                info.setTransferred(tasks.getLong(14));
                info.attribute = tasks.getString(15);
                info.fileCheckSum = tasks.getString(16);
                info.transactionId = tasks.getString(17);
                group.addTaskInfo(info);
            }
            if (tasks != null) {
                tasks.close();
            }
            // From the first task, finished tasks are skipped. It stops at the first unfinished
            // task, or at the last task, which stays current even when finished. For example, with
            // the states finished, finished, waiting, the third task becomes current.
            group.resetIndex();
            while (group.getCurrentTask() != null && group.getCurrentTask().isFinished() && group.hasNext()) {
                group.nextTask();
            }
            // A group with no task rows is left out of the result.
            if (group.getTaskCount() > 0) {
                groups.add(group);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return groups;
    }

    void removeGroupFromDbByUuid(String uuid) {
        // Only the group row goes here; its task rows need removeTasksByGroupId.
        taskDatabase.delete2("asuswebstorage_task_group_table", "(group_uuid = ?)", new String[] {uuid});
    }

    void removeTasksByGroupId(String uuid) {
        // Task rows are matched on the group uuid that saveGroupToDb gives each row.
        taskDatabase.delete2("asuswebstorage_task_table", "(task_group_uuid = ?)", new String[] {uuid});
    }
}
