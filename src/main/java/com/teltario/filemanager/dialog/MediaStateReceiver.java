/*
 * Refreshes the album picker when storage changes: mount and unmount broadcasts reload both the
 * albums and the storage state, while a finished media scan reloads only the albums; any other
 * action is ignored.
 */
package com.teltario.filemanager.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MediaStateReceiver extends BroadcastReceiver {
    final AlbumPicker owner;

    MediaStateReceiver(AlbumPicker owner) {
        super();
        this.owner = owner;
    }

    public void onReceive(Context context, Intent intent)    {
        if (intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED")) {
            if (AlbumPicker.DEBUG) {
                Log.v("AlbumPicker", "get ACTION_MEDIA_UNMOUNTED");
            }
            this.owner.updateAlbums();
            this.owner.updateStorage();
        } else {
            if (intent.getAction().equals("android.intent.action.MEDIA_MOUNTED")) {
                if (AlbumPicker.DEBUG) {
                    Log.v("AlbumPicker", "get ACTION_MEDIA_MOUNTED");
                }
                this.owner.updateAlbums();
                this.owner.updateStorage();
            } else {
                // Storage is not re-read here, since only the album list is refreshed when a scan
                // finishes.
                if (intent.getAction().equals("android.intent.action.MEDIA_SCANNER_FINISHED")) {
                    if (AlbumPicker.DEBUG) {
                        Log.v("AlbumPicker", "get ACTION_MEDIA_SCANNER_FINISHED");
                    }
                    this.owner.updateAlbums();
                }
            }
        }
    }

}
