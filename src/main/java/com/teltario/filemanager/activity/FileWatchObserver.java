/*
 * Watches one directory for entries created, deleted or moved in or out, and asks the fragment to
 * rescan that directory. Events on the app's own temporary files, named with a FileManager prefix
 * and a tmp suffix, are ignored. Events arriving while EditState.inProgress is set are also
 * ignored. The watched path is kept so that each rescan builds a LocalVFile for the same
 * directory.
 */
package com.teltario.filemanager.activity;

import android.os.FileObserver;
import android.util.Log;

import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.LocalVFile;

class FileWatchObserver extends FileObserver {

    final FileListFragment fragment;
    String watchPath;

    public FileWatchObserver(FileListFragment fragment, String watchPath) {
        super(watchPath, MOVED_FROM | MOVED_TO | CREATE | DELETE);
        this.watchPath = watchPath;
        this.fragment = fragment;
    }

    public void onEvent(int event, String fileName) {
        boolean needScanner = false;

        // Masking with 0xFFFF keeps the low event bits and drops high flag bits, so the cases can
        // match. Only the four watched kinds set needScanner.
        switch (event & 0xFFFF) {

            case FileObserver.ACCESS:
                break;
            case FileObserver.MODIFY:
                break;
            case FileObserver.ATTRIB:
                break;
            case FileObserver.CLOSE_NOWRITE:
                break;
            case FileObserver.CLOSE_WRITE:
                break;
            case FileObserver.CREATE:
                needScanner = true;
                break;
            case FileObserver.DELETE: //file removed
                needScanner = true;
                break;
            case FileObserver.DELETE_SELF:
                break;
            case FileObserver.MOVE_SELF:
                break;
            case FileObserver.MOVED_FROM:
                needScanner = true;
                break;
            case FileObserver.MOVED_TO: //file move to this folder
                needScanner = true;
                break;
            case FileObserver.OPEN:
                break;

        }
        // The name filter is checked after the switch, so, for example, an event on
        // "FileManager123.tmp" returns here whatever its kind.
        if (fileName != null && fileName.startsWith("FileManager") && fileName.endsWith("tmp")) {
            return;
        }

        Log.d("FileListFragment", "mWatchPath:" + this.watchPath + "+" + "sEditIsProcessing:" + (!EditState.inProgress));

        // While EditState.inProgress is true, events are dropped, not queued for later.
        if (needScanner && !EditState.inProgress) {
            Log.d("FileListFragment", "re_scan:fileobserver:sEditIsProcessing:" + ((!EditState.inProgress) ? true : false));

            this.fragment.rescanFolder(new LocalVFile(this.watchPath));
        }
    }
}
