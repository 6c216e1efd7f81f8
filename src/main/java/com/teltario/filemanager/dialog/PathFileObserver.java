/*
 * Watches one directory for deletions, creations and moves in or out, and updates the shared
 * FolderSelection state. A deleted or moved-out entry clears the checked entry if it no longer
 * exists, and any change to the directory's entries posts the watched path to the selection's
 * handler so the list is rescanned on that handler's thread.
 */
package com.teltario.filemanager.dialog;

import android.os.FileObserver;
import android.os.Message;
import android.util.Log;

import java.io.File;

class PathFileObserver extends FileObserver {
    String path;

    final FolderSelection selection;

    public PathFileObserver(FolderSelection selection, String path) {
        // The mask limits events to these four kinds, so most cases in onEvent act only as
        // defaults.
        super(path, FileObserver.DELETE | FileObserver.CREATE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO);
        this.selection = selection;
        this.path = path;
    }

    @Override
    public void onEvent(int event, String p) {
        boolean rescan = false;
        boolean uncheck = false;

        // The low 16 bits hold the event kind; masking drops higher flag bits such as the
        // directory flag, so the value can match a single constant.
        switch (0xffff & event) {
            case FileObserver.CLOSE_NOWRITE:
                rescan = false;
                uncheck = false;
                break;
            case FileObserver.ACCESS:
                rescan = false;
                uncheck = false;
                break;
            case FileObserver.ATTRIB:
                rescan = false;
                uncheck = false;
                break;
            case FileObserver.DELETE:
                rescan = true;
                uncheck = true;
                break;
            case FileObserver.MODIFY:
                rescan = false;
                uncheck = true;
                break;
            // A deleted watched directory leaves both flags false, so nothing is rescanned or
            // unchecked.
            case FileObserver.DELETE_SELF:
                break;
            case FileObserver.MOVED_FROM:
                rescan = true;
                uncheck = true;
                break;
            case FileObserver.MOVED_TO:
                rescan = true;
                uncheck = false;
                break;
            case FileObserver.CREATE:
                rescan = true;
                uncheck = false;
                break;
            case FileObserver.CLOSE_WRITE:
                rescan = false;
                uncheck = false;
                break;
            case FileObserver.OPEN:
                rescan = false;
                uncheck = false;
                break;
            default:
        }

        Log.v("FolderSelection", "MyFileObserver set rescan: " + rescan + " and uncheck: " + uncheck);
        if (uncheck) {
            // The checked entry is looked up as a child of the watched path; if it is gone, the
            // selection is cleared and a refresh flagged.
            File dir = new File(path + "/" + selection.checkedPath);
            if (! dir.exists()) {
                selection.checkedPath = null;
                FolderSelection.refreshFlag = true;
            }
        }
        if (rescan) {
            // onEvent runs on the observer's own thread, so the rescan is handed to the handler as
            // a message with what 0 and the path as its object.
            Message msg = selection.handler.obtainMessage(0, path);
            selection.handler.sendMessage(msg);
        }
    }
}
