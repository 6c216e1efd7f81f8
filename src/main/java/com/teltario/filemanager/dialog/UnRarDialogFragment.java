/*
 * Drives the rar dialog in two modes taken from UnZipInfo.mode. In mode 0 a worker lists the
 * archive into one ArchiveEntry tree shown through UnzipPreviewAdapter, and clicking a file starts
 * ExtractRunnable to copy it into the cache. In mode 1 the dialog is only a progress bar while
 * RarExtractTask runs on its own thread. Workers report through handler, for example what 2 after
 * listing. The volatile flags are written off the UI thread; isBusy stays true until the list is
 * loaded and while a preview copy runs.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.UnzipPreviewAdapter;
import com.teltario.filemanager.utility.ArchiveEntry;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Extracts a rar (displayDialog 28), as UnZipDialogFragment does a zip: mode 0 previews the
 * archive and asks for the folder name, mode 1 runs RarExtractTask with a progress bar.
 * DialogHandler takes the workers' messages. junrar reads the entry names itself; the encoding
 * choice is kept with the dialog.
 */
public class UnRarDialogFragment extends ArchiveDialogFragment {

    /** Where a rar that sits in tempFolderPath (a copy previewed from another archive) is extracted to. */
    static final File defaultFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    VFile rarFile;
    int unzipMode;
    ArrayList<ArchiveEntry> entryList = new ArrayList<ArchiveEntry>();
    UnzipPreviewAdapter adapter;
    TextView sizeTextView;
    Button okButton;
    volatile boolean isListLoaded;
    volatile boolean isLoading;
    volatile boolean isFinished;
    String tempFolderPath;
    String previewEntryPath;
    String previewFileName;
    Archive archive;
    Thread unrarThread;
    Handler handler = new DialogHandler(this);

    private ExtractRunnable previewRunnable;
    private RarExtractTask extractTask;

    public static UnRarDialogFragment newInstance(UnZipInfo info) {
        return withInfo(new UnRarDialogFragment(), info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnZipInfo info = readInfo();
        rarFile = info.file;
        unzipMode = info.mode;
        // Preview copies go into a hidden subfolder of the cache; with no cache folder the path
        // stays null.
        tempFolderPath = cacheDir == null ? null : cacheDir + "/.pfile";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Mode 1 starts the extraction as soon as the dialog is built, so the progress bar and the
        // task are created together.
        if (unzipMode == 1) {
            ProgressDialog dialog = progressDialog();
            extractTask = new RarExtractTask(this);
            unrarThread = new Thread(extractTask, "UnRarThread");
            unrarThread.start();
            return dialog;
        }
        View view = previewView(new EncodingClickListener(this), new PreviewClickListener(this));
        sizeTextView = (TextView) view.findViewById(R.id.unzip_preview_size);
        adapter = new UnzipPreviewAdapter(this);
        ((ListView) view.findViewById(R.id.unzip_preview_list)).setAdapter(adapter);
        return previewDialog(view, "UnRarListThread");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (unzipMode == 0) {
            // Only the preview dialog has a confirm button, and it is read here because
            // AlertDialog creates its buttons when it is shown.
            okButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    void loadEntries() {
        ArchiveEntry root = new ArchiveEntry("", true, 0, null);
        int failed = 0;
        try {
            Archive rar = new Archive(rarFile);
            try {
                for (FileHeader header = rar.nextFileHeader(); header != null; header = rar.nextFileHeader()) {
                    // Names stored as Unicode use the wide form, the others the plain one;
                    // trimming keeps stray spaces out of the tree.
                    String name = (header.isUnicode() ? header.getFileNameW() : header.getFileNameString()).trim();
                    // Rar names may use backslashes as separators; turning them into slashes lets
                    // ArchiveEntry split paths as it does for a zip, so a\b.txt becomes a/b.txt.
                    root.add(name.replaceAll("\\\\", "/"), header.isDirectory(), header.getFullUnpackSize());
                    // Folders go into the tree but not into the file count or the total, so the
                    // size shown covers file content only.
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
            // Any exception, not only an I/O error, is reported as arg1 1; the root is then not
            // added and isListLoaded stays false, so isBusy stays true.
            failed = 1;
        }
        // Sent on both outcomes, so the UI always learns that listing ended.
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
        deletePreviewCache();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The shared onClick is given the archive and the rar dialog's id 28.
        onClick(dialog, which, rarFile, 28);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling stops whichever worker exists: the mode 1 extraction or a preview copy.
        if (extractTask != null) {
            extractTask.cancel();
        }
        if (previewRunnable != null) {
            previewRunnable.cancel();
        }
    }
}
