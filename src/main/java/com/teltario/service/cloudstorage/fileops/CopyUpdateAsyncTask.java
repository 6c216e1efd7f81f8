/*
 * Runs a copy request. runCopyUpdate passes the MsgObj and reply Messenger that the constructor
 * handed to CloudTask on to the service field's copyFiles, and log lines mark start and end.
 */
package com.teltario.service.cloudstorage.fileops;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class CopyUpdateAsyncTask extends CloudTask {
    final AsusWebStorageHandler service;

    public CopyUpdateAsyncTask(AsusWebStorageHandler service, MsgObj msgObj, Messenger replyMessenger) {
        super(msgObj, replyMessenger);
        this.service = service;
    }

    protected Void runCopyUpdate(Object... params) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : start CopyUpdateAsyncTask", true);
        MsgObj msgObj = this.getMsgObj();
        Messenger replyMessenger = this.getMessenger();
        service.copyFiles(msgObj, replyMessenger);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are forwarded, but runCopyUpdate never reads them and returns null.
        return this.runCopyUpdate(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : end CopyUpdateAsyncTask", true);
        // Logs first, then defers to CloudTask's own completion handling.
        super.onPostExecute(result);
    }
}
