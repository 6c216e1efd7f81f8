/*
 * Runnable built by CloudBase.dispatchMessageWithArgs. When run, it passes the captured message,
 * reply Messenger, two ints and string to onMessageArgs of every listener registered on the owner
 * at that moment.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;

class MessageArgsDispatch implements Runnable {
    final CloudBase owner;
    final MsgObj msg;
    final Messenger replyTo;
    final int intArg1;
    final int intArg2;
    final String stringArg;

    MessageArgsDispatch(CloudBase owner, MsgObj msg, Messenger replyTo, int intArg1, int intArg2, String stringArg) {
        this.owner = owner;
        this.msg = msg;
        this.replyTo = replyTo;
        this.intArg1 = intArg1;
        this.intArg2 = intArg2;
        this.stringArg = stringArg;
    }

    public void run() {
        for (CloudBaseListener listener : owner.listeners) {
            listener.onMessageArgs(owner, msg, replyTo, intArg1, intArg2, stringArg);
        }
    }
}
