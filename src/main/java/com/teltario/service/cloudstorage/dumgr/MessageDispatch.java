/*
 * Runnable from CloudBase.dispatchMessage; when run, it forwards the captured message and reply
 * Messenger to onMessage of each listener currently on the owner.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;

class MessageDispatch implements Runnable {
    final CloudBase owner;
    final MsgObj msg;
    final Messenger replyTo;

    MessageDispatch(CloudBase owner, MsgObj msg, Messenger replyTo) {

        this.owner = owner;
        this.msg = msg;
        this.replyTo = replyTo;
    }

    public void run() {
        for (CloudBaseListener listener : owner.listeners) {
            listener.onMessage(owner, msg, replyTo);
        }
    }
}
