/*
 * Queries every file with the apk extension through FileQueryProvider on whatever thread runs it.
 * It copies the list into an array and posts it to the fragment's FileListHandler as message 20,
 * which replaces the shown list. When notifyDone is set, arg1 = 1 also makes the handler show the
 * selected category again.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

class ApkFilesLoader implements Runnable {
    final FileListFragment fragment;
    final boolean notifyDone;

    ApkFilesLoader(FileListFragment f, boolean notify) {
        fragment = f;
        notifyDone = notify;
    }

    public void run() {
        ArrayList<LocalVFile> files;
        files = FileQueryProvider.queryFilesByExtension(fragment.getActivity(), new String[] {
                "apk"
        }, true);
        LocalVFile[] datas = files.toArray(new LocalVFile[files.size()]);
        Message msg = fragment.fileListHandler.obtainMessage(20, datas);
        if (notifyDone) {
            // arg1 = 1 is the only flag case 20 of FileListHandler checks.
            msg.arg1 = 1;
        }
        fragment.fileListHandler.sendMessage(msg);
    }
}
