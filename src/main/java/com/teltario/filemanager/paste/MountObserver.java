/*
 * Watches storage events delivered as a Bundle. On any event other than a mount, it cancels the
 * running paste and clears the pasting flag when the destination, fixed at construction, either is
 * of file type 0 and no longer exists, or lies under the event's path.
 */
package com.teltario.filemanager.paste;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.teltario.filemanager.utility.VFile;

import java.util.Observable;
import java.util.Observer;

final class MountObserver implements Observer {

    final VFile destination;

    MountObserver(VFile dest) {
        destination = dest;
    }

    @Override
    public void update(Observable observable, Object data) {
        String event = ((Bundle)data).getString("KEY_EVENT");
        // Mount events are ignored.
        if (event.compareTo(Intent.ACTION_MEDIA_MOUNTED) != 0) {
            boolean dstNotInternal = false, dstNotExists = false;
            String path = ((Bundle)data).getString("KEY_PATH");

            dstNotInternal = destination.getFileType() == 0 && (destination.exists() == false);

            // A prefix match applies here: an event path of /storage/sdcard1 matches the
            // destination /storage/sdcard1/Music, so the paste is cancelled.
            if (path != null)
                dstNotExists = destination.getAbsolutePath().startsWith(path);

            // Cancel the paste when the destination went away with the storage
            if (dstNotInternal || dstNotExists){
                Log.d("EditorUtility", "dst not mounted, cancel paste");
                PasteController.cancelPaste();
                EditState.pasting = false;
            }
        }
    }
}
