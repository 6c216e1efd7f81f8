package com.teltario.storage.file;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder that ZipWriter puts into an archive: a folder lists its children, a file gives
 * its length and content.
 */
public interface ZipSource {

    boolean isDirectory();

    String getName();

    long length();

    InputStream openInputStream() throws IOException;

    ZipSource[] listFiles();
}
