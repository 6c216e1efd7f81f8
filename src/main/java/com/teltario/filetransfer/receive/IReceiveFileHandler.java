/*
 * Callbacks a file receiver gets for an incoming file list, its progress, a disconnect and
 * per-file cancel checks.
 */
package com.teltario.filetransfer.receive;

public interface IReceiveFileHandler {
    boolean onFileListReceived(String devName, String fileList);
    void onSessionDisconnect(String fileList);

    boolean onReceiveProgressUpdated(String fileList, int currentFileIndex, int progress);

    boolean checkFileCancelled(String path, int fileIndex);
}
