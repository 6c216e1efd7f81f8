package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

/**
 * The helper class to create MsgObj instances.
 */
public class FileObjHelper {
    /**
     * The creates an empty msgObj.
     * @param storage StorageObj.
     */
    public static MsgObj createMsgObj(StorageObj storage) {
        return new MsgObj(storage);
    }

    /**
     * The creates a msgObj with value
     * @param storage StorageObj.
     * @param value int
     */
    public static MsgObj withIntValue(StorageObj storage, int value) {
        MsgObj msgObj = new MsgObj(storage);
        // The int is stored as its decimal string, e.g. 42 becomes "42".
        msgObj.setArgument(String.valueOf(value));
        return msgObj;
    }

    /**
     * The creates a msgObj with name
     * @param storage StorageObj.
     * @param name String
     */
    public static MsgObj withName(StorageObj storage, String name) {
        return createWithName(storage, name);
    }

    /**
     * The creates a msgObj from fileinfo
     * @param storage StorageObj.
     * @param name String
     * @param id String
     * @param path String
     */
    public static MsgObj withFileInfo(StorageObj storage, String name, String id, String path) {
        MsgObj msgObj = new MsgObj(storage);
        FileObj fileObj;
        // The id goes in as the first constructor argument. Name and path are set afterwards, and
        // the other arguments are the same fixed values used by createWithName.
        fileObj = new FileObj(id, "", true, 0.0d, 0L, "", true);
        fileObj.setFileName(name);
        fileObj.setFullPath(path);
        msgObj.addFile(fileObj);
        return msgObj;
    }

    /**
     * The creates a msgObj with files array and value
     * @param storage StorageObj.
     * @param files FileObj[].
     * @param value String.
     */
    public static MsgObj withFilesAndValue(StorageObj storage, FileObj[] files, String value) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(value);
        msgObj.setFileObjs(files);
        return msgObj;
    }

    /**
     * Getting FileObj array from msgObj
     * @param msgObj MsgObj.
     */
    public static FileObj[] getFileArray(MsgObj msgObj) {
        // A null msgObj throws NullPointerException.
        return msgObj.getFileObjs();
    }

    /**
     * The create a msgObj with one fileobj and name
     * @param storage StorageObj.
     * @param name String.
     */
    private static MsgObj createWithName(StorageObj storage, String name) {
        MsgObj msgObj = new MsgObj(storage);
        FileObj fileObj;
        // Differs from withFileInfo only in passing an empty string in place of the id and setting
        // no path.
        fileObj = new FileObj("", "", true, 0.0d, 0L, "", true);
        fileObj.setFileName(name);
        msgObj.addFile(fileObj);
        return msgObj;
    }

    /**
     * The getting FileObj array from msgObj
     * @param msgObj MsgObj.
     */
    public static FileObj[] getFileArray2(MsgObj msgObj) {
        // Returns the same as getFileArray.
        return msgObj.getFileObjs();
    }

    /**
     * The getting first FileObj from msgObj
     * @param msgObj MsgObj.
     */
    public static FileObj getFirstFile(MsgObj msgObj) {
        // A null msgObj throws NullPointerException; what an empty MsgObj yields is up to
        // getFirstFile.
        return msgObj.getFirstFile();
    }
}
