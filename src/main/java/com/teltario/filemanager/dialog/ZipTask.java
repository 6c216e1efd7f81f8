/*
 * Builds a zip on a worker thread from the files in the fragment's EditPool and reports through
 * the fragment's progressHandler. run first checks that the target folder is writable and that no
 * zip of that name exists; compress then walks each file, recursing into folders, and copies its
 * bytes while counting them in a ProgressInfo2 shared with the UI. A change of percent posts that
 * object again. cancel makes the next check in add or in the copy loop throw, so the run ends as
 * status 1. Only on success is the zip kept and recorded in the fragment and FileQueryProvider.
 */
package com.teltario.filemanager.dialog;

import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.paste.EditPool;
import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Compresses the files of the fragment's edit pool into the zip named there, in the folder of the
 * first file, on a worker thread. Posts progress (what 0, a ProgressInfo2) and the result (what 1:
 * arg1 0 done, 1 failed or cancelled, 2 folder not writable, 3 zip exists, 4 no space; arg2 the
 * notification id) to the fragment's progressHandler.
 */
class ZipTask implements Runnable {
    /**
     * Incremented once per task, so each run's result carries its own notification id in arg2.
     */
    private static int nextNotificationId = 0;

    final CompressDialogFragment fragment;
    private final ProgressInfo2 progressInfo;
    private volatile boolean cancelled = false;

    ZipTask(CompressDialogFragment fragment) {
        this.fragment = fragment;
        progressInfo = new ProgressInfo2(fragment);
        progressInfo.notificationId = nextNotificationId++;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        EditPool pool = fragment.editPool;
        VFile folder = pool.getTargetFolder();
        int result;
        if (folder == null || !folder.canWrite()) {
            result = 2;
        } else {
            LocalVFile zip = new LocalVFile(folder, pool.getZipName());
            // An existing zip is never overwritten; status 3 leaves it as it is.
            if (zip.exists()) {
                result = 3;
            } else {
                result = compress(pool.getFiles(), zip);
                if (result == 0) {
                    fragment.resultFile = zip;
                    FileQueryProvider.insertFile(zip, false);
                } else {
                    // Any failure or cancel removes the partial zip, so no broken archive stays
                    // behind.
                    zip.delete();
                }
            }
        }
        Message message = fragment.progressHandler.obtainMessage(1, result, progressInfo.notificationId);
        fragment.progressHandler.sendMessage(message);
    }

    private int compress(VFile[] files, File zip) {
        // The total is measured before writing, to give the percent a base.
        progressInfo.totalSize = FileSizeFormatter.getTotalSize(files);
        progressInfo.doneSize = 0;
        try {
            ZipOutputStream out = new ZipOutputStream(zip);
            try {
                // Entry names are written as UTF-8 whatever the platform default is.
                out.setEncoding("UTF-8");
                for (VFile file : files) {
                    // Each selected item is named by its own name, so paths inside the zip start
                    // at the selected items, not at their folder.
                    add(out, file, file.getName());
                }
            } finally {
                out.close();
            }
            return 0;
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                return 4;
            }
            Log.w("CompressDialogFragment", "compress failed: " + e.getMessage());
            return 1;
        }
    }

    /** Writes file under name; a folder as a folder entry followed by its content. */
    private void add(ZipOutputStream out, File file, String name) throws IOException {
        if (cancelled) {
            throw new IOException("cancel thread");
        }
        if (file.isDirectory()) {
            // The trailing slash marks a folder entry; an empty folder is stored as this entry
            // alone.
            ZipEntry entry = new ZipEntry(name + "/");
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);
            out.closeEntry();
            File[] children = file.listFiles();
            // listFiles gives null when a folder cannot be read; the folder is then stored empty.
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        out.putNextEntry(entry);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (cancelled) {
                    throw new IOException("cancel thread");
                }
                out.write(buffer, 0, len);
                progressInfo.doneSize += len;
                postProgress();
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    private void postProgress() {
        // For example, 3,000 of 12,000 bytes gives 25; a total of 0 shows 100.
        int percent = progressInfo.totalSize > 0 ? (int) (progressInfo.doneSize * 100 / progressInfo.totalSize) : 100;
        // Posting only when the percent changes gives at most about one post per percent, however
        // many buffers are copied.
        if (percent != progressInfo.percent) {
            progressInfo.percent = percent;
            // A stale queued update is dropped; the message carries the same object, so the UI
            // reads the current values.
            fragment.progressHandler.removeMessages(0);
            fragment.progressHandler.sendMessage(fragment.progressHandler.obtainMessage(0, progressInfo));
        }
    }
}
