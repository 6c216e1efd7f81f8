/*
 * Handles the delete-complete message for the all-files analyzer fragment: on success it tells the
 * fragment which files were removed and drops them from its adapter, then closes any open delete
 * dialog.
 */
package com.teltario.filemanager.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.dialog.delete.DeleteDialogFragment;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.VFile;

class AllFilesDeleteHandler extends Handler {
    final AnalyzerAllFilesFragment owner;

    AllFilesDeleteHandler(AnalyzerAllFilesFragment allFilesfragment) {
        super();
        owner = allFilesfragment;
    }

    @Override
    public void handleMessage(Message msg) {
    switch(msg.what) {
    case 0x0:
        Log.i("AnalyzerAllFilesFrag", "AnalyzerAllFilesFragment MSG_DELET_COMPLETE");
        // arg1 of 1 marks success, and the list is updated only when paths were also supplied.
        boolean deleteSuccess = msg.arg1 == 0x1;
        VFile paths[] = (VFile[])msg.obj;
        if(deleteSuccess && paths != null) {

        owner.onFilesDeleted(paths);
        owner.adapter.removeFiles(paths);
        }
        DeleteDialogFragment deleteDialog = (DeleteDialogFragment)owner.getFragmentManager().findFragmentByTag("DeleteDialogFragment");
        if(deleteDialog != null)
            deleteDialog.dismissAllowingStateLoss();
         break;    
        }
    // Runs after the switch for every message: it clears the shared edit flag, sets the activity
    // result to -1 (Activity.RESULT_OK) and refreshes the fragment.
    EditState.inProgress = false;
    owner.getActivity().setResult(-1);
    owner.refresh();
    }
}
