package com.teltario.filemanager.saf;

import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.utility.VFile;

/**
 * Access to the device's storages: which storage a path lies on.
 */
public class StorageAccessManager {
    private static final StorageAccessManager INSTANCE = new StorageAccessManager();

    public static StorageAccessManager getInstance() {
        return INSTANCE;
    }

    /** The root of the mounted storage that holds path (the longest match), or null. */
    public String resolveStoragePath(String path) {
        String found = null;
        FileManagerApplication app = (FileManagerApplication) FileManagerApplication.getAppContext();
        for (VFile root : app.getStorageFiles()) {
            String rootPath = root.getAbsolutePath();
            if ((path.equals(rootPath) || path.startsWith(rootPath + "/"))
                    && (found == null || rootPath.length() > found.length())) {
                found = rootPath;
            }
        }
        return found;
    }
}
