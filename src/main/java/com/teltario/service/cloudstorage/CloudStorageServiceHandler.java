package com.teltario.service.cloudstorage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.DownloadAndUploadManager;

/**
 * Every message to the service lands here. A client's request (HandlerCommand
 * CloudStorageServiceHandlerMsg codes) goes to the handler of its storage type under that
 * handler's own code, transfers (12 upload, 13 download, 15 cancel, 30 unfinished list) go to the
 * download manager, 10001..11001 to the data provider. Replies (1xx, 2xxxx), which the handlers
 * send back here with the client as replyTo, go on to that client.
 */
public class CloudStorageServiceHandler extends Handler {
    private static final String TAG = "CloudStorageServiceHandler";
    private static CloudStorageServiceHandler instance = null;
    private volatile CloudStorageService service = null;

    private CloudStorageServiceHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized CloudStorageServiceHandler getInstance() {
        if (instance == null) {
            instance = new CloudStorageServiceHandler();
        }
        return instance;
    }

    public synchronized void setService(CloudStorageService service) {
        this.service = service;
    }

    /**
     * The handler's code for a client's request: 2..11 and 14, 16..20 are two lower, 21..27 are the
     * same, 28 (token check) is 30 and 29 (albums) is 31. -1 for codes no handler takes.
     */
    static int toHandlerCode(int what) {
        if ((what >= 2 && what <= 11) || what == 14 || (what >= 16 && what <= 20)) {
            return what - 2;
        } else if (what >= 21 && what <= 27) {
            return what;
        } else if (what == 28 || what == 29) {
            return what + 2;
        }
        return -1;
    }

    @Override
    public void handleMessage(Message msg) {
        CloudStorageService cloudService = this.service;
        if (cloudService == null) {
            Log.w(TAG, "no service for message " + msg.what);
            return;
        }
        int what = msg.what;
        if (what >= 10001 && what <= 11001) {
            CloudStorageService.dataProvider.createTask(msg.replyTo, what, msg.getData());
        } else if (what >= 100) {
            forward(msg.replyTo, Message.obtain(msg));
        } else if (what == 0) {
            if (msg.replyTo != null && !cloudService.clientMessengers.contains(msg.replyTo)) {
                cloudService.clientMessengers.add(msg.replyTo);
            }
        } else if (what == 1) {
            cloudService.clientMessengers.remove(msg.replyTo);
        } else {
            MsgObj msgObj = getMsgObj(msg);
            if (msgObj == null || msgObj.getStorageObj() == null) {
                Log.w(TAG, "request " + what + " without a storage");
                return;
            }
            if (what == 12 || what == 13 || what == 15 || what == 30) {
                Message transfer = Message.obtain(null, what, msgObj);
                transfer.replyTo = msg.replyTo;
                transfer.setData(msg.getData());
                transfer.getData().putParcelable("bundle_key_msgobj", msgObj);
                DownloadAndUploadManager manager = DownloadAndUploadManager.getInstance();
                if (what == 12) {
                    manager.handleUpload(transfer);
                } else if (what == 13) {
                    manager.handleDownload(transfer);
                } else if (what == 15) {
                    manager.handleCancel(transfer);
                } else {
                    manager.queryUnfinishTask(transfer);
                }
                return;
            }
            int code = toHandlerCode(what);
            TaskScheduler handler = code < 0 ? null : cloudService.getService(msgObj.getStorageObj().getStorageType());
            if (handler == null) {
                // 1001: the function is not available for this storage.
                forward(msg.replyTo, Message.obtain(null, 1001, msgObj));
                return;
            }
            Message request = Message.obtain(handler, code, msgObj);
            request.replyTo = msg.replyTo;
            request.setData(msg.getData());
            request.sendToTarget();
        }
    }

    /** The request's MsgObj, as msg.obj or under "bundle_key_msgobj" in its data. */
    private static MsgObj getMsgObj(Message msg) {
        if (msg.obj instanceof MsgObj) {
            return (MsgObj) msg.obj;
        }
        Bundle data = msg.peekData();
        if (data == null) {
            return null;
        }
        data.setClassLoader(MsgObj.class.getClassLoader());
        return data.getParcelable("bundle_key_msgobj");
    }

    private static void forward(Messenger client, Message reply) {
        if (client == null) {
            Log.w(TAG, "reply " + reply.what + " without a client");
            return;
        }
        try {
            client.send(reply);
        } catch (RemoteException e) {
            Log.e(TAG, "reply " + reply.what + " not delivered", e);
        }
    }
}
