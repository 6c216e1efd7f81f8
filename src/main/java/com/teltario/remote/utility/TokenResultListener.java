/*
 * Binder callback that turns a token result map into a string Bundle and posts it as a what=1
 * message to the AuthClient's handler, where handleResult processes it.
 */
package com.teltario.remote.utility;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.AccountCallbackStub;

import java.util.Iterator;
import java.util.Map;

class TokenResultListener extends AccountCallbackStub {
    final AuthClient owner;

    TokenResultListener(AuthClient paramAuthClient) {
        this.owner = paramAuthClient;
    }

    @Override
    public void onResult(Map paramMap) {
        Log.d(this.owner.tag, "onTokenResult");
        Bundle localBundle = new Bundle();
        Iterator localIterator = paramMap.keySet().iterator();
        while (localIterator.hasNext()) {
            Object localObject = localIterator.next();
            // Keys and values are flattened with toString, so non-string entries arrive as their
            // string forms, and keys with the same string form keep the last value seen.
            localBundle.putString(localObject.toString(), paramMap.get(localObject).toString());
        }
        Message msg = Message.obtain();
        msg.setData(localBundle);
        msg.what = 1;
        this.owner.handler.sendMessage(msg);
    }
}
