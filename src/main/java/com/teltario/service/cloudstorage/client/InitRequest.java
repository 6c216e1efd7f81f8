/*
 * Holds one initialisation request for TunnelConnectionManager and sends it to the service as a
 * Message carrying the app token and request id, with the handler messenger as the reply target.
 * When the client messenger is not yet available, sending is handed to InitRequestAsyncTask. That
 * task waits for the messenger and then sends the same message, or reports failure to the manager.
 */
package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

class InitRequest {
    final TunnelConnectionManager manager;
    String appToken = null;
    /**
     * The user context's request id, sent as the message object's app data; it may be null.
     */
    String appData = null;

    public InitRequest(TunnelConnectionManager manager, String token, String requestId) {
        this.manager = manager;
        appToken = token;
        appData = requestId;
    }

    public String getAppToken() {
        return appToken;
    }

    public void sendInitRequest() {
        Log.d("TunnelConnectionManager.java", "InitTask sendInitRequest appToken:"
                + (appToken != null ? "<set>" : "null") + ", appData:"
                + appData);

        try {
            Log.d("TunnelConnectionManager.java", "InitTask send msg!");

            if (CloudStorageService.getClientMessenger() == null) {
                // Status message 111 goes to the handler side first; if that send throws, the
                // catch below logs it and the background wait never starts.
                Message statusMsg = Message.obtain(null, 111);
                CloudStorageService.getHandlerMessenger().send(statusMsg);
                // wait in the background until the service messenger is available
                new InitRequestAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }

            TunnelConnectionMsgObj msgObj = new TunnelConnectionMsgObj();
            msgObj.setToken(appToken);
            msgObj.setAppData(appData);

            Message msg = Message.obtain(null, 1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_key_msgobj", msgObj);
            msg.setData(bundle);
            msg.replyTo = CloudStorageService.getHandlerMessenger();
            // A failure here is only logged, so this path never calls onInitLibFailed, unlike the
            // background path.
            CloudStorageService.getClientMessenger().send(msg);
        } catch (Exception e) {
            Log.e("TunnelConnectionManager.java", "sendInitRequest Exception:" + e.toString());
            e.printStackTrace();
        }
    }
}
