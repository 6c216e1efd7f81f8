package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.utility.ConnectionHelper;
import com.teltario.remote.utility.RemoteVFile;

import java.io.File;
import java.util.ArrayList;

/**
 * The folder chooser of move-to ("copy" argument false) and copy-to (true), shown under the tag
 * "MoveToDialogFragment": it lists the folders of the folder it shows.
 */
public class BaseChoiceDialog extends DialogFragment {

    VFile currentFolder;
    private ArrayAdapter<String> folders;

    public boolean isCopy() {
        return getArguments() != null && getArguments().getBoolean("copy");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        folders = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        return new AlertDialog.Builder(getActivity()).setAdapter(folders, null).create();
    }

    /** Shows the folders of folder, read off the main thread. */
    public void startScanFile(final VFile folder, int scanType) {
        currentFolder = folder;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            VFile[] files = folder.listVFiles();
            final ArrayList<String> names = new ArrayList<String>();
            for (VFile file : files == null ? new VFile[0] : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
            main.post(() -> {
                if (folders != null && currentFolder == folder) {
                    folders.clear();
                    folders.addAll(names);
                }
            });
        }, "ChoiceLoader").start();
    }

    /** The chooser stands on a cloud's top, whose devices the caller asked the service for (request 21). */
    void selectPath(String storageName) {
        currentFolder = new RemoteVFile(File.separator + storageName, storageName,
                ConnectionHelper.getInstance(getActivity()).getStorageType(getActivity(), storageName));
    }

    /** The new-folder step of the chooser ended: its name dialog goes. */
    public void finishNewFolder() {
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("NewFolderDialogFragment");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
