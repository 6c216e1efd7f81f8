/*
 * Handles messages for a FolderSelection on the Looper that the no-argument Handler constructor
 * binds to. Code 0 reloads files for the path carried in message.obj, code 1 finishes the
 * selection, and any other code is ignored.
 */
package com.teltario.filemanager.dialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class FolderSelectionHandler extends Handler
{
    final FolderSelection folderSelection;

    FolderSelectionHandler(FolderSelection folderselection)
    {
        super();
        folderSelection = folderselection;
    }

    @Override
    public void handleMessage(Message message)
    {
        switch(message.what)
        {
            default:
                return;
            case 0:
                {
                    Log.v("FolderSelection", "update UI because files change in the current path");
                    boolean flag = FolderSelection.refreshFiles(folderSelection, false, (String)message.obj);
                    // The UI is redrawn only while the current folder is valid and equals
                    // basePath, then "/", then the folder name. For example, base "/sdcard" with
                    // name "Music" requires "/sdcard/Music".
                    if(folderSelection.isValidPath(folderSelection.currentFolder.toString()) && folderSelection.currentFolder.toString().equals((new StringBuilder()).append(folderSelection.basePath).append("/").append(folderSelection.getFolderName()).toString()))
                        folderSelection.updateUi(false, flag, folderSelection.getFolderName());
                    return;
                }
            case 1:
                folderSelection.finish();
                return;
        }
    }
}
