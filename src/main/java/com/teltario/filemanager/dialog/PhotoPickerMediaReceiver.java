/*
 * Refreshes a PhotoPicker's albums when storage media change. On unmount, mount or a finished
 * media scan it clears the albums, then reloads them; other actions are ignored.
 */
package com.teltario.filemanager.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PhotoPickerMediaReceiver extends BroadcastReceiver {
    final PhotoPicker picker;

    PhotoPickerMediaReceiver(PhotoPicker dialog) {
        this.picker = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            // Each of the three branches logs only when PhotoPicker.debug is set, then clears the
            // albums before reloading them.
            if(PhotoPicker.debug) Log.v("PhotoPicker", "get ACTION_MEDIA_UNMOUNTED");
            picker.clearAlbums();
            picker.reloadAlbums();
        }
        else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            if(PhotoPicker.debug) Log.v("PhotoPicker", "get ACTION_MEDIA_MOUNTED");
            picker.clearAlbums();
            picker.reloadAlbums();
        }
        else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            if(PhotoPicker.debug) Log.v("PhotoPicker", "get ACTION_MEDIA_SCANNER_FINISHED");
            picker.clearAlbums();
            picker.reloadAlbums();
        }
    }
}
