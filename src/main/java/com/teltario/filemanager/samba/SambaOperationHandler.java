/*
 * Applies the results of Samba and cloud file operations to the file manager's screens. msg.what
 * picks the outcome (0 success, 1 failure, 2 progress) and msg.arg1 picks the operation. The
 * Bundle carries the parent path, error text and selected names, and for some messages a remote
 * type and id. Messages with a remote type and id are answered through FileManagerProvider. Others
 * finish the matching fragment or dialog, rescan the affected folder and show a toast. Shared
 * state on the SambaClient, such as the busy, paste and login flags and the progress counters, is
 * updated here.
 */
package com.teltario.filemanager.samba;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.activity.SearchResultFragment;
import com.teltario.filemanager.dialog.BaseChoiceDialog;
import com.teltario.filemanager.dialog.PasteDialogFragment;
import com.teltario.filemanager.utility.AppSettings;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.remote.utility.FileManagerProvider;
import com.teltario.remote.utility.RemoteCodes;

class SambaOperationHandler extends Handler {

    final SambaClient controller;

    SambaOperationHandler(SambaClient controller) {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every branch needs the activity for fragments, dialogs or toasts, so a message that
        // arrives with no activity attached is dropped without any state change.
        if (controller.getActivity() != null) {
            Bundle b = msg.getData();
            String path = b.getString("source_parent_path");
            // The file list fragment may be null; each branch that uses it checks for that first.
            FileListFragment fileList = (FileListFragment) controller.getActivity()
                    .getFragmentManager().findFragmentById(R.id.filelist);
            String errorMsg = b.getString("error_message");
            // Both defaults mean no remote request. A result goes back through FileManagerProvider
            // only when the type is above -1 and the id is non-null.
            int remoteType = b.getInt(SambaBundleKeys.REMOTE_TYPE, -1);
            String fileName = b.getString(SambaBundleKeys.REMOTE_ID, null);
            // Is -1 when absent. Only the cloud paste success path reads it.
            int pasteType = b.getInt("paste_type", -1);
            String currentPath;

            switch (msg.what) {
                case 0: // operation succeeded
                    switch (msg.arg1) {
                    // Generic success: clears the selection, redraws the view and ends the current
                    // operation.
                    case 0:
                        controller.clearSelection();
                        controller.refreshView();
                        controller.finishOperation();
                        break;

                    case 1: // delete
                        // Only Samba-typed remote deletes are reported to the provider. Any other
                        // remote type falls through to the local UI path below.
                        if (remoteType > -1 && fileName != null && remoteType == RemoteCodes.JCIFS_TYPE_SAMBA) {
                            FileManagerProvider
                                    .getInstance(controller.getActivity())
                                    .sendDeleteResult(fileName, true);
                        } else {
                            // In search mode the search list is finished instead of the file list.
                            // Success passes false here and failure passes true.
                            if (((FileManagerActivity) controller.getActivity()).isSearchMode()) {
                                SearchResultFragment searchFragment = (SearchResultFragment)
                                        controller.getActivity().getFragmentManager().findFragmentById(R.id.searchlist);
                                if (searchFragment != null) {
                                    searchFragment.finishDelete(false);
                                }
                            } else {
                                if (fileList != null) {
                                    fileList.finishDelete();
                                    // Rescanning the parent path removes the deleted entries from
                                    // the view.
                                    SambaVFile sfile = new SambaVFile(path);
                                    fileList.startScanFile(sfile, 1, false);
                                }
                            }
                        }
                        break;

                    case 2: // rename
                        if (fileList != null) {
                            fileList.finishRename();
                            // In search mode the current query is run again instead of rescanning
                            // one folder, so renamed matches are refreshed.
                            if (((FileManagerActivity) controller.getActivity()).isSearchMode()) {
                                ((FileManagerActivity) controller.getActivity()).startSearch(((FileManagerActivity) controller
                                        .getActivity()).getSearchQuery());
                            } else {
                                SambaVFile sfile = new SambaVFile(path);
                                fileList.startScanFile(sfile, 1, false);
                            }
                        }
                        break;

                    case 3: // new folder
                        String name = b.getString("new_name");
                        // The new-folder result is applied only while a move-to or copy-to dialog
                        // is shown. Otherwise nothing is finished, rescanned or toasted.
                        if (!((FileManagerActivity) controller.getActivity()).isMoveToDialogShown() &&
                            !((FileManagerActivity) controller.getActivity()).isCopyToDialogShown()) {
                            break;
                        }
                        // The move-to and copy-to cases both look up the dialog under this one
                        // tag.
                        BaseChoiceDialog mBaseChoiceDialog = (BaseChoiceDialog) controller
                                .getActivity().getFragmentManager()
                                .findFragmentByTag("MoveToDialogFragment");
                        if (mBaseChoiceDialog != null) {
                            mBaseChoiceDialog.finishNewFolder();
                            ToastUtils.show(
                                    controller.getActivity(),
                                    R.string.new_folder_success, name);
                            SambaVFile sfile = new SambaVFile(path);
                            mBaseChoiceDialog.startScanFile(sfile,
                                    1);
                        }
                        // The dialog and the file list are handled separately, so when both exist
                        // each shows its own success toast.
                        if (fileList != null) {
                            fileList.finishNewFolder();
                            ToastUtils.show(controller.getActivity(),
                                    R.string.new_folder_success, name);
                            // refresh file list to make sure path contain new
                            // folder
                            SambaVFile sfile = new SambaVFile(path);
                            fileList.startScanFile(sfile, 1, false);
                        }
                        break;

                    case 5: // paste
                        // Remote pastes are reported to the provider according to their type. A
                        // cloud paste with no paste type also rescans the path. A remote type that
                        // is neither Samba nor cloud does nothing here.
                        if (remoteType > -1 && fileName != null) {
                            if (remoteType == RemoteCodes.JCIFS_TYPE_SAMBA) {
                                FileManagerProvider
                                        .getInstance(controller.getActivity())
                                        .sendPasteResult(fileName, true);
                            } else if (remoteType == RemoteCodes.JCIFS_TYPE_CLOUD) {
                                FileManagerProvider
                                        .getInstance(controller.getActivity())
                                        .sendCloudPasteResult(fileName, true);
                                if (pasteType == -1 && fileList != null) {
                                    SambaVFile sfile = new SambaVFile(path);
                                    fileList.startScanFile(sfile, 1, false);
                                }
                            }
                        } else if (fileList != null) {
                            fileList.finishPaste(true);
                            if (path != null) {
                                VFile sfile = new VFile(path);
                                // check whether path is the currently browsed path
                                if (sfile != null && sfile.equals(fileList.getCurrentFolder())) {
                                    if (path.startsWith("smb"))
                                        fileList.startScanFile(new SambaVFile(path),
                                                1, false);
                                    else
                                        fileList.startScanFile(new LocalVFile(path),
                                                1, false);
                                }
                            }
                        }
                        // Success sets the operation-running flag to true, while failure sets it
                        // to false. onPasteFinished is skipped when pastes run in the background.
                        controller.setOperationRunning(true);
                        controller.pasteInProgress = false;
                        if (!AppSettings.pasteInBackground) {
                            controller.onPasteFinished();
                        }
                        break;

                    case 7: // open
                        if (fileList != null) {
                            fileList.finishOpen();
                            String select_name_list[] = b
                                    .getStringArray("select_name_list");
                            // Expects at least one selected name and opens only the first, joined
                            // to the path as a local file: path "/a/b" and name "c.txt" give
                            // "/a/b/c.txt".
                            LocalVFile sfile = new LocalVFile(path + "/"
                                    + select_name_list[0]);
                            FileSizeFormatter.openFile(controller.getActivity(), sfile, false, true, false);
                        }
                        break;

                    case 9: // open multiple
                        if (fileList != null) {
                            fileList.finishOpen();
                            String select_name_list[] = b
                                    .getStringArray("select_name_list");
                            // Each name becomes a local file under the same path, and all of them
                            // are opened in one call.
                            int file_count = select_name_list.length;
                            VFile files[] = new VFile[file_count];
                            for (int k = 0; k < file_count; k++) {
                                files[k] = new LocalVFile(path + "/" + select_name_list[k]);
                            }
                            FileSizeFormatter.openFiles(controller.getActivity(), files, false);
                        }
                        break;

                    case 10: // reset
                        if (fileList != null) {
                            fileList.resetOperation();
                        }
                        break;
                        
                    case 8: // login
                        // Login success clears the login flag before clearing the selection and
                        // ending the operation.
                        controller.setLoginInProgress(false);
                        controller.clearSelection();
                        controller.finishOperation();
                        break;
                }
                break;

            case 1: // operation failed
                switch (msg.arg1) {
                case 0:
                    // Generic failure: marks the client busy, drops the pending command and
                    // refreshes the scan list before offering the add-storage dialog again.
                    controller.setBusy(true);
                    controller.pendingCommand = null;
                    LanScanner.getInstance(controller.getActivity().getApplicationContext()).update();
                    AddSambaStorageDialog dialog = AddSambaStorageDialog.newInstance();
                    if (controller.canShowDialog(controller.getActivity())) {
                        dialog.show(controller.getActivity().getFragmentManager(), "AddSambaStorageDialogFragment");

                        // The toast is chosen by substring. An error containing "Failed to
                        // connect" gives the access error, and anything else, including null,
                        // gives the login error. No toast is shown when the dialog cannot be
                        // shown.
                        if (errorMsg != null && errorMsg.contains("Failed to connect")) {
                            ToastUtils.show(controller.getActivity(), R.string.networkplace_access_error, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(controller.getActivity(), R.string.samba_login_error, Toast.LENGTH_LONG);
                        }
                    }
                    break;

                case 8: // login
                    // Login failures are ignored while the client is not active.
                    if (SambaClient.active) {
                        controller.setBusy(true);
                        controller.setLoginInProgress(false);
                        LanScanner.getInstance(controller.getActivity().getApplicationContext()).update();
                        // An error saying the logon was not granted shows a no-share toast instead
                        // of the dialog. Any other error reopens the add-storage dialog.
                        if (errorMsg != null && errorMsg.contains("the user has not been granted the requested logon")) {
                            ToastUtils.show(
                                    controller.getActivity(),
                                    controller.getActivity().getString(
                                            R.string.no_share_folder));
                        } else {
                            AddSambaStorageDialog smb_dialog = AddSambaStorageDialog.newInstance();
                            if (controller.getActivity() != null && controller.canShowDialog(controller.getActivity())) {
                                smb_dialog.show(controller.getActivity().getFragmentManager(),
                                    "AddSambaStorageDialogFragment");
                            }
                        }
                    }
                    break;

                case 1: // delete
                    // A remote Samba delete only reports the failure to the provider. The local
                    // path finishes the view and shows a toast.
                    if (remoteType > -1 && fileName != null && remoteType == RemoteCodes.JCIFS_TYPE_SAMBA) {
                        FileManagerProvider
                                .getInstance(controller.getActivity())
                                .sendDeleteResult(fileName, false);
                    } else {
                        if (((FileManagerActivity) controller.getActivity()).isSearchMode()) {
                            SearchResultFragment searchFragment = (SearchResultFragment)
                                    controller.getActivity().getFragmentManager().findFragmentById(R.id.searchlist);
                            if (searchFragment != null) {
                                searchFragment.finishDelete(true);
                            }
                        } else {
                            if (fileList != null) {
                                fileList.finishDelete();
                            }
                        }
                        // Matches the exact text "Access is denied." with case ignored. Any other
                        // error, or null, gives the generic delete failure.
                        if (errorMsg != null && errorMsg.equalsIgnoreCase("Access is denied.")) {
                            ToastUtils.show(controller.getActivity(),
                                    R.string.permission_deny, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(controller.getActivity(),
                                    R.string.delete_fail, Toast.LENGTH_LONG);
                        }
                    }
                    break;

                case 5: // paste
                    // Failure is reported through sendPasteResult for Samba codes and through
                    // sendCloudPasteResult for cloud codes.
                    if (remoteType > -1 && fileName != null) {
                        if (remoteType == RemoteCodes.JCIFS_TYPE_SAMBA) {
                            FileManagerProvider
                                    .getInstance(controller.getActivity())
                                    .sendPasteResult(fileName, false);
                        } else if (remoteType == RemoteCodes.JCIFS_TYPE_CLOUD) {
                            FileManagerProvider
                                    .getInstance(controller.getActivity())
                                    .sendCloudPasteResult(fileName, false);
                        }
                    } else if (fileList != null) {
                        // Local failures also call finishPaste(true), just as success does.
                        fileList.finishPaste(true);
                        // NO_ENOUTH_SPACE must match exactly, including case, while the access
                        // text ignores case. Anything else is a generic paste failure.
                        if (errorMsg != null && errorMsg.equals("NO_ENOUTH_SPACE")) {
                            ToastUtils
                                    .show(controller.getActivity(), R.string.no_space_fail, Toast.LENGTH_LONG);
                        } else if (errorMsg != null && errorMsg.equalsIgnoreCase("Access is denied.")) {
                            ToastUtils
                                    .show(controller.getActivity(), R.string.permission_deny, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils
                                    .show(controller.getActivity(), R.string.paste_fail, Toast.LENGTH_LONG);
                        }
                    }
                    // Unlike success, failure clears the running flag and always calls
                    // onPasteFinished, even when pastes run in the background.
                    controller.pasteInProgress = false;
                    controller.setOperationRunning(false);
                    controller.onPasteFinished();
                    break;

                case 2: // rename
                    if (fileList != null) {
                        fileList.finishRename();
                        // Uses the same error-to-toast mapping as delete, with the rename failure
                        // text as the fallback.
                        if (errorMsg != null && errorMsg.equalsIgnoreCase("Access is denied.")) {
                            ToastUtils
                                    .show(controller.getActivity(), R.string.permission_deny, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(controller.getActivity(),
                                    R.string.rename_fail, Toast.LENGTH_LONG);
                        }
                    }
                    break;

                case 7: // open
                    if (fileList != null) {
                        // Both open cases end the open state and show the same generic failure
                        // toast.
                        fileList.finishOpen();
                        ToastUtils
                                .show(controller.getActivity(), R.string.open_fail, Toast.LENGTH_LONG);
                    }
                    break;

                case 9: // open multiple
                    if (fileList != null) {
                        fileList.finishOpen();
                        ToastUtils
                                .show(controller.getActivity(), R.string.open_fail, Toast.LENGTH_LONG);
                    }
                    break;

                case 3: // new folder
                        // Unlike success, a new-folder failure does not depend on the move-to or
                        // copy-to dialog and updates only the file list.
                        if (fileList != null) {
                            fileList.finishNewFolder();
                            if (errorMsg != null && errorMsg.equalsIgnoreCase("Access is denied.")) {
                                ToastUtils
                                        .show(controller.getActivity(), R.string.permission_deny, Toast.LENGTH_LONG);
                            } else {
                                ToastUtils
                                        .show(controller.getActivity(), R.string.new_folder_fail, Toast.LENGTH_LONG);
                            }
                        }
                        break;
                }

                break;

            case 2: // progress
                long doneBytes = b.getLong(SambaBundleKeys.DONE_BYTES);
                long totalBytes = b.getLong(SambaBundleKeys.TOTAL_BYTES);
                // Byte counts are stored as whole KiB by integer division, so 1536 bytes becomes 1
                // and anything under 1024 becomes 0.
                controller.totalKb = (int) (totalBytes / 1024);
                controller.doneKb = (int) (doneBytes / 1024);
                currentPath = b.getString(SambaBundleKeys.CURRENT_PATH);
                // The last reported path is kept on the controller.
                controller.currentPath = currentPath;
                PasteDialogFragment mPasteDialogFragment = (PasteDialogFragment) controller
                        .getActivity().getFragmentManager()
                        .findFragmentByTag("PasteDialogFragment");
                if (mPasteDialogFragment != null) {
                    // The percentage uses the raw byte counts in double arithmetic: 512 of 2048
                    // gives 25.0, shown as 25. A total of 0 throws nothing, and 0 of 0 yields NaN,
                    // which the int cast turns into 0.
                    double progress = (double)doneBytes/totalBytes * 100;
                    mPasteDialogFragment.updateProgress((int)progress,
                            doneBytes, totalBytes);
                }
                // The controller's progress is updated with the KiB values even when no paste
                // dialog is showing.
                controller.updateProgress(currentPath, 0,
                        controller.totalKb, controller.doneKb,
                        false);
                break;
            }
        }
    }
}
