/*
 * Loads entries from GameAppDao.loadGameApps and posts them as a VFile array in message 20 to the
 * fragment's fileListHandler, with arg1 1 when showResult is true. Unlike the other loading tasks,
 * the array's element type is VFile rather than LocalVFile.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.GameAppDao;
import com.teltario.filemanager.utility.VFile;

import java.util.List;

class FileListSourceTask implements Runnable {

    final FileListFragment fragment;
    final boolean showResult;

    FileListSourceTask(FileListFragment fragment, boolean showResult){
        this.fragment = fragment;
        this.showResult = showResult;
    }

    public void run() {

        List<? extends VFile> list = GameAppDao.loadGameApps(this.fragment.activity);

        VFile[] fileList = (VFile[]) list.toArray(new VFile[list.size()]);

        Message message = this.fragment.fileListHandler.obtainMessage(20, fileList);

        if(showResult) message.arg1 = 1;

        this.fragment.fileListHandler.sendMessage(message);

    }
}
