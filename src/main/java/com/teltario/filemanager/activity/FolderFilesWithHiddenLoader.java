/*
 * Lists the folder at path, hidden entries included, through queryFolderFilesWithHidden on the
 * running thread. It posts the array as message 20 to the fragment's FileListHandler, and with
 * notifyDone adds arg1 = 1 so the handler reselects the category too.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

class FolderFilesWithHiddenLoader implements Runnable {
    final FileListFragment fragment;
    final String path;
    final boolean notifyDone;

    FolderFilesWithHiddenLoader(FileListFragment f, String p, boolean notify) {
        fragment = f;
        path = p;
        notifyDone = notify;
    }

    public void run() {
        ArrayList<LocalVFile> files;
        files = FileQueryProvider.queryFolderFilesWithHidden(fragment.getActivity(), path, 0, false);
        LocalVFile[] datas = files.toArray(new LocalVFile[files.size()]);
        Message msg = fragment.fileListHandler.obtainMessage(20, datas);
        if (notifyDone) {
            msg.arg1 = 1;
        }
        fragment.fileListHandler.sendMessage(msg);
    }
}
