/*
 * Static builders pack request data into a MsgObj for a given storage, and a reader takes the file
 * list back out of a reply. Search requests carry their criteria as a JSON string in the argument
 * slot. Thumbnail and URI requests carry the files in the file list, and thumbnail requests also
 * carry the size as the argument.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSMsgObjHelper {
    public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj storageObj,
            FileObj[] list, String size) {
        MsgObj msgObj = new MsgObj(storageObj);
        msgObj.setArgument(size);
        msgObj.setFileObjs(list);
        return msgObj;
    }

    /**
     * Search File
     */

    public static MsgObj createSearchFileMsgObj(StorageObj storageObj,
            String query) {
        MsgObj msgObj = new MsgObj(storageObj);
        JSONObject jsonArg = new JSONObject();
        try {
            jsonArg.put("keyword", query);
            jsonArg.put("kind", 2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonArg.toString();
        msgObj.setArgument(jsonString);
        return msgObj;
    }

    public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storageObj,
            int fileMediaType) {
        MsgObj msgObj = new MsgObj(storageObj);

        // Every media search sends this same fixed keyword; only the ext value differs by media
        // type.
        String keyWord = "%";
        String extension = "";
        // 101 = music, 102 = picture, 103 = movie
        switch (fileMediaType) {
        case 101:
            extension = "mp3 m4a mid xmf ogg wav amr flac";
            break;
        case 102:
            extension = "jpg gif png jpeg bmp";
            break;
        case 103:
            extension = "avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
            break;
        }
        JSONObject jsonArg = new JSONObject();
        try {
            jsonArg.put("keyword", keyWord);
            jsonArg.put("kind", 2);
            jsonArg.put("ext", extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For 102 the argument becomes {"keyword":"%","kind":2,"ext":"jpg gif png jpeg bmp"},
        // though JSONObject does not fix the key order.
        String jsonString = jsonArg.toString();
        msgObj.setArgument(jsonString);
        return msgObj;
    }

    /**
     * The same reader serves replies to both search builders above.
     */
    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjs();
    }

    /**
     * Get File UriString
     * 
     * @param storageObj
     * @param list
     *            The files whose URIs are requested
     */
    public static MsgObj createGetFileUriMsgObj(StorageObj storageObj,
            FileObj[] list) {
        MsgObj msgObj = new MsgObj(storageObj);
        msgObj.setFileObjs(list);
        return msgObj;
    }
}
