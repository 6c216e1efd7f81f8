/*
 * Handles the delete-complete message for the duplicate-files activity: on success it starts a
 * DeleteFilesTask for the reported files, dismisses any open delete dialog, then clears the shared
 * edit-in-progress flag and sets the activity result.
 */
package com.teltario.filemanager.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.dialog.delete.DeleteDialogFragment;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.DeleteFilesTask;
import com.teltario.filemanager.utility.VFile;

class DupFilesDeleteHandler extends Handler {
    final AnalyzerDupFilesActivity owner;
        
    DupFilesDeleteHandler(AnalyzerDupFilesActivity dupFilesactivity) {
        super();
        owner = dupFilesactivity;
    }

    @Override
    public void handleMessage(Message msg) {
    switch(msg.what) {
    case 0x0:
        Log.i("AnalyzerDupFilesAct", "AnalyzerAllFilesFragment MSG_DELET_COMPLETE");
        // arg1 of 1 marks success, and the task runs only when paths were also supplied.
        boolean deleteSuccess = msg.arg1 == 0x1;
        VFile paths[] = (VFile[])msg.obj;
        if(deleteSuccess && paths != null) 
            (new DeleteFilesTask(owner, paths, owner, 0x1)).execute(new VFile[0]);
        DeleteDialogFragment deleteDialog = (DeleteDialogFragment)owner.getFragmentManager().findFragmentByTag("DeleteDialogFragment");
        if(deleteDialog != null)
            deleteDialog.dismissAllowingStateLoss();
         break;
        }
    // Runs after the switch, so it happens for every message.
    EditState.inProgress = false;
    owner.setResult(-1);
    }
}
