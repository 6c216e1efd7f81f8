/*
 * Lists and extracts a zip in two modes taken from UnZipInfo. In mode 0 a worker lists the
 * entries, decoded with the chosen encoding, into one ArchiveEntry tree shown through
 * ZipPreviewAdapter, and a file click starts UnZipThread to copy that entry into the cache. In
 * mode 1 extractAll runs on its own thread, writing every entry into a new folder beside the
 * archive and posting progress and a final status to handler. onCancel sets the cancelled flag,
 * which that thread reads between buffer writes. isLoaded and isOpening, also written off the UI
 * thread, make up isBusy.
 */
package com.teltario.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.ZipPreviewAdapter;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.ArchiveEntry;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.VFile;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Extracts a zip (displayDialog 15). Mode 0 previews the archive: the names of its entries in the
 * chosen encoding, folders to browse, files to open from a cache copy, and the name of the folder
 * to extract to. Its confirm button opens mode 1, which extracts into that folder beside the
 * archive with a progress bar. UnrarDialogHandler takes the workers' messages.
 */
public class UnZipDialogFragment extends ArchiveDialogFragment {

    VFile zipFile;
    int unzipOption;
    ArrayList<ArchiveEntry> archiveEntries = new ArrayList<ArchiveEntry>();
    ZipPreviewAdapter entryAdapter;
    TextView sizeText;
    Button confirmButton;
    volatile boolean isLoaded;
    volatile boolean isOpening;
    String entryName;
    String extractedFileName;
    Handler handler = new UnrarDialogHandler(this);

    private UnZipThread previewThread;
    private volatile boolean cancelled;

