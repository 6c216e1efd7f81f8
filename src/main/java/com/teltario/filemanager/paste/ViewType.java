/*
 * Enumerates four view kinds: file list, photo viewer, duplicate files, storage analyzer.
 */
package com.teltario.filemanager.paste;

public enum ViewType {
    FileList,
    PhotoViewer,
    DuplicateFiles,
    StorageAnalyzer
}
