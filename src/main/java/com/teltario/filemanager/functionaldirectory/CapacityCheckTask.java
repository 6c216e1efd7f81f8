/*
 * Checks in the background whether each given file fits into the free space of the storage volume
 * it resolves to, and passes true or false to an optional callback on the main thread. Remaining
 * space per volume root is kept in sizes, so files on the same volume draw on one running balance.
 * The first file that drives a balance below zero ends the check with false.
 */
package com.teltario.filemanager.functionaldirectory;

import android.os.AsyncTask;
import android.os.Environment;

import com.teltario.filemanager.saf.StorageAccessManager;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

import java.util.HashMap;
import java.util.Map;

public class CapacityCheckTask extends AsyncTask<VFile, Integer, Boolean> {

    private final ResultCallback callback;
    Map<String, Long> sizes = new HashMap<String, Long>();

    public CapacityCheckTask(final ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Uses the running balance for a root already seen; otherwise it asks the volume for its
     * usable space.
     */
    private long getAvailableSpace(final String path) {
        if (sizes.containsKey(path)) {
            return sizes.get(path);
        } else {
            return new VFile(path).getUsableSpace();
        }
    }

    @Override
    protected Boolean doInBackground(final VFile... files) {
        for (VFile file : files) {
            if (file instanceof VFileLink) {
                file = ((VFileLink) file).getFile();
            }
            final String path = StorageAccessManager.getInstance().resolveStoragePath(file.getAbsolutePath());
            if (path != null) {
                // For example, a root with 100 bytes usable and files of 30 and 80 bytes: the
                // first file leaves 70 and the second gives -10, so the task returns false. Files
                // whose root resolves to null are skipped.
                final boolean external = path.compareTo(Environment.getExternalStorageDirectory().getPath()) == 0;
                final long available = getAvailableSpace(path) - FileSizeFormatter.calculateSize(file, external);
                if (available < 0) {
                    return false;
                } else {
                    sizes.put(path, available);
                }
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
