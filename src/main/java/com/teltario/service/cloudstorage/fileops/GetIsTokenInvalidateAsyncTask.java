/*
 * Runs a token check. runGetIsTokenInvalidate passes the MsgObj and reply Messenger that the
 * constructor handed to CloudTask on to the service field's checkTokenValid, and log lines mark
 * start and end.
 */
package com.teltario.service.cloudstorage.fileops;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetIsTokenInvalidateAsyncTask extends CloudTask {
    final AsusWebStorageHandler service;

    public GetIsTokenInvalidateAsyncTask(AsusWebStorageHandler service, MsgObj msgObj, Messenger replyMessenger) {
        super(msgObj, replyMessenger);
        this.service = service;
    }

    protected Void runGetIsTokenInvalidate(Object... params) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : start GetIsTokenInvalidateAsyncTask", true);
        MsgObj msgObj = this.getMsgObj();
        Messenger replyMessenger = this.getMessenger();
        service.checkTokenValid(msgObj, replyMessenger);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are forwarded, but runGetIsTokenInvalidate never reads them and returns null.
        return this.runGetIsTokenInvalidate(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : end GetIsTokenInvalidateAsyncTask", true);
        // Logs first, then defers to CloudTask's own completion handling.
        super.onPostExecute(result);
    }
}
