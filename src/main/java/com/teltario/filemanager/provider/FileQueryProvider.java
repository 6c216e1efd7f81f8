package com.teltario.filemanager.provider;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.utility.LocalVFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The file index the loaders query: the files of the local storage volumes, walked on each query,
 * so that a file is found as soon as it is made. MediaStore's Files table is kept in step through
 * MediaStoreHelper and the media scanner, for the other apps.
 * <p>
 * Common arguments: showHidden also lists hidden files and the files of hidden folders;
 * filesOnly leaves folders out of the result.
 */
public class FileQueryProvider {
    /** Category ids of queryCategoryFiles. */
    public static final int CATEGORY_IMAGE = 1;
    public static final int CATEGORY_MUSIC = 2;
    public static final int CATEGORY_VIDEO = 3;
    public static final int CATEGORY_DOCUMENT = 4;
    public static final int CATEGORY_APK = 5;
    /** Categories that are no file type: files of at least 100 MB, files of RECENT_PERIOD, installed games. */
    public static final int CATEGORY_LARGE_FILE = 6;
    public static final int CATEGORY_RECENT = 7;
    public static final int CATEGORY_GAME = 8;

    /** Files modified in the last 3 days count as recent. */
    static final long RECENT_PERIOD = 3L * 24 * 60 * 60 * 1000;

    private static final Map<String, Integer> EXTENSIONS = new HashMap<>();

