package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.adapter.IconLoadCallback;
import com.teltario.filemanager.adapter.InfoLoader;
import com.teltario.filemanager.dialog.delete.DeleteDialogFragment;
import com.teltario.filemanager.utility.FileInfo;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

/**
 * The properties of a file (tag "InfoDialogFragment"): name, path, size and date. The size of a
 * folder is summed on InfoLoader's thread; its answer sends message 10001 to the file list's
 * handler, and the activity's updatePropertyDialog shows it. A deletable dialog offers Delete.
 */
public class InfoDialogFragment extends DialogFragment {

    private VFile file;
    private boolean deletable;
    private volatile long size = -1;

    public static InfoDialogFragment newInstance(VFile file) {
        InfoDialogFragment dialog = new InfoDialogFragment();
        dialog.file = file;
        dialog.setRetainInstance(true);
        return dialog;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Handler handler = ((FileListFragment) getFragmentManager().findFragmentById(R.id.filelist)).getHandler();
        new InfoLoader().load(file, true, new IconLoadCallback() {
            public void onInfoLoaded(FileInfo info) {
                size = info.totalSize;
                handler.obtainMessage(10001, file).sendToTarget();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.properties)
                .setMessage(getText())
                .setPositiveButton(android.R.string.ok, null);
        if (deletable) {
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DeleteDialogFragment.newInstance(new VFile[] {file}).show(getFragmentManager(), "DeleteDialogFragment");
                }
            });
        }
        return builder.create();
    }

    private String getText() {
        String sizeText = size < 0 ? getString(R.string.info_calculating) : FileSizeFormatter.formatSize(getActivity(), size, 2);
        return getString(R.string.info_name, file.getName()) + "\n"
                + getString(R.string.info_path, file.getParent()) + "\n"
                + getString(R.string.info_size, sizeText) + "\n"
                + getString(R.string.info_modified, DateFormat.getDateFormat(getActivity()).format(file.lastModified()));
    }

    @Override
    public void onDestroyView() {
        // A retained dialog's dismiss message would arrive after the new activity showed it again.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /** Shows the summed size once the worker reported it for this file. */
    public void update(VFile reported) {
        if (file.equals(reported) && getDialog() != null) {
            ((AlertDialog) getDialog()).setMessage(getText());
        }
    }
}
