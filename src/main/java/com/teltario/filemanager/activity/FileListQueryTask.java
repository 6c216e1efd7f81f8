/*
 * Runs the filtered file query for FileManagerActivity.sQueryFilter, honouring the hidden-files
 * flag, and sends the result as an array in message 20 to fileListHandler. The handler receives it
 * on its own looper thread, not the thread running this task, and arg1 is 1 only when showResult
 * is true.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

class FileListQueryTask implements Runnable {

    final FileListFragment fragment;
    final boolean showResult;

    FileListQueryTask(FileListFragment fragment, boolean showResult){
        this.fragment = fragment;
        this.showResult = showResult;
    }

    public void run() {

        ArrayList<LocalVFile> list = FileQueryProvider.queryFilteredFiles(this.fragment.getActivity(), FileManagerActivity.sQueryFilter, FileListFragment.sShowHiddenFiles, false);
        LocalVFile[] fileList = (LocalVFile[]) list.toArray(new LocalVFile[list.size()]);

        Message message = this.fragment.fileListHandler.obtainMessage(20, fileList);

        if(showResult) message.arg1 = 1;

        this.fragment.fileListHandler.sendMessage(message);

    }
}
