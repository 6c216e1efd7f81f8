/*
 * Lists the folder at path through queryFolderFilesByType on the running thread and posts the
 * result as message 20 to the fragment's FileListHandler, which shows it. With notifyDone, arg1 =
 * 1 also makes the handler show the selected category again.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

class FolderFilesByTypeLoader implements Runnable {
    final FileListFragment fragment;
    final String path;
    final boolean notifyDone;

    FolderFilesByTypeLoader(FileListFragment f, String p, boolean notify) {
        fragment = f;
        path = p;
        notifyDone = notify;
    }

    public void run() {
        ArrayList<LocalVFile> files;
        files = FileQueryProvider.queryFolderFilesByType(fragment.getActivity(), path, 0);
        LocalVFile[] datas = files.toArray(new LocalVFile[files.size()]);
        Message msg = fragment.fileListHandler.obtainMessage(20, datas);
        if (notifyDone) {
            msg.arg1 = 1;
        }
        fragment.fileListHandler.sendMessage(msg);
    }
}
