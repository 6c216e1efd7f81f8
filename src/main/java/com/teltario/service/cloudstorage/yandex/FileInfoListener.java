/*
 * Turns a single listing item into a FileObj reply. The parser calls handleItem for each item, and
 * each call overwrites the one stored field, so onPageFinished maps only the last item handled.
 * The resulting FileObj is written into the caller's own request and sent with what code 106
 * through the service's mHandler. parentOf is a static helper that FolderListListener also uses.
 */
package com.teltario.service.cloudstorage.yandex;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.DebugLog;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;

/**
 * Builds one FileObj from the last item stored by handleItem(ListItem) and sends it back on the caller's
 * request.
 */
class FileInfoListener extends ListParsingHandler {
    final YandexDiskService service;
    private MsgObj request;
    private Messenger replyMessenger;
    /**
     * Holds only the most recent item passed to handleItem; earlier items are dropped.
     */
    private ListItem item;

    public FileInfoListener(YandexDiskService yandexDiskService, MsgObj cloudServiceRequest, Messenger replyMessenger) {
        super();
        service = yandexDiskService;
        this.request = cloudServiceRequest;
        this.replyMessenger = replyMessenger;
    }

    @Override
    public void onPageFinished(int count) {
        // item is set only by handleItem(ListItem), so that must have run before this.
        Log.d("YandexDiskService", "item: " + item.toString());

        boolean isDirectory = false;
        boolean isReadOnly = false;
        String md5 = "";
        long date = 0;
        long lastUpdated = 0;
        double fileSize = 0;

        String name = item.getDisplayName();
        String path = item.getFullPath();
        String permission = null;

        isDirectory = item.isCollection();
        md5 = item.getEtag();
        // Seconds are scaled to milliseconds, so 1500 becomes 1500000. The getLastUpdated value is
        // kept unchanged as a separate field.
        date = item.getLastUpdatedSeconds() * 1000L;
        lastUpdated = item.getLastUpdated();
        fileSize = item.getContentLength();

        isReadOnly = false;

        // Every item gets the write and read flags, and only a collection gets the leading D.
        // isReadOnly is false for every item.
        permission = "-WR";
        if (isDirectory)
            permission = "DWR";

        String parent = parentOf(path);

        FileObj fileObject = new FileObj(name, parent, isDirectory, fileSize, lastUpdated, permission, isReadOnly);
        fileObject.setFullPath(path);
        fileObject.setLastModified(date);
        fileObject.setMd5(md5);

        // The reply reuses the caller's request object rather than a new MsgObj, so the FileObj,
        // result code and error code are written into it before sending.
        request.setFileObjPath(fileObject);

        request.setResultCode(ResultCode.SUCCESS);
        request.setErrorCode(0);
        Message msg = Message.obtain(null, 106, request);
        msg.replyTo = replyMessenger;

        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
        DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + request.getErrorCode() + " ---------", true);
        service.mHandler.sendMessage(msg);
    }

    @Override
    public boolean handleItem(ListItem item) {
        // Each call replaces the stored item and returns true.
        this.item = item;
        return true;
    }

    /**
     * The parent folder of a resource's path, with its trailing slash, or null for no path. A
     * folder's trailing slash is dropped first: "/disk/a/b.txt" and "/disk/a/b/" both give
     * parent "/disk/a/".
     */
    static String parentOf(String path) {
        String parent = null;
        if (path != null) {
            String trimmedPath = (path.length() > 1 && path.endsWith("/")) ? path.substring(0, path.length() - 1) : path;
            // The -1 limit keeps trailing empty strings. "/" splits into two empty strings;
            // lastIndexOf("") then returns 1, giving parent "/". With the default limit the array
            // would be empty and the parent null.
            String[] fileName = trimmedPath.split("/", -1);
            if (fileName != null && fileName.length != 0) {
                // The last segment is a suffix, so lastIndexOf finds it at the end even when the
                // name repeats: "/a/a" gives "/a/".
                parent = trimmedPath.substring(0, trimmedPath.lastIndexOf(fileName[fileName.length - 1]));
            }
        }
        return parent;
    }
}
