/*
 * Runs a create-folder request. runCreateFolder passes the MsgObj and reply Messenger that the
 * constructor handed to CloudTask on to the service field's createFolder, and log lines mark start
 * and end.
 */
package com.teltario.service.cloudstorage.fileops;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class CreateFolderAsyncTask extends CloudTask {
    final AsusWebStorageHandler service;

    public CreateFolderAsyncTask(AsusWebStorageHandler service, MsgObj msgObj, Messenger replyMessenger) {
        super(msgObj, replyMessenger);
        this.service = service;
    }

    protected Void runCreateFolder(Object... params) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : start CreateFolderAsyncTask", true);
        MsgObj msgObj = this.getMsgObj();
        Messenger replyMessenger = this.getMessenger();
        service.createFolder(msgObj, replyMessenger);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are forwarded, but runCreateFolder never reads them and returns null.
        return this.runCreateFolder(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : end CreateFolderAsyncTask", true);
        // Logs first, then defers to CloudTask's own completion handling.
        super.onPostExecute(result);
    }
}
