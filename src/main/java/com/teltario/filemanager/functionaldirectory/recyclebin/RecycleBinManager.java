package com.teltario.filemanager.functionaldirectory.recyclebin;

import com.teltario.filemanager.functionaldirectory.DirectoryProvider;
import com.teltario.filemanager.functionaldirectory.hiddenzone.HiddenZoneManager;
import com.teltario.filemanager.specialdirectory.recyclebin.RecycleBinVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The recycle bin: the folder ".RecycleBin" at the top of each storage. A deleted item is kept
 * there under the name "time~path", path being its former path below the storage's top,
 * URL-encoded (so it holds no "/" and no "~"); a folder's content keeps its own names inside.
 */
public class RecycleBinManager implements DirectoryProvider<RecycleBinVFile> {
    public static final String DIRECTORY = ".RecycleBin";
    private static final RecycleBinManager INSTANCE = new RecycleBinManager();

    public static RecycleBinManager getInstance() {
        return INSTANCE;
    }

    /** The bin of the storage whose top is root. */
    public static VFile getDirectory(String root) {
        return new VFile(root, DIRECTORY);
    }

    /** The name an item gets in the bin, for its path below the storage's top. */
    static String entryName(String relativePath) {
        return System.currentTimeMillis() + "~" + encode(relativePath);
    }

    /** The former path below the storage's top of a bin or hidden-zone item, from its name. */
    public static String decodeName(String name) {
        try {
            return URLDecoder.decode(name.substring(name.lastIndexOf('~') + 1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String relativePath) {
        try {
            return URLEncoder.encode(relativePath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The items of the bin of the storage root, newest first, shown under their former names. */
    @Override
    public List<RecycleBinVFile> listEntries(VFile root, RecycleBinVFile argument) {
        List<RecycleBinVFile> items = new ArrayList<RecycleBinVFile>();
        File[] files = getDirectory(root.getAbsolutePath()).listFiles();
        if (files != null) {
            java.util.Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
            for (File file : files) {
                items.add(new RecycleBinVFile(new VFile(file), localize(decodeName(file.getName()))));
            }
        }
        return items;
    }

    /** The shown name of a former path: its last part, or a hidden item's own name. */
    @Override
    public String localize(String path) {
        String name = new File(path).getName();
        return path.startsWith(HiddenZoneManager.DIRECTORY + "/") ? HiddenZoneManager.getInstance().localize(name) : name;
    }

    public boolean contains(File file) {
        return file.getAbsolutePath().contains("/" + DIRECTORY + "/");
    }

    /** A selection on the column that leaves out what lies in a recycle bin. */
    public String buildSelection(String column, String... paths) {
        return column + " NOT LIKE '%/" + DIRECTORY + "/%'";
    }
}
