/*
 * Holds one deinitialisation request for TunnelConnectionManager and sends it as a Message over
 * the service's client messenger. The reply comes back on the handler messenger and is finished by
 * DeInitCompletionTask, which reads getAppToken to decide whether to initialise again.
 */
package com.teltario.service.cloudstorage.client;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

class DeInitRequest {
    final TunnelConnectionManager manager;
    String appToken = null;
    /**
     * Sent as the message object's instance id; InitCompletionTask passes its result mode here.
     */
    int flags = 0;
    boolean notify = false;

    public DeInitRequest(TunnelConnectionManager manager, String token, int flags, boolean notifyRemoteDeInitAll) {
        this.manager = manager;
        appToken = token;
        this.flags = flags;
        notify = notifyRemoteDeInitAll;
    }

    public String getAppToken() {
        return appToken;
    }

    public void sendDeInitRequest() {
        Log.d("TunnelConnectionManager.java", "InitTask sendDeInitRequest");
        TunnelConnectionMsgObj msgObj = new TunnelConnectionMsgObj();
        msgObj.setToken(appToken);
        msgObj.setInstId(flags);
        msgObj.setDeInitAll(notify);

        Message msg = Message.obtain(null, 2);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(bundle);
        msg.replyTo = CloudStorageService.getHandlerMessenger();
        try {
            // Any send failure, including a missing client messenger, is only logged; the request
            // stays wherever the caller stored it.
            CloudStorageService.getClientMessenger().send(msg);
        } catch (Exception e) {
            Log.e("TunnelConnectionManager.java", "sendDeInitRequest e.toString():" + e.toString());
        }
    }

}
