/*
 * Shows a text field for a name and, on OK, either renames a file or creates a folder, locally
 * through File or on a network place through SambaClient. The path and the new-folder flag are
 * kept in the arguments, so they survive re-creation of the fragment. Each edit runs checkName,
 * which enables or disables OK and shows or hides a warning line. onStart runs the same check
 * once, so a prefilled name is judged before any typing. After a local change the file list is
 * told the edit is over and rescans its current folder.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.samba.SambaClient;
import com.teltario.filemanager.samba.SambaVFile;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.VFile;

import java.io.File;

/**
 * Asks for a name: the new name of a file (tag "RenameDialogFragment") or the name of a new
 * folder in a folder (tag "NewFolderDialogFragment"). OK is enabled only for a name that holds
 * none of EditState's illegal characters and takes at most 250 bytes; the warning says why.
 */
public class RenameDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher {

    private EditText nameEdit;
    private TextView toastView;

    /** file is the file to rename, or with newFolder the folder to make the new folder in. */
    public static RenameDialogFragment newInstance(VFile file, boolean newFolder) {
        RenameDialogFragment dialog = new RenameDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", file.getAbsolutePath());
        args.putBoolean("newFolder", newFolder);
        dialog.setArguments(args);
        return dialog;
    }

    /** 0 when the name may be used, else the string that tells why not. */
    public static int checkName(String name) {
        if (EditState.containsIllegalChars(name)) {
            return R.string.edit_toast_special_char;
        }
        // The limit counts encoded bytes, not characters, so a name of 100 characters that take
        // three bytes each (300 bytes) is refused even though it looks short.
        return name.getBytes().length > 250 ? R.string.edit_toast_name_too_long : 0;
    }

    private boolean isNewFolder() {
        return getArguments().getBoolean("newFolder");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null);
        nameEdit = (EditText) view.findViewById(R.id.edit_name);
        toastView = (TextView) view.findViewById(R.id.edit_toast);
        if (!isNewFolder()) {
            // A rename starts from the file's current last path segment; a new folder starts
            // empty, which keeps OK disabled until something is typed.
            nameEdit.setText(new File(getArguments().getString("path")).getName());
        }
        nameEdit.addTextChangedListener(this);
        return new AlertDialog.Builder(getActivity())
                .setTitle(isNewFolder() ? R.string.action_new_folder : R.string.rename)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The OK button exists only once the dialog is shown, so the first check waits for onStart
        // rather than onCreateDialog.
        afterTextChanged(nameEdit.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Leading and trailing spaces are dropped, as onClick also drops them; an empty or
        // all-space name shows no warning but keeps OK disabled.
        String name = s.toString().trim();
        int problem = checkName(name);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(problem == 0 && !name.isEmpty());
        toastView.setVisibility(problem == 0 ? View.GONE : View.VISIBLE);
        if (problem != 0) {
            toastView.setText(problem);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = nameEdit.getText().toString().trim();
        String path = getArguments().getString("path");
        if (path.startsWith(SambaVFile.ROOT)) {
            // A network place file: SambaOperationHandler finishes the dialog and the list.
            if (isNewFolder()) {
                SambaClient.getInstance(getActivity()).newFolder(path, name);
            } else {
                SambaClient.getInstance(getActivity()).rename(path, name);
            }
            return;
        }
        File file = new File(path);
        // For a new folder the stored path is the parent folder itself; for a rename the target
        // stays in the file's own folder and only the last segment changes.
        File target = isNewFolder() ? new File(file, name) : new File(file.getParentFile(), name);
        FileListFragment list = (FileListFragment) getFragmentManager().findFragmentById(R.id.filelist);
        // An existing target is never overwritten: the user is told and nothing is touched, yet
        // the list below is still finished and rescanned.
        if (target.exists()) {
            ToastUtils.show(getActivity(), R.string.target_exist);
        } else if (isNewFolder()) {
            if (target.mkdir()) {
                ToastUtils.show(getActivity(), R.string.new_folder_success, name);
            } else {
                ToastUtils.show(getActivity(), R.string.new_folder_fail);
            }
        } else if (!file.renameTo(target)) {
            ToastUtils.show(getActivity(), R.string.rename_fail);
        }
        // This runs on every local outcome, success or failure, so the list always leaves its
        // rename or new-folder state.
        if (isNewFolder()) {
            list.finishNewFolder();
        } else {
            list.finishRename();
        }
        list.startScanFile(list.getCurrentFolder(), 1, true);
    }
}
