/*
 * Callback for a remote file listing. A successful list is wrapped in ExpandFilesRunnable and
 * handed to runOnMainThread, which leads to startTaskWithList using the context, message,
 * messenger and group stored here. A failure is answered straight away with the given code and
 * message.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.Messenger;

import com.teltario.service.cloudstorage.client.HcListCallback;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

import java.util.ArrayList;

class ExpandFilesListener implements HcListCallback {
    final HomeCloud cloud;
    final Context context;
    final CloudStorageOperation group;
    final MsgObj msgObj;
    final Messenger messenger;

    ExpandFilesListener(HomeCloud cloud, MsgObj msgObj, Messenger messenger, Context context, CloudStorageOperation group) {
        this.cloud = cloud;
        this.msgObj = msgObj;
        this.messenger = messenger;
        this.context = context;
        this.group = group;
    }

    @Override
    public void onListLoaded(ArrayList<FsInfo> listResult) {
        this.cloud.runOnMainThread(new ExpandFilesRunnable(this, listResult));
    }

    @Override
    public void onError(int errCode, String errMessage) {
        // Unlike onListLoaded, the error reply is not wrapped in runOnMainThread; it is sent from
        // whatever thread calls back.
        this.cloud.dispatchMessageWithArgs(this.msgObj, this.messenger, 0, errCode, errMessage);
    }
}
