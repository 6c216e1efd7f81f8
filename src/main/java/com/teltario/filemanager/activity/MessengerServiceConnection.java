/*
 * ServiceConnection that links FileManagerActivity to the cloud storage service through
 * Messengers. On connect it stores the service Messenger in the activity, registers the activity's
 * incoming Messenger as a client, and then asks for a device update. On disconnect it clears the
 * stored Messenger.
 */
package com.teltario.filemanager.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;

class MessengerServiceConnection implements ServiceConnection {

    final FileManagerActivity activity;

    MessengerServiceConnection(FileManagerActivity activity) {
        super();
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.serviceMessenger = new Messenger(service);
        try {
            Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_APP_REGISTER_CLIENT);
            // replyTo must be set before the register message is sent, so the service knows which
            // Messenger to answer this client on.
            message.replyTo = activity.incomingMessenger;
            activity.serviceMessenger.send(message);
            Message message1 = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_APP_UPDATE_DEVICE);
            activity.serviceMessenger.send(message1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        activity.serviceMessenger = null;
    }
}
