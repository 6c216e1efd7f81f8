/*
 * Builds MsgObj requests for thumbnails, media searches and file URIs, and reads a search reply's
 * file list, in the same shape as DropBoxMsgObjHelper.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

public class SkyDriveMsgObjHelper {
    public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj storageObj,
            FileObj[] list, String size) {
        MsgObj msgObj = new MsgObj(storageObj);
        msgObj.setFileObjs(list);
        msgObj.setArgument(size);
        return msgObj;
    }

    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjs();
    }

    public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storageObj,
            int fileMediaType) {
        MsgObj msgObj = new MsgObj(storageObj);
        // The type is sent as its decimal string, so 103 becomes "103".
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
