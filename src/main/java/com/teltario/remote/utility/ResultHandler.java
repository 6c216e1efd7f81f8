/*
 * Passes the Bundle of each received message to its AuthClient's handleResult, on the looper of
 * the thread that constructed it, since the no-argument Handler constructor is used.
 */
package com.teltario.remote.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class ResultHandler extends Handler {
    final AuthClient owner;

    ResultHandler(AuthClient paramAuthClient) {
        this.owner = paramAuthClient;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        super.handleMessage(paramMessage);
        Bundle data = paramMessage.getData();
        this.owner.handleResult(data);
    }
}
