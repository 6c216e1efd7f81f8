/*
 * Drives zip compression in two dialog modes chosen by the type argument: type 0 asks for the
 * archive name and, on OK, stores it in the shared EditPool and has the activity show dialog 9;
 * type 1 shows a progress dialog, starts a ZipTask on a low-priority worker thread and mirrors
 * progress into a status-bar notification. ProgressHandler handles the progress and completion
 * messages, updating the dialog and notification and, at the end, showing a result toast,
 * cancelling the notification and clearing the worker. The progress fragment is retained across
 * activity re-creation, and dismissing its dialog hides it without destroying the fragment or its
 * task.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.activity.SearchResultFragment;
import com.teltario.filemanager.utility.GATracker;
import com.teltario.filemanager.paste.EditPool;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.ListGridFragment;
import com.teltario.filemanager.utility.ThemeUtils;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.VFile;

public class CompressDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener, TextWatcher {

	private TextView toastView;
	EditPool editPool;
	private View contentView;
	private EditText nameEdit;
	/**
	 * Read by ProgressHandler on a successful finish to add the archive to the search results.
	 */
	VFile resultFile = null;
	private ZipTask zipTask;
	Thread worker;
	/**
	 * Set by onCancel; while false, a retained fragment's dismissal skips the default dismiss
	 * handling, keeping the fragment alive.
	 */
	private boolean cancelled = false;
	private int type;
	private int progress = 0;
    /**
     * Static and shared by all instances, unlike the builder; cancelNotification drops both
     * together so the next update rebuilds them.
     */
    private static NotificationManager notificationManager = null;
    private Notification.Builder notificationBuilder = null;
    /**
     * Last percent posted, so a repeated percentage does not re-post the notification.
     */
    private int lastProgress = 0;
    /**
     * Static reference to the latest hosting activity, set in onCreateDialog and used by the
     * notification code and ProgressHandler.
     */
    static FileManagerActivity activity = null;
    /**
     * The no-argument Handler constructor binds to the looper of the thread constructing the
     * fragment, so its messages are handled on that thread.
     */
    Handler progressHandler = new ProgressHandler(this);

	public static CompressDialogFragment newInstance(EditPool edit, int type) {
		CompressDialogFragment compressppFragment = new CompressDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("editpool", edit);
		args.putInt("type", type);
		compressppFragment.setArguments(args);
		return compressppFragment;
	}

    /**
     * Creates a manager only so it can cancel, cancels the id offset by 715, then drops both
     * objects so a later update builds fresh ones; if neither a manager nor an activity exists,
     * nothing is cancelled.
     */
    final void cancelNotification(int notificationID) {
        if ((notificationManager == null || notificationBuilder == null) && activity != null) {
            notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new Notification.Builder(activity);
        }
        if (notificationManager != null) {
            notificationManager.cancel(notificationID + 715);
        }
        notificationManager = null;
        notificationBuilder = null;
    }

    /**
     * Builds the notification lazily on first use, with the zip name as text and a tap intent that
     * opens FileManagerActivity, then posts only when the percent differs from the last one
     * posted. Example: calls with 12, 12 and 13 post twice, and a first call with 0 posts nothing
     * because lastProgress starts at 0.
     */
    private void updateNotification(int percent, int notificationID) {
        if (notificationManager == null || notificationBuilder == null) {
            notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new Notification.Builder(activity);
            
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(Intent.ACTION_MAIN);            
        	notifyIntent.setClass(activity, FileManagerActivity.class);
        	notifyIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        	PendingIntent intent = PendingIntent.getActivity(activity, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
            
            notificationBuilder.setSmallIcon(R.drawable.noti_zip)
            .setContentTitle(activity.getResources().getString(R.string.zip_progress_msg))
            .setContentText(editPool.getZipName())
            .setContentIntent(intent);
        }
        if (lastProgress != percent) {
            notificationBuilder.setProgress(100, percent, false);
            // Uses the same 715 offset as cancelNotification, so both address one notification per
            // task id.
            notificationManager.notify(notificationID + 715, notificationBuilder.build());
            lastProgress = percent;
        }
    }

    /**
     * Static bridge that lets ProgressHandler reach the private update method.
     */
    static void notifyProgress(CompressDialogFragment fragment, int percent, int notificationID) {
        fragment.updateNotification(percent, notificationID);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		editPool = (EditPool) getArguments().getSerializable("editpool");
		int dialogType = getArguments().getInt("type");
		activity = (FileManagerActivity)getActivity();
 		
		int localTheme = ThemeUtils.dialogTheme;

		// Type 0 is the name-entry dialog; afterTextChanged keeps its OK button enabled or
		// disabled.
		if (dialogType == 0) { // dialog to choose a new name
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.dialog_zip, null);

            VFile[] files = editPool.getFiles();
            // set default file name
            nameEdit = ((EditText) contentView.findViewById(R.id.edit_name));
            if (files != null && files.length > 0) {
                // Defaults the archive name to the first selected file's name without its
                // extension; with no files the field stays empty.
                nameEdit.setText(files[0].getNameNoExtension());
            }
            // Registered after the default text is set, so that text is not validated until the
            // user edits it.
            nameEdit.addTextChangedListener(this);

            // Add default extension
            ((TextView) contentView.findViewById(R.id.zip_extension))
                    .setText(".zip");

            toastView = (TextView) contentView.findViewById(R.id.edit_toast);

            // Set dialog padding
            int padLeft = (int) getResources().getDimension(
                    R.dimen.dialog_layout_spacing_left);
            int padTop = (int) getResources().getDimension(
                    R.dimen.dialog_layout_spacing_top);
            int padRight = (int) getResources().getDimension(
                    R.dimen.dialog_layout_spacing_right);
            int padBottom = (int) getResources().getDimension(
                    R.dimen.dialog_layout_spacing_bottom);

			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_create_zip_title)
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, this).create();
			
			((AlertDialog)dialog).setView(contentView,padLeft,padTop,padRight,padBottom);
			
			// Resizes the window when the soft keyboard opens so the name field and buttons can
			// stay visible.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else if (dialogType == 1) {// Progress dialog
			// Type 1 is a determinate progress dialog out of 100 that starts at the last known
			// progress; a dialog theme of zero is replaced by theme id 5.
			dialog = new ProgressDialog(getActivity(),localTheme==0 ? 5: localTheme);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.zip_progress_msg));
			((ProgressDialog) dialog)
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			((ProgressDialog) dialog).setMax(100);
            ((ProgressDialog) dialog).setProgress(progress);
            ((ProgressDialog)dialog).setButton(DialogInterface.BUTTON_POSITIVE, 
            		getString(R.string.cloud_paste_backgroud), this);
            ((ProgressDialog)dialog).setButton(DialogInterface.BUTTON_NEGATIVE, 
            		getString(R.string.cancel), this);
            // Back press and outside touches cannot cancel it; its positive button sends it to the
            // background and its negative button cancels, as handled in onClick.
            setCancelable(false);
		}
		return dialog;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps the screen on and starts the zip once: a retained fragment keeps its worker across
		// re-creation, and ProgressHandler clears the worker on completion.
		if (type == 1) {
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (hasFiles() && worker == null) {
				zipTask = new ZipTask(this);
				worker = new Thread(zipTask);
				// Minimum priority keeps compression from competing with the UI thread.
				worker.setPriority(Thread.MIN_PRIORITY);
				worker.start();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored for onActivityCreated and onResume; onCreateDialog and onClick read the argument
		// directly.
		type = getArguments().getInt("type");
		editPool = (EditPool) getArguments().getSerializable("editpool");
		// Only a progress fragment with files is retained, which lets its worker and state survive
		// activity re-creation.
		if (type == 1 && hasFiles()) {
			setRetainInstance(true);
		}
	}

	/**
	 * True when a pool exists with a non-null file array, even an empty one.
	 */
	private boolean hasFiles() {
		if (editPool != null && editPool.getFiles() != null) {
			return true;
		} else {
			return false;
		}
	}

    @Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Does nothing before the dialog exists.
		if (getDialog() != null) {
			String newString = s.toString().trim();
			boolean hasSpecialChars = EditState.containsIllegalChars(newString);
			
			// The 250 limit counts bytes of the trimmed name in the default charset, so multi-byte
			// characters reach it sooner; for example, 126 two-byte characters give 252 bytes and
			// exceed it.
			boolean isNameTooLong = (newString.getBytes().length > 250);

			// Once the name is too long, a length filter fixed at the current length blocks
			// further typing; otherwise the empty array removes that filter so typing works again
			// after deletions.
			InputFilter[] filters = new InputFilter[0];
			if (isNameTooLong){
				filters = new InputFilter[1];
				filters[0]= new InputFilter.LengthFilter(s.length());
			}
			s.setFilters(filters);
			
			((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
					.setEnabled(!(hasSpecialChars || isNameTooLong));

			// only show toast when need to rename
			if (!newString.isEmpty() && hasSpecialChars) {
				// The special-character message takes priority over the length message and appears
				// only for a non-empty name; OK stays disabled for either problem.
				toastView.setText(getResources().getString(
						R.string.edit_toast_special_char));
				toastView.setVisibility(View.VISIBLE);
			}else if(isNameTooLong){
				toastView.setText(getResources().getString(R.string.edit_toast_name_too_long));
				toastView.setVisibility(View.VISIBLE);
			} else {
				toastView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public static void startCompress(ListGridFragment listFragment,
			VFile[] sourceFiles, boolean needScan) {
		// Builds a pool from the chosen files and asks the list fragment to show dialog 8; any
		// ListGridFragment that is not a FileListFragment is cast to SearchResultFragment.
		if (listFragment != null && sourceFiles.length >= 0) {
			EditPool editPool = new EditPool();
			editPool.setFiles(sourceFiles, needScan);
			if (listFragment instanceof FileListFragment) {
				((FileListFragment) listFragment).displayDialog(8, editPool);
			} else {
				((SearchResultFragment) listFragment).displayDialog(8,
						editPool);
			}
		}
	}

	/**
	 * Maps a result code from 0 to 4 to its toast and returns true only for 0, success; other
	 * codes show nothing and return false.
	 */
	static public boolean showResultToast(Context context, int result) {
		boolean isDone = false;
		switch (result) {
		case 0:
			ToastUtils.show(context, R.string.zip_success, Toast.LENGTH_LONG);
			isDone = true;
			break;
		case 1:
			ToastUtils.show(context, R.string.zip_fail, Toast.LENGTH_LONG);
			break;
		case 2:
			ToastUtils.show(context, R.string.permission_deny, Toast.LENGTH_LONG);
			break;
		case 3:
			ToastUtils.show(context, R.string.target_exist, Toast.LENGTH_LONG);
			break;
		case 4:
			ToastUtils.show(context, R.string.no_space_fail, Toast.LENGTH_LONG);
			break;
		default:
		}

		return isDone;

	}

    @Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == AlertDialog.BUTTON_POSITIVE) {
			// In the name dialog, OK saves the typed name plus .zip, ends edit mode in the file
			// list, has the activity show dialog 9 with the same pool, and then logs a compress
			// event with the target storage type and file count.
			int dialogType = getArguments().getInt("type");
			if (dialogType == 0) {
				EditText editText = (EditText) contentView
						.findViewById(R.id.edit_name);
				editPool.setZipName(editText.getText() + ".zip");
				 if (getFragmentManager() != null) {
					 FileListFragment listFragment = (FileListFragment) getFragmentManager()
	                         .findFragmentById(R.id.filelist);
					listFragment.finishEdit();
				}
				((FileManagerActivity) getActivity()).displayDialog(
						9, editPool);
	            GATracker.sendEvents(getActivity(),
	            		"compress",
	            		String.valueOf(editPool.getTargetFolder().getStorageType()),
	            		"-1",
	            		(long) editPool.getFileCount());
			} else {
				// In the progress dialog, OK only dismisses; onDismiss then keeps the retained
				// fragment so the zip continues in the background.
				dialog.dismiss();
			}
		} else {
			 // Cancel, in either dialog, goes through onCancel so the pool is cleared and any
			 // running task is stopped.
			 this.onCancel(dialog);
		}
	}

    @Override
	public void onDismiss(DialogInterface dialog) {
		// Skips the default handling only for a retained, uncancelled fragment that still has its
		// dialog, so dismissing the progress dialog hides it while the fragment and its task live
		// on.
		if (getDialog() == null || !getRetainInstance() || this.cancelled) {
			super.onDismiss(dialog);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On return, a progress fragment re-shows its hidden dialog while hasFiles is true and
		// closes it otherwise; the name dialog re-checks illegal characters only, not the length
		// limit.
		if (type == 1) {
			ProgressDialog dialog = (ProgressDialog)getDialog();
			if (dialog != null) {
				if (hasFiles()) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				} else {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		} else {
			if (getDialog() != null) {
				((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(!EditState.containsIllegalChars(nameEdit.getText().toString()));
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Clears the pool, leaves edit mode in the file list unless the activity is searching, and
		// sets cancelled before stopping the task so the dismissal that follows runs normally.
		editPool.clear();
        if(getFragmentManager()!=null && 
        		!((FileManagerActivity)getActivity()).isSearchMode()){
        	FileListFragment listFragment = (FileListFragment) getFragmentManager()
                    .findFragmentById(R.id.filelist);
			listFragment.cancelEdit();
			getActivity().invalidateOptionsMenu();
        }
		cancelled = true;
		if (zipTask != null) {
			zipTask.cancel();
		}
	}
}
