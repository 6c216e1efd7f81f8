/*
 * Task that passes one request and its reply Messenger to YandexDiskService.runThumbnails, unless
 * CloudTask reports it aborted. It logs once at the start and once in onPostExecute. The
 * constructor hands both objects to CloudTask and keeps only the service.
 */
package com.teltario.service.cloudstorage.yandex;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.DebugLog;

@SuppressWarnings("rawtypes")
class GetFileThumbnailTask extends CloudTask{
    final YandexDiskService service;
    
    public GetFileThumbnailTask(YandexDiskService yandexDiskService, MsgObj cloudServiceRequest, Messenger replyMessenger){
        super(cloudServiceRequest, replyMessenger);
        service = yandexDiskService;
    }
    
    protected Void runInBackground(Object... params) {
        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : start GetFileThumbnailAsyncTask", true);
        MsgObj cloudServiceRequest = getMsgObj();
        Messenger replyMessenger = getMessenger();
        
        // An aborted task never calls runThumbnails. Instead it sends an error through
        // service.sendError with codes 107 and 8 and returns at once.
        if(isAborted()) {
            service.sendError(cloudServiceRequest, replyMessenger, 107, 8);
            return null;
        }
        
        service.runThumbnails(cloudServiceRequest, replyMessenger);
        
        return null;
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        return runInBackground(params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : end GetFileThumbnailAsyncTask", true);
        super.onPostExecute(result);
    }
}
