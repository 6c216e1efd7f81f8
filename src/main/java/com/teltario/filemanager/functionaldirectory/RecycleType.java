package com.teltario.filemanager.functionaldirectory;

/**
 * Selects which kind of entry FunctionalDirectoryManager.createItem builds for a file.
 */
public enum RecycleType {
    ORIGINAL_PATH, HIDDEN_ZONE, RECYCLE_BIN
}
