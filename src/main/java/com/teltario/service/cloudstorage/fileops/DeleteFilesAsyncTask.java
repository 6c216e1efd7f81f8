/*
 * Runs a delete request. runDeleteFiles passes the MsgObj and reply Messenger that the constructor
 * handed to CloudTask on to the service field's deleteFiles, and log lines mark start and end.
 */
package com.teltario.service.cloudstorage.fileops;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class DeleteFilesAsyncTask extends CloudTask {
    final AsusWebStorageHandler service;

    public DeleteFilesAsyncTask(AsusWebStorageHandler service, MsgObj msgObj, Messenger replyMessenger) {
        super(msgObj, replyMessenger);
        this.service = service;
    }

    protected Void runDeleteFiles(Object... params) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : start DeleteFilesAsyncTask", true);
        MsgObj msgObj = this.getMsgObj();
        Messenger replyMessenger = this.getMessenger();
        service.deleteFiles(msgObj, replyMessenger);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are forwarded, but runDeleteFiles never reads them and returns null.
        return this.runDeleteFiles(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : end DeleteFilesAsyncTask", true);
        // Logs first, then defers to CloudTask's own completion handling.
        super.onPostExecute(result);
    }
}
