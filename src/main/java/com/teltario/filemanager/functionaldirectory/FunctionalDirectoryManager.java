/*
 * Lazily created singleton that ties the recycle bin and the hidden zone together. It picks the
 * manager for a DirectoryType, builds the DirectoryEntry objects that FileDeleter moves files
 * into, and keeps the file index in step through FileQueryProvider. Paths are canonicalised with
 * getSafePath and mapped to a storage root through StorageAccessManager before entries are built.
 * Queries that span both directories combine the two managers' selection clauses.
 */
package com.teltario.filemanager.functionaldirectory;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.teltario.filemanager.R;
import com.teltario.filemanager.functionaldirectory.hiddenzone.HiddenZoneEntry;
import com.teltario.filemanager.functionaldirectory.hiddenzone.HiddenZoneManager;
import com.teltario.filemanager.functionaldirectory.recyclebin.OriginalPathEntry;
import com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinEntry;
import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.saf.StorageAccessManager;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.io.IOException;

/**
 * A class dealing with recycle bin and hidden zone.
 */
public class FunctionalDirectoryManager {

    private static FunctionalDirectoryManager instance = null;

    /**
     * Protected so that callers go through getInstance.
     */
    protected FunctionalDirectoryManager() {}

    public static FunctionalDirectoryManager getInstance() {
        if (instance == null) {
            instance = new FunctionalDirectoryManager();
        }
        return instance;
    }

    private String resolvePath(final String path) {
        return StorageAccessManager.getInstance().resolveStoragePath(path);
    }

    /**
     * Returns null for any type other than the two listed, including null.
     */
    public DirectoryProvider getProvider(final DirectoryType type) {
        if (DirectoryType.RecycleBin.equals(type)) {
            return com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager.getInstance();
        } else
        if (DirectoryType.HiddenZone.equals(type)) {
            return HiddenZoneManager.getInstance();
        } else {
            return null;
        }
    }

    /**
     * The file is replaced by a LocalVFile at its canonical path, and any attributes are copied
     * over. With no origin, the entry is rooted at the file's storage root; with an origin, it is
     * nested under that entry. For ORIGINAL_PATH and HIDDEN_ZONE, the origin must be of the same
     * entry class, or the cast fails.
     */
    protected DirectoryEntry createItem(final RecycleType type, VFile file, final DirectoryEntry origin) {
        final String path = getSafePath(file);
        VFile localFile = new LocalVFile(path);

        if (file.hasAttributes()) {
            localFile.setAttributes(file.getAttributes());
        }
        final String uri = resolvePath(path);
        AbstractDirectoryEntry entry = null;
        switch (type) {
            case RECYCLE_BIN:
                if (origin != null) {
                    entry = new RecycleBinEntry(localFile, origin);
                } else {
                    // A recycle-bin entry carries a uuid only when HiddenZoneManager returns one
                    // for this file.
                    final String uuid = HiddenZoneManager.getInstance().getUuid(localFile, uri);
                    if (uuid == null) {
                        entry = new RecycleBinEntry(localFile, uri);
                    } else {
                        entry = new RecycleBinEntry(localFile, uri, uuid);
                    }
                }
                break;
            case ORIGINAL_PATH:
                entry = (origin == null) ? new OriginalPathEntry(localFile, uri) :
                        new OriginalPathEntry(localFile, (OriginalPathEntry) origin);
                break;
            case HIDDEN_ZONE:
                entry = (origin == null) ? new HiddenZoneEntry(localFile, uri) :
                        new HiddenZoneEntry(localFile, (HiddenZoneEntry) origin);
                break;
        }
        return entry;
    }

    /**
     * Only a leading "HiddenCabinet" is swapped for the localized label; for example,
     * "HiddenCabinet/a" becomes the label followed by "/a". Other names come back unchanged.
     */
    public String localizeName(final Context context, final String name) {
        if (name.startsWith("HiddenCabinet")) {
            return name.replaceFirst(
                    "HiddenCabinet",
                    context.getResources().getString(R.string.tools_hidden_zone));

        }
        return name;
    }

    /**
     * Falls back to the unresolved path when canonicalisation throws IOException.
     */
    public String getSafePath(File file) {
        String path;

        try {
            path = FileSizeFormatter.getCanonicalPath(file);
        } catch (IOException ioe) {
            path = file.getPath();
        }
        return path;
    }

    /**
     * The two managers' clauses are joined with " AND ", so a row must satisfy both.
     */
    public String buildSelection(final String selection, final String... path) {
        final StringBuilder builder = new StringBuilder();

        builder.append(com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager.getInstance()
                        .buildSelection(selection, path))
                .append(" AND ")
                .append(HiddenZoneManager.getInstance().buildSelection(selection, path));

        return builder.toString();
    }

    /**
     * Updates the index for both sides of a move: the original file and the entry's destination
     * path.
     */
    public void deleteEntry(DirectoryEntry entry, boolean isShredder) {
        deleteFile(entry.getOriginal(), isShredder);
        deleteFile(new LocalVFile(entry.getPath()), isShredder);
    }

    /**
     * A missing file, a directory and a plain file each get a different FileQueryProvider removal.
     */
    public void deleteFile(final VFile file, final boolean isShredder) {
        if (!file.exists()) {
            FileQueryProvider.removeMissing(file, isShredder);
        } else if (file.isDirectory()) {
            FileQueryProvider.removeDirectory(file, isShredder);
        } else {
            FileQueryProvider.removeFile(file, isShredder);
        }
    }

    public boolean isInDirectory(final DirectoryType type, final File file) {
        if (DirectoryType.RecycleBin.equals(type)) {
            return com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager.getInstance().contains(file);
        } else if (DirectoryType.HiddenZone.equals(type)) {
            return HiddenZoneManager.getInstance().contains(file);
        } else {
            return false;
        }
    }

    /**
     * True only when FileSizeFormatter reports the permission as granted.
     */
    protected boolean checkPermission(final VFile file) {
        Log.d("test", "check permission");
        return FileSizeFormatter.checkPermission(file).granted;
    }

    /**
     * True when the path's storage root is the primary external storage directory; a null root
     * gives false.
     */
    public boolean isExternalStorage(final String path) {
        return Environment.getExternalStorageDirectory().getPath().equals(resolvePath(path));
    }

    /**
     * Recycle-bin selection for a single path, with no extra paths.
     */
    public String queryPath(final String path) {
        return com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager.getInstance()
                .buildSelection(path, new String[0]);
    }

    /**
     * True when either directory contains the file.
     */
    public boolean isManaged(final VFile file) {
        return com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager.getInstance().contains(file)
                || HiddenZoneManager.getInstance().contains(file);
    }
}
