/*
 * Queries local files in the range given by FileManagerActivity.sQueryStart and sQueryEnd,
 * honouring the hidden-files flag. It hands the result to the fragment's fileListHandler as an
 * array in a message with what 20. The static fields are read when run executes, not when the task
 * is built.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

class FileListLoadAllTask implements Runnable {

    final FileListFragment fragment;
    final boolean showResult;

    FileListLoadAllTask(FileListFragment fragment, boolean showResult){
        this.fragment = fragment;
        this.showResult = showResult;
    }

    public void run() {

        ArrayList<LocalVFile> list = FileQueryProvider.queryFilesInRange(this.fragment.getActivity(), FileManagerActivity.sQueryStart, FileManagerActivity.sQueryEnd, FileListFragment.sShowHiddenFiles, false);
        LocalVFile[] fileList = (LocalVFile[]) list.toArray(new LocalVFile[list.size()]);

        Message message = this.fragment.fileListHandler.obtainMessage(20, fileList);

        // arg1 becomes 1 when showResult is set and otherwise keeps the 0 that obtainMessage gives
        // a fresh message.
        if(showResult) message.arg1 = 1;

        this.fragment.fileListHandler.sendMessage(message);

    }
}
