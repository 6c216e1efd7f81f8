/*
 * Re-queries the fragment's file list through FileQueryProvider.queryFileList with the
 * hidden-files flag. It sends the array as message 20, the same code the other loading tasks here
 * use, with arg1 1 only when showResult is true.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.List;

class FileListRefreshTask implements Runnable {

    final FileListFragment fragment;
    final boolean showResult;

    FileListRefreshTask(FileListFragment fragment, boolean showResult){
        this.fragment = fragment;
        this.showResult = showResult;
    }

    public void run() {

        List<LocalVFile> fileList = FileQueryProvider.queryFileList(this.fragment.activity, FileListFragment.sShowHiddenFiles);
        LocalVFile[] list = fileList.toArray(new LocalVFile[fileList.size()]);

        Message message = this.fragment.fileListHandler.obtainMessage(20, list);
        if(showResult) message.arg1 = 1;

        this.fragment.fileListHandler.sendMessage(message);

    }
}
