/*
 * Translates between the generic request flow and per-cloud message formats by switching on an
 * integer cloud type. Each builder or parser either picks one of several helper classes for that
 * type or builds a plain MsgObj directly. Types that share a helper share a case, and any type
 * outside the handled ones leaves the result null. The last three methods map request codes to
 * service codes, flag values and MediaType constants, and return -1 for codes they do not handle.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.util.Log;

import com.teltario.service.cloudstorage.common.FileObjHelper;
import com.teltario.service.cloudstorage.common.HandlerCommand.MediaType;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObjBuilder;
import com.teltario.service.cloudstorage.common.MsgObjFactory;
import com.teltario.service.cloudstorage.common.MsgObjFileExtractor;
import com.teltario.service.cloudstorage.common.MsgObjHelper;
import com.teltario.service.cloudstorage.dataprovider.model.FileMetadata;
import com.teltario.service.cloudstorage.dataprovider.util.DataProviderUtils;

public class DataProviderCloudHelper {

    /**
     * Chooses the response parser by cloud type: 3 and 7 share one helper, and 5 and 6 share
     * another. An unhandled type returns null, so callers must null-check before reading the
     * array.
     */
    public static FileObj[] getFileObjsFromResponse(int cloud, MsgObj response) {
        FileObj[] files = null;
        switch (cloud) {
            case 2 :
                files = MsgObjFileExtractor.getFiles(response);
                break;

            case 3 :
            case 7 :
                files = MsgObjHelper.getFiles(response);
                break;

            case 4 :
                files = MsgObjBuilder.getFiles(response);
                break;

            case 5 :
            case 6 :
                files = MsgObjFactory.getFiles(response);
                break;

            case 8 :
                Log.v("DataProviderCloudHelper", "getSearchFileResponse: TYPE_AUCLOUD_STORAGE");
                files = FileObjHelper.getFileArray2(response);
                break;

            default:
                break;
        }
        return files;
    }

    /**
     * For type 2, the request code travels as its decimal string in the argument, so 10001 becomes
     * "10001". Type 8 ignores requestCode and always asks for MediaType.ALL.
     */
    public static MsgObj createMsgObj(int cloud, MsgObj.StorageObj storage,
                                                 int requestCode) {
        MsgObj obj = null;
        switch (cloud) {
            case 2 :
                obj = new MsgObj(storage);
                obj.setArgument(String.valueOf(requestCode));
                break;

            case 3 :
            case 7 :
                obj = MsgObjHelper.searchByMediaType(storage, requestCode);
                break;

            case 4 :
                obj = MsgObjBuilder.withIntValue(storage, requestCode);
                break;

            case 5 :
            case 6 :
                obj = MsgObjFactory.withIntValue(storage, requestCode);
                break;

            case 8 :
                Log.v("DataProviderCloudHelper", "createSearchAllMediaFileMsgObj: TYPE_AUCLOUD_STORAGE");
                obj = FileObjHelper.withIntValue(storage, MediaType.ALL);
                break;

            default:
                break;
        }
        return obj;
    }

    /**
     * Types 2 and 8 get a plain MsgObj carrying the files, while the other handled types go
     * through their helpers. The log line runs for every type, including unhandled ones, which
     * return null.
     */
    public static MsgObj createGetFileUriMsgObj(int cloud, MsgObj.StorageObj storage, FileObj[] files) {
        MsgObj obj = null;
        switch (cloud) {
            case 2 :
            case 8 :
                obj = new MsgObj(storage);
                obj.setFileObjs(files);
                break;

            case 3 :
            case 7 :
                obj = MsgObjHelper.withFiles(storage, files);
                break;

            case 4 :
                obj = MsgObjBuilder.withFiles(storage, files);
                break;

            case 5 :
            case 6 :
                obj = MsgObjFactory.withFiles(storage, files);
                break;

            default:
                break;
        }
        Log.v("DataProviderCloudHelper", "createGetFileUriMsgObj:" + cloud);
        return obj;
    }

    /**
     * Both branches start from a FileObj whose strings are empty and whose numbers are zero. Types
     * 3 and 7 also copy the file name and put mimeTypeDetail into the plain mime type field
     * instead of the detail field. fileInfo is only read for handled types, so an unhandled type
     * returns null without touching it.
     */
    public static FileObj createRawFileObj(int cloud, FileMetadata fileInfo) {
        FileObj file = null;
        switch (cloud) {
            case 2 :
            case 4 :
            case 5 :
            case 6 :
            case 8 :
                file = new FileObj("", "", false, 0, 0, "", true);
                file.setCloudId(fileInfo.cloudId);
                file.setMimeTypeDetail(fileInfo.mimeTypeDetail);
                break;
            case 3 :
            case 7 :
                file = new FileObj("", "", false, 0, 0, "", true);
                file.setFileName(fileInfo.fileName);
                file.setMimeType(fileInfo.mimeTypeDetail);
                file.setCloudId(fileInfo.cloudId);
                break;
            default:
                break;
        }
        Log.v("DataProviderCloudHelper", "createFileObjForGetRawFile:" + cloud);
        return file;
    }

    public static FileObj createThumbnailFileObj(int cloud, FileMetadata fileInfo) {
        FileObj file = null;
        // Read before the switch, so a null fileInfo fails here even for an unhandled cloud type.
        String cloudId = fileInfo.cloudId;
        switch (cloud) {
            case 2 :
            case 4 :
            case 5 :
            case 6 :
            case 8 :
                file = new FileObj("", "", false, 0, 0, "", true);
                file.setCloudId(cloudId);
                break;
            case 3 :
            case 7 :
                // cloudId is treated as a slash path and must contain '/'. For example, "/a/b.jpg"
                // gives index 2 and parent "/a", and "/b.jpg" gives index 0 and parent "/". With
                // no slash the index is -1 and substring throws.
                int indexToParentFolder = cloudId.lastIndexOf('/');
                String parent = (indexToParentFolder == 0) ? "/" : cloudId.substring(0, indexToParentFolder);
                String account = DataProviderUtils.getLastSegment(cloudId);
                // Unlike the other branch, this FileObj gets real values in its first two
                // constructor arguments: the last path segment and the parent folder.
                file = new FileObj(account, parent, false, 0, 0, "", true);
                file.setCloudId(cloudId);
                break;
            default:
                break;
        }
        Log.v("DataProviderCloudHelper", "createFileObjForGetThumbnailAndUri:" + cloud);
        return file;
    }

    /**
     * Each cloud type gets its own thumbnail size string, and type 2 gets none. Here type 7 pairs
     * with 5 through MsgObjFactory, while in the other methods it pairs with 3.
     */
    public static MsgObj createThumbnailMsgObj(int cloud, MsgObj.StorageObj storage, FileObj[] files) {
        MsgObj msg = null;
        switch (cloud) {
            case 2:
                msg = new MsgObj(storage);
                msg.setFileObjs(files);
                break;

            case 3:
                msg = MsgObjHelper.withFilesAndValue(
                        storage, files, "BESTFIT_640x480");
                break;

            case 4:
                msg = MsgObjBuilder.withFilesAndValue(
                        storage, files, "NORMAL_800x800");
                break;

            case 5:
            case 7:
                msg = MsgObjFactory.withFilesAndValue(
                        storage, files, "640x640");
                break;

            case 6:
                msg = MsgObjFactory.withFilesAndValue(
                        storage, files, "3");
                break;

            case 8:
                msg = FileObjHelper.withFilesAndValue(
                        storage, files, "media item");
                Log.v("DataProviderCloudHelper", "createGetMutipleThumbnailMsgObj:" + cloud);
                break;

            default:
                break;
        }
        return msg;
    }

    public static MsgObj createCopyFromCloudMsgObj(int cloud, MsgObj.StorageObj storage,
                                                       FileObj[] files, String fileName, String destPath) {
        // Built before the switch, so the file name sits in the second constructor argument of the
        // single FileObj attached to every handled type's message.
        FileObj file = new FileObj("", fileName, false, 0, 0, "", true);
        MsgObj msg = null;
        switch (cloud) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // All handled types 2 to 8 build the same message: source files, the target
                // FileObj and the destination path. Any other type returns null.
                msg = new MsgObj(storage);
                msg.setFileObjs(files);
                msg.setFileObj(file);
                msg.setDestPath(destPath);
                break;
            default:
                break;
        }
        Log.v("DataProviderCloudHelper", "createCopyFromCloudMsgObj:" + cloud);
        return msg;
    }

    /**
     * Returns the request code plus 10000 for 10001–10003 and 10005–10018. For example, 10012 maps
     * to 20012. Any other value, including 10004, returns -1.
     */
    public static int mapToServiceCode(int requestCode) {
        int mappedCode = -1;
        switch (requestCode) {
            case 10001 :
                mappedCode = 20001;
                break;
            case 10002 :
                mappedCode = 20002;
                break;
            case 10003 :
                mappedCode = 20003;
                break;
            case 10005 :
                mappedCode = 20005;
                break;
            case 10006 :
                mappedCode = 20006;
                break;
            case 10007 :
                mappedCode = 20007;
                break;
            case 10008 :
                mappedCode = 20008;
                break;
            case 10009 :
                mappedCode = 20009;
                break;
            case 10010 :
                mappedCode = 20010;
                break;
            case 10011 :
                mappedCode = 20011;
                break;
            case 10012 :
                mappedCode = 20012;
                break;
            case 10013 :
                mappedCode = 20013;
                break;
            case 10014 :
                mappedCode = 20014;
                break;
            case 10015 :
                mappedCode = 20015;
                break;
            case 10016 :
                mappedCode = 20016;
                break;
            case 10017 :
                mappedCode = 20017;
                break;
            case 10018 :
                mappedCode = 20018;
                break;
        }
        return mappedCode;
    }

    /**
     * Groups three request codes per flag: 10001, 10008 and 10011 give 1; 10002, 10009 and 10012
     * give 2; 10003, 10010 and 10013 give 4. Any other code returns -1.
     */
    public static int mapToFlag(int requestCode) {
        int flag = -1;
        switch (requestCode) {
            case 10001:
            case 10008:
            case 10011:
                flag = 1;
                break;
            case 10002:
            case 10009:
            case 10012:
                flag = 2;
                break;
            case 10003:
            case 10010:
            case 10013:
                flag = 4;
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * Only 10001, 10002 and 10003 map to a MediaType (IMAGE, VIDEO and MUSIC), so 10002 returns
     * MediaType.VIDEO. Everything else returns -1.
     */
    public static int mapRequestCode(int serviceCode) {
        int mappedCode;
        switch (serviceCode) {
            case 10001 :
                mappedCode = MediaType.IMAGE;
                break;
            case 10002 :
                mappedCode = MediaType.VIDEO;
                break;
            case 10003 :
                mappedCode = MediaType.MUSIC;
                break;
            default:
                mappedCode = -1;
                break;
        }
        return mappedCode;
    }
}
