/*
 * Task that passes one request and its reply Messenger to YandexDiskService.runCreateFolder. It
 * logs once when the work starts and once in onPostExecute. The constructor gives both objects to
 * CloudTask and keeps only the service.
 */
package com.teltario.service.cloudstorage.yandex;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.DebugLog;

@SuppressWarnings("rawtypes")
class CreateFolderTask extends CloudTask {
    final YandexDiskService service;
    
    public CreateFolderTask(YandexDiskService yandexDiskService, MsgObj cloudServiceRequest, Messenger replyMessenger) {
        super(cloudServiceRequest, replyMessenger);
        service = yandexDiskService;
    }
    
    /**
     * Fetches both objects again through the CloudTask getters, so the service alone creates the
     * folder and answers the caller. The params are ignored, and the returned null holds no
     * result.
     */
    protected Void runInBackground(Object... params) {
        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : start CreateFolderAsyncTask", true);
        MsgObj cloudServiceRequest = getMsgObj();
        Messenger replyMessenger = getMessenger();
        
        // execute command
        service.runCreateFolder(cloudServiceRequest, replyMessenger);
        
        return null;
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        return runInBackground(params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : end CreateFolderAsyncTask", true);
        super.onPostExecute(result);
    }
}
