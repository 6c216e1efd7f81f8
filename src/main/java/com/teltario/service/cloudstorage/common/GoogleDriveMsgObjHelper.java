/*
 * Reads the file list out of a search reply MsgObj unchanged.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

public class GoogleDriveMsgObjHelper {
    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjs();
    }
}
