/*
 * Applies the worker's messages to the compress dialog on the handler's thread. A what 0 message
 * carries a ProgressInfo2 and updates the dialog's percent, its done and total size text, and the
 * notification. A what 1 message ends the task, with the result code in arg1 and the notification
 * id in arg2.
 */
package com.teltario.filemanager.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.activity.SearchResultFragment;
import com.teltario.filemanager.utility.FileSizeFormatter;

class ProgressHandler extends Handler    {
    final CompressDialogFragment owner;

    ProgressHandler(CompressDialogFragment owner) {
        super();
        this.owner = owner;
    }

    public void handleMessage(Message msg)   {
        int what = msg.what;
        switch (what) {
            case 0:
                ProgressDialog progressDialog = ((ProgressDialog)this.owner.getDialog());
                // Skipped while the fragment has no dialog, in which case the notification is not
                // updated either.
                if (this.owner.getDialog() != null) {
                    ProgressInfo2 info = ((ProgressInfo2)msg.obj);
                    // Replaces the dialog's default count text with the formatted done and total
                    // sizes joined by " / ".
                    String sizeText = new StringBuilder(String.valueOf(FileSizeFormatter.formatSize(this.owner.getActivity().getApplicationContext(), info.doneSize, 2))).append(" / ").append(FileSizeFormatter.formatSize(this.owner.getActivity().getApplicationContext(), info.totalSize, 2)).toString();
                    progressDialog.setProgressNumberFormat(sizeText);
                    progressDialog.setProgress(info.percent);
                    CompressDialogFragment.notifyProgress(this.owner, info.percent, info.notificationId);
                }
                break;
            case 1:
                boolean isDone = CompressDialogFragment.showResultToast(FileManagerApplication.getAppContext(), msg.arg1);
                Dialog dialog = this.owner.getDialog();
                if (dialog != null) {
                    // onCancel clears the pool and marks the fragment cancelled, so the dismiss
                    // that follows runs normally instead of keeping the retained fragment alive.
                    this.owner.onCancel(dialog);
                    dialog.dismiss();
                }
                // After a success in search mode, the archive is added to the visible search list,
                // or the search is rerun when that list is absent.
                if ((isDone) && (CompressDialogFragment.activity != null) && (CompressDialogFragment.activity.isSearchMode())) {
                    SearchResultFragment searchFragment = ((SearchResultFragment)CompressDialogFragment.activity.getFragmentManager().findFragmentById(R.id.searchlist));
                    if (searchFragment != null) {
                        searchFragment.addResultFile(this.owner.resultFile);
                    } else {
                        CompressDialogFragment.activity.startSearch(CompressDialogFragment.activity.getSearchQuery());
                    }
                }
                this.owner.cancelNotification(msg.arg2);
                // Clearing the worker lets onActivityCreated start a new task later.
                this.owner.worker = null;
                break;
            default:
        }
    }

}
