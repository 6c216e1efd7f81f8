package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import com.teltario.filemanager.R;
import com.teltario.filemanager.functionaldirectory.DirectoryEntry;
import com.teltario.filemanager.paste.MessageLock;

import java.io.File;

/**
 * Asks what to do when an item's target already exists, while the worker that sent it waits in
 * MessageLock.lock(): replace it, keep it (skip the item) or cancel; "do this for all" makes the
 * answer stand for the clashes that follow. The answer is stored before MessageLock is unlocked,
 * so the worker reads it once lock() returns.
 */
public class ConflictDialogState extends DialogFragment implements DialogInterface.OnClickListener {

    private volatile ConflictChoice choice = ConflictChoice.CANCEL;
    private volatile boolean applyToAll;
    private CheckBox applyToAllBox;

    public static ConflictDialogState newInstance(DirectoryEntry entry) {
        ConflictDialogState dialog = new ConflictDialogState();
        dialog.setArguments(arguments(new File(entry.getPath())));
        return dialog;
    }

    static Bundle arguments(File target) {
        Bundle args = new Bundle();
        args.putString("name", target.getName());
        args.putString("folder", target.getParent());
        return args;
    }

    public ConflictChoice getChoice() {
        return choice;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        applyToAllBox = new CheckBox(getActivity());
        applyToAllBox.setText(R.string.apply_to_all);
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.file_exist_title)
                .setMessage(getString(R.string.file_exist_message, getArguments().getString("name"),
                        getArguments().getString("folder")))
                .setView(applyToAllBox)
                .setPositiveButton(R.string.conflict_replace, this)
                .setNeutralButton(R.string.conflict_keep, this)
                .setNegativeButton(R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        choice = which == DialogInterface.BUTTON_POSITIVE ? ConflictChoice.REPLACE
                : which == DialogInterface.BUTTON_NEUTRAL ? ConflictChoice.KEEP : ConflictChoice.CANCEL;
        applyToAll = applyToAllBox.isChecked();
        onChosen();
        MessageLock.unlock();
    }

    /** Called with the answer set, before the waiting worker is released. */
    protected void onChosen() {
    }
}
