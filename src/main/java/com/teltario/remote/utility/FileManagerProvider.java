package com.teltario.remote.utility;

import android.app.Activity;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.utility.VFile;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

/**
 * The file manager's side of the cloud-storage service: turns the file list's requests into
 * MsgObj messages (what = the request code) and sends them to the service over the activity's
 * Messenger; while the service is not bound yet, WaitForCloudServiceTask sends them once it is.
 */
public class FileManagerProvider {
    private static final String TAG = "RemoteFileUtility";

    /** Set while a remote storage is shown, so the file list stays in list mode. */
    public static boolean remoteEnabled = false;

    private static FileManagerProvider instance;

    private Activity activity;

    private FileManagerProvider(Activity activity) {
        this.activity = activity;
    }

    /** The one provider; a non-null activity becomes the one it works for. */
    public static synchronized FileManagerProvider getInstance(Activity activity) {
        if (instance == null) {
            instance = new FileManagerProvider(activity);
        } else if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Asks the service to act on remote files: copy, move or upload them (action 12, 13, 14, 27,
     * 1115..1117) relative to parent. actionPath goes along as the argument; isSearch marks files
     * that were collected from sub folders.
     */
    public void sendRemoteAction(String storageName, VFile[] files, VFile parent, int storageType,
            int action, String actionPath, boolean isSearch) {
        // A home cloud's files keep their device's address: the one of the cloud side.
        VFile remote = files != null && files.length > 0 && files[0] instanceof RemoteVFile ? files[0] : parent;
        MsgObj msgObj = new MsgObj(createStorage(storageName, storageType,
                remote instanceof RemoteVFile ? ((RemoteVFile) remote).getStorageAddress() : null));
        msgObj.setFileObjs(toFileObjs(files));
        msgObj.setDstFileObj(toFileObj(parent));
        msgObj.setFileObj(toFileObj(parent));
        // The copy type: some handlers read it as the argument, others as the copy type.
        msgObj.setArgument(actionPath);
        msgObj.setCopyType(actionPath);
        msgObj.setRecursive(isSearch);
        send(action, msgObj);
    }

    /** Asks the service to act on local files (upload them), with path as the local folder. */
    public void sendLocalAction(VFile[] files, String path, int action) {
        MsgObj msgObj = new MsgObj((StorageObj) null);
        msgObj.setFileObjs(toFileObjs(files));
        msgObj.setDstFileObj(path == null ? null : toFileObj(new VFile(path)));
        send(action, msgObj);
    }

    /**
     * Sends a plain request (21 the device list of a home cloud, 15 cancel) for a storage; all
     * arguments but the action may be null.
     */
    public void sendRemoteRequest(String storageName, VFile[] files, VFile parent, String storageAddress, int action) {
        StorageObj storage = null;
        if (storageName != null) {
            int storageType = ConnectionHelper.getInstance(activity).getStorageType(activity, storageName);
            storage = createStorage(storageName, storageType, storageAddress);
        }
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setFileObjs(toFileObjs(files));
        msgObj.setFileObjPath(toFileObj(parent));
        msgObj.setFileObj(toFileObj(parent));
        send(action, msgObj);
    }

    /**
     * The outcome of a delete or paste that a remote request asked for on a network place or
     * cloud file (SambaOperationHandler). No request of the service asks for them yet, so the
     * outcome is logged.
     */
    public void sendDeleteResult(String fileName, boolean success) {
        Log.i(TAG, "delete " + fileName + (success ? " done" : " failed"));
    }

    public void sendPasteResult(String fileName, boolean success) {
        Log.i(TAG, "paste " + fileName + (success ? " done" : " failed"));
    }

    public void sendCloudPasteResult(String fileName, boolean success) {
        Log.i(TAG, "cloud paste " + fileName + (success ? " done" : " failed"));
    }

    private StorageObj createStorage(String storageName, int storageType, String storageAddress) {
        // The service dispatches on the cloud type; remote files carry 100 plus it.
        int cloudType = storageType >= 100 ? storageType - 100 : storageType;
        AccountInfo account = ConnectionHelper.getInstance(activity).getAccountInfo(storageName);
        StorageObj storage = new StorageObj(cloudType, account == null ? null : account.getAccountName(),
                account == null ? null : account.getToken(), storageAddress);
        // The download manager's providers read the storage name as the account's.
        storage.setStorageName(account == null ? storageName : account.getAccountName());
        return storage;
    }

    private static FileObj[] toFileObjs(VFile[] files) {
        if (files == null) {
            return null;
        }
        FileObj[] fileObjs = new FileObj[files.length];
        for (int i = 0; i < files.length; i++) {
            fileObjs[i] = toFileObj(files[i]);
        }
        return fileObjs;
    }

    private static FileObj toFileObj(VFile file) {
        if (file == null) {
            return null;
        }
        String parent = file.getParent();
        boolean isDirectory = file.isDirectory();
        FileObj fileObj = new FileObj(file.getName(), parent == null ? "" : parent, isDirectory,
                file.length(), file.lastModified(), isDirectory ? "DWR" : "-WR", file.isChecked());
        fileObj.setFullPath(file.getAbsolutePath());
        if (file instanceof RemoteVFile) {
            String cloudPath = ((RemoteVFile) file).getCloudPath();
            fileObj.setParentPath(cloudPath.lastIndexOf('/') > 0 ? cloudPath.substring(0, cloudPath.lastIndexOf('/')) : "/");
            fileObj.setFullPath(cloudPath);
            fileObj.setFileId(((RemoteVFile) file).getFileID());
            fileObj.setParentId(((RemoteVFile) file).getParentFileID());
        }
        return fileObj;
    }

    private void send(int action, MsgObj msgObj) {
        Message message = Message.obtain(null, action, msgObj);
        if (activity instanceof FileManagerActivity) {
            message.replyTo = ((FileManagerActivity) activity).getCloudReplyMessenger();
        }
        Messenger messenger = activity instanceof FileManagerActivity
                ? ((FileManagerActivity) activity).getCloudServiceMessenger() : null;
        if (messenger == null) {
            new WaitForCloudServiceTask(message).execute();
            return;
        }
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "send " + action + " failed", e);
        }
    }
}
