package com.teltario.filemanager.functionaldirectory.hiddenzone;

import com.teltario.filemanager.functionaldirectory.DirectoryProvider;
import com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The hidden zone: the folder ".HiddenCabinet" at the top of each storage. A hidden item is kept
 * there under its former path below the storage's top, URL-encoded; that name is its uuid.
 */
public class HiddenZoneManager implements DirectoryProvider<HiddenZoneEntry> {
    public static final String DIRECTORY = ".HiddenCabinet";
    private static final HiddenZoneManager INSTANCE = new HiddenZoneManager();

    public static HiddenZoneManager getInstance() {
        return INSTANCE;
    }

    public static VFile getDirectory(String root) {
        return new VFile(root, DIRECTORY);
    }

    /** The uuid of the hidden item that file is or lies in, on the storage whose top is uri; else null. */
    public String getUuid(File file, String uri) {
        String prefix = uri + "/" + DIRECTORY + "/";
        if (uri == null || !file.getAbsolutePath().startsWith(prefix)) {
            return null;
        }
        String rest = file.getAbsolutePath().substring(prefix.length());
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /** The hidden items of the storage root, by name. */
    @Override
    public List<HiddenZoneEntry> listEntries(VFile root, HiddenZoneEntry argument) {
        List<HiddenZoneEntry> entries = new ArrayList<HiddenZoneEntry>();
        File[] files = getDirectory(root.getAbsolutePath()).listFiles();
        if (files != null) {
            for (File file : files) {
                entries.add(new HiddenZoneEntry(new VFile(file)));
            }
            java.util.Collections.sort(entries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
        return entries;
    }

    /** The shown name of a hidden item's uuid: the last part of its former path. */
    @Override
    public String localize(String uuid) {
        return new File(RecycleBinManager.decodeName(uuid)).getName();
    }

    public boolean contains(File file) {
        return file.getAbsolutePath().contains("/" + DIRECTORY + "/");
    }

    /** A selection on the column that leaves out what lies in a hidden zone. */
    public String buildSelection(String column, String... paths) {
        return column + " NOT LIKE '%/" + DIRECTORY + "/%'";
    }
}
