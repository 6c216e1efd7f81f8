package storage;

import android.content.Context;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the local storage volumes for the storage analyzer and the file check: the files there and
 * their total size, and the large or recent files since a time. Times are in seconds since the
 * epoch, as RetentionSettings keeps them.
 */
public class StorageScanner {
    private final Context context;
    private volatile long totalSize;
    private volatile int fileCount;

    public StorageScanner(Context context) {
        this.context = context;
    }

    /** Walks the storage volumes, hidden files included, and sums their files. */
    public void scan() {
        ArrayList<LocalVFile> files = FileQueryProvider.queryFileList(context, true);
        long total = 0;
        for (LocalVFile file : files) {
            total += file.length();
        }
        totalSize = total;
        fileCount = files.size();
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getFileCount() {
        return fileCount;
    }

    /** The files of at least minSize bytes last modified at or after since, the largest first. */
    public static List<LocalVFile> findLargeFiles(Context context, long since, boolean showHidden, boolean filesOnly,
            long minSize) {
        List<LocalVFile> files = FileQueryProvider.queryLargeFiles(context, minSize, showHidden, filesOnly);
        List<LocalVFile> result = new ArrayList<>();
        for (LocalVFile file : files) {
            if (file.lastModified() >= since * 1000L) {
                result.add(file);
            }
        }
        return result;
    }

    /** The total size of the files last modified at or after since. */
    public static long getRecentFilesSize(Context context, long since, boolean showHidden, boolean filesOnly) {
        long total = 0;
        for (LocalVFile file : FileQueryProvider.queryFilesInRange(context, since * 1000L, Long.MAX_VALUE,
                showHidden, true)) {
            total += file.length();
        }
        return total;
    }
}
