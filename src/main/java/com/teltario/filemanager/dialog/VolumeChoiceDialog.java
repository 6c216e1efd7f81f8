/*
 * A volume and folder chooser built on BaseChoiceDialog that skips the volume list when no more
 * than one volume is mounted. When opened with the KeyFromCreateShortcut argument, it returns the
 * chosen folder to the host activity as a shortcut result instead of calling the selection
 * listener. In that mode, cancelling or pressing the negative button ends the activity with
 * RESULT_CANCELED. Back walks up through folders until it reaches a volume root.
 */
package com.teltario.filemanager.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;

import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.utility.GATracker;
import com.teltario.filemanager.utility.FileOpener;
import com.teltario.filemanager.utility.MimeTypes;
import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;

public class VolumeChoiceDialog extends BaseChoiceDialog implements View.OnClickListener{

    private boolean createFromShortcut = false;
    public static VolumeChoiceDialog newInstance(Bundle bundle) {
        VolumeChoiceDialog dialog = new VolumeChoiceDialog();
        dialog.setArguments(bundle);
        // The shortcut mode belongs to this instance and is read again from the arguments in
        // onCreate, so it survives recreation.
        dialog.createFromShortcut = bundle.getBoolean("KeyFromCreateShortcut", false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments mean the dialog is not in shortcut mode.
        createFromShortcut = args != null && args.getBoolean("KeyFromCreateShortcut", false);
    }

    @Override
    public void setupVolumes() {
        VFile[] volumes = null;
        ArrayList<Object> storageVolumes = null;
        VFile tempPath = null;
        int count = 0;

        storageVolumes = ((FileManagerApplication)getActivity().getApplication()).getStorageVolumes();
        // The volumes array is indexed in step with storageVolumes, so index i of each describes
        // the same volume.
        volumes = ((FileManagerApplication)getActivity().getApplication()).getStorageFiles();

        // Count Avaliable storage count
        StorageManager sm = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
        // Without a StorageManager the count stays 0 and tempPath stays null, so the single-volume
        // branch below runs with a null path.
        if(sm!=null){
            for(int index=0;index<storageVolumes.size();index++){
                final String state = MimeTypes.getVolumeState(sm, storageVolumes.get(index));
                if(state.equals(Environment.MEDIA_MOUNTED)){
                    count++;
                    // tempPath ends up as the last mounted volume. For example, if the states are
                    // mounted then unmounted, count is 1 and tempPath is volumes[0].
                    tempPath = volumes[index];
                }
            }
        }
        // Only two or more mounted volumes show the base class's volume list. Otherwise the folder
        // list opens directly at the one mounted volume.
        if (count > 1){
            super.setupVolumes();
        } else{
            volumeListView.setVisibility(View.GONE);
            folderListView.setVisibility(View.VISIBLE);
            setCurrentPath(tempPath, 1);
        }
    }


    @Override
    protected DialogInterface.OnClickListener getButtonListener(){
        // Button clicks come back to this dialog's own onClick.
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // In shortcut mode, cancelling also ends the host activity so that the shortcut request
        // gets a cancelled result.
        if(createFromShortcut){
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case DialogInterface.BUTTON_NEGATIVE:
                if(createFromShortcut){
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:{
                if(createFromShortcut){

                    GATracker.sendEvents(getActivity(), "shortcut",
                            "create_from_widget", null, null);

                    // The result intent is built from the selected folder's path and display name.
                    getActivity().setResult(Activity.RESULT_OK,
                            FileOpener.createShortcutIntent(getActivity(), selectedFolder.getPath(), selectedFolder.getDisplayName()));
                    getActivity().finish();
                }else
                    selectionListener.onFolderSelected(selectedFolder, null);
                dialog.dismiss();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP means each press of Back moves up one level.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectedFolder != null && !isVolumeRoot(selectedFolder)) {
                setCurrentPath(selectedFolder.getParentVFile(), 1);
            } else {
                // Returning false with no selection or at a volume root leaves Back to the
                // dialog's default handling.
                return false;
            }
            return true;
        }
        return false;
    }
}
