/*
 * Applies results that background unrar work posts to the UnRarDialogFragment, choosing by
 * msg.what. Message 0 carries a ProgressInfo for the progress dialog, and 1 shows the result code
 * in arg1 and closes the dialog. Message 2 ends the entry list load, with arg1 1 meaning failure,
 * and 3 ends a preview extraction, with arg1 0 meaning success. Worker threads fill fragment
 * fields such as entryList and previewFile before they send.
 */
package com.teltario.filemanager.dialog;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ToastUtils;

class DialogHandler extends Handler{
	final UnRarDialogFragment fragment;
	DialogHandler(UnRarDialogFragment dialog) {
		this.fragment = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: // progress update
			ProgressDialog dialog = (ProgressDialog) this.fragment.getDialog();
			// If the fragment has no dialog at this moment, the update is dropped.
			if (this.fragment.getDialog() != null) {
				ProgressInfo info = (ProgressInfo) msg.obj;
				StringBuilder builder = new StringBuilder();
				// Builds the "current / total" label that replaces the dialog's default progress
				// numbers.
				builder.append(FileSizeFormatter.formatSize(
						this.fragment.getActivity().getApplicationContext(),
						info.currentSize, 2));
				builder.append(" / ");
				builder.append(FileSizeFormatter.formatSize(
						this.fragment.getActivity().getApplicationContext(),
						info.totalSize, 2));

				dialog.setProgressNumberFormat(builder.toString());
				dialog.setProgress(info.progress);
			}
			break;
		case 1: // unrar finished
			UnRarDialogFragment.showUnrarResult(FileManagerApplication.getAppContext(), msg.arg1);
			// The result is shown first, then the fragment is torn down, and unrarThread is
			// cleared last so the fragment no longer holds the finished worker.
			this.fragment.onCancel(this.fragment.getDialog());
			this.fragment.cleanUp();
			this.fragment.dismissAllowingStateLoss();
			this.fragment.unrarThread = null;
			break;
		case 2: // archive entries loaded
			this.fragment.loadingView.setVisibility(View.INVISIBLE);
			this.fragment.loadingView.clearAnimation();
			// arg1 1 marks a failed load. Otherwise entryList must hold at least one entry,
			// because index 0 is shown as the starting level.
			if (msg.arg1 == 1) {
				this.fragment.okButton.setEnabled(false);
				ToastUtils.showToast(FileManagerApplication.getAppContext(),
						R.string.open_fail, Toast.LENGTH_LONG);
			} else {
				if (this.fragment.getDialog() != null) {
					this.fragment.adapter.showEntry(this.fragment.entryList.get(0));
					this.fragment.showEntry(this.fragment.entryList.get(0));
					// fileCount picks the plural form and is also the first format argument; the
					// second argument is totalSize formatted for display.
					this.fragment.sizeTextView.setText(
							this.fragment.getResources().getQuantityString(
							 R.plurals.dialog_unzip_preview_size_text,
							 this.fragment.fileCount,
							 this.fragment.fileCount,
							 Formatter.formatFileSize(this.fragment.getActivity().getApplicationContext(),
							 this.fragment.totalSize)));
					this.fragment.previewLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
		case 3: // preview extraction ended, open the extracted file unless arg1 marks a failure
			if (this.fragment.getDialog() != null) {
				this.fragment.loadingView.setVisibility(View.INVISIBLE);
				if (msg.arg1 == 0) {
					FileSizeFormatter.openFile(this.fragment.getActivity(), this.fragment.previewFile , false, false);
				}
				// isLoading is cleared only while the dialog exists, and PreviewClickListener
				// checks it before allowing navigation.
				this.fragment.isLoading = false;
			}
			break;
		default:
			break;
		}
	}

}
