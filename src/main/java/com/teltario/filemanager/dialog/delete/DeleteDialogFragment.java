package com.teltario.filemanager.dialog.delete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.activity.ViewPagerActivity;
import com.teltario.filemanager.functionaldirectory.FileDeleter;
import com.teltario.filemanager.functionaldirectory.RecycleType;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.VFile;

/**
 * Asks before the files are deleted (tag "DeleteDialogFragment"). On yes EditState.inProgress is
 * set and a worker moves them to the recycle bin, folders with all they hold, then sends message 0 to the file
 * list's handler: arg1 1 when all are gone, obj the files. A failure is told in a toast.
 */
public class DeleteDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static DeleteDialogFragment newInstance(VFile[] files) {
        DeleteDialogFragment dialog = new DeleteDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("files", files);
        dialog.setArguments(args);
        return dialog;
    }

    private VFile[] getFiles() {
        return (VFile[]) getArguments().getSerializable("files");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete)
                .setMessage(getString(R.string.delete_confirm, getFiles().length))
                .setPositiveButton(R.string.delete, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final VFile[] files = getFiles();
        if (files[0] instanceof com.teltario.filemanager.samba.SambaVFile) {
            com.teltario.filemanager.samba.SambaClient.getInstance(getActivity()).delete(files);
            return;
        }
        final Context context = getActivity().getApplicationContext();
        // The file list's handler, or the image viewer's when it asks.
        final Handler handler = getActivity() instanceof ViewPagerActivity ? ((ViewPagerActivity) getActivity()).getHandler()
                : ((FileListFragment) getFragmentManager().findFragmentById(R.id.filelist)).getHandler();
        EditState.inProgress = true;
        new Thread(new Runnable() {
            public void run() {
                boolean deleted = FileDeleter.getInstance(RecycleType.RECYCLE_BIN).deleteFiles(files, false).status == 0;
                if (!deleted) {
                    handler.post(new Runnable() {
                        public void run() {
                            ToastUtils.show(context, R.string.delete_fail);
                        }
                    });
                }
                handler.obtainMessage(0, deleted ? 1 : 0, 0, files).sendToTarget();
            }
        }, "DeleteThread").start();
    }
}
