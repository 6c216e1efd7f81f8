/*
 * Lists the file operations that can be counted; a UsageKey's equality depends on this value
 * alone.
 */
package com.teltario.tracking.usage;

public enum FileAction {
    Upload, Download, Delete, CreateFolder, Compress, Browse
}
