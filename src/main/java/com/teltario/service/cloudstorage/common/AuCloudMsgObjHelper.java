/*
 * Static builders and readers for album listing, media search, album contents, thumbnails and file
 * info, each exchange being a MsgObj bound to one storage. Requests that name one folder or file
 * do so through a placeholder FileObj set as the message's path. For file info it carries only an
 * id; for album media it also carries a folder name and cover id. Replies are read back from the
 * file list or from the path slot.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

public class AuCloudMsgObjHelper {

    /**
     * Get All Album
     */
    public static MsgObj createGetAllAlbumMsgObj(StorageObj storageObj) {
        MsgObj msgObj = new MsgObj(storageObj);
        return msgObj;
    }

    public static FileObj[] getGetAllAlbumResponse(MsgObj msgObj) {
        return msgObj.getFileObjs();
    }

    /**
     * Search File
     */
    public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storageObj,
            int fileMediaType) {
        MsgObj msgObj = new MsgObj(storageObj);
        // Unlike AWSMsgObjHelper, the media type number itself is sent as the argument, so 102
        // becomes "102".
        msgObj.setArgument(String.valueOf(fileMediaType));
        return msgObj;
    }

    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjs();
    }

    public static MsgObj createGetMediaInAlbumMsgObj(StorageObj storageObj,
            String parentId, String folderName, String coverPicId) {
        MsgObj msgObj = new MsgObj(storageObj);
        // The other constructor values are fixed placeholders; only the name, id and cover id vary
        // per call.
        FileObj dummyPath = new FileObj(folderName, "", true, 0, 0, "", true);
        dummyPath.setFileId(parentId);
        dummyPath.setCoverId(coverPicId);
        msgObj.setFileObjPath(dummyPath);
        return msgObj;
    }
    
    public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj storageObj,
            FileObj[] list, String size) {
        MsgObj msgObj = new MsgObj(storageObj);
        msgObj.setArgument(size);
        msgObj.setFileObjs(list);
        return msgObj;
    }
    
    /**
     * Used by the file info builder; the placeholder path carries nothing but the id.
     */
    static private MsgObj createMsgObj(StorageObj storageObj, String fileid) {
        MsgObj msgObj = new MsgObj(storageObj);
        FileObj dummyPath = new FileObj("","",true,0,0,"",true);
        dummyPath.setFileId(fileid);
        msgObj.setFileObjPath(dummyPath);
        return msgObj;
    }

    public static MsgObj createGetFileInfoMsgObj(StorageObj storageObj, String fileid) {
    	return createMsgObj(storageObj, fileid);
    }

    public static FileObj getGetFileInfoResponse(MsgObj msgObj) {
        return msgObj.getFileObjPath();
    }
}
