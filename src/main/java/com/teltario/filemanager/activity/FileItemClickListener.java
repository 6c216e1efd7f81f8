/*
 * Handles a click on a file-list row whose tag holds its entry. It first leaves search mode or
 * finishes edit mode. Then, unless the fragment is loading, it routes the tag: a remote storage
 * root requests that storage's device list, a VFile of type 5 opens as a share folder, and any
 * VFile under a known current folder records its folder depth and starts a scan.
 */
package com.teltario.filemanager.activity;

import android.view.View;

import com.teltario.filemanager.utility.AppSettings;
import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.utility.FileManagerProvider;
import com.teltario.remote.utility.RemoteVFile;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;

import java.io.File;

public class FileItemClickListener implements View.OnClickListener {

    final FileListFragment fragment;

    public FileItemClickListener(FileListFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        if (this.fragment.activity.isSearchMode()) {
            ((FileManagerActivity) this.fragment.getActivity()).closeSearch(true);
        } else {
            this.fragment.finishEditMode();
        }

        if (!this.fragment.isLoading()) {
            if (v.getTag() instanceof RemoteVFile) {
                // Root entry of a remote storage
                RemoteVFile entry = (RemoteVFile)v.getTag();
                // A root entry has type 106, a null or empty name, and a path equal to the
                // separator plus its storage name, e.g. "/" + "Home" gives "/Home". It returns
                // early, so no scan follows.
                if (entry.getStorageType() == 106
                        && (entry.getName() == null || entry.getName().equals(""))
                        && entry.getAbsolutePath().equals(File.separator + entry.getStorageName())) {
                    FileManagerProvider.getInstance(fragment.getActivity()).sendRemoteRequest(entry.getStorageName(), null, null, entry.getStorageAddress(), CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_GET_DEVICE_LIST);
                    fragment.onDeviceSelected(entry.getStorageName());
                    return;
                }
            }

            if (v.getTag() instanceof VFile && ((VFile) v.getTag()).getVFileType() == 5) {
                // There is no return here, so a type 5 entry also reaches the scan below when
                // currentFolder is set.
                this.fragment.openShareFolder((VFile) v.getTag());
            }

            if (v.getTag() instanceof VFile && fragment.currentFolder != null) {
                // Depth is measured from the current folder to the clicked path and stored in
                // AppSettings before the scan starts.
                int depth = this.fragment.getFolderDepth(((VFile) v.getTag()).getAbsolutePath(), this.fragment.currentFolder.getAbsolutePath());
                AppSettings.getInstance().setFolderDepth(depth);
                this.fragment.startScanFile((VFile) v.getTag(), 1);
            }
        }
    }
}
