/*
 * Single no-argument callback, taken as the last parameter of FileListController.startOperation.
 */
package com.teltario.filemanager.adapter;

public interface CompletionCallback {
    public void onCompleted();
}
