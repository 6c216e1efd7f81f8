/*
 * Plain data holder: a name, two int indices and a VFile, none validated.
 */
package com.teltario.filemanager.adapter;

import com.teltario.filemanager.utility.VFile;

public class FileEntry {
    public String name;
    int startIndex;
    int endIndex;
    public VFile file;
}
