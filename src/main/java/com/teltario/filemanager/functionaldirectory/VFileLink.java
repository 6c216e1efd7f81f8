package com.teltario.filemanager.functionaldirectory;

import com.teltario.filemanager.utility.VFile;

/**
 * Wraps a VFile; FileDeleter and CapacityCheckTask unwrap it through getFile before use.
 */
public interface VFileLink {
    public VFile getFile();
}
