/*
 * Queries local files through FileQueryProvider.queryLargeFiles with the fixed size argument
 * 104857600 and the hidden-files flag. It posts the array to the fragment's fileListHandler as
 * message 20, with arg1 marking whether showResult was requested.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

class LargeFileListTask implements Runnable {

    final FileListFragment fragment;
    final boolean showResult;

    LargeFileListTask(FileListFragment fragment, boolean showResult){
        this.fragment = fragment;
        this.showResult = showResult;
    }

    public void run() {

        ArrayList<LocalVFile> list = FileQueryProvider.queryLargeFiles(this.fragment.getActivity(), 104857600L, FileListFragment.sShowHiddenFiles, false);
        LocalVFile[] fileList = (LocalVFile[]) list.toArray(new LocalVFile[list.size()]);

        Message message = this.fragment.fileListHandler.obtainMessage(20, fileList);

        if(showResult) message.arg1 = 1;

        this.fragment.fileListHandler.sendMessage(message);

    }
}
