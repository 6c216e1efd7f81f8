/*
 * Reacts to a media-unmount broadcast that affects the folder being browsed in a FolderSelection.
 * When the unmounted volume's path is a prefix of the current folder, it forces a refresh and
 * moves to the default path. If the default path is missing, it moves to "/" instead, and then
 * redraws the UI.
 */
package com.teltario.filemanager.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.filemanager.utility.MimeTypes;

class StorageUnmountReceiver extends BroadcastReceiver
{
    final FolderSelection folderSelection;

    StorageUnmountReceiver(FolderSelection folderselection)
    {
        super();
        folderSelection = folderselection;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

            // Only the unmount action is handled. Other actions fall through without any effect.
            if (intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED")) {
            String path = MimeTypes.getVolumePath(intent.getParcelableExtra("storage_volume"));
            // The match is a plain string prefix. For example, volume "/storage/sdcard1" matches
            // the current folder "/storage/sdcard1/DCIM".
            if (folderSelection.currentFolder != null && folderSelection.currentFolder.getAbsolutePath().startsWith(path))
                if( folderSelection.pathExists(FolderSelection.defaultPath)){
                    // The force flag is set before refreshFiles runs. The path is then set and
                    // shown, and finally updateUi receives the refresh result.
                    FolderSelection.forceRefresh =true;
                    boolean flag = FolderSelection.refreshFiles(folderSelection, false, FolderSelection.defaultPath);
                    folderSelection.setPath(FolderSelection.defaultPath);
                    folderSelection.showPath(FolderSelection.defaultPath);
                    folderSelection.updateUi(false, flag, null);
                }else{
                    Log.v("FolderSelection", "Media unmount and default path doesn't exist");
                    FolderSelection.forceRefresh =true;
                    boolean flag = FolderSelection.refreshFiles(folderSelection, false, "/");
                    folderSelection.setPath("/");
                    folderSelection.showPath("/");
                    folderSelection.updateUi(false, flag, null);
                }
                }
    }
}
