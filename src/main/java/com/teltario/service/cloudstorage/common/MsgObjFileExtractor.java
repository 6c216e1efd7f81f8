package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

/**
 * The helper class to extract fileobj from msgobj.
 */
public class MsgObjFileExtractor {
    /**
     * The helper function to extract fileobj from msgobj.
     * @param msgObj MsgObj
     */
    public static FileObj[] getFiles(MsgObj msgObj){
        // A null msgObj throws NullPointerException; otherwise returns whatever getFiles holds.
        return msgObj.getFileObjs();        
    }
}
