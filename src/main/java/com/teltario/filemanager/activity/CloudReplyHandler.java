package com.teltario.filemanager.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.utility.RemoteVFile;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud-storage service's replies to the file manager. A folder list (104) comes in pages;
 * their files are gathered and, with the end page, shown in the file list when it still shows the
 * cloud folder that was asked for.
 */
class CloudReplyHandler extends Handler {
    private static final String TAG = "CloudReplyHandler";

    final FileManagerActivity activity;
    private final List<VFile> pages = new ArrayList<VFile>();

    CloudReplyHandler(FileManagerActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 104 || !(msg.obj instanceof MsgObj)) {
            Log.d(TAG, "reply " + msg.what);
            return;
        }
        MsgObj reply = (MsgObj) msg.obj;
        FileListFragment fileList = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        VFile shown = fileList == null ? null : fileList.getCurrentFolder();
        if (!(shown instanceof RemoteVFile)) {
            pages.clear();
            return;
        }
        RemoteVFile folder = (RemoteVFile) shown;
        if (reply.getFileObj() != null && !folder.getCloudPath().equals(reply.getFileObj().getFullPath())) {
            // A page of a folder that the list has left.
            return;
        }
        if (reply.getResultCode() != 1) {
            Log.w(TAG, "folder list failed: " + reply.getErrorCode());
            pages.clear();
            fileList.setNetworkLoading(false);
            return;
        }
        if (reply.getFileObjs() != null) {
            for (FileObj file : reply.getFileObjs()) {
                String cloudPath = file.getFullPath();
                RemoteVFile remote = new RemoteVFile("/" + folder.getStorageName()
                        + (cloudPath.startsWith("/") ? cloudPath : "/" + cloudPath), folder.getStorageName(),
                        folder.getStorageType(), file.getIsDirectory(), (long) file.getFileSize(), file.getLastModified());
                remote.setFileID(file.getFileId());
                remote.setStorageAddress(folder.getStorageAddress());
                pages.add(remote);
            }
        }
        if (reply.isEndPage()) {
            VFile[] files = pages.toArray(new VFile[0]);
            pages.clear();
            fileList.setNetworkLoading(false);
            fileList.updateFileList(files);
        }
    }
}
