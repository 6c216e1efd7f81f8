package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

/**
 * Utils class to create MsgObj instances.
 */
public class MsgObjBuilder {

    /**
     * Create msgObj with value.
     * @param storage StorageObj
     * @param value int
     * @return msgObj
     */
    public static MsgObj withIntValue(StorageObj storage, int value) {
        MsgObj msgObj = new MsgObj(storage);
        // The int is stored as its decimal string, e.g. -3 becomes "-3".
        msgObj.setArgument(String.valueOf(value));
        return msgObj;
    }

    /**
     * Create msgObj with FileObjects.
     * @param storage StorageObj
     * @param files array of FileObj
     * @return msgObj
     */
    public static MsgObj withFiles(StorageObj storage, FileObj[] files) {
        MsgObj msgObj = new MsgObj(storage);
        // No null or empty check is made on files here.
        msgObj.setFileObjs(files);
        return msgObj;
    }

    /**
     * Create msgObj with value and FileObjects.
     * @param storage StorageObj
     * @param files array of FileObj
     * @param value String
     * @return msgObj
     */
    public static MsgObj withFilesAndValue(StorageObj storage, FileObj[] files, String value) {
        MsgObj msgObj = new MsgObj(storage);
        // Parameters are set before files; MsgObjFactory.withFilesAndValue sets them in the other
        // order.
        msgObj.setArgument(value);
        msgObj.setFileObjs(files);
        return msgObj;
    }

    /**
     * Get FileObjects from msgObj.
     * @param msgObj MsgObj
     */
    public static FileObj[] getFiles(MsgObj msgObj) {
        // A null msgObj throws NullPointerException.
        return msgObj.getFileObjs();
    }
}