    public static UnZipDialogFragment newInstance(UnZipInfo info) {
        return withInfo(new UnZipDialogFragment(), info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnZipInfo info = readInfo();
        zipFile = info.file;
        unzipOption = info.mode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The extraction thread starts as soon as the progress dialog exists, so the dialog is
        // returned while the thread already runs.
        if (unzipOption == 1) {
            ProgressDialog dialog = progressDialog();
            new Thread(new Runnable() {
                public void run() {
                    extractAll();
                }
            }, "UnZipThread").start();
            return dialog;
        }
        View view = previewView(new EncodingSelectListener(this), new PreviewClickListener2(this));
        sizeText = (TextView) view.findViewById(R.id.unzip_preview_size);
        entryAdapter = new ZipPreviewAdapter(this);
        ((ListView) view.findViewById(R.id.unzip_preview_list)).setAdapter(entryAdapter);
        return previewDialog(view, "UnZipListThread");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (unzipOption == 0) {
            confirmButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Lists the archive in the chosen encoding. */
    @Override
    void loadEntries() {
        ArchiveEntry root = new ArchiveEntry("", true, 0, null);
        int failed = 0;
        try {
            // Entry names are decoded with the encoding picked in the dialog.
            ZipFile zip = new ZipFile(zipFile, encoding);
            try {
                for (Enumeration<ZipEntry> e = zip.getEntries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    root.add(entry.getName(), entry.isDirectory(), entry.getSize());
                    if (!entry.isDirectory()) {
                        fileCount++;
                        totalSize += entry.getSize();
                    }
                }
            } finally {
                zip.close();
            }
            archiveEntries.add(root);
            isLoaded = true;
        } catch (IOException e) {
            failed = 1;
        }
        handler.sendMessage(handler.obtainMessage(2, failed, 0));
    }

    /**
     * Extracts every entry into folderName beside the archive; posts progress (what 0) and the
     * status (what 1: 0 done, 1 failed or cancelled, 3 the folder exists, 4 no space).
     */
    private void extractAll() {
        LocalVFile dest = new LocalVFile(zipFile.getParentFolder(), folderName);
        int status = 0;
        // An existing folder is never merged into: status 3 is reported and nothing is created or
        // deleted.
        if (dest.exists()) {
            status = 3;
        } else {
            try {
                dest.mkdirs();
                // The trailing separator matters for the containment check below: without it a
                // sibling such as /sd/a2 would pass as inside /sd/a.
                String destPath = dest.getCanonicalPath() + File.separator;
                ZipFile zip = new ZipFile(zipFile, encoding);
                try {
                    // When totalSize is 0 the sizes are summed here first, with negative ones
                    // (size unknown) counted as 0, so the percent has a base.
                    if (totalSize == 0) {
                        for (Enumeration<ZipEntry> e = zip.getEntries(); e.hasMoreElements();) {
                            totalSize += Math.max(0, e.nextElement().getSize());
                        }
                    }
                    // One ProgressMessage is reused for every update; its size holds the bytes
                    // written across all entries so far.
                    ProgressMessage progress = new ProgressMessage(this);
                    byte[] buffer = new byte[8192];
                    for (Enumeration<ZipEntry> e = zip.getEntries(); e.hasMoreElements();) {
                        ZipEntry entry = e.nextElement();
                        File file = new File(dest, entry.getName());
                        // As for a rar: an entry that resolves outside the folder ends the extraction.
                        if (!(file.getCanonicalPath() + File.separator).startsWith(destPath)) {
                            throw new IOException("Entry is outside of the target dir: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            file.mkdirs();
                            continue;
                        }
                        // Parents are created for files whose folder has no entry of its own or
                        // whose folder entry comes later in the archive.
                        file.getParentFile().mkdirs();
                        InputStream in = zip.getInputStream(entry);
                        OutputStream out = null;
                        try {
                            out = new FileOutputStream(file);
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                // Cancellation is checked once per 8192-byte buffer and ends the
                                // run as status 1, which also deletes the partial folder.
                                if (cancelled) {
                                    throw new IOException("cancel thread");
                                }
                                out.write(buffer, 0, len);
                                progress.size += len;
                                // For example, 5,000 bytes written of 20,000 gives 25; with a
                                // total of 0 the percent stays 0.
                                progress.progress = totalSize > 0 ? (int) (progress.size * 100 / totalSize) : 0;
                                // Dropping a progress message that is still queued keeps at most
                                // one pending, so a fast copy does not flood the UI thread; every
                                // message carries the same object anyway.
                                handler.removeMessages(0);
                                handler.sendMessage(handler.obtainMessage(0, progress));
                            }
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                            in.close();
                        }
                    }
                } finally {
                    zip.close();
                }
            } catch (IOException e) {
                // The message text tells a full disk (status 4) from any other I/O error or a
                // cancel (status 1).
                status = e.getMessage() != null && e.getMessage().contains("No space left on device") ? 4 : 1;
            }
            // Only a failure removes the new folder with all it holds; a full disk keeps what was
            // written, and a success is added to FileQueryProvider.
            if (status == 1) {
                EditState.deleteFiles(new LocalVFile[]{dest}, false);
            } else if (status == 0) {
                FileQueryProvider.insertFile(dest, true);
            }
        }
        // Sent for every outcome, including status 3, so the dialog always gets a final what 1.
        handler.sendMessage(handler.obtainMessage(1, status, 0));
    }

    /** Shows the result of an extraction; true only when it is done. */
    static boolean showResult(Context context, int result) {
        // Indexed by status: 1 and 2 share the failure text, 3 means the folder exists and 4 the
        // disk is full; any other value shows nothing and returns false.
        int[] messages = {R.string.unzip_success, R.string.unzip_fail, R.string.unzip_fail,
                R.string.target_exist, R.string.no_space_fail};
        if (result >= 0 && result < messages.length) {
            ToastUtils.show(context, messages[result], Toast.LENGTH_LONG);
        }
        return result == 0;
    }

    /** Shows the folder's path above its entries. */
    void showFolder(ArchiveEntry folder) {
        pathText.setText(zipFile.getName() + "/" + folder.getPath());
    }

    public boolean isBusy() {
        return !isLoaded || isOpening;
    }

    public void onFolderClick(ArchiveEntry folder) {
        showFolder(folder);
    }

    /** Extracts the file into the cache and opens it there (what 3). */
    public void onFileClick(ArchiveEntry file) {
        isOpening = true;
        entryName = file.getPath();
        extractedFileName = file.getName();
        loadingView.setVisibility(View.VISIBLE);
        previewThread = new UnZipThread(this);
        new Thread(previewThread, "UnZipPreviewThread").start();
    }

    /** Stops a preview that runs and removes the cached copies. */
    void cleanUp() {
        if (previewThread != null) {
            previewThread.cancel();
        }
        deletePreviewCache();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The shared onClick is given the zip and the zip dialog's id 15.
        onClick(dialog, which, zipFile, 15);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Read by extractAll's copy loop; the preview worker has its own cancel.
        cancelled = true;
        if (previewThread != null) {
            previewThread.cancel();
        }
    }
}
