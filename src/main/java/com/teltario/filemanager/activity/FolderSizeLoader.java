/*
 * Loads the favorite folders from FavoriteDao in the fragment's favorite sort order and records
 * each folder's direct child count on it. It then posts them as message 20 for FileListHandler to
 * show, with arg1 = 1 when notifyDone asks for the category to be reselected.
 */
package com.teltario.filemanager.activity;

import android.os.Message;

import com.teltario.filemanager.provider.FavoriteDao;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

class FolderSizeLoader implements Runnable {
    final FileListFragment fragment;
    final boolean notifyDone;

    FolderSizeLoader(FileListFragment f, boolean notify) {
        fragment = f;
        notifyDone = notify;
    }

    public void run() {
        ArrayList<LocalVFile> files;
        files = FavoriteDao.queryFavoriteFolders(fragment.activity.getContentResolver(), FileListFragment.favoriteSortType);
        if (files != null) {
            for (LocalVFile file : files) {
                int childrenCount = 0;
                // A null from listFiles counts as 0 children; a folder with 3 entries gets 3.
                if (null != file.listFiles()) {
                    childrenCount = file.listFiles().length;
                    file.setChildCount(childrenCount);
                } else {
                    file.setChildCount(0);
                }
            }
        }
        // A null query result posts an empty array, so the shown list is cleared instead of left
        // stale.
        LocalVFile[] datas = files != null ? files.toArray(new LocalVFile[files.size()]) : new LocalVFile[0];
        Message msg = fragment.fileListHandler.obtainMessage(20, datas);
        if (notifyDone) {
            msg.arg1 = 1;
        }
        fragment.fileListHandler.sendMessage(msg);
    }
}
