package com.teltario.filemanager.paste;

import com.teltario.filemanager.utility.VFile;

/**
 * What a paste, extract or delete worker reports to its handler: a result code, the bytes done,
 * the file at hand and, for transfers of several files, that file's own progress.
 */
public class CopyProgressInfo {
    /** Result code: 0 done, 1 failed or cancelled, others as the worker defines them. */
    public int status;
    /** Bytes copied of the current file (or of a finished file). */
    public long copiedBytes;
    /** Name of the file being copied. */
    public String fileName;
    /** Overall amount done and total, in the unit of the sender. */
    public long current;
    public long total;
    /** Progress of the file at fileIndex of a transfer of several files. */
    public int fileIndex;
    public long fileCopiedSize;
    public long fileTotalSize;
    public int progress;
    /** The files the report is about. */
    public VFile[] files;
}