    static {
        put(CATEGORY_IMAGE, "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
        put(CATEGORY_MUSIC, "mp3", "wav", "ogg", "oga", "flac", "aac", "m4a", "amr", "mid", "midi", "wma", "opus");
        put(CATEGORY_VIDEO, "mp4", "3gp", "3gpp", "mkv", "avi", "mov", "wmv", "webm", "m4v", "flv", "mpg", "mpeg", "ts");
        put(CATEGORY_DOCUMENT, "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "csv",
                "odt", "ods", "odp");
        put(CATEGORY_APK, "apk");
    }

    private static void put(int category, String... extensions) {
        for (String extension : extensions) {
            EXTENSIONS.put(extension, category);
        }
    }

    static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The category of a file by its extension, in any case; 0 for none. */
    static int categoryOf(File file) {
        Integer category = EXTENSIONS.get(extensionOf(file.getName()));
        return category == null ? 0 : category;
    }

    /** The files of every local storage volume that match. */
    private static ArrayList<LocalVFile> query(Context context, boolean showHidden, boolean filesOnly,
            Predicate<File> match) {
        ArrayList<LocalVFile> result = new ArrayList<>();
        for (LocalVFile root : queryLocalList(context)) {
            walk(root, Integer.MAX_VALUE, showHidden, filesOnly, match, result);
        }
        return result;
    }

    /** Adds the entries of dir that match, and those of its folders down to depth more levels. */
    private static void walk(File dir, int depth, boolean showHidden, boolean filesOnly,
            Predicate<File> match, List<LocalVFile> result) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (!showHidden && child.isHidden()) continue;
            boolean folder = child.isDirectory();
            if ((!filesOnly || !folder) && match.test(child)) {
                result.add(new LocalVFile(child));
            }
            if (folder && depth > 0) {
                walk(child, depth - 1, showHidden, filesOnly, match, result);
            }
        }
    }

    /**
     * The files and folders in the folder at path, hidden ones left out; depth is how many levels
     * of its sub-folders are listed too (0: the folder's own entries).
     */
    public static ArrayList<LocalVFile> queryFolderFiles(Context context, String path, int depth) {
        return listFolder(path, depth, false, false);
    }

    /** The entries of the folder at path as queryFolderFiles, ordered by extension, then by name. */
    public static ArrayList<LocalVFile> queryFolderFilesByType(Context context, String path, int depth) {
        ArrayList<LocalVFile> files = queryFolderFiles(context, path, depth);
        Collections.sort(files, Comparator.comparing((LocalVFile file) -> extensionOf(file.getName()))
                .thenComparing(file -> file.getName().toLowerCase(Locale.ROOT)));
        return files;
    }

    /** The entries of the folder at path as queryFolderFiles, hidden ones included. */
    public static ArrayList<LocalVFile> queryFolderFilesWithHidden(Context context, String path, int depth,
            boolean filesOnly) {
        return listFolder(path, depth, true, filesOnly);
    }

    private static ArrayList<LocalVFile> listFolder(String path, int depth, boolean showHidden, boolean filesOnly) {
        ArrayList<LocalVFile> result = new ArrayList<>();
        walk(new File(path), depth, showHidden, filesOnly, file -> true, result);
        return result;
    }

    /** The files of one category, CATEGORY_IMAGE to CATEGORY_APK. */
    public static ArrayList<LocalVFile> queryCategoryFiles(Context context, int category, boolean showHidden) {
        return query(context, showHidden, true, file -> categoryOf(file) == category);
    }

    /** The files of every category. */
    public static ArrayList<LocalVFile> queryCategoryFiles(Context context, boolean showHidden) {
        return query(context, showHidden, true, file -> categoryOf(file) != 0);
    }

    /** The files whose extension, in any case, is one of extensions (given without the dot). */
    public static ArrayList<LocalVFile> queryFilesByExtension(Context context, String[] extensions, boolean showHidden) {
        List<String> wanted = new ArrayList<>();
        for (String extension : extensions) {
            wanted.add(extension.toLowerCase(Locale.ROOT));
        }
        return query(context, showHidden, true, file -> wanted.contains(extensionOf(file.getName())));
    }

    /** The files last modified from start to end, both in milliseconds since the epoch. */
    public static ArrayList<LocalVFile> queryFilesInRange(Context context, long start, long end, boolean showHidden,
            boolean filesOnly) {
        return query(context, showHidden, filesOnly, file -> {
            long modified = file.lastModified();
            return modified >= start && modified <= end;
        });
    }

    /** The files whose name holds filter, in any case. */
    public static ArrayList<LocalVFile> queryFilteredFiles(Context context, String filter, boolean showHidden,
            boolean filesOnly) {
        String wanted = filter.toLowerCase(Locale.ROOT);
        return query(context, showHidden, filesOnly,
                file -> file.getName().toLowerCase(Locale.ROOT).contains(wanted));
    }

    /** Every file of the index. */
    public static ArrayList<LocalVFile> queryFileList(Context context, boolean showHidden) {
        return query(context, showHidden, true, file -> true);
    }

    /** The local storage volumes that are mounted: the primary external storage first. */
    public static ArrayList<LocalVFile> queryLocalList(Context context) {
        LinkedHashSet<String> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Every mounted volume holds this app's folder under Android/data.
        for (File appDir : context.getExternalFilesDirs(null)) {
            int data = appDir == null ? -1 : appDir.getAbsolutePath().indexOf("/Android/data/");
            if (data > 0) roots.add(appDir.getAbsolutePath().substring(0, data));
        }
        ArrayList<LocalVFile> result = new ArrayList<>();
        for (String root : roots) {
            if (new File(root).isDirectory()) result.add(new LocalVFile(root));
        }
        return result;
    }

    /** Every file of the local storage volumes, as queryFileList. */
    public static ArrayList<LocalVFile> queryLocalFiles(Context context, boolean showHidden) {
        return queryFileList(context, showHidden);
    }

    /** The files of at least minSize bytes, the largest first. */
    public static ArrayList<LocalVFile> queryLargeFiles(Context context, long minSize, boolean showHidden,
            boolean filesOnly) {
        ArrayList<LocalVFile> files = query(context, showHidden, filesOnly,
                file -> file.length() >= minSize);
        Collections.sort(files, Comparator.comparingLong(File::length).reversed());
        return files;
    }

    public static ArrayList<LocalVFile> listLargeFiles(Context context, long minSize, boolean showHidden,
            boolean filesOnly) {
        return queryLargeFiles(context, minSize, showHidden, filesOnly);
    }

    /** The files modified in the last RECENT_PERIOD, the newest first. */
    public static ArrayList<LocalVFile> listRecentFiles(Context context, boolean showHidden) {
        long since = System.currentTimeMillis() - RECENT_PERIOD;
        ArrayList<LocalVFile> files = query(context, showHidden, true,
                file -> file.lastModified() >= since);
        Collections.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        return files;
    }

    /** Hands file, and with recursive the files under it, to the media scanner to be indexed. */
    public static void insertFile(File file, boolean recursive) {
        List<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        if (recursive) {
            List<LocalVFile> children = new ArrayList<>();
            walk(file, Integer.MAX_VALUE, true, false, child -> true, children);
            for (LocalVFile child : children) {
                paths.add(child.getAbsolutePath());
            }
        }
        MediaScannerConnection.scanFile(FileManagerApplication.getAppContext(), paths.toArray(new String[0]), null, null);
    }

    /** Removes the MediaStore rows of a file that no longer exists and of anything under its path. */
    public static void removeMissing(File file, boolean isShredder) {
        MediaStoreHelper.deleteEntry(FileManagerApplication.getAppContext().getContentResolver(), file.getAbsolutePath());
    }

    /** Removes the MediaStore rows of a folder and of the files under it. */
    public static void removeDirectory(File file, boolean isShredder) {
        MediaStoreHelper.deleteEntry(FileManagerApplication.getAppContext().getContentResolver(), file.getAbsolutePath());
    }

    /** Removes the MediaStore row of a file. */
    public static void removeFile(File file, boolean isShredder) {
        MediaStoreHelper.deleteEntry(FileManagerApplication.getAppContext().getContentResolver(), file.getAbsolutePath());
    }
}
