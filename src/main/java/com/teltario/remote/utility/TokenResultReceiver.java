/*
 * Does the same conversion as TokenResultListener, copying each map entry into a Bundle as strings
 * and sending it, tagged what=1, to the AuthClient's handler.
 */
package com.teltario.remote.utility;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.AccountCallbackStub;

import java.util.Iterator;
import java.util.Map;

class TokenResultReceiver extends AccountCallbackStub {
    final AuthClient owner;

    TokenResultReceiver(AuthClient paramAuthClient) {
        this.owner = paramAuthClient;
    }

    @Override
    public void onResult(Map paramMap) {
        Log.d(this.owner.tag, "onTokenResult");
        Bundle data = new Bundle();
        Iterator it = paramMap.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            data.putString(key.toString(), paramMap.get(key).toString());
        }
        Message msg = Message.obtain();
        msg.setData(data);
        msg.what = 1;
        // sendMessage only queues the message, so onResult returns to the binder caller before the
        // result is handled.
        this.owner.handler.sendMessage(msg);
    }
}
