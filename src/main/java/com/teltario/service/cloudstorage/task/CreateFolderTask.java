/*
 * Creates one folder through the session's API config and reports back through MessengerTask's
 * send methods. runInBackground takes the parent id from the message's path and the name from its
 * first file object. It sets the creation, access and write times all to the current second. On
 * success it writes the new folder id back into that file object, so whoever gets the reply can
 * read it. Each caught failure becomes one error code, and cancellation outranks any result.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.common.MsgObj;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.FolderCreateResponse;
import app.request.FolderCreateRequest;

/**
 * Creates the folder named by the first file object under the folder of the message's path, and
 * answers once under 111: 6004 if cancelled, else the error code or the result.
 */
public class CreateFolderTask extends MessengerTask {
    private static final boolean DEBUG = HcConstants.enabled;
    short resultCode = 1;

    public CreateFolderTask(CloudClient client, MsgObj msgObj, Messenger activityMessenger, HcConnection connection) {
        super(client, msgObj, activityMessenger, connection);
    }

    @Override
    int getMessageType() {
        return 111;
    }

    @Override
    protected Integer runInBackground(Object... params) {
        int errorCode;
        try {
            // A missing config is answered here and the method returns at once, skipping the reply
            // at the end, so only one reply goes out.
            ApiConfig apiConfig = getSession().getApiConfig2(false);
            if (apiConfig == null) {
                sendErrorMessage(isCancelled() ? 6004 : 6005);
                return 6005;
            }
            String parentId = getMsgObj().getFileObjPath().getFileId();
            String name = getMsgObj().getFileObjs()[0].getFileName();
            // Milliseconds become whole seconds, e.g. 12345678 ms gives 12345, and the same value
            // fills all three timestamps.
            long time = System.currentTimeMillis() / 1000;
            String attrs = "<creationtime>" + time + "</creationtime><lastaccesstime>" + time
                    + "</lastaccesstime><lastwritetime>" + time + "</lastwritetime>";
            try {
                FolderCreateResponse rsp = (FolderCreateResponse) new FolderCreateRequest(parentId, name, attrs).execute(apiConfig);
                errorCode = ErrorCodeConverter.convertErrorCode(rsp.getStatus());
                if (errorCode == 0) {
                    // The first file object travels in the reply message, so the id written here
                    // reaches the receiver.
                    getMsgObj().getFileObjs()[0].setFileId(String.valueOf(rsp.getFolderId()));
                }
            } catch (ApiException e) {
                errorCode = 999;
            }
        } catch (HcOperationException e) {
            // Code 206 is reported as 6005, the same code as a missing config; other codes pass
            // through unchanged.
            errorCode = e.getErrorCode() == 206 ? 6005 : e.getErrorCode();
        } catch (NullPointerException e) {
            errorCode = 999;
        }
        if (DEBUG) Log.d("CreateFolderTask", "errCode=" + errorCode);
        // Cancellation is checked only after the request, so a cancelled task answers 6004 even
        // when the folder was made.
        if (isCancelled()) {
            sendErrorMessage(6004);
        } else if (errorCode != 0) {
            sendErrorMessage(errorCode);
        } else {
            sendCallbackMessage(resultCode);
        }
        return errorCode;
    }
}
