/*
 * Deletes each selected entry on the remote storage as a background task. For every file object in
 * the message, doInBackground wraps the id and name in an FsInfo, picks FileRemoveHelper for files
 * or FolderRemoveHelper for folders, and processes it through the ApiConfig from the shared
 * HcConnection, converting the status with HcAwsErrorCoverter. Before each request it shifts the
 * ApiConfig's current folder id and name into its parent fields, changing that shared object's
 * state. Entries run in order and a failed one does not stop the rest; at the end one reply is
 * sent: 6004 if cancelled, else the first error or resultCode.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BaseHelper;
import net.obmevia.aws.api.helper.FileRemoveHelper;
import net.obmevia.aws.api.helper.FolderRemoveHelper;

public class DeleteFile extends UserConnectionTask {
    private static final boolean DBG = HcConstants.DBG;
    /**
     * Never changed here, so a successful reply carries 1.
     */
    short resultCode = 1;

    public DeleteFile(UserContext userContext, MsgObj obj, Messenger replyTo, HcConnection conn) {
        super(userContext, obj, replyTo, conn);
    }

    @Override
    int getResponseType() {
        // Response type for this task is 112; CreateFolder reports 111.
        return 112;
    }

    @Override
    protected Integer doInBackground(Object... arg0) {
        if (DBG) {
            Log.d("DeleteFile.java", "run DeleteFile.java");
        }

        int errCode = 0;
        MsgObj.FileObj[] selectedObj = getMsgObj().getFileObjFiles();
        // Sized to the selection so index i matches selectedObj; an empty selection skips the loop
        // and, with a non-null ApiConfig, reports success.
        FsInfo[] fsInfo = new FsInfo[selectedObj.length];

        try {

            ApiConfig helper = getHcConnection().getApiConfig(false);

            // A null ApiConfig stops the task before any entry is deleted.
            if (helper == null) {
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(6005);
                }
                return 6005;
            }

            for (int i = 0; i < fsInfo.length; i++) {
                BaseHelper fileRemoveHelper = null;

                String deleteObj = selectedObj[i].getFullPath();
                String deleteName = selectedObj[i].getFileName();
                String entryId = selectedObj[i].getFileId();
                boolean isDirectory = selectedObj[i].getIsDirectory();

                if (DBG) {
                    Log.d("DeleteFile.java", "call deleteFiles path: " + deleteObj + " display: "
                            + deleteName + " entryId: " + entryId + " isDirectory: " + isDirectory);
                }

                // Each pass moves the previous current id and name into the parent fields and
                // makes this entry current, so after two entries parentFolderId holds the first
                // entry's id.
                helper.parentFolderId = helper.currentFolderId;
                helper.parentName = helper.folderName;
                helper.currentFolderId = entryId;
                helper.folderName = deleteName;

                if (DBG) {
                    Log.d("DeleteFile.java", "call deleteFiles parentName: " + helper.folderName
                            + " parentFolderId: " + helper.currentFolderId);
                }
                fsInfo[i] = null;
                // entry type 1 is a folder, 0 a file
                if (isDirectory) {
                    fsInfo[i] = new FsInfo(1, deleteName);
                } else {
                    fsInfo[i] = new FsInfo(0, deleteName);
                }
                fsInfo[i].entryId = entryId;

                // entryType is set only to 0 or 1 just above, so one of these two branches always
                // assigns fileRemoveHelper.
                if (fsInfo[i].entryType == 0) {
                    // Both remove helpers receive the same fixed second argument "1".
                    fileRemoveHelper = new FileRemoveHelper(fsInfo[i].entryId, "1");
                } else if (fsInfo[i].entryType == 1) {
                    fileRemoveHelper = new FolderRemoveHelper(fsInfo[i].entryId, "1");
                } else {
                    Log.w("DeleteFile.java",
                            "delete file but we get the entry type is invalid");
                }

                // errCode holds this entry's result while it is logged, and a failed entry does
                // not stop the loop; the first failure is kept afterwards so the reply reports it.
                int previousErr = errCode;
                try {
                    // An APIException affects only this entry, which gets 999; the loop goes on to
                    // the next entry.
                    errCode = HcAwsErrorCoverter.converter(fileRemoveHelper.process(helper).getStatus());

                } catch (APIException e) {
                    errCode = 999;
                }

                // Unlike CreateFolder, this switch tests the converted code rather than the raw
                // status; it only logs.
                switch (errCode) {
                    case 2: {
                        if (DBG)
                            Log.d("DeleteFile.java",
                                    "delete file but we get the msg: Authenticatioin Fail");
                        break;
                    }
                    case 200: {
                        if (DBG)
                            Log.d("DeleteFile.java",
                                    "delete file but we get the msg: Access Deny");
                        break;
                    }
                    case 218: {
                        if (DBG)
                            Log.d("DeleteFile.java",
                                    "delete file but we get the msg: Folder Not Found");
                        break;
                    }
                    case 219: {
                        if (DBG)
                            Log.d("DeleteFile.java",
                                    "delete file but we get the msg: File Not Found");
                        break;
                    }
                }
                if (DBG) {
                    Log.d("DeleteFile.java", "delete file type: " + fsInfo[i].entryType
                            + " get the response: " + errCode);
                }

                // E.g. converted codes 0, 219, 200 for three entries leave errCode at 219.
                if (previousErr != 0) {
                    errCode = previousErr;
                }

                // The message's path object is replaced by each processed entry, so afterwards it
                // refers to the last entry reached.
                getMsgObj().setFileObjPath(selectedObj[i]);
            }
        } catch (HcOperationException e1) {
            // An HcOperationException ends the loop early, skipping remaining entries; 206 becomes
            // 6005, and any earlier per-entry error is overwritten.
            if (e1.getErrCode() == 206) {
                errCode = 6005;
            } else {
                errCode = e1.getErrCode();
            }
            e1.printStackTrace();
        } catch (java.lang.NullPointerException e2) {
            errCode = 999;
            e2.printStackTrace();
        }

        if (DBG) {
            Log.d("DeleteFile.java", "errCode=" + errCode + ",resultCode=" + resultCode);
        }

        // Cancellation overrides both results and sends 6004.
        if (errCode == 0) {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendCallbackMessage(resultCode);
            }
        } else {

            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendErrorMessage(errCode);
            }
        }

        // Returns errCode even when the reply sent was 6004.
        return errCode;
    }
}
