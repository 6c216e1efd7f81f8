/*
 * Accumulator for expandFiles: flattened entries plus the summed size of file entries.
 */
package com.teltario.service.cloudstorage.fileops;

import java.util.ArrayList;

public class ExpandedFiles {
    public ArrayList<FileEntry> entries = new ArrayList();
    public double totalSize = 0.0D;

    public ExpandedFiles() {
    }
}
