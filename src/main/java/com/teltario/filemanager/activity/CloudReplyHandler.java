package com.teltario.filemanager.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.R;
import com.teltario.filemanager.paste.CopyProgressInfo;
import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.utility.RemoteVFile;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud-storage service's replies to the file manager. A folder list (104, or 129 for the
 * photo cloud's albums) comes in pages; their files are gathered and, with the end page, shown in
 * the file list when it still shows the cloud folder that was asked for. A paste's replies (108,
 * 109, 110) move its dialog on and end it.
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
        if ((msg.what == CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD
                || msg.what == CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD
                || msg.what == CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD) && msg.obj instanceof MsgObj) {
            showPaste(msg.what, (MsgObj) msg.obj);
            return;
        }
        if (msg.what == CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_GET_DEVICE_LIST && msg.obj instanceof MsgObj) {
            showDevices((MsgObj) msg.obj);
            return;
        }
        if ((msg.what != CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST && msg.what != CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_ALL_ALBUM)
                || !(msg.obj instanceof MsgObj)) {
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
        if (reply.getResultCode() != ResultCode.SUCCESS) {
            Log.w(TAG, "folder list failed: " + reply.getErrorCode());
            pages.clear();
            fileList.setNetworkLoading(false);
            return;
        }
        if (reply.getFileObjs() != null) {
            for (FileObj file : reply.getFileObjs()) {
                String cloudPath = file.getFullPath();
                RemoteVFile remote = new RemoteVFile(folder.getRootPath()
                        + (cloudPath.startsWith("/") ? cloudPath : "/" + cloudPath), folder.getStorageName(),
                        folder.getStorageType(), file.getIsDirectory(), (long) file.getFileSize(), file.getLastModified());
                remote.setFileID(file.getFileId());
                remote.setParentFileID(file.getParentId());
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

    /**
     * A home cloud's devices (120) while the list shows the cloud's top: each device is a folder
     * below it that keeps the device's id as its storage address, where its files are asked for.
     */
    private void showDevices(MsgObj reply) {
        FileListFragment fileList = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        VFile shown = fileList == null ? null : fileList.getCurrentFolder();
        if (!(shown instanceof RemoteVFile) || ((RemoteVFile) shown).getStorageAddress() != null) {
            return;
        }
        RemoteVFile top = (RemoteVFile) shown;
        List<VFile> devices = new ArrayList<VFile>();
        if (reply.getResultCode() == ResultCode.SUCCESS && reply.getStorageObjs() != null) {
            for (MsgObj.StorageObj device : reply.getStorageObjs()) {
                RemoteVFile folder = new RemoteVFile(top.getPath() + "/" + device.getStorageName(),
                        top.getStorageName(), top.getStorageType(), true, 0, 0);
                folder.setStorageAddress(device.getDeviceId());
                devices.add(folder);
            }
        } else {
            Log.w(TAG, "device list failed: " + reply.getErrorCode());
        }
        fileList.setNetworkLoading(false);
        fileList.updateFileList(devices.toArray(new VFile[0]));
    }

    /**
     * A paste's state: the download manager's upload (108) and download (109) replies carry it as
     * their status, the cloud's copy replies (110) as their result code; 2 is progress, 1 done and
     * -1 failed. Progress goes to the paste dialog; at the end the paste finishes and the shown
     * folder is listed again.
     */
    private void showPaste(int what, MsgObj reply) {
        FileListFragment fileList = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        int state = what == CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD ? reply.getResultCode() : reply.getStatus();
        if (fileList == null || (state != 2 && state != 1 && state != -1)) {
            return;
        }
        if (state == 2) {
            CopyProgressInfo progress = new CopyProgressInfo();
            progress.fileTotalSize = (long) reply.getTotalSize();
            progress.fileCopiedSize = (long) reply.getCopySize();
            progress.progress = progress.fileTotalSize == 0 ? 0 : (int) (progress.fileCopiedSize * 100 / progress.fileTotalSize);
            fileList.fileListHandler.obtainMessage(111, progress).sendToTarget();
            return;
        }
        if (state == -1) {
            Log.w(TAG, "paste failed: " + reply.getErrorCode());
        }
        fileList.fileListHandler.obtainMessage(113).sendToTarget();
        fileList.startScanFile(fileList.getCurrentFolder(), 1, true);
    }
}
