/*
 * Keeps one shared gateway that starts home cloud transfers only when HcConstants.isEnable() is
 * true and a user context exists. Callers first give an Android Context through initAppContext,
 * then log in through init, which creates, replaces or refreshes the UserContext that supplies the
 * task manager and connection manager. The download, upload, getModifiedTime and getDownloadInfo
 * methods each look up a connection by serial number, wrap it in a user task, queue it and return
 * a HomeCloudOperation handle for cancelling. Before login they report error 6004 to the listener
 * and return null.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetDownloadInfo;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileLastModifiedTime;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.io.File;
import java.util.ArrayList;

public class HomeCloudManager {
    private static HomeCloudManager manager = null;
    private boolean DBG = true;
    private AppToken mAppToken = null;
    private UserContext mUserContext = null;
    /**
     * Taken from the current UserContext and replaced every time init builds a new context.
     */
    private ITaskMananger mUserTaskManager = null;
    /**
     * Static, so it is readable without the instance; it stays null until initAppContext runs or
     * when the package lookup fails.
     */
    public static String mVersionName = null;
    private Context mContext = null;

    private HomeCloudManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HomeCloudManager getInstance() {
        if (manager == null) {
            manager = new HomeCloudManager();
        }
        return manager;
    }

    public interface HomeCloudDownloadOpertationListener {
        public void onDownloadProgress(long length);

        public void onDownloadCompleted();

        public void onDownloadFailed(int errorCode, String errorMsg);

    }

    public interface HomeCloudGetFileModifiedTimeOpertationListener {
        public void onCompleted(String result);

        public void onFailed(int errorCode, String errorMsg);
    }

    public interface HomeCloudGetDownloadInfoOpertationListener {
        public void onCompleted(ArrayList<FsInfo> fsInfoArray);

        public void onFailed(int errorCode, String errorMsg);
    }

    public interface HomeCloudUploadOperationListener {
        public void onUploadProgress(long length);

        public void onUploadCompleted(String localPath);

        public void onUploadFailed(int errorCode, String errorMsg, String transId, String fileCheckSum);

        public void onSaveTaskInfo(String localFilePath, String remoteFilePath);
    }

    /**
     * Locks on the manager, the same lock init and setUserContext use, so a reader sees the
     * context that init assigned.
     */
    public UserContext getUserContext() {
        synchronized (this) {
            return mUserContext;
        }
    }

    /**
     * Ignored when the feature is disabled; passing null makes isInited return false until init
     * runs again.
     */
    public void setUserContext(UserContext context) {
        if (!HcConstants.isEnable()) {
            return;
        }
        synchronized (this) {
            mUserContext = context;
        }
    }

    /**
     * Must run before init, which returns false while mContext is null; mContext is set before
     * getVersionName because that lookup reads it.
     */
    public void initAppContext(Context context) {
        if (!HcConstants.isEnable()) {
            return;
        }
        mContext = context;
        mVersionName = getVersionName();
        SendLogHelper.getSendLogHelperInstance().init(context);

    }

    /**
     * Shuts down only the shared tunnel manager; the user context and queued tasks are left as
     * they are.
     */
    public void onDestroy() {
        if (!HcConstants.isEnable()) {
            return;
        }
        TunnelConnectionManager.INSTANTCE.onDestroy();
    }

    /**
     * Looks up CloudStorageService.PACKAGE_NAME rather than the caller's package, and returns null
     * after printing the stack trace when that package is not found.
     */
    private String getVersionName() {
        String versionName = null;
        try {
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(
                    CloudStorageService.PACKAGE_NAME, 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * The download, upload and query methods check this and fail with 6004 when it is false.
     */
    public boolean isInited() {
        return HcConstants.isEnable() && getUserContext() != null;
    }

    /**
     * Returns false and changes nothing when the feature is disabled, the context is missing, or
     * the account or token is null or empty. An unparsable or invalid token also sends message 123
     * to the handler, so the handler must be non-null in that case. Otherwise there are three
     * paths: no context yet builds one, a different account replaces it, and the same account only
     * refreshes the tokens.
     */
    public boolean init(String account, String appToken, Handler handler) {
        if (!HcConstants.isEnable()) {
            Log.e("HomeCloudService", "init(), HcConstants.isEnable() is false");
            return false;
        }

        synchronized (this) {
            if (mContext == null) {
                Log.e("HomeCloudService", "init(), mContext is null");
                return false;
            }

            if (account == null || account.length() == 0 || appToken == null
                    || appToken.length() == 0) {
                return false;
            }

            String userId = account;
            // The user password is not a parameter; it comes from the parsed token.
            mAppToken = AppToken.parse(appToken);

            if (mAppToken == null || !mAppToken.isValid()) {
                // 123: invalid app token
                Message msg = Message.obtain(null, 123, null);
                handler.sendMessage(msg);
                return false;
            }

            String userPwd = mAppToken.getPassWord();
            // The raw token string is stored on the context and the tunnel, while the parsed
            // AppToken goes into the constructor.
            if (mUserContext == null) {// first login user
                mUserContext = new UserContext(mContext, userId, userPwd, mAppToken);
                mUserContext.setToken(appToken);
                mUserContext.setmRemoteStorageServiceMessenger(handler);
                mUserTaskManager = mUserContext.getTaskMananger();
                TunnelConnectionManager.INSTANTCE.setAppToken(appToken);
            } else {
                // For example, after a login with account A, a call with account B exits A's
                // context and the tunnel before building B's, so A's tasks and connections are not
                // carried over.
                if (!mUserContext.getUserId().equals(userId)) {// different account
                    if (DBG) {
                        Log.d("HomeCloudService", "a new user...");
                    }
                    getUserContext().exit();
                    TunnelConnectionManager.INSTANTCE.exit();
                    // Re-entering the synchronized block from inside init works because Java
                    // monitors are reentrant.
                    setUserContext(null);

                    mUserContext = new UserContext(mContext, userId, userPwd, mAppToken);
                    mUserContext.setToken(appToken);
                    mUserContext.setmRemoteStorageServiceMessenger(handler);
                    mUserTaskManager = mUserContext.getTaskMananger();
                    TunnelConnectionManager.INSTANTCE.setAppToken(appToken);
                } else {
                    // For the same account the tunnel always gets the new token string, but the
                    // context's AppToken is swapped only when equals reports a change.
                    TunnelConnectionManager.INSTANTCE.setAppToken(appToken);
                    if (!mUserContext.getAppToken().equals(mAppToken)) {
                        mUserContext.setAppToken(mAppToken);
                    }
                }
            }
            return true;
        }
    }

    public HomeCloudOperation download(Context context, String serialNumber, File localPath,
            long progress, String rupath, long size,
            HomeCloudDownloadOpertationListener listener) {
        if (DBG) {
            Log.d("HomeCloudService", "HomeCloudManager::download start");
        }

        if (!isInited()) {
            if (listener != null) {
                listener.onDownloadFailed(6004,
                        "the connection has been canceled.");
            }
            return null;
        }

        // Each call looks up a connection by serialNumber, so separate devices can be addressed
        // through one logged-in user.
        HcConnection connection = mUserContext.getConnectionManager().getHcConnection(serialNumber);
        UserTasks downloadTask = new Download(mUserContext, context, localPath, progress, rupath, size,
                listener, connection);
        // The task is queued before the handle exists, so it may already be running when the
        // caller gets the handle.
        mUserTaskManager.addTask(downloadTask);
        // The cast requires the context's task manager to be a UserTaskManager and throws
        // ClassCastException otherwise.
        HomeCloudOperation downloadOperation = new HomeCloudOperation(
                (UserTaskManager) mUserTaskManager, downloadTask);
        return downloadOperation;
    }

    public HomeCloudOperation upload(String serialNumber, File localFile, String fileName,
            long fileSize, String attribute, long progress, String destPath, boolean isDir,
            String transId, String fileCheckSum,
            HomeCloudUploadOperationListener listener) {
        if (DBG) {
            Log.d("HomeCloudService", "HomeCloudManager::upload start");
        }

        if (!isInited()) {
            if (listener != null) {
                // transId and fileCheckSum are passed back unchanged so the caller can match this
                // failure to the upload it requested.
                listener.onUploadFailed(6004,
                        "the connection has been canceled.", transId, fileCheckSum);
            }
            return null;
        }

        HcConnection connection = mUserContext.getConnectionManager().getHcConnection(serialNumber);
        UserTasks uploadTask = new Upload(mUserContext, localFile, fileName, fileSize, attribute,
                progress, destPath, isDir, transId, fileCheckSum, listener, connection);
        mUserTaskManager.addTask(uploadTask);
        HomeCloudOperation uploadOperation = new HomeCloudOperation(
                (UserTaskManager) mUserTaskManager, uploadTask);
        return uploadOperation;
    }

    public HomeCloudOperation getModifiedTime(String serialNumber, String path,
            boolean isFolder, int maxTry,
            HomeCloudGetFileModifiedTimeOpertationListener listener) {
        if (DBG) {
            Log.d("HomeCloudService", "HomeCloudManager:getModifiedTime start");
        }

        // Same not-logged-in rule as download, reported through onFailed with 6004.
        if (!isInited()) {
            if (listener != null) {
                listener.onFailed(6004,
                        "the connection has been canceled.");
            }
            return null;
        }

        // maxTry is passed to the task unchanged; this method does no retrying itself.
        HcConnection connection = mUserContext.getConnectionManager().getHcConnection(serialNumber);
        UserTasks downloadTask = new GetFileLastModifiedTime(mUserContext, connection, path,
                isFolder, maxTry, listener);
        mUserTaskManager.addTask(downloadTask);
        HomeCloudOperation downloadOperation = new HomeCloudOperation(
                (UserTaskManager) mUserTaskManager, downloadTask);
        return downloadOperation;
    }

    public HomeCloudOperation getDownloadInfo(String serialNumber,
            MsgObj msgObj, HomeCloudGetDownloadInfoOpertationListener listener) {
        if (DBG) {
            Log.d("HomeCloudService", "HomeCloudManager:getDownloadInfo start");

        }

        // Same not-logged-in rule, reported through onFailed with 6004.
        if (!isInited()) {
            if (listener != null) {
                listener.onFailed(6004,
                        "the connection has been canceled.");
            }
            return null;
        }

        HcConnection connection = mUserContext.getConnectionManager().getHcConnection(serialNumber);
        // The MsgObj is passed to the task as given; this method neither reads nor checks it.
        UserTasks downloadTask = new GetDownloadInfo(mUserContext, connection, msgObj, listener);
        mUserTaskManager.addTask(downloadTask);
        HomeCloudOperation downloadOperation = new HomeCloudOperation(
                (UserTaskManager) mUserTaskManager, downloadTask);
        return downloadOperation;
    }

    /**
     * Handle to a queued task, used to cancel it.
     */
    public class HomeCloudOperation {

        /**
         * Set when the handle is created, so cancel still targets this manager even after init has
         * swapped in a new user context.
         */
        UserTaskManager taskManager;
        UserTasks homeCloudUpTasks;

        /**
         * Private, so only the enclosing manager's methods can create handles, always for a task
         * they have already queued.
         */
        private HomeCloudOperation(UserTaskManager taskManager, UserTasks task) {
            this.homeCloudUpTasks = task;
            this.taskManager = taskManager;
        }

        /**
         * {@code cancelFlag} - {@code true}: cancel, {@code false}: do nothing
         */
        public void cancel(boolean cancelFlag) {
            // A false flag does nothing; true removes the task from the same manager it was added
            // to.
            if (cancelFlag) {
                taskManager.removeTask(homeCloudUpTasks);
            }
        }
    }

}
