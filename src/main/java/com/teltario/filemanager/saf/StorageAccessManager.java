/*
 * Turns plain file paths on a removable volume into Storage Access Framework documents and writes
 * through them. findDocFile maps a path to a document id under a tree the user granted for that
 * volume. createDirectories walks up to the first folder that exists, then makes each missing
 * folder from the top down. openOutputStream writes to a found document. resolveStoragePath finds
 * which mounted storage root holds a path.
 */
package com.teltario.filemanager.saf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.utility.VFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Writing on a removable volume: apps reach it only through the Storage Access Framework, as
 * documents below the volume's tree that the user granted once (a persisted tree permission).
 * The external storage provider names a document "volume uuid:path below the volume".
 */
public class StorageAccessManager {
    /**
     * Made lazily on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls share one object.
     */
    private static StorageAccessManager instance;
    /**
     * The application context, so the singleton holds no activity.
     */
    private final Context context = FileManagerApplication.getAppContext();

    public static synchronized StorageAccessManager getInstance() {
        if (instance == null) {
            instance = new StorageAccessManager();
        }
        return instance;
    }

    private StorageVolume volumeOf(String path) {
        return context.getSystemService(StorageManager.class).getStorageVolume(new File(path));
    }

    public boolean isSdcardPath(String path) {
        StorageVolume volume = volumeOf(path);
        return volume != null && volume.isRemovable();
    }

    /** The document at path through the granted tree of its volume; null without a grant. */
    public DocFile findDocFile(String path) {
        StorageVolume volume = volumeOf(path);
        if (volume == null || volume.getUuid() == null || volume.getDirectory() == null) {
            return null;
        }
        // Math.min keeps substring in range when path is shorter than the volume directory. For
        // volume "/storage/1A2B-3C4D" and path "/storage/1A2B-3C4D/Music/a.mp3", below is
        // "/Music/a.mp3" and the id becomes "1A2B-3C4D:Music/a.mp3".
        String below = path.substring(Math.min(path.length(), volume.getDirectory().getPath().length()));
        String id = volume.getUuid() + ":" + below.replaceAll("^/+", "");
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri tree = permission.getUri();
            // The first persisted grant that can write and whose tree id is on the same volume is
            // used.
            if (permission.isWritePermission() && DocumentsContract.isTreeUri(tree)
                    && DocumentsContract.getTreeDocumentId(tree).startsWith(volume.getUuid() + ":")) {
                return new Document(DocumentsContract.buildDocumentUriUsingTree(tree, id));
            }
        }
        return null;
    }

    /** Makes the missing folders above file, from the top down. */
    public void createDirectories(File file) {
        // Example: for "/sd/a/b/c.txt" with a and b missing, the recursion reaches a first, makes
        // a in "/sd", then makes b in a. The file itself is never made here.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            createDirectories(parent);
            // A level with no granted tree is skipped, and its sub-folders then cannot be made
            // either.
            DocFile folder = findDocFile(parent.getParent());
            if (folder != null) {
                folder.createDirectory(parent.getName());
            }
        }
    }

    public BufferedOutputStream openOutputStream(DocFile file) throws FileNotFoundException {
        // A null document becomes FileNotFoundException, so callers handle one kind of failure.
        if (file == null) {
            throw new FileNotFoundException("no document to write");
        }
        return new BufferedOutputStream(context.getContentResolver().openOutputStream(file.getUri()));
    }

    /** The root of the mounted storage that holds path (the longest match), or null. */
    public String resolveStoragePath(String path) {
        String found = null;
        FileManagerApplication app = (FileManagerApplication) FileManagerApplication.getAppContext();
        for (VFile root : app.getStorageFiles()) {
            String rootPath = root.getAbsolutePath();
            // The "/" check keeps root "/storage/emulated/0" from matching "/storage/emulated/01";
            // the longest match picks a nested root over its parent.
            if ((path.equals(rootPath) || path.startsWith(rootPath + "/"))
                    && (found == null || rootPath.length() > found.length())) {
                found = rootPath;
            }
        }
        return found;
    }

    /**
     * An inner class, so it reaches the outer context; it keeps no parent.
     */
    private class Document extends DocFile {
        private final Uri uri;

        Document(Uri uri) {
            super(null);
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }

        public DocFile createChild(String mimeType, String displayName) {
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri child = DocumentsContract.createDocument(resolver, uri, mimeType, displayName);
                // Both a null Uri and FileNotFoundException give null, as DocFile.createChild
                // promises.
                return child == null ? null : new Document(child);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }
}
