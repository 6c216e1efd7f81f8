/*
 * Callbacks that listeners of a backend receive. Each method gets the CloudBase that raised the
 * event and is called by the matching dispatch runnable, either inline on the main thread or from
 * that owner's Handler.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;

interface CloudBaseListener {
    void onProgress(CloudBase owner, TaskInfo info, double progress);

    void onProgressFinished(CloudBase owner, TaskInfo info, double progress);

    void onRangeProgress(CloudBase owner, TaskInfo info, double progress, double max);

    void onStatus(CloudBase owner, TaskInfo info, int status);

    void onMessage(CloudBase owner, MsgObj msg, Messenger replyTo);

    void onMessageArgs(CloudBase owner, MsgObj msg, Messenger replyTo, int intArg1, int intArg2, String obj);
}
