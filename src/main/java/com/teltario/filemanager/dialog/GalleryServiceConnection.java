/*
 * Links the album picker to a gallery service over Messenger IPC. On connect it stores the
 * service's messenger, sends a message with what 1 carrying the picker's reply messenger, and then
 * asks for the album list; on disconnect it drops the messenger.
 */
package com.teltario.filemanager.dialog;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

class GalleryServiceConnection implements ServiceConnection {
    final AlbumPicker owner;

    GalleryServiceConnection(AlbumPicker owner) {
        super();
        this.owner = owner;
    }

    public void onServiceConnected(ComponentName name, IBinder binder)    {
        if (AlbumPicker.DEBUG) {
            Log.d("AlbumPicker", "Connect to Gallery2 is onServiceConnected");
        }
        this.owner.serviceMessenger = new Messenger(binder);
        try {
            Message message = Message.obtain(null, 1);
            message.replyTo = this.owner.clientMessenger;
            this.owner.serviceMessenger.send(message);
            // Runs only after the reply messenger has been sent; a RemoteException skips the
            // request.
            this.owner.requestAlbumList();
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onServiceDisconnected(ComponentName name)    {
        if (AlbumPicker.DEBUG) {
            Log.d("AlbumPicker", "Connect to Gallery2 is onServiceDisconnected");
        }
        this.owner.serviceMessenger = null;
    }

}
