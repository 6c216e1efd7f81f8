/*
 * Task whose only work is handing one request and its reply Messenger to
 * YandexDiskService.rejectSearchAllMedia. It logs once when the work starts and once in
 * onPostExecute. The constructor gives both objects to CloudTask and keeps the service.
 */
package com.teltario.service.cloudstorage.yandex;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.DebugLog;

@SuppressWarnings("rawtypes")
class SearchAllMediaFileTask extends CloudTask{
    final YandexDiskService service;
    
    public SearchAllMediaFileTask(YandexDiskService yandexDiskService, MsgObj cloudServiceRequest, Messenger replyMessenger){
        super(cloudServiceRequest, replyMessenger);
        service = yandexDiskService;
    }
    
    /**
     * Reads both objects back through the CloudTask getters and leaves any reply to the service.
     * The params are ignored, and the null return carries no result.
     */
    protected Void runInBackground(Object... params) {
        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : start SearchAllMediaFileAsyncTask", true);
        MsgObj cloudServiceRequest = getMsgObj();
        Messenger replyMessenger = getMessenger();
        
        service.rejectSearchAllMedia(cloudServiceRequest, replyMessenger);
        
        return null;
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        return runInBackground(params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : end SearchAllMediaFileAsyncTask", true);
        super.onPostExecute(result);
    }
}
