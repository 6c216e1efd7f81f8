package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

/**
 * The class to create msgObj instances.
 */
public class MsgObjFactory {
    /**
     * Creates a msgObj from storage and value.
     * @param storage The StorageObj represents a cloud storage.
     * @param value Getting int value.
     */
    public static MsgObj withIntValue(StorageObj storage, int value) {
        MsgObj msgObj = new MsgObj(storage);
        // The int is stored as its decimal string, e.g. 7 becomes "7".
        msgObj.setArgument(String.valueOf(value));
        return msgObj;
    }

    /**
     * Creates a msgObj from storage and fileobj.
     * @param storage The StorageObj represents a cloud storage.
     * @param files The FileObj array.
     */
    public static MsgObj withFiles(StorageObj storage, FileObj[] files) {
        MsgObj msgObj = new MsgObj(storage);
        // No null or empty check is made on files here.
        msgObj.setFileObjs(files);
        return msgObj;
    }

    /**
     * Creates a msgObj from storage, value and file.
     * @param storage The StorageObj represents a cloud storage.
     * @param files The FileObj array.
     * @param value Getting the String value.
     */
    public static MsgObj withFilesAndValue(StorageObj storage, FileObj[] files, String value) {
        MsgObj msgObj = new MsgObj(storage);
        // Files are set before parameters here, the reverse of the order in the other
        // withFilesAndValue helpers.
        msgObj.setFileObjs(files);
        msgObj.setArgument(value);
        return msgObj;
    }

    /**
     * The helper function to extract fileobj from msgobj.
     * @param msgObj MsgObj
     */
    public static FileObj[] getFiles(MsgObj msgObj) {
        // A null msgObj throws NullPointerException.
        return msgObj.getFileObjs();
    }
}
