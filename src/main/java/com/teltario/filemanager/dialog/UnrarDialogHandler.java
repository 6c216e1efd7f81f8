/*
 * Updates an UnZipDialogFragment from messages posted by its background work: preview opening,
 * progress, completion and listing loading. Each case reads fields set before the message is sent,
 * such as totalSize, archiveEntries, fileCount and previewFile. Cases 0 and 3 act only while the
 * dialog still exists.
 */
package com.teltario.filemanager.dialog;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.utility.ArchiveEntry;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ToastUtils;

class UnrarDialogHandler extends Handler {
	final UnZipDialogFragment fragment;

	UnrarDialogHandler(UnZipDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {

		// what codes: 0 progress with a ProgressMessage, 1 done with status in arg1, 2 listing
		// loaded with arg1 1 on failure, 3 preview ended with arg1 1 on failure or cancel.
		switch (msg.what) {
		default:
			break;
		case 3:
			if (this.fragment.getDialog() != null) {
				// 4 is View.INVISIBLE; the loading view is hidden whether or not the preview
				// succeeded.
				this.fragment.loadingView.setVisibility(4);
				if (msg.arg1 == 0) {
					FileSizeFormatter.openFile(this.fragment.getActivity(),
							this.fragment.previewFile, false, false);
				}
				// Clearing isOpening lets preview clicks, such as moving up a folder, work again.
				this.fragment.isOpening = false;
			}
			break;
		case 0:
			ProgressDialog pd = (ProgressDialog) this.fragment.getDialog();
			if (this.fragment.getDialog() != null) {
				ProgressMessage progressMessage = (ProgressMessage) msg.obj;
				// The number label shows the size done and the total as two formatted sizes joined
				// by " / ", while the bar takes the percent.
				pd.setProgressNumberFormat(FileSizeFormatter.formatSize(
						fragment.getActivity().getApplicationContext(),
						progressMessage.size, 2)
						+ " / "
						+ FileSizeFormatter.formatSize(
								fragment.getActivity().getApplicationContext(),
								fragment.totalSize, 2));
				pd.setProgress(progressMessage.progress);
			}
			break;

		case 1:
			// The status in arg1 is shown first, then the dialog is torn down.
			// dismissAllowingStateLoss runs only while the fragment is still attached to an
			// activity.
			UnZipDialogFragment.showResult(FileManagerApplication.getAppContext(), msg.arg1);
			this.fragment.onCancel(this.fragment.getDialog());
			this.fragment.cleanUp();
			if (this.fragment.getActivity() != null) {
				this.fragment.dismissAllowingStateLoss();
			}
			break;
		case 2:
			this.fragment.loadingView.setVisibility(4);
			this.fragment.loadingView.clearAnimation();
			// A failed listing leaves the preview hidden, disables the confirm button and shows a
			// long toast.
			if (msg.arg1 == 1) {
				this.fragment.confirmButton.setEnabled(false);
				ToastUtils.show(FileManagerApplication.getAppContext(), R.string.open_fail, 1);
			} else if (this.fragment.getDialog() != null) {
				// The first element of archiveEntries is shown as the starting folder of the
				// preview.
				this.fragment.entryAdapter
						.showEntry((ArchiveEntry) this.fragment.archiveEntries.get(0));
				this.fragment
						.showFolder((ArchiveEntry) this.fragment.archiveEntries.get(0));
				this.fragment.sizeText.setText(this.fragment.getResources()
						.getQuantityString(
								R.plurals.dialog_unzip_preview_size_text,
								this.fragment.fileCount,
								Integer.valueOf(this.fragment.fileCount),
								Formatter.formatFileSize(

										this.fragment.getActivity()
									.getApplicationContext(),

										this.fragment.totalSize))
						);
				// 0 is View.VISIBLE; the preview appears only after the listing and the size text
				// are set.
				this.fragment.previewLayout.setVisibility(0);
			}
			break;
		}
	}
}
