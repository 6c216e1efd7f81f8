/*
 * Static lookup from integer message codes to readable names. It is filled once when the class
 * loads and read with messageNames.get, which returns null for a code with no entry.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.util.SparseArray;

public class MessageCodes {

    public static SparseArray<String> messageNames = new SparseArray<String>();
    static {
        // App request codes run from 10001 to 10014.
        messageNames.put(10001, "MSG_APP_REQUEST_IMG");
        messageNames.put(10002, "MSG_APP_REQUEST_VIDEO");
        messageNames.put(10003, "MSG_APP_REQUEST_MUSIC");
        messageNames.put(10004, "MSG_APP_REQUEST_ALL");
        messageNames.put(10005, "MSG_APP_REQUEST_ACCOUT_ISLOGIN");
        messageNames.put(10006, "MSG_APP_REQUEST_ACCOUT_LOGIN");
        messageNames.put(10007, "MSG_APP_REQUEST_HC_GETDEVICELIST");
        messageNames.put(10008, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID");
        messageNames.put(10009, "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FILEID");
        messageNames.put(10010, "MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FILEID");
        messageNames.put(10011, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID");
        messageNames.put(10012, "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID");
        messageNames.put(10013, "MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FOLDERID");
        messageNames.put(10014, "MSG_APP_REQUEST_URI");
        // Provider response codes are the request code plus 10000, so 10001 pairs with 20001.
        // 20006 has no name here, and 20016 has no request counterpart.
        messageNames.put(20001, "MSG_CFS_PROVIDER_RESPONE_IMG");
        messageNames.put(20002, "MSG_CFS_PROVIDER_RESPONE_VIDEO");
        messageNames.put(20003, "MSG_CFS_PROVIDER_RESPONE_MUSIC");
        messageNames.put(20004, "MSG_CFS_PROVIDER_RESPONE_ALL");
        messageNames.put(20005, "MSG_CFS_PROVIDER_RESPONE_ACCOUT_ISLOGIN");
        messageNames.put(20007, "MSG_CFS_PROVIDER_RESPONE_HC_GETDEVICELIST");
        messageNames.put(10011, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID");
        messageNames.put(20008, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FILEID");
        messageNames.put(20009, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FILEID");
        messageNames.put(20010, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FILEID");
        messageNames.put(20011, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FOLDERID");
        messageNames.put(20012, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FOLDERID");
        messageNames.put(20013, "MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FOLDERID");
        messageNames.put(20016, "MSG_CFS_PROVIDER_RESPONE_AUCLOUD_FILE_SIZE");
        messageNames.put(20014, "MSG_CFS_PROVIDER_RESPONE_URI");

        // Codes in the hundreds form a separate range that cannot clash with the five-digit
        // request and response codes.
        messageNames.put(101, "MSG_GET_TOCKEN_FINISHED");
        messageNames.put(103, "MSG_THREAD_EXIT");
        messageNames.put(126, "MSG_CLOUD_RESPONE_FILE_URI");
        messageNames.put(107, "MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
        messageNames.put(120, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
        messageNames.put(115, "MSG_CLOUD_RESPONE_SEARCH_FILES");
        messageNames.put(119, "MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
    }
}
