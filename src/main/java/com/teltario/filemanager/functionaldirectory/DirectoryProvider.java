package com.teltario.filemanager.functionaldirectory;

import com.teltario.filemanager.utility.VFile;

import java.util.List;

/**
 * A provider of the entries of a functional directory
 */
public interface DirectoryProvider<T> {

    /**
     * Lists the entries for the given file
     *
     * @return list of entries found for the given file
     */
    List<T> listEntries(final VFile file, final T argument);

    String localize(String path);
}
