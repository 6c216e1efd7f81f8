/*
 * Renames one remote entry: the MsgObj path supplies the entry id and the folder flag, and the
 * first FileObj supplies the new name. The folder flag selects RenameFolderRequest, otherwise
 * RenameFileRequest is used. The response status is mapped by ErrorCodeConverter, and on success
 * the new name is written back into the MsgObj path. One message is sent on every path: 6004 if
 * cancelled, otherwise the callback on code 0 or an error carrying the code.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.common.MsgObj;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.request.RenameFileRequest;
import app.request.RenameFolderRequest;

public class RenameFileTask extends MessengerTask {

    private static final boolean DEBUG = HcConstants.enabled;


    private String logTag = "RenameFile.java";

    short resultCode = 1;

    public RenameFileTask(CloudClient client, MsgObj msgObj, Messenger activityMessenger, HcConnection connection) {
        super(client, msgObj, activityMessenger, connection);

    }

    @Override
    int getMessageType() {
        return 113;
    }

    @Override
    protected Integer runInBackground(Object... params) {
        if(DEBUG) Log.d(logTag, "run " + logTag);

        int errorCode;
        try{

            ApiConfig apiConfig = null;

            apiConfig = getSession().getApiConfig2(false);

            // Without a session config the method returns 6005, even when the message it sent was
            // 6004 for a cancelled task.
            if(apiConfig == null){
                if(isCancelled())
                sendErrorMessage(6004);
                else
                    sendErrorMessage(6005);
                return 6005;
            }

            String srcEntryId = getMsgObj().getFileObjPath().getFileId();
            String tarName =  getMsgObj().getFileObjs()[0].getFileName();
            boolean isFolder = getMsgObj().getFileObjPath().getIsDirectory();

            if(DEBUG) Log.d(logTag, "renameFile entryId: " + srcEntryId + " folderName: " + tarName + " isDirectory: " + isFolder);

            RenameFileRequest baseApiRequest;

            if(isFolder)
                baseApiRequest = new RenameFolderRequest(srcEntryId, tarName);
            else
                baseApiRequest = new RenameFileRequest(srcEntryId, tarName);

            // Preset so that an ApiException, which is swallowed, still reports 6005.
            errorCode = 6005;
            try {

                errorCode = ErrorCodeConverter.convertErrorCode(baseApiRequest.execute(apiConfig).getStatus());

            } catch (ApiException e) {

            }

            if(errorCode == 0){
                resultCode = 1;
                getMsgObj().getFileObjPath().setFileName(tarName);

            }

        } catch (HcOperationException e) {

            // Client code 206 is reported as 6005; other codes pass through unchanged.
            if (e.getErrorCode() == 206)
                errorCode = 6005;

            else
                errorCode = e.getErrorCode();

            e.printStackTrace();

        } catch (NullPointerException e) {

            errorCode = 999;

            e.printStackTrace();

        }

        if(errorCode == 0){
            if(isCancelled())
            sendErrorMessage(6004);
        else
            sendCallbackMessage(resultCode);
        }
        else{
            if(isCancelled())
                sendErrorMessage(6004);
            else
                sendErrorMessage(errorCode);
        }
        return errorCode;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return runInBackground(params);
    }

}
