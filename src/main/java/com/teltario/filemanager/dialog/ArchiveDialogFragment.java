package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.Arrays;

/**
 * What UnZipDialogFragment and UnRarDialogFragment share: the request (UnZipInfo) with its
 * encoding, mode 1's progress dialog, mode 0's view and dialog, and the cache that previews are
 * opened from.
 */
abstract class ArchiveDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    String folderName;
    String encoding;
    String[] encodings;
    int encodingIndex;
    long totalSize;
    int fileCount;
    View loadingView;
    View previewLayout;
    File cacheDir;
    VFile previewFile;

    EditText nameEdit;
    TextView pathText;

    static <T extends ArchiveDialogFragment> T withInfo(T fragment, UnZipInfo info) {
        Bundle args = new Bundle();
        args.putSerializable("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    /** Takes the request's folder name, size and encoding (the setting's, else the first); returns it. */
    UnZipInfo readInfo() {
        UnZipInfo info = (UnZipInfo) getArguments().getSerializable("info");
        folderName = info.folderName;
        totalSize = info.size;
        encodings = getResources().getStringArray(R.array.unzip_encodings);
        encoding = info.encoding != null ? info.encoding : System.getProperty("prop.unzip.encode", encodings[0]);
        encodingIndex = Math.max(0, Arrays.asList(encodings).indexOf(encoding));
        cacheDir = getActivity().getExternalCacheDir();
        return info;
    }

    /** Mode 1's dialog: the extraction's progress, which only its cancel button ends. */
    ProgressDialog progressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.unzip_progress_msg));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), this);
        setCancelable(false);
        return dialog;
    }

    /** Mode 0's view: the folder name, the encoding button that offers encodings to chooser, the preview's path. */
    View previewView(final DialogInterface.OnClickListener chooser, View.OnClickListener pathListener) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_unzip, null);
        nameEdit = (EditText) view.findViewById(R.id.unzip_folder_name);
        nameEdit.setText(folderName);
        Button encodingButton = (Button) view.findViewById(R.id.unzip_encoding);
        encodingButton.setText(encoding);
        encodingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.unzip_encoding)
                        .setItems(encodings, chooser).show();
            }
        });
        loadingView = view.findViewById(R.id.unzip_loading);
        previewLayout = view.findViewById(R.id.unzip_preview_layout);
        pathText = (TextView) view.findViewById(R.id.unzip_preview_path);
        pathText.setOnClickListener(pathListener);
        return view;
    }

    /** Lists the archive on a thread of that name and gives mode 0's dialog around view. */
    Dialog previewDialog(View view, String threadName) {
        new Thread(new Runnable() {
            public void run() {
                loadEntries();
            }
        }, threadName).start();
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_unzip_title).setView(view)
                .setPositiveButton(R.string.dialog_unzip_title, this)
                .setNegativeButton(R.string.cancel, this).create();
    }

    /** Lists the archive; posts what 2 with arg1 1 when it can't be read. */
    abstract void loadEntries();

    /** Removes the cached copies of the previews. */
    void deletePreviewCache() {
        if (cacheDir != null) {
            EditState.deleteFiles(new LocalVFile[]{new LocalVFile(cacheDir, ".pfile")}, false);
        }
    }

    /** The confirm button opens mode 1 (displayDialog id) for archive into the folder named; the other cancels. */
    void onClick(DialogInterface dialog, int which, VFile archive, int id) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UnZipInfo info = new UnZipInfo(archive, nameEdit.getText().toString().trim(), totalSize, encoding, 1);
            ((FileManagerActivity) getActivity()).displayDialog(id, info);
        } else {
            onCancel(dialog);
        }
    }
}
