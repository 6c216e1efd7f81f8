package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.adapter.UnzipPreviewAdapter;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.ArchiveEntry;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extracts a rar (displayDialog 28), as UnZipDialogFragment does a zip: mode 0 previews the
 * archive and asks for the folder name, mode 1 runs RarExtractTask with a progress bar.
 * DialogHandler takes the workers' messages. junrar reads the entry names itself; the encoding
 * choice is kept with the dialog.
 */
public class UnRarDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /** Where a rar that sits in tempFolderPath (a copy previewed from another archive) is extracted to. */
    static final File defaultFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    VFile rarFile;
    String folderName;
    String encoding;
    String[] encodings;
    int encodingIndex;
    int unzipMode;
    long totalSize;
    int fileCount;
    ArrayList<ArchiveEntry> entryList = new ArrayList<ArchiveEntry>();
    UnzipPreviewAdapter adapter;
    View loadingView;
    View previewLayout;
    TextView sizeTextView;
    Button okButton;
    volatile boolean isListLoaded;
    volatile boolean isLoading;
    volatile boolean isFinished;
    File cacheDir;
    String tempFolderPath;
    String previewEntryPath;
    String previewFileName;
    VFile previewFile;
    Archive archive;
    Thread unrarThread;
    Handler handler = new DialogHandler(this);

    private EditText nameEdit;
    private TextView pathText;
    private ExtractRunnable previewRunnable;
    private RarExtractTask extractTask;

    public static UnRarDialogFragment newInstance(UnZipInfo info) {
        UnRarDialogFragment fragment = new UnRarDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnZipInfo info = (UnZipInfo) getArguments().getSerializable("info");
        rarFile = info.file;
        folderName = info.folderName;
        totalSize = info.size;
        unzipMode = info.mode;
        encodings = getResources().getStringArray(R.array.unzip_encodings);
        encoding = info.encoding != null ? info.encoding : System.getProperty("prop.unzip.encode", encodings[0]);
        encodingIndex = Math.max(0, Arrays.asList(encodings).indexOf(encoding));
        cacheDir = getActivity().getExternalCacheDir();
        tempFolderPath = cacheDir == null ? null : cacheDir + "/.pfile";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (unzipMode == 1) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.unzip_progress_msg));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), this);
            setCancelable(false);
            extractTask = new RarExtractTask(this);
            unrarThread = new Thread(extractTask, "UnRarThread");
            unrarThread.start();
            return dialog;
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_unzip, null);
        nameEdit = (EditText) view.findViewById(R.id.unzip_folder_name);
        nameEdit.setText(folderName);
        Button encodingButton = (Button) view.findViewById(R.id.unzip_encoding);
        encodingButton.setText(encoding);
        encodingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.unzip_encoding)
                        .setItems(encodings, new EncodingClickListener(UnRarDialogFragment.this)).show();
            }
        });
        loadingView = view.findViewById(R.id.unzip_loading);
        previewLayout = view.findViewById(R.id.unzip_preview_layout);
        sizeTextView = (TextView) view.findViewById(R.id.unzip_preview_size);
        pathText = (TextView) view.findViewById(R.id.unzip_preview_path);
        pathText.setOnClickListener(new PreviewClickListener(this));
        adapter = new UnzipPreviewAdapter(this);
        ((ListView) view.findViewById(R.id.unzip_preview_list)).setAdapter(adapter);
        new Thread(new Runnable() {
            public void run() {
                loadEntries();
            }
        }, "UnRarListThread").start();
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_unzip_title).setView(view)
                .setPositiveButton(R.string.dialog_unzip_title, this)
                .setNegativeButton(R.string.cancel, this).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (unzipMode == 0) {
            okButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Lists the archive; posts what 2 with arg1 1 when it can't be read. */
    private void loadEntries() {
        ArchiveEntry root = new ArchiveEntry("", true, 0, null);
        int failed = 0;
        try {
            Archive rar = new Archive(rarFile);
            try {
                for (FileHeader header = rar.nextFileHeader(); header != null; header = rar.nextFileHeader()) {
                    String name = (header.isUnicode() ? header.getFileNameW() : header.getFileNameString()).trim();
                    root.add(name.replaceAll("\\\\", "/"), header.isDirectory(), header.getFullUnpackSize());
                    if (!header.isDirectory()) {
                        fileCount++;
                        totalSize += header.getFullUnpackSize();
                    }
                }
            } finally {
                rar.close();
            }
            entryList.add(root);
            isListLoaded = true;
        } catch (Exception e) {
            failed = 1;
        }
        handler.sendMessage(handler.obtainMessage(2, failed, 0));
    }

    static boolean showUnrarResult(Context context, int result) {
        return UnZipDialogFragment.showResult(context, result);
    }

    /** Shows the folder's path above its entries. */
    void showEntry(ArchiveEntry folder) {
        pathText.setText(rarFile.getName() + "/" + folder.getPath());
    }

    public boolean isBusy() {
        return !isListLoaded || isLoading;
    }

    public void onFolderClick(ArchiveEntry folder) {
        showEntry(folder);
    }

    /** Extracts the file into the cache and opens it there (what 3). */
    public void onFileClick(ArchiveEntry file) {
        isLoading = true;
        previewEntryPath = file.getPath();
        previewFileName = file.getName();
        loadingView.setVisibility(View.VISIBLE);
        previewRunnable = new ExtractRunnable(this);
        new Thread(previewRunnable, "UnRarPreviewThread").start();
    }

    /** Stops a preview that runs and removes the cached copies. */
    void cleanUp() {
        if (previewRunnable != null) {
            previewRunnable.cancel();
        }
        if (cacheDir != null) {
            EditState.deleteFiles(new LocalVFile[]{new LocalVFile(cacheDir, ".pfile")}, false);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UnZipInfo info = new UnZipInfo(rarFile, nameEdit.getText().toString().trim(), totalSize, encoding, 1);
            ((FileManagerActivity) getActivity()).displayDialog(28, info);
        } else {
            onCancel(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (extractTask != null) {
            extractTask.cancel();
        }
        if (previewRunnable != null) {
            previewRunnable.cancel();
        }
    }
}
