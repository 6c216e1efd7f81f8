/*
 * Turns one download request into a queued group of Drive file tasks. On the worker thread,
 * download3 checks for cancellation and that the destination is writable. It then expands the
 * requested Drive items into per-file task infos, stamps each with its paths and request data, and
 * stores the group and its tasks. On the main thread, handleResult reports a failure, or schedules
 * removal of the stored group when the account is gone or the request was cancelled. Otherwise it
 * appends the group to the regular or Wi-Fi-only queue and starts it if that queue was idle.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class DownloadTask4 extends AsyncTask<Void, Void, DriveFileTask> {
    /**
     * Copied from msgObj in download3 and read again in handleResult; a null or empty id skips
     * every cancelList check, so such a request cannot be cancelled here.
     */
    private volatile String msgId;
    /**
     * Stays 0 and null unless a failure path sets it; volatile so the main thread sees what the
     * worker thread wrote. A null result with nothing recorded, such as an empty expansion, is
     * reported with these defaults.
     */
    private volatile int errorCode;
    private volatile String errorMessage;
    final String rootPath;
    final Context context;
    final MsgObj msgObj;
    final Messenger messenger;
    final GoogleDrive drive;

    DownloadTask4(GoogleDrive drive, MsgObj msgObj, Context context, String optionalRootPath, Messenger messenger) {
        this.drive = drive;
        this.msgObj = msgObj;
        this.context = context;
        this.rootPath = optionalRootPath;
        this.messenger = messenger;
    }

    protected DriveFileTask download3(Void... params) {

        msgId = msgObj.getMsgId();
        if (msgId != null && msgId.length() > 0) {
            // This first cancel check runs before any account or network work; a cancelled request
            // returns null, and handleResult then clears its cancelList entry.
            if (drive.cancelList.contains(msgId)) {
                Log.e("GoogleDrive.java", "cancel task!!");
                return null;
            }
        }

        if (GoogleDrive.debugLog) Log.d("GoogleDrive.java", "download(), start at = " + System.currentTimeMillis());
        String uuid = TaskGroup.generateId();
        DriveFileTask newGroup = new DriveFileTask(drive, context, uuid, rootPath);
        newGroup.setId(msgObj.getAppName());
        newGroup.setErrorCode(CloudServices.getServiceIdByName(context, msgObj.getAppName())); // appType
        newGroup.setStatusCode(msgObj.getNetType()); // netType
        // The account name is kept as the remote path; handleResult reads it back through
        // getRemotePath to check whether the account was removed.
        newGroup.setRemotePath(msgObj.getStorageObj().getAccountName());
        newGroup.setShowNotification(msgObj.isShowNotification());
        newGroup.setMaxRetries(msgObj.getThumbnailType()); // thumbnail type
        if (GoogleDrive.debugLog) Log.d("GoogleDrive.java", "download appName:" + msgObj.getAppName() + ", appType:" + newGroup.getErrorCode() + ", isShowNotification:" + msgObj.isShowNotification() + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
        Account account = new Account(msgObj.getStorageObj().getAccountName(), "com.google");
        // This local Drive client shadows the GoogleDrive field, so inside this method the field
        // is reached only as this.drive. A null client ends in a null group with no error code
        // set.
        com.google.api.services.drive.Drive drive = this.drive.createDriveService(context, account.name);
        if (drive != null) {
            FileObj copyDir = msgObj.getFileObjPath();
            FileObj[] fileObjs = msgObj.getFileObjs();
            String destPath = copyDir.getFullPath();
            long newTotal = 0;
            // Checked before listing anything, so an unwritable target fails fast with code 999
            // and the message below.
            if (!this.drive.canWriteToPath(copyDir.getFullPath())) {
                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
                errorCode = 999;
                errorMessage = "download folder is not writable";
                return null;
            }

            try {

                // Expands the requested items starting from an empty relative path; each returned
                // info holds a destination relative to the target folder, which the loop prefixes.
                List<GoogleDrive.GoogleDriveTaskInfo> result = this.drive.expandFiles(drive, fileObjs, "", newGroup);

                Iterator<GoogleDrive.GoogleDriveTaskInfo> it = result.iterator();

                while (it.hasNext()) {
                    GoogleDrive.GoogleDriveTaskInfo taskInfo = it.next();
                    // Plain concatenation with no separator added: destPath "/sdcard/Download" and
                    // relative "/a/b.txt" give "/sdcard/Download/a/b.txt".
                    taskInfo.setDstPath(destPath + taskInfo.getDstPath());
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    // The temporary path is the destination plus the current time without colons:
                    // at 14:05:09, "/x/b.txt" gets "/x/b.txt_140509.tmp".
                    String timestamp = (sdf.format(new Date())).replaceAll(":", "");
                    taskInfo.setCacheDir(taskInfo.dstPath + "_" + timestamp + ".tmp");
                    taskInfo.setMessenger(messenger);
                    taskInfo.setFileObj(copyDir);
                    taskInfo.setFileObjs(fileObjs);
                    // Tasks carry the request's msgId as their group id, not the generated uuid.
                    taskInfo.setGroupId(msgId);
                    taskInfo.setMsgObj(msgObj);
                    newGroup.addTaskInfo(taskInfo);
                    // Running sum of task sizes, stored as the group total once every task is
                    // added.
                    newTotal += taskInfo.getTotalSize();
                }
            } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
                // Both auth exceptions and the JSON response exception extend IOException, so they
                // must come before its clause. These three clauses record the error but do not
                // return, so the group goes on with the tasks added before the failure, or becomes
                // null if there were none.
                Log.e("GoogleDrive.java", e.toString());
                errorCode = 2;
                errorMessage = e.getMessage();
            } catch (com.google.android.gms.auth.GoogleAuthException e) {
                Log.e("GoogleDrive.java", e.toString());
                errorCode = 2;
                errorMessage = e.getMessage();
            } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
                Log.e("GoogleDrive.java", e.toString());
                errorCode = this.drive.mapExceptionToErrorCode(e);
                errorMessage = e.getMessage();
            } catch (IOException e) {
                Log.e("GoogleDrive.java", e.toString());
                // Other I/O failures, and any other exception, return null at once and discard
                // tasks already added.
                errorCode = 206;
                errorMessage = e.getMessage();
                return null;
            } catch (Exception e) {
                Log.e("GoogleDrive.java", e.toString());
                errorCode = 999;
                errorMessage = e.getMessage();
                return null;
            }

            Log.d("GoogleDrive.java", "download(), newGroup.getCount() = " + newGroup.getTaskCount());

            if (msgId != null && msgId.length() > 0) {
                // This second cancel check comes after the slow expansion and before any database
                // write, so a request cancelled meanwhile leaves no stored rows.
                if (this.drive.cancelList.contains(msgId)) {
                    Log.e("GoogleDrive.java", "11 cancel task!!");
                    return null;
                }
            }
            if (newGroup.getTaskCount() > 0) {
                // check whether we are going to put a file on a removed external sdcard
                boolean isExternalSdcard = false;
                // Only the first task's destination is checked; every task shares destPath as its
                // prefix.
                isExternalSdcard = this.drive.isExternalSdcardRemoved(context, newGroup.getTaskInfo(0).dstPath);
                if (isExternalSdcard) {
                    Log.e("GoogleDrive.java", "download, external sdcard is Removed!");
                    errorCode = 999;
                    errorMessage = "external sdcard is removed";
                    return null;
                }

                // Rewinds to the first task before persisting, and before handleResult reads
                // getCurrentTask.
                newGroup.resetIndex();
                newGroup.setTotalSize(newTotal);
                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "download(), start write db = " + System.currentTimeMillis());
                // The group row is written first, then its task rows.
                this.drive.writeGroupToDB2(newGroup);
                this.drive.writeGroupTasksToDB(newGroup);
                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "download(), end write db = " + System.currentTimeMillis());
            } else {
                // An expansion with no tasks yields null, which handleResult reports as a failure.
                newGroup = null;
            }
        } else {
            Log.e("GoogleDrive.java", "drive == null");
            newGroup = null;
        }
        return newGroup;
    }

    /**
     * Runs on the main thread with download3's result. The branches are tried in order: a null
     * result first, then a removed account, then a late cancellation, and otherwise the group is
     * queued.
     */
    protected void handleResult(DriveFileTask result) {
        if (result == null) {
            Log.e("GoogleDrive.java", "download, result is null");
            if (msgId != null && msgId.length() > 0) {
                if (drive.cancelList.contains(msgId)) {
                    if (GoogleDrive.debugLog) Log.d("GoogleDrive.java", "onPostExecute cancel msgId:" + msgId);
                    // Drops the cancel mark so the id does not stay in cancelList once the request
                    // is over.
                    drive.cancelList.remove(msgId);
                }
            }
            drive.dispatchMessageWithArgs(msgObj, messenger, 0, errorCode, errorMessage);
        } else if (drive.isLoginAccountRemoved(result.getContext(), result.getRemotePath())) {
            // The group's database cleanup runs on dbExecutor, off the main thread, while the
            // failure is reported at once with code 999.
            drive.dbExecutor.execute(new AccountRemovedRunnable2(this, result));
            drive.dispatchMessageWithArgs(msgObj, messenger, 0, 999, "account is removed");
        } else if (msgId != null && msgId.length() > 0 && drive.cancelList.contains(msgId)) {
            if (GoogleDrive.debugLog) Log.d("GoogleDrive.java", "onPostExecute cancel task!!");
            drive.cancelList.remove(msgId);
            // The group was already stored, so its rows are deleted through the executor;
            // errorCode and errorMessage are sent as they stand, possibly 0 and null.
            drive.dbExecutor.execute(new CancelledDownloadRunnable(this, result));
            drive.dispatchMessageWithArgs(msgObj, messenger, 0, errorCode, errorMessage);
        } else {
            // Both queues are checked for emptiness before the new group is added, so each flag
            // means no group was waiting in that queue before this one.
            boolean bShouldRun = false;
            boolean bShouldRun_onlyWifi = false;
            if (drive.taskGroups.size() == 0) {
                bShouldRun = true;
            }
            if (drive.wifiOnlyGroups.size() == 0) {
                bShouldRun_onlyWifi = true;
            }
            Log.d("GoogleDrive.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
            // Net type 1 routes the group to the Wi-Fi-only queue; every other value goes to the
            // regular queue.
            if (result.getNetType() == 1) {
                drive.wifiOnlyGroups.add(result);
            } else {
                drive.taskGroups.add(result);
            }
            // True only when the regular queue was empty and the new group went into it. A paused
            // first task is not executed; it gets setStatus(3, true) instead.
            if (bShouldRun == true && drive.taskGroups.size() > 0) {
                drive.currentTask = new DriveIOTask(drive, context, (GoogleDrive.GoogleDriveTaskInfo) result.getCurrentTask());
                Log.d("GoogleDrive.java", "download !mCurTask.isPause():" + !drive.currentTask.isPaused() + " mCurTask.taskInfo.fileName:" + drive.currentTask.taskInfo.fileName);
                if (!drive.currentTask.isPaused()) {
                    drive.executeDownloadTask(drive.currentTask, msgObj);
                } else {
                    drive.currentTask.setStatus(3, true);
                }
            } else if (bShouldRun == true && bShouldRun_onlyWifi == true && drive.wifiOnlyGroups.size() > 0) {
                drive.currentTask = new DriveIOTask(drive, context, (GoogleDrive.GoogleDriveTaskInfo) result.getCurrentTask());
                Log.d("GoogleDrive.java", "download !mCurTask.isPause():" + !drive.currentTask.isPaused() + " mCurTask.taskInfo.fileName:" + drive.currentTask.taskInfo.fileName);
                if (!drive.currentTask.isPaused()) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        drive.executeDownloadTask(drive.currentTask, msgObj);
                    } else {
                        DownloadAndUploadManager.getInstance().showNoWifiToast();//when mobile data,show toast
                    }
                } else {
                    drive.currentTask.setStatus(3, true);
                }
            } else {
                // Another group is ahead, so the new group's first task is announced with status
                // 7. A finished current task is then passed to executeTask, and a current task in
                // state 3 gets setStatus(3, true).
                Log.d("GoogleDrive.java", "download add new task");
                drive.dispatchStatus((GoogleDrive.GoogleDriveTaskInfo) result.getCurrentTask(), 7);
                if (drive.currentTask != null && drive.currentTask.taskInfo.isFinished()) {
                    drive.executeTask(drive.currentTask, true);
                } else if (drive.currentTask != null && drive.currentTask.taskInfo.state == 3) {
                    drive.currentTask.setStatus(3, true);
                }
            }
        }
    }

    // automatically done on worker thread (separate from UI thread)
    @Override
    protected DriveFileTask doInBackground(Void... params) {
        return download3(params);
    }

    /**
     * Android skips this when the AsyncTask was cancelled and calls onCancelled instead, so
     * handleResult and its cancelList cleanup do not run then.
     */
    @Override
    protected void onPostExecute(DriveFileTask result) {
        handleResult(result);
    }
}
