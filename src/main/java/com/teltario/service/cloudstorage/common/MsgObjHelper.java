package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to create MsgObj instances.
 */
public class MsgObjHelper {

    /**
     * Create msgObj searching all files of a media type.
     * @param storage StorageObj
     * @param mediaType int
     */
    public static MsgObj searchByMediaType(StorageObj storage, int mediaType) {
        MsgObj msgObj = new MsgObj(storage);
        // Stays empty for any mediaType other than 101, 102 or 103, so "ext" is then written as an
        // empty string.
        String mediaTypes = "";
        switch (mediaType) {
        case 101:
            // Extensions are space-separated within one string.
            mediaTypes = "mp3 m4a mid xmf ogg wav amr flac";
            break;
        
        case 102:
            mediaTypes = "jpg gif png jpeg bmp";
            break;
            
        case 103:
            mediaTypes = "avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
            break;
        }
        JSONObject json = new JSONObject();
        // A JSONException is only printed, so a failed put still yields a MsgObj with whatever
        // keys were set.
        try {
            // The keyword is the literal "%" for every media type; only "ext" differs.
            json.put("keyword", "%");
            json.put("kind", 2);
            json.put("ext", mediaTypes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String value = json.toString();
        msgObj.setArgument(value);
        return msgObj;
    }
    
    /**
     * Create msgObj  searching keyword.
     * @param storage StorageObj
     * @param value String
     */
    public static MsgObj searchByKeyword(StorageObj storage, String value) {
        MsgObj msgObj = new MsgObj(storage);
        JSONObject json = new JSONObject();
        try {
            // org.json's put drops the key when the value is null, so a null keyword yields no
            // "keyword" entry.
            json.put("keyword", value);
            json.put("kind", 2); 
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The parameter is reused to hold the JSON text.
        value = json.toString();
        msgObj.setArgument(value);
        return msgObj;
    }

    /**
     * Create a MsgObj.
     * @param storage StorageObj
     * @param files FileObj[]
     */
    public static MsgObj withFiles(StorageObj storage, FileObj[] files) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setFileObjs(files);
        return msgObj;
    }

    /**
     * Create a MsgObj.
     * @param storage StorageObj
     * @param files FileObj[]
     * @param value String
     */
    public static MsgObj withFilesAndValue(StorageObj storage, FileObj[] files, String value) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(value);
        msgObj.setFileObjs(files);
        return msgObj;
    }

    /**
     * Getting file array from MsgObj.
     * @param msgObj MsgObj
     */
    public static FileObj[] getFiles(MsgObj msgObj) {
        return msgObj.getFileObjs();
    }

}
