/*
 * Task that passes one request and its reply Messenger to YandexDiskService.runRenameFile. It logs
 * once when the work starts and once in onPostExecute. The constructor hands both objects to
 * CloudTask and keeps only the service.
 */
package com.teltario.service.cloudstorage.yandex;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.DebugLog;

@SuppressWarnings("rawtypes")
class RenameFileTask extends CloudTask{
    final YandexDiskService service;
    
    public RenameFileTask(YandexDiskService yandexDiskService, MsgObj cloudServiceRequest, Messenger replyMessenger){
        super(cloudServiceRequest, replyMessenger);
        service = yandexDiskService;
    }
    
    /**
     * Reads the request and messenger back through the CloudTask getters and leaves the rename and
     * any reply to the service. The params are ignored, and the null return carries no result.
     */
    protected Void runInBackground(Object... params) {
        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : start RenameFileAsyncTask", true);
        MsgObj cloudServiceRequest = getMsgObj();
        Messenger replyMessenger = getMessenger();
        
        // execute command
        service.runRenameFile(cloudServiceRequest, replyMessenger);
        
        return null;
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        return runInBackground(params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : end RenameFileAsyncTask", true);
        super.onPostExecute(result);
    }
}
