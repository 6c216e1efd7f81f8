/*
 * Holds shared constants for exchanges with the separate package com.teltario.server.azs: Bundle
 * keys, message ids, error and result codes, argument strings and size tokens. It also has
 * isFunctionAvailable, which checks that this package is installed and accepts a given command id.
 * The nested classes hold no state, and the only one with behaviour is MediaType.of, which turns
 * an argument string into a media type number. Each message-id class numbers its messages on its
 * own, so one integer can mean different things in different classes.
 */
package com.teltario.service.cloudstorage.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class HandlerCommand {
    private static final String TAG = "HandleCommand";
    /**
     * Bundle keys are matched by their exact string values, so sender and reader must both use
     * these constants rather than retype the text.
     */
    public static final String BUNDLE_KEY_MSGOBJ       = "bundle_key_msgobj";
    public static final String BUNDLE_KEY_COMMAND_ID   = "bundle_key_commond_id";

    /**
     * Returns true only when "com.teltario.server.azs" is installed and fileCommand is listed below. A
     * missing package, any exception or an unlisted id gives false. versionName is only logged;
     * only versionCode gates a result.
     */
    public static boolean isFunctionAvailable(int fileCommand , Context context){
        // Stays false unless the switch below matches, which is also what the method returns after
        // either catch block.
        boolean isAvailable = false;
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 asks only for basic package data. When the package is not installed this
            // throws NameNotFoundException, and the result stays false.
            PackageInfo info = pm.getPackageInfo("com.teltario.server.azs", 0);
            if(info != null){
                String versionName = "";
                int versionCode ;
                if(info.versionName != null){
                    versionName = info.versionName ;
                }
                versionCode = info.versionCode ;
                Log.d(TAG , "version name: "+ versionName + "; version code: " + versionCode);

                // command ids understood by the cloud storage service
                switch (fileCommand){
                    // Ids missing from this list, such as 9, 27, 28 or 10004, reach no case and
                    // keep the false default. Listed ids need only the package to be present,
                    // whatever its version.
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 29:
                    case 10001:
                    case 10002:
                    case 10003:
                    case 10005:
                    case 10006:
                    case 10007:
                    case 10008:
                    case 10009:
                    case 10010:
                    case 10011:
                    case 10012:
                    case 10013:
                    case 10014:
                    case 10015:
                    case 10016:
                    case 10017:
                    case 11001:
                        isAvailable = true;
                        break;
                    case 10018:
                        // needs a newer service version
                        if(versionCode>=1016) {
                            isAvailable = true;
                        }
                        break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAvailable;
    }




    /**
     * These size classes hold plain strings. Where a string carries pixel dimensions, such as
     * "NORMAL_800x800", width and height exist only in the text and not as numbers.
     */
    public static class AuCloudThumbnailSize {
        public static final String SMALL = "small" ;
        public static final String MEDIUM = "media item" ;
        public static final String LARGE = "large" ;
    }


    public static class SkyDriveThumbnailSize {
        public static final String ALBUM_176x176 = "ALBUM_176x176";


        public static final String FULL_2048x2048 = "FULL_2048x2048";


        public static final String NORMAL_800x800 = "NORMAL_800x800";


        public static final String SMALL_96x96 = "SMALL_96x96";

    }

    public static class DropBoxThumbnailSize {

        public static final String ICON_32x32 = "ICON_32x32";

        public static final String ICON_64x64 = "ICON_64x64";

        public static final String ICON_128x128 = "ICON_128x128";

        public static final String ICON_256x256 = "ICON_256x256";

        public static final String BESTFIT_320x240 = "BESTFIT_320x240";

        public static final String BESTFIT_480x320 = "BESTFIT_480x320";

        public static final String BESTFIT_640x480 = "BESTFIT_640x480";

        public static final String BESTFIT_960x640 = "BESTFIT_960x640";

        public static final String BESTFIT_1024x768 = "BESTFIT_1024x768";

    }


    /**
     * Codes up to 999 are short and the codes from 6002 up are int. The short values widen to int
     * when compared, so both kinds can be checked against one int. Every value here is distinct:
     * 0-8 general, 103-108 file and name, 201-209 request, 301-302 limits, 999 general, then 6002
     * upward.
     */
    public static class ErrMsg {
        public static final short NONE = 0;//0x0000000;
         public static final short FUNCTION_NOT_SUPPORT = 1;//0x0000001;
         public static final short AUTHENTICATION_FAIL = 2;//0x0000002;
         public static final short INSUFFICIENT_STORAGE = 3;//0x0000003;
         public static final short TOKEN_IS_INVALIDATE = 4;//0x0000004;
         public static final short BAD_REQUEST = 5;//0x0000005;
         public static final short UNSUPPORT_CLOUD_TYPE = 6;//0x0000006;
         public static final short MSGOBJ_IS_NULL = 7;//0x0000007;
         public static final short DUPLICATE_TASK = 8;//0x0000008;
         public static final short FILE_NOT_EXIST = 104;//0x0000068;
         public static final short ACCESS_DENY = 108;//0x000006C;
         public static final short FOLDER_NOT_EXIST = 103;//0x0000067;
         public static final short HAVE_SAME_NAME_FILE = 105;//0x0000069;
         public static final short NAME_IS_TOO_LONG = 106;//0x000006A;
         public static final short NAME_IS_NULL = 107;//0x000006B;
         public static final short PATH_NOT_FOUND = 201;//0x00000C9;
         public static final short METHOD_NOT_ALLOWED = 202;//0x00000CA;
         public static final short NOT_ACCEPTABLE = 203;//0x00000CB;
         public static final short UNSUPPORED_MEDIA = 204;//0x00000CC;
         public static final short SERVER_ERROR = 205;//0x00000CD;
         public static final short IO_EXCEPTION = 206;//0x00000CE;
         public static final short UNLINK_EXCEPTION = 208;//0x00000D0;
         public static final short INVALIDATE_APP_KEY = 209;//0x00000D1;
         public static final short TRANSFER_EXCEED_LIMIT = 302;//0x000012E;
         public static final short REQUEST_EXCEED_LIMIT = 301;//0x000012D;
         public static final short GENERAL_ERR = 999;
         public static final int UNSUPPORTED_ENCODINGEXCEPTION = 6002;
         public static final int CLIENT_PROTOCOL_EXCEPTION = 6003;
         public static final int CANCELED_CONNECTION = 6004;
         public static final int TUNNEL_CONNECTION_ERROR = 6005;
         public static final int GENERATE_CHECKSUM_ERROR = 6006;
         public static final int INVALID_ARGUMENT_ERROR = 6007;
         public static final int ACCOUNT_ERROR = 6010;
         public static final int FILE_NAME_ERROR = 6009;
         public static final int ASUSACCOUNTHELPER_MSERVICE_NULL = 8001;
         public static final int ASUSACCOUNTHELPER_EXCEPTION = 8002;
          public static final int BEYOND_SINGLE_FILESIZE_LIMITED = 6013;
         public static final int HOMECLOUD_OFFLINE = 6990;
         public static final int PASSWORD_INVALID = 6012;
         public static final int READ_ONLY = 6011; 

      }
 
    public static class NetType {
    	public static final int WIFI_AND_3G = 0 ;
    	public static final int ONLY_WIFI = 1 ;
    }

    /**
     * INIT_VALUE is -1, which lies outside both copy kinds (1 and 2), so a value still at -1 can
     * be told apart from either.
     */
    public static class CopyTypeArgument {
        public static int INIT_VALUE = -1 ;
        public static int CLOUD_TO_CLOUD = 1 ;
        public static int SAMB_TO_CLOUD = 2 ;
        
    }

    /**
     * Ids 0 to 14 with no gaps, each distinct within this class.
     */
    public static class ApplicationHandlerMsg{

        public static final int MSG_STORAGE_CHANGE = 0;
        public static final int MSG_DISCOVERY_SERVICE_STOPED = 1;
        public static final int MSG_RESPONE_FOLDER_LIST = 2;
        public static final int MSG_RESPONE_PARENT_FOLDER_LIST = 3;
        public static final int MSG_RESPONE_FILE_INFO = 4;
        public static final int MSG_RESPONE_FILE_THUMBNAIL = 5;
        public static final int MSG_RESPONE_COPY_FILE_TO_REMOTE = 6;
        public static final int MSG_RESPONE_COPY_FILE_FROM_REMOTE = 7;
        public static final int MSG_RESPONE_COPY_FILE_UPDATE_REMOTE = 8;
        public static final int MSG_RESPONE_CREATE_FOLDER = 9;
        public static final int MSG_RESPONE_DELETE_FILES = 10;
        public static final int MSG_RESPONE_RENAME_FILE = 11;
        public static final int MSG_RESPONE_STORAGE_USAGE = 12;
        public static final int MSG_RESPONE_SEARCH_FILES = 13;
        public static final int MSG_RESPONE_COPY_FILE_REMOTE_OTHER_REMOTE = 14;
    }

    /**
     * Requests run 0 to 31 with no gaps, and AUTHEN_CALLBACK_MSG sits apart at 1001. The same
     * numbers recur in the other message classes with other meanings. For example, 8 is
     * MSG_REQUEST_FILE_INFO here but MSG_APP_REQUEST_FOLDER_LIST in CloudStorageServiceHandlerMsg,
     * so a handler must know which set it is reading.
     */
    public static class RemoteClientServiceHandlerMsg{
    	
	    public static final int MSG_START_DISCOVER_SERVICE = 0;
	    public static final int MSG_STOP_DISCOVER_SERVICE = 1;
		public static final int MSG_CONNECT_DEVICE = 2;
		public static final int MSG_CANCEL_CONNECT_DEVICE = 3;
		public static final int MSG_DISCONNECT_DEVICE = 4;
		public static final int MSG_UPDATE_DEVICE = 5;
		public static final int MSG_REQUEST_FOLDER_LIST = 6;    	
		public static final int MSG_REQUEST_PARENT_FOLDER_LIST = 7;    	
	    public static final int MSG_REQUEST_FILE_INFO = 8; 
	    public static final int MSG_REQUEST_FILE_THUMBNAIL = 9;   
	    public static final int MSG_REQUEST_COPY_FILE_TO_REMOTE = 10;
	    public static final int MSG_REQUEST_COPY_FILE_FROM_REMOTE = 11;	    
	    public static final int MSG_REQUEST_COPY_FILE_UPDATE_REMOTE = 12;
	    public static final int MSG_COPY_FILE_CANCEL = 13 ;
	    public static final int MSG_REQUEST_CREATE_FOLDER = 14;
	    public static final int MSG_REQUEST_DELETE_FILES = 15;
	    public static final int MSG_REQUEST_RENAME_FILE = 16;
	    public static final int MSG_REQUEST_STORAGE_USAGE = 17;
	    public static final int MSG_REQUEST_SEARCH_FILES = 18;
	    public static final int MSG_REQUEST_FOLDER_LIST_LATER = 19 ;   	
	    public static final int MSG_REQUEST_STORAGE_USAGE_LATER = 20;

	    public static final int MSG_REQUEST_GET_DEVICE_LIST = 21 ;
	    public static final int MSG_REQUEST_CLOSE_CONNECTION = 22 ;
	    public static final int MSG_REQUEST_EXIT = 23 ;
	    public static final int MSG_REQUEST_SEARCH_ALL_MEDIA_FILES = 24;
	    public static final int MSG_REQUEST_CONNECTION_COUNT = 25;
	    public static final int MSG_REQUEST_FILE_URI = 26;
	    public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE = 27;      // copy file from remote to other remote
	    public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE_COPY_LOCAL_TO_REMOTE = 28;
	    public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE_CUT_SOURCE_REMOTE = 29;
	    public static final int MSG_REQUEST_IS_TOKEN_INVALIDATE = 30 ;
	    public static final int MSG_REQUEST_ALL_ALBUM = 31;

	    public static final int AUTHEN_CALLBACK_MSG = 1001;
    }
    
    /**
     * App requests use 0 to 30 and cloud responses start at 103, so a request id never equals a
     * response id. 1001 stands apart from both ranges.
     */
    public static class CloudStorageServiceHandlerMsg{

	    public static final int MSG_APP_REGISTER_CLIENT = 0;
	    public static final int MSG_APP_UNREGISTER_CLIENT = 1;
	    public static final int MSG_APP_START_DISCOVER_SERVICE = 2;
	    public static final int MSG_APP_STOP_DISCOVER_SERVICE = 3;
		public static final int MSG_APP_CONNECT_DEVICE = 4;
		public static final int MSG_APP_CANCEL_CONNECT_DEVICE = 5;
		public static final int MSG_APP_DISCONNECT_DEVICE = 6;
		public static final int MSG_APP_UPDATE_DEVICE = 7;
		public static final int MSG_APP_REQUEST_FOLDER_LIST = 8;
		public static final int MSG_APP_REQUEST_PARENT_FOLDER_LIST = 9;
	    public static final int MSG_APP_REQUEST_FILE_INFO = 10;
	    public static final int MSG_APP_REQUEST_FILE_THUMBNAIL = 11;
	    public static final int MSG_APP_REQUEST_COPY_FILE_TO_REMOTE = 12;
	    public static final int MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE = 13;
	    public static final int MSG_APP_REQUEST_COPY_FILE_UPDATE_REMOTE = 14;
	    public static final int MSG_APP_COPY_FILE_CANCEL = 15;
	    public static final int MSG_APP_REQUEST_CREATE_FOLDER = 16;
	    public static final int MSG_APP_REQUEST_DELETE_FILES = 17;
	    public static final int MSG_APP_REQUEST_RENAME_FILE = 18;
	    public static final int MSG_APP_REQUEST_STORAGE_USAGE = 19;
	    public static final int MSG_APP_REQUEST_SEARCH_FILES = 20;
	    public static final int MSG_APP_REQUEST_GET_DEVICE_LIST = 21 ;
	    public static final int MSG_APP_REQUEST_CLOSE_CONNECTION = 22 ;
	    public static final int MSG_APP_REQUEST_EXIT = 23 ;
	    public static final int MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES = 24;
	    public static final int MSG_APP_REQUEST_CONNECTION_COUNT = 25;
	    public static final int MSG_APP_REQUEST_FILE_URI = 26;
	    public static final int MSG_APP_REQUEST_COPY_FILE_REMOTE_OTHER_REMOTE = 27;      // copy file from remote to other remote
	    public static final int MSG_APP_REQUEST_IS_TOKEN_INVALIDATE = 28;
	    public static final int MSG_APP_REQUEST_ALL_ALBUM = 29;
	    public static final int MSG_APP_REQUEST_QUERY_UNFINISH_TASK = 30;

	    public static final int MSG_CLOUD_RESPONE_STORAGE_USAGE = 103;
	    public static final int MSG_CLOUD_RESPONE_FOLDER_LIST = 104;
	    public static final int MSG_CLOUD_RESPONE_PARENT_FOLDER_LIST = 105;
	    public static final int MSG_CLOUD_RESPONE_FILE_INFO = 106;
	    public static final int MSG_CLOUD_RESPONE_FILE_THUMBNAIL = 107;
	    public static final int MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD = 108;
	    public static final int MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD = 109;
	    public static final int MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD = 110;
	    public static final int MSG_CLOUD_RESPONE_CREATE_FOLDER = 111;
	    public static final int MSG_CLOUD_RESPONE_DELETE_FILES = 112;
	    public static final int MSG_CLOUD_RESPONE_RENAME_FILE = 113;
	    public static final int MSG_CLOUD_RESPONE_SEARCH_FILES = 115;
	    public static final int MSG_CLOUD_RESPONE_GET_DEVICE_LIST = 120 ;
	    public static final int MSG_CLOUD_RESPONE_CLOSE_CONNECTION = 121 ;
	    public static final int MSG_CLOUD_RESPONE_USER_ATTAIN_MAX = 122;
	    public static final int MSG_CLOUD_RESPONE_USER_RELOGIN = 123;
	    public static final int MSG_CLOUD_RESPONE_CONNECTION_ERROR = 124;
	    public static final int MSG_CLOUD_RESPONE_CONNECTION_COUNT = 125;
	    public static final int MSG_CLOUD_RESPONE_FILE_URI = 126;
	    public static final int MSG_CLOUD_RESPONE_COPY_FILE_CLOUD_OTHER_CLOUD = 126;
	    public static final int MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE = 127;
	    public static final int MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES = 119;
	    public static final int MSG_CANCEL_ALL_TASK_BY_LOGIN_ACCOUNT = 128;
	    public static final int MSG_CLOUD_RESPONE_ALL_ALBUM = 129 ;
	    public static final int MSG_CLOUD_RESPONE_QUERY_UNFINISH_TASK = 130;
	    
	    public static final int MSG_CLOUD_RESPONE_FUNCTION_NOT_AVAILABLE = 1001;


	    /**
	     * These two are strings, not message ids, so they are matched by exact text.
	     */
	    public static final String COMMAND_REMOVE_LOGIN_ACCOUNT = "command_remove_login_account";
	    public static final String DATA_KEY_COMMAND = "data_key_command" ;
    }

	/**
	 * InitValue -1 is outside the two progress states 1 and 2, so a value still at -1 shows that
	 * neither has been reached.
	 */
	public static class RemoteToOtherArgument {
		public static final int InitValue = -1;
		public static final int DownLoadOver = 1;
		public static final int UploadOverNeedCut = 2;
	}
	
    /**
     * Copy and move are the strings "0" and "1", not ints, so checks must compare text with
     * equals.
     */
    public static class CopyArgument {
        public static final String Copy = "0";
        public static final String Move = "1";
    }

    /**
     * 201 and 202 lie outside MediaType's 101 to 104, so a file type code never equals a media
     * type code.
     */
    public static class FileType {
        public static final int FOLDER = 201;
        public static final int FILE = 202;
    }

    /**
     * Each string lists lowercase extensions without dots, separated by single spaces: IMAGE has
     * 5, VIDEO 17 and MUSIC 8. Splitting on a space yields single extensions, and an upper-case
     * extension such as "JPG" must be lowered first to match.
     */
    public static class FileExt {
        public static final String IMAGE = "jpg gif png jpeg bmp";
        public static final String VIDEO = "avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
        public static final String MUSIC = "mp3 m4a mid xmf ogg wav amr flac";
    }

    public static class MediaType {
        public static final int MUSIC = 101;
        public static final int IMAGE = 102;
        public static final int VIDEO = 103;
        public static final int ALL = 104;

        /** The type that a request's argument names, or -1 for a missing or non-numeric one. */
        public static int of(String argument) {
            // Integer.valueOf throws NumberFormatException for null as well, so a null argument
            // also gives -1. Numbers are not checked against the four types: "102" gives 102
            // (IMAGE), but "5" is returned as 5.
            try {
                return Integer.valueOf(argument);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    
    /**
     * Status values run 0 to 6 with -1 for ERROR, plus 801 to 803, and all eleven are distinct.
     * The short fields widen to int when compared with the int ones.
     */
    public static class ResultCode {
        public static final short SUCCESS = 1;//success
        public static final short UPDATE_COPY_PROGRESS = 2;
        public static final short WARNING_COPY_FOLDER = 3;
        public static final short COPY_COMPLETE_CUT_FAIL = 4;
        public static final short ERROR = -1;
        public static final short DONE = 5;
        public static final short NONE = 0;
        public static final int ACCOUNTNAMEERROR = 801;
        public static final int OTHER = 802 ;
        public static final int USERCANCEL = 803;
        public static final int QUERY_UNFINISH_TASK = 6;
    }
    
    /**
     * Five string codes, "0" to "4". Like CopyArgument they are text, so they must be compared
     * with equals, for example "1".equals(arg) for StartedList.
     */
    public static class ListArgument {
    	public static final String FolderList = "0";
    	public static final String StartedList = "1";
    	public static final String TrashCan = "2";
    	public static final String ShareWithMe = "3";
        public static final String Recent = "4";
    }


}
