/*
 * Collects a folder's items from the list parser and replies once per parsed page. handleItem
 * drops the first item after construction and after each page, and stores the rest in recvItems,
 * which is never cleared. onPageFinished maps count items, starting at itemIndex, into FileObjs.
 * It sends them in a new MsgObj with what code 104 through the service's mHandler. itemIndex and
 * pageNumber carry the paging state from one page to the next.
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

import java.util.ArrayList;

class FolderListListener extends ListParsingHandler {
    final YandexDiskService service;
    // if this is true the we skip first item on receive list
    private boolean skipFirst = true;
    // indicate current page number
    private int pageNumber = 0;
    // indicate if have next page
    private boolean nextPage = false;
    // this should be (page number * 200)
    private int itemIndex = 0;
    // all items received so far
    private ArrayList<ListItem> recvItems = new ArrayList<ListItem>();

    private MsgObj request;
    private Messenger replyMessenger;

    public FolderListListener(YandexDiskService yandexDiskService, MsgObj cloudServiceRequest, Messenger replyMessenger) {
        super();
        service = yandexDiskService;
        this.request = cloudServiceRequest;
        this.replyMessenger = replyMessenger;
    }

    /**
     * Number of pages finished so far; 0 before the first onPageFinished.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public void onPageFinished(int count) {
        // skip the first item of the next page again
        skipFirst = true;

        FileObj fileObj[] = new FileObj[count];
        FileObj fileObject = null;
        ListItem item = null;

        boolean isDirectory = false;
        boolean isReadOnly = false;
        String md5 = "";
        long date = 0;
        long lastUpdated = 0;
        double fileSize = 0;

        for (int i = 0; i < count; ++i) {
            // A first page with count 200 reads recvItems 0 to 199. A second page with count 57
            // reads 200 to 256, because itemIndex moved on by 200 below.
            item = recvItems.get((itemIndex + i));

            Log.d("YandexDiskService", "item: " + item.toString());

            String name = item.getDisplayName();
            String path = item.getFullPath();
            String permission = null;

            isDirectory = item.isCollection();
            md5 = item.getEtag();
            // Seconds become milliseconds for setLastModified, while getLastUpdated is kept as is.
            // Directories get "DWR" and files "-WR".
            date = item.getLastUpdatedSeconds() * 1000L;
            lastUpdated = item.getLastUpdated();
            fileSize = item.getContentLength();

            isReadOnly = false;

            permission = "-WR";
            if (isDirectory)
                permission = "DWR";

            String parent = FileInfoListener.parentOf(path);

            fileObject = new FileObj(name, parent, isDirectory, fileSize, lastUpdated, permission, isReadOnly);
            fileObject.setFullPath(path);
            fileObject.setLastModified(date);
            fileObject.setMd5(md5);

            fileObj[i] = fileObject;
        }
                
        // list 200 item per request, so this should have more than 200 items on drive
        if (count == 200) {
            nextPage = true;
            // Only a full page advances itemIndex, so after the 57-item page above it stays 200.
            itemIndex = itemIndex + 200;
        }
        else {
            // the last page should less than 200 items
            nextPage = false;
        }

        // Each page's reply is a fresh MsgObj that copies storage, path and sub path from the
        // original request, which stays unchanged. pageNumber is incremented before use, so the
        // first reply reports page 1.
        MsgObj req = new MsgObj(request.getStorageObj());
        req.setFileObjPath(request.getFileObjPath()); // path
        req.setSubPath(request.getSubPath());  // sub path
        ++pageNumber;     
        req.setPageNum(pageNumber); // set page number
        // End page is true exactly when this page held fewer than 200 items: true for 57, false
        // for 200.
        req.setEndPage((nextPage) ? false : true);
        req.setFileObjs(fileObj);
        req.setResultCode(ResultCode.SUCCESS);
        req.setErrorCode(0);

        Message msg = Message.obtain(null, 104, req);
        msg.replyTo = replyMessenger;

        DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
        DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + req.getErrorCode() + " ---------", true);
        DebugLog.logVerboseIf("YandexDiskService", "---------\tpage Number: " + req.getPageNum() + " ---------", true);
        DebugLog.logVerboseIf("YandexDiskService", "---------\tis end page: " + req.isEndPage() + " ---------", true);
        service.mHandler.sendMessage(msg);
    }

    @Override
    public boolean handleItem(ListItem item) {
        // The first item after construction and after each onPageFinished(int) is dropped: not stored, answered
        // with false.
        if (skipFirst) {
            skipFirst = false;
            return false;
        }
        recvItems.add(item);
        return true;
    }

}
