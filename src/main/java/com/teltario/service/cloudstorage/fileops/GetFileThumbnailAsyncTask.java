/*
 * Runs a thumbnail request with the MsgObj and reply Messenger held by CloudTask, unless the task
 * has been aborted. Log lines mark start and end.
 */
package com.teltario.service.cloudstorage.fileops;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFileThumbnailAsyncTask extends CloudTask {
    final AsusWebStorageHandler service;

    public GetFileThumbnailAsyncTask(AsusWebStorageHandler service, MsgObj msgObj, Messenger replyMessenger) {
        super(msgObj, replyMessenger);
        this.service = service;
    }

    protected Void runGetFileThumbnail(Object... params) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : start GetFileThumbnailAsyncTask", true);
        MsgObj msgObj = this.getMsgObj();
        Messenger replyMessenger = this.getMessenger();
        // When aborted, replyWithError gets the request, its Messenger and the fixed codes shown
        // in place of a loadThumbnails call.
        if(this.isAborted()) {
            service.replyWithError(msgObj, replyMessenger, 107, 8);
        } else {
            service.loadThumbnails(msgObj, replyMessenger);
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are forwarded but never read; both branches end by returning null.
        return this.runGetFileThumbnail(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("AsusWebStorageService", "AsusWebStorageService : end GetFileThumbnailAsyncTask", true);
        super.onPostExecute(result);
    }
}
