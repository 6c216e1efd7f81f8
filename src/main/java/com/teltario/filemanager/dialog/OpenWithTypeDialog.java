/*
 * Lets the user pick whether to open a file as text, image, audio or video. It then starts an
 * ACTION_VIEW intent with the matching MIME wildcard and the file's URI. The file is kept in a
 * static field set by newInstance, so every instance opens the file from the latest newInstance
 * call.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.VFile;

public class OpenWithTypeDialog extends DialogFragment implements DialogInterface.OnClickListener {
	private static VFile file;

	public OpenWithTypeDialog() {
		super();
	}

	public static OpenWithTypeDialog newInstance(VFile file) {
		OpenWithTypeDialog.file = file;
		OpenWithTypeDialog f = new OpenWithTypeDialog();
		return f;
	}

	private void openWith(String tp) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		try {
			if ("video/*".equals(tp)) {
				intent.putExtra(Intent.EXTRA_TITLE, file.getName());
			}
			// The URI comes from FileSizeFormatter.getUri for the chosen type, and the read and
			// write grants let the receiving app use it. Any exception along the way shows the
			// open_fail toast instead.
			intent.setDataAndType(FileSizeFormatter.getUri(getActivity(),this.file, tp, true), tp);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getActivity().startActivityForResult(intent,0);
			
		} catch (Exception e) {
			ToastUtils.show(getActivity(), R.string.open_fail);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			openWith("text/*");
			break;
		case 1:
			openWith("image/*");
			break;
		case 2:
			openWith("audio/*");
			break;
		case 3:
			openWith("video/*");
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] typeList = { getResources().getString(R.string.type_dialog_text),
				getResources().getString(R.string.type_dialog_image), getResources().getString(R.string.type_dialog_audio),
				getResources().getString(R.string.type_dialog_video) };

		Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.type_dialog_title)
				.setNegativeButton(R.string.cancel, this)
				.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, typeList), this)
				.create();
		return dialog;
	}
}
