package com.teltario.filemanager.utility;

/**
 * What a file or folder holds: its folders and files below it, and their bytes.
 */
public class FileInfo {
    public int dirCount;
    public int fileCount;
    public long totalSize;
}
