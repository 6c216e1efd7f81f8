/*
 * Builds MsgObj requests for thumbnails, media searches and file URIs against one storage, and
 * reads a search reply's file list. The media type is passed as its decimal string. Thumbnail
 * requests put the size in the argument and the files in the list.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

public class DropBoxMsgObjHelper {
    public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj storageObj,
            FileObj[] list, String size) {
        MsgObj msgObj = new MsgObj(storageObj);
        msgObj.setArgument(size);
        msgObj.setFileObjs(list);
        return msgObj;
    }

    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjs();
    }

    public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storageObj,
            int fileMediaType) {
        MsgObj msgObj = new MsgObj(storageObj);
        msgObj.setArgument(String.valueOf(fileMediaType));
        return msgObj;
    }

    public static MsgObj createGetFileUriMsgObj(StorageObj storageObj,
            FileObj[] fileObjs) {

        MsgObj msgObj = new MsgObj(storageObj);
        msgObj.setFileObjs(fileObjs);
        return msgObj;
    }
}
