/*
 * Runs a folder-listing request. runGetFolder passes the MsgObj and reply Messenger that the
 * constructor handed to CloudTask on to the service field's handleFolderList, and log lines mark
 * start and end.
 */
package com.teltario.service.cloudstorage.fileops;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFolderAsyncTask extends CloudTask {
    final AsusWebStorageHandler service;

    public GetFolderAsyncTask(AsusWebStorageHandler service, MsgObj msgObj, Messenger replyMessenger) {
        super(msgObj, replyMessenger);
        this.service = service;
    }

    protected Void runGetFolder(Object... params) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : start GetFolderAsyncTask", true);
        MsgObj msgObj = this.getMsgObj();
        Messenger replyMessenger = this.getMessenger();
        service.handleFolderList(msgObj, replyMessenger);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are forwarded, but runGetFolder never reads them and returns null.
        return this.runGetFolder(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : end GetFolderAsyncTask", true);
        // Logs first, then defers to CloudTask's own completion handling.
        super.onPostExecute(result);
    }
}
