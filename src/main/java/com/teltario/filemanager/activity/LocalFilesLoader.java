/*
 * Queries the local files through FileQueryProvider on the running thread and posts them as an
 * array in message 20 to the fragment's FileListHandler, which replaces the list. notifyDone adds
 * arg1 = 1 so the handler also reselects the category.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

class LocalFilesLoader implements Runnable {
    final FileListFragment fragment;
    final boolean notifyDone;

    LocalFilesLoader(FileListFragment f, boolean notify) {
        fragment = f;
        notifyDone = notify;
    }

    public void run() {
        ArrayList<LocalVFile> files;
        files = FileQueryProvider.queryLocalFiles(fragment.getActivity(), false);
        LocalVFile[] datas = files.toArray(new LocalVFile[files.size()]);
        Message msg = fragment.fileListHandler.obtainMessage(20, datas);
        if (notifyDone) {
            msg.arg1 = 1;
        }
        fragment.fileListHandler.sendMessage(msg);
    }
}
