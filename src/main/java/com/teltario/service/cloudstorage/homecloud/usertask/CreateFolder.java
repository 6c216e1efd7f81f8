/*
 * Creates one folder on the remote storage as a background task. doInBackground takes the parent
 * folder id from the message's path object and the new name from its first file object, builds an
 * attribute string of timestamps, and sends a FolderCreateHelper request through the ApiConfig
 * obtained from the shared HcConnection. HcAwsErrorCoverter turns the response status into an
 * error code, and on success the returned id is stored in folderId. Each path that returns
 * normally sends one reply: 6004 whenever the task is cancelled, otherwise the error code or, on
 * success, resultCode.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.Calendar;
import java.util.TimeZone;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.FolderCreateHelper;

public class CreateFolder extends UserConnectionTask {
    private static final boolean DBG = HcConstants.DBG;
    /**
     * resultCode is never changed here, so a successful reply always carries 1.
     */
    short resultCode = 1;
    /**
     * Stays 0 unless the converted status is 0, in which case it receives the id from the
     * response.
     */
    long folderId = 0;

    public CreateFolder(UserContext userContext, MsgObj obj, Messenger replyTo, HcConnection conn) {
        super(userContext, obj, replyTo, conn);
    }

    @Override
    int getResponseType() {
        // Response type for this task is 111; DeleteFile reports 112.
        return 111;
    }

    @Override
    protected Integer doInBackground(Object... arg0) {
        if (DBG) {
            Log.d("CreateFolder.java", "run CreateFolder.java");
        }

        int errCode = 0;

        try {
            // getApiConfig(false) may return null; the check below turns that into reply 6005, or
            // 6004 if the task is already cancelled, and stops before any request is built.
            ApiConfig helper = getHcConnection().getApiConfig(false);

            if (helper == null) {
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(6005);
                }
                // The return value is 6005 even when 6004 was the reply sent, so the two can
                // differ.
                return 6005;
            }

            String parentFolderId = getMsgObj().getFileObjPath().getFileId();
            String folderToBeCreate = null;

            FolderCreateHelper fileCreateHelper = null;

            // Only element 0 of the file array names the folder; any further entries are ignored.
            folderToBeCreate = getMsgObj().getFileObjFiles()[0].getFileName();
            // current time in seconds, GMT
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Milliseconds divided by 1000 give whole Unix seconds, e.g. 1700000000123 ms becomes
            // 1700000000; the GMT zone does not change this value.
            long time = calendar.getTimeInMillis() / 1000;
            // The same seconds value fills all three tags, so creation, last-access and last-write
            // times are equal, e.g. <creationtime>1700000000</creationtime> followed by the same
            // number in the other two.
            StringBuilder attr = new StringBuilder();
            attr.append("<creationtime>");
            attr.append(time);
            attr.append("</creationtime>");
            attr.append("<lastaccesstime>");
            attr.append(time);
            attr.append("</lastaccesstime>");
            attr.append("<lastwritetime>");
            attr.append(time);
            attr.append("</lastwritetime>");
            String attrs = attr.toString();
            String alwaysOwner = "1";

            fileCreateHelper = new FolderCreateHelper(parentFolderId, folderToBeCreate, attrs, alwaysOwner);

            try {
                FolderCreateResponse resp = (FolderCreateResponse) fileCreateHelper
                        .process(helper);
                // The converted code alone decides success; the raw status in the switch below is
                // only logged in debug builds and never changes errCode.
                errCode = HcAwsErrorCoverter.converter(resp.getStatus());

                switch (resp.getStatus()) {
                    case 2: {
                        if (DBG)
                            Log.d("CreateFolder.java",
                                    "delete file but we get the msg: Authenticatioin Fail");
                        break;
                    }
                    case 3: {
                        if (DBG)
                            Log.d("CreateFolder.java",
                                    "delete file but we get the msg: Payload is not valid");
                        break;
                    }
                    case 200: {
                        if (DBG)
                            Log.d("CreateFolder.java",
                                    "delete file but we get the msg: Access Deny");
                        break;
                    }
                    case 214: {
                        if (DBG)
                            Log.d("CreateFolder.java",
                                    "delete file but we get the msg: Folder Not Found");
                        break;
                    }
                    case 218: {
                        if (DBG)
                            Log.d("CreateFolder.java",
                                    "delete file but we get the msg: Parent is not existed");
                        break;
                    }
                    case 211: {
                        if (DBG)
                            Log.d("CreateFolder.java",
                                    "delete file but we get the msg: Name can not be empty");
                        break;
                    }
                    case 213: {
                        if (DBG)
                            Log.d("CreateFolder.java",
                                    "delete file but we get the msg: Name is too long");
                        break;
                    }
                }

                // Only a converted code of 0 stores the server's id.
                if (errCode == 0) {
                    folderId = resp.getId();
                }

            } catch (APIException e) {
                // An API failure is reported as 999 and leaves folderId at 0.
                errCode = 999;
            }
        } catch (HcOperationException e1) {
            // Code 206 is reported as 6005, the same code as a missing ApiConfig; other codes pass
            // through unchanged.
            if (e1.getErrCode() == 206) {
                errCode = 6005;
            } else {
                errCode = e1.getErrCode();
            }
            e1.printStackTrace();
        } catch (java.lang.NullPointerException e2) {
            // A NullPointerException, e.g. from a null object returned by getMsgObj() or its
            // getters, is reported as 999.
            errCode = 999;
            e2.printStackTrace();
        }

        if (DBG) {
            Log.d("CreateFolder.java", "errCode=" + errCode + ",resultCode=" + resultCode);
        }

        // Cancellation overrides both outcomes: 6004 is sent instead of the error or the success
        // callback.
        if (errCode != 0) {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendErrorMessage(errCode);
            }

        } else {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendCallbackMessage(resultCode);
            }

        }

        return errCode;
    }

}
