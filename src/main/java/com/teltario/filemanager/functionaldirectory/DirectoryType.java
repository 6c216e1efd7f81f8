/*
 * Names the two functional directories that managers and providers are chosen by.
 */
package com.teltario.filemanager.functionaldirectory;

public enum DirectoryType {
    RecycleBin, HiddenZone
}
