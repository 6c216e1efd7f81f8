/*
 * Contract for an entry that pairs an original file with a destination path.
 */
package com.teltario.filemanager.functionaldirectory;

import com.teltario.filemanager.utility.VFile;

public interface DirectoryEntry {

    boolean exists();

    boolean restore();

    VFile getOriginal();

    String getPath();
}
