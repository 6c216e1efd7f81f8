/*
 * Serves cloud album and media requests that arrive as Android messages and answers each one with
 * response messages. handleMessage wraps most requests in task objects and hands them to the
 * inherited scheduler. The fetch methods parse an access token from the request's JSON auth
 * string, call a fresh AuPhotoApiClient and build reply MsgObjs. Every reply, including error and
 * "not supported" answers, is posted to the handler given at creation, with the requester's
 * Messenger set as replyTo. List operations page through the service 100 items at a time and send
 * one reply per page, marking the last one as the end page.
 */
package com.teltario.service.cloudstorage.api;

import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_ALL_ALBUM;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_STORAGE_USAGE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_ALL_ALBUM;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_UPDATE_REMOTE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_CREATE_FOLDER;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_DELETE_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_INFO;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_THUMBNAIL;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_URI;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_FOLDER_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_RENAME_FILE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_SEARCH_ALL_MEDIA_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_SEARCH_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_STORAGE_USAGE;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.api.result.FileResult;
import com.teltario.service.cloudstorage.api.result.ListResult;
import com.teltario.service.cloudstorage.api.result.StatusResult;
import com.teltario.service.cloudstorage.api.result.StorageResult;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.MediaType;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance, created through getInstance. Requests come in through handleMessage,
 * and replies go out through the separate handler field, so incoming requests and outgoing
 * responses use different handlers.
 */
public class CloudMessageHandler extends TaskScheduler {
    /**
     * Set by the first getInstance call and never cleared, so every later caller gets the same
     * object.
     */
    private static CloudMessageHandler instance;
    /**
     * The destination for all replies built here. The messenger is attached only as replyTo, so it
     * is never sent to directly in this class.
     */
    private Handler handler;
    /**
     * The number of items asked for in each page request. Album, album-content and all-media
     * listings use it, so a listing of N items needs about N/100 round trips and the same number
     * of replies.
     */
    private final int pageSize = 100;

    private CloudMessageHandler(Handler handler, Looper mainLooper) {
        super(mainLooper);
        this.handler = handler;
        setState(8);
    }

    /**
     * Returns a rotated copy of the bitmap, or null when the bitmap is null, when the orientation
     * is "1", or when memory runs out. The source bitmap is never recycled here; the caller
     * decides that after comparing the result with the source. The orientation must be non-null,
     * because equals is called on it directly.
     */
    private Bitmap rotateBitmap(String fileId, Bitmap bitmap, String orientation) {
        Bitmap rotated = null;
        if (bitmap != null) {
            try {
                // Orientation values as in EXIF: 1 = normal, 3 = 180, 6 = 90, 8 = 270 degrees
                if (!orientation.equals("1")) {
                    Matrix matrix = null;
                    if (orientation.equals("3")) {
                        matrix = new Matrix();
                        matrix.setRotate(180.0f);
                    } else if (orientation.equals("6")) {
                        matrix = new Matrix();
                        matrix.setRotate(90.0f);
                    } else if (orientation.equals("8")) {
                        matrix = new Matrix();
                        matrix.setRotate(270.0f);
                    }
                    // For "3", "6" and "8" the matrix rotates the whole bitmap. A 90 or 270 degree
                    // turn swaps the dimensions, so a 160x120 thumbnail becomes 120x160. With
                    // filter set to true, the pixels are smoothed while they are resampled.
                    rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return rotated;
                }
            } catch (OutOfMemoryError e) {
                Log.d("AuCloudService", "OutOfMemoryError: " + e.toString());
            }
        }
        return rotated;
    }

    /**
     * Only the first call's handler and looper are used. The arguments of any later call are
     * ignored, because the existing instance is returned as is.
     */
    public static CloudMessageHandler getInstance(Handler handler, Looper mainLooper) {
        if (instance == null) {
            instance = new CloudMessageHandler(handler, mainLooper);
        }
        return instance;
    }

    /**
     * Accepts only a String holding a JSON object. Null, any other type, text that fails to parse
     * (logged), and JSON without an access_token member all give null. Callers treat null as an
     * invalid token.
     */
    private String extractAccessToken(Object obj) {
        String token = null;
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            try {
                JSONObject jobj = new JSONObject((String) obj);
                // The has() check comes first because JSONObject.get throws JSONException for a
                // missing key, and that would otherwise end up in the catch block.
                token = jobj.has("access_token") ? (String) jobj.get("access_token") : null;
                if (token == null) {
                    token = null;
                }
            } catch (JSONException e) {
                Log.d("AuCloudService", e.toString());
                e.printStackTrace();
            }
        }
        return token;
    }

    /**
     * Lists the media inside the album named by the request's path slot. The checks run in a fixed
     * order: a missing token gives TOKEN_IS_INVALIDATE (logged as 4), and then a missing path or
     * file id gives BAD_REQUEST (logged as 5). Each check sends one error reply and returns before
     * any service call.
     */
    final void fetchFolderList(MsgObj msgObj, Messenger messenger) {
        String accessToken = extractAccessToken(msgObj.getStorageObj().getAuthToken());
        if (accessToken == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 4 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.TOKEN_IS_INVALIDATE);
            return;
        }
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if (fileObj == null || fileObj.getFileId() == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 5 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
            return;
        }
        // A new client is made for each request, and the token must be set on it before the first
        // service call.
        AuPhotoApiClient client = new AuPhotoApiClient();
        client.setAccessToken(accessToken);
        String albumId = fileObj.getFileId();
        String albumName = fileObj.getFileName();
        // The path's cover id is passed as the album source, next to the album id and name.
        String albumSource = fileObj.getCoverId();
        boolean hasMore = true;
        // Pages are numbered from 1. Example: if the service reports a next page after pages 1 and
        // 2 but not after page 3, three replies go out numbered 1, 2 and 3, and only the third has
        // the end flag set.
        int pageNumber = 1;
        while (hasMore) {
            ListResult listMediaInAlbum = client.getMediaListInAlbum(albumId, albumName, albumSource, pageSize, pageNumber);
            // A new reply is built for each page, so the request object stays unchanged. The reply
            // copies the message id, argument and path, so each page can be matched to its request
            // and album.
            MsgObj reply = new MsgObj(msgObj.getStorageObj());
            reply.setMsgId(msgObj.getMsgId());
            reply.setArgument(msgObj.getArgument());
            reply.setFileObjPath(msgObj.getFileObjPath());
            // A failing page ends the loop. Its reply carries the service's status code, the page
            // reached and the end flag, but no files, so the sequence of replies still ends with
            // an end-flagged message even after an error.
            if (listMediaInAlbum.getStatus().getCode() != 0) {
                reply.setErrorCode(listMediaInAlbum.getStatus().getCode());
                reply.setResultCode(ResultCode.ERROR);
                reply.setPageNum(pageNumber);
                reply.setEndPage(true);
                hasMore = false;
            } else {
                hasMore = listMediaInAlbum.hasNextPage();
                reply.setFileObjs(listMediaInAlbum.getFileObjs());
                reply.setPageNum(pageNumber);
                reply.setEndPage(!hasMore);
                reply.setResultCode(ResultCode.SUCCESS);
                reply.setErrorCode(ErrMsg.NONE);
            }
            // Message.obtain takes a pooled Message. The reply is posted to this.handler, and the
            // requester's messenger rides along as replyTo.
            Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FOLDER_LIST, reply);
            message.replyTo = messenger;
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: " + reply.getErrorCode() + " ---------", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\tpage Number: " + reply.getPageNum() + " ---------", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\tis end page: " + reply.isEndPage() + " ---------", true);
            this.handler.sendMessage(message);
            pageNumber++;
        }
    }

    /**
     * Reuses the request object as the reply. Result -1 and the error code are the same markers the
     * other error paths set on their replies.
     */
    final void sendError(MsgObj msgObj, Messenger messenger, int what, int errorCode) {
        // This changes the caller's object in place and sends that same instance back, so any data
        // the request carried comes back unchanged, next to the error markers.
        msgObj.setResultCode(ResultCode.ERROR);
        msgObj.setErrorCode(errorCode);
        Message message = Message.obtain(null, what, msgObj);
        message.replyTo = messenger;
        this.handler.sendMessage(message);
    }

    /**
     * A single file in the path slot takes precedence over the file array. Each file becomes its own
     * thumbnail task, so the requester gets one code-107 reply per file rather than one combined
     * reply.
     */
    private void fetchFileThumbnails(Object obj, Messenger messenger) {
        // The cast assumes the request object is a MsgObj. Anything else throws ClassCastException
        // here, on the thread that handles messages.
        MsgObj msgObj = (MsgObj) obj;
        MsgObj.FileObj[] fileObjs;
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if (fileObj != null) {
            fileObjs = new MsgObj.FileObj[]{fileObj};
        } else {
            fileObjs = msgObj.getFileObjs();
        }
        // An empty request gets a single BAD_REQUEST reply under the thumbnail code, and no tasks
        // are created.
        if (fileObjs == null || fileObjs.length == 0) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 5 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
            return;
        }
        List<CloudTask> tasks = new ArrayList<>();
        for (int index = 0; index < fileObjs.length; index++) {
            // Each task gets its own newly built MsgObj, so tasks never share a request object.
            // They carry the same storage object, argument (used as the thumbnail type), request
            // tag and message id, and the file goes through FileObj.copy before it is stored.
            MsgObj taskMsg = new MsgObj(msgObj.getStorageObj());
            taskMsg.setArgument(msgObj.getArgument());
            taskMsg.setFileObjPath(MsgObj.FileObj.copy(fileObjs[index]));
            taskMsg.setRequestTag(msgObj.getRequestTag());
            taskMsg.setMsgId(msgObj.getMsgId());
            tasks.add(new GetFileThumbnailTask(this, taskMsg, messenger));
        }
        // The whole batch is submitted at once through the secondary submission path. Every other
        // request type in handleMessage goes through submitPrimaryTask instead.
        submitSecondaryTasks(tasks);
    }

    /**
     * Pages through the account's albums the same way fetchFolderList pages through an album's
     * contents. These replies carry only the message id and storage object, not the argument or
     * path.
     */
    final void fetchAllAlbums(MsgObj msgObj, Messenger messenger) {
        String accessToken = extractAccessToken(msgObj.getStorageObj().getAuthToken());
        // Logs only whether a token was found, never the token itself.
        Log.d("AuCloudService", "TOKEN: " + (accessToken != null ? "<present>" : null));
        if (accessToken == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_ALL_ALBUM", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 4 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_ALL_ALBUM, ErrMsg.TOKEN_IS_INVALIDATE);
            return;
        }
        AuPhotoApiClient client = new AuPhotoApiClient();
        client.setAccessToken(accessToken);
        boolean hasMore = true;
        int pageNumber = 1;
        while (hasMore) {
            ListResult listAlbums = client.getAlbumList(pageSize, pageNumber);
            MsgObj reply = new MsgObj(msgObj.getStorageObj());
            reply.setMsgId(msgObj.getMsgId());
            if (listAlbums.getStatus().getCode() != 0) {
                reply.setErrorCode(listAlbums.getStatus().getCode());
                reply.setResultCode(ResultCode.ERROR);
                reply.setPageNum(pageNumber);
                reply.setEndPage(true);
                hasMore = false;
            } else {
                hasMore = listAlbums.hasNextPage();
                reply.setFileObjs(listAlbums.getFileObjs());
                reply.setPageNum(pageNumber);
                reply.setEndPage(!hasMore);
                reply.setResultCode(ResultCode.SUCCESS);
                reply.setErrorCode(ErrMsg.NONE);
            }
            Message message = Message.obtain(null, MSG_CLOUD_RESPONE_ALL_ALBUM, reply);
            message.replyTo = messenger;
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_ALL_ALBUM", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: " + reply.getErrorCode() + " ---------", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\tpage Number: " + reply.getPageNum() + " ---------", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\tis end page: " + reply.isEndPage() + " ---------", true);
            this.handler.sendMessage(message);
            pageNumber++;
        }
    }

    /**
     * Sends exactly one reply. The file's details come from the client's getMediaSize call.
     */
    final void fetchFileInfo(MsgObj msgObj, Messenger messenger) {
        String accessToken = extractAccessToken(msgObj.getStorageObj().getAuthToken());
        if (accessToken == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 4 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.TOKEN_IS_INVALIDATE);
            return;
        }
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if (fileObj == null || fileObj.getFileId() == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 5 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
            return;
        }
        AuPhotoApiClient client = new AuPhotoApiClient();
        client.setAccessToken(accessToken);
        FileResult fileResult = client.getMediaSize(fileObj.getFileId());
        MsgObj reply = new MsgObj(msgObj.getStorageObj());
        reply.setMsgId(msgObj.getMsgId());
        // On error the requested file object is echoed back, so the receiver can tell which file
        // failed. On success the path slot holds the service's file object instead.
        if (fileResult.getStatus().getCode() != 0) {
            reply.setFileObjPath(fileObj);
            reply.setErrorCode(fileResult.getStatus().getCode());
            reply.setResultCode(ResultCode.ERROR);
        } else {
            reply.setFileObjPath(fileResult.getFileObj());
            reply.setResultCode(ResultCode.SUCCESS);
            reply.setErrorCode(ErrMsg.NONE);
        }
        Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, reply);
        message.replyTo = messenger;
        DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
        DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: " + reply.getErrorCode() + " ---------", true);
        this.handler.sendMessage(message);
    }

    /**
     * Fetches one thumbnail, usually as the body of a task that fetchFileThumbnails created. The
     * request argument is the thumbnail type: it is passed to the service unchanged and echoed in
     * the reply.
     */
    final void fetchFileThumbnail(MsgObj msgObj, Messenger messenger) {
        String accessToken = extractAccessToken(msgObj.getStorageObj().getAuthToken());
        if (accessToken == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 4 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.TOKEN_IS_INVALIDATE);
            return;
        }
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if (fileObj == null || fileObj.getFileId() == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 5 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
            return;
        }
        String mediaId = fileObj.getFileId();
        String thumbnailType = msgObj.getArgument();
        AuPhotoApiClient client = new AuPhotoApiClient();
        client.setAccessToken(accessToken);
        FileResult thumbnail = client.getThumbnail(mediaId, thumbnailType);
        MsgObj reply = new MsgObj(msgObj.getStorageObj());
        reply.setMsgId(msgObj.getMsgId());
        reply.setArgument(msgObj.getArgument());
        // Copies the request tag into the reply so the receiver gets it back together with the thumbnail.
        reply.setRequestTag(msgObj.getRequestTag());
        // When the thumbnail call fails, no second call is made, and the reply echoes the
        // requested file with the service's error code.
        if (thumbnail.getStatus().getCode() != 0) {
            reply.setFileObjPath(fileObj);
            reply.setErrorCode(thumbnail.getStatus().getCode());
            reply.setResultCode(ResultCode.ERROR);
        } else {
            // The media-info call is made only after the thumbnail succeeded. If it fails, or
            // either result has no file object, the reply is still a success and carries the
            // thumbnail without rotation or image details.
            FileResult mediaInfo = client.getMediaInfo(mediaId);
            if (mediaInfo.getStatus().getCode() == 0 && thumbnail.getFileObj() != null && mediaInfo.getFileObj() != null) {
                MsgObj.ImageObj imageObj = mediaInfo.getFileObj().getImageObj();
                if (imageObj != null) {
                    String orientation = imageObj.getOrientation();
                    if (orientation != null) {
                        Bitmap original = thumbnail.getFileObj().getThumbnail();
                        Bitmap rotated = rotateBitmap(thumbnail.getFileObj().getFileId(), thumbnail.getFileObj().getThumbnail(), orientation);
                        // The original is recycled only when a separate rotated bitmap has
                        // replaced it. Recycling the same bitmap that goes into the reply would
                        // leave the receiver with an unusable image.
                        if (rotated != null && rotated != original) {
                            thumbnail.getFileObj().setThumbnail(rotated);
                            original.recycle();
                        }
                    }
                }
                // Image details are attached whenever the media-info call succeeded and both file
                // objects exist, even when no orientation was present and no rotation happened.
                thumbnail.getFileObj().setImageObj(mediaInfo.getFileObj().getImageObj());
            }
            reply.setFileObjPath(thumbnail.getFileObj());
            reply.setResultCode(ResultCode.SUCCESS);
            reply.setErrorCode(ErrMsg.NONE);
        }
        Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, reply);
        message.replyTo = messenger;
        DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
        DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: " + reply.getErrorCode() + " ---------", true);
        DebugLog.logVerboseIf("AuCloudService", "---------\tpage Number: " + reply.getPageNum() + " ---------", true);
        DebugLog.logVerboseIf("AuCloudService", "---------\tis end page: " + reply.isEndPage() + " ---------", true);
        this.handler.sendMessage(message);
    }

    /**
     * Adds each file to the album in the path slot and sends one code-110 reply per file, in order. A
     * failure for one file does not stop the rest. Only the first array entry is checked for null.
     */
    final void copyFileUpdateCloud(MsgObj msgObj, Messenger messenger) {
        String accessToken = extractAccessToken(msgObj.getStorageObj().getAuthToken());
        if (accessToken == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 4 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.TOKEN_IS_INVALIDATE);
            return;
        }
        MsgObj.FileObj targetFolder = msgObj.getFileObjPath();
        MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();
        if (targetFolder == null || fileObjs == null || fileObjs.length == 0 || fileObjs[0] == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 5 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
            return;
        }
        // The album id is read once and reused for each file. Only the array's first entry is
        // checked, so later entries are used as they are.
        String albumId = targetFolder.getFileId();
        for (int index = 0; index < fileObjs.length; index++) {
            String mediaId = fileObjs[index].getFileId();
            // A new client is created for each file. The token is the same one parsed once above.
            AuPhotoApiClient client = new AuPhotoApiClient();
            client.setAccessToken(accessToken);
            StatusResult isMediaInAlbum = client.addMediaToAlbum(mediaId, albumId);
            // The reply names neither the file nor its index, so receivers can match replies to
            // files only by order. Example: for three files where the second fails, three replies
            // go out: success, an error with the service's code, then success.
            MsgObj reply = new MsgObj(msgObj.getStorageObj());
            reply.setMsgId(msgObj.getMsgId());
            reply.setArgument(msgObj.getArgument());
            if (isMediaInAlbum.getCode() != 0) {
                reply.setErrorCode(isMediaInAlbum.getCode());
                reply.setResultCode(ResultCode.ERROR);
            } else {
                reply.setResultCode(ResultCode.SUCCESS);
                reply.setErrorCode(ErrMsg.NONE);
            }
            Message message = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, reply);
            message.replyTo = messenger;
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: " + reply.getErrorCode() + " ---------", true);
            this.handler.sendMessage(message);
        }
    }

    /**
     * Creates one album. Only the first file entry is used, for its name, and any further entries
     * are ignored. The checks run in the same order as elsewhere: token first, then the array and
     * the name.
     */
    final void createFolder(MsgObj msgObj, Messenger messenger) {
        String accessToken = extractAccessToken(msgObj.getStorageObj().getAuthToken());
        if (accessToken == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 4 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.TOKEN_IS_INVALIDATE);
            return;
        }
        MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();
        if (fileObjs == null || fileObjs.length == 0 || fileObjs[0] == null || fileObjs[0].getFileName() == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 5 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.BAD_REQUEST);
            return;
        }
        String folderName = fileObjs[0].getFileName();
        AuPhotoApiClient client = new AuPhotoApiClient();
        client.setAccessToken(accessToken);
        FileResult createAlbum = client.createAlbum(folderName);
        MsgObj reply = new MsgObj(msgObj.getStorageObj());
        reply.setMsgId(msgObj.getMsgId());
        reply.setArgument(msgObj.getArgument());
        // An error reply carries no files. A success reply wraps the created album's file object
        // in a one-element array.
        if (createAlbum.getStatus().getCode() != 0) {
            reply.setErrorCode(createAlbum.getStatus().getCode());
            reply.setResultCode(ResultCode.ERROR);
        } else {
            reply.setFileObjs(new MsgObj.FileObj[]{createAlbum.getFileObj()});
            reply.setResultCode(ResultCode.SUCCESS);
            reply.setErrorCode(ErrMsg.NONE);
        }
        Message message = Message.obtain(null, MSG_CLOUD_RESPONE_CREATE_FOLDER, reply);
        message.replyTo = messenger;
        DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
        DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: " + reply.getErrorCode() + " ---------", true);
        this.handler.sendMessage(message);
    }

    /**
     * Answers at once without any service request, sending the request back under code 112 with
     * result -1 and error 1. acknowledgeRename, acknowledgeMove and acknowledgeUpload do the same under
     * codes 113, 115 and 126.
     */
    final void acknowledgeDelete(MsgObj msgObj, Messenger messenger) {
        msgObj.setResultCode(ResultCode.ERROR);
        msgObj.setErrorCode(ErrMsg.FUNCTION_NOT_SUPPORT);
        Message message = Message.obtain(null, MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
        message.replyTo = messenger;
        this.handler.sendMessage(message);
    }

    final void acknowledgeRename(MsgObj msgObj, Messenger messenger) {
        msgObj.setResultCode(ResultCode.ERROR);
        msgObj.setErrorCode(ErrMsg.FUNCTION_NOT_SUPPORT);
        Message message = Message.obtain(null, MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
        message.replyTo = messenger;
        this.handler.sendMessage(message);
    }

    final void acknowledgeMove(MsgObj msgObj, Messenger messenger) {
        msgObj.setResultCode(ResultCode.ERROR);
        msgObj.setErrorCode(ErrMsg.FUNCTION_NOT_SUPPORT);
        Message message = Message.obtain(null, MSG_CLOUD_RESPONE_SEARCH_FILES, msgObj);
        message.replyTo = messenger;
        this.handler.sendMessage(message);
    }

    /**
     * Lists all media of one type, or of both types when the argument equals MediaType.ALL. The
     * results of both types come back as one continuous page sequence.
     */
    final void searchAllMediaFiles(MsgObj msgObj, Messenger messenger) {
        String accessToken = extractAccessToken(msgObj.getStorageObj().getAuthToken());
        if (accessToken == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 4 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
            return;
        }
        String mediaTypeValue = msgObj.getArgument();
        if (mediaTypeValue == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 5 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.BAD_REQUEST);
            return;
        }
        AuPhotoApiClient client = new AuPhotoApiClient();
        client.setAccessToken(accessToken);
        int[] mediaTypes = null;
        // The argument must be decimal text. Integer.valueOf throws NumberFormatException for
        // anything else, and nothing here catches it.
        int requestedType = Integer.valueOf(mediaTypeValue).intValue();
        // 104 stands for both 102 and 103, which are queried one after the other
        if (requestedType == MediaType.ALL) {
            mediaTypes = new int[]{MediaType.IMAGE, MediaType.VIDEO};
        } else {
            mediaTypes = new int[]{requestedType};
        }
        // Keeps page numbers continuous across the media types. Example: with ALL, if images take
        // pages 1 to 3, the offset becomes 3, and the video pages 1 and 2 are reported as pages 4
        // and 5.
        int pageOffset = 0;
        for (int mediaType : mediaTypes) {
            ListResult listAllMediaList;
            MsgObj reply;
            Message message;
            int pageNumber = 1;
            boolean hasMore = true;
            while (hasMore) {
                // hasMore is cleared before each call, so an error page ends the loop for the
                // current type, while any remaining type is still queried.
                hasMore = false;
                listAllMediaList = client.getAllMediaList(mediaType, pageSize, pageNumber);
                reply = new MsgObj(msgObj.getStorageObj());
                reply.setMsgId(msgObj.getMsgId());
                reply.setArgument(msgObj.getArgument());
                if (listAllMediaList.getStatus().getCode() != 0) {
                    reply.setErrorCode(listAllMediaList.getStatus().getCode());
                    reply.setResultCode(ResultCode.ERROR);
                    reply.setPageNum(pageOffset + pageNumber);
                    // The end flag is set only on the final page of the last type in the array.
                    // Example: with ALL, the last image page is sent with the flag cleared,
                    // because the video pages still follow it. An error on an image page does not
                    // set the flag either.
                    if (mediaType == mediaTypes[mediaTypes.length - 1]) {
                        reply.setEndPage(true);
                    } else {
                        reply.setEndPage(false);
                    }
                } else {
                    hasMore = listAllMediaList.hasNextPage();
                    reply.setFileObjs(listAllMediaList.getFileObjs());
                    reply.setPageNum(pageOffset + pageNumber);
                    if (hasMore || mediaType != mediaTypes[mediaTypes.length - 1]) {
                        reply.setEndPage(false);
                    } else {
                        reply.setEndPage(true);
                    }
                    reply.setResultCode(ResultCode.SUCCESS);
                    reply.setErrorCode(ErrMsg.NONE);
                }
                message = Message.obtain(null, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, reply);
                message.replyTo = messenger;
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: " + reply.getErrorCode() + " ---------", true);
                DebugLog.logVerboseIf("AuCloudService", "---------\tpage Number: " + reply.getPageNum() + " ---------", true);
                DebugLog.logVerboseIf("AuCloudService", "---------\tis end page: " + reply.isEndPage() + " ---------", true);
                this.handler.sendMessage(message);
                // Once the current type has no more pages (because of its last page or an error),
                // the offset becomes that type's page count. The next type's numbering then starts
                // right after it.
                if (!hasMore) {
                    pageOffset = pageNumber;
                }
                pageNumber++;
            }
        }
    }

    /**
     * Sends one reply with the account's quota. The request argument is echoed back, and on error
     * only the service's code is set.
     */
    final void fetchStorageUsage(MsgObj msgObj, Messenger messenger) {
        String accessToken = extractAccessToken(msgObj.getStorageObj().getAuthToken());
        if (accessToken == null) {
            DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: 4 ---------", true);
            sendError(msgObj, messenger, MSG_CLOUD_RESPONE_STORAGE_USAGE, ErrMsg.TOKEN_IS_INVALIDATE);
            return;
        }
        AuPhotoApiClient client = new AuPhotoApiClient();
        client.setAccessToken(accessToken);
        StorageResult storageUsage = client.getStorageUsage();
        MsgObj reply = new MsgObj(msgObj.getStorageObj());
        reply.setMsgId(msgObj.getMsgId());
        reply.setArgument(msgObj.getArgument());
        if (storageUsage.getStatus().getCode() != 0) {
            reply.setErrorCode(storageUsage.getStatus().getCode());
            reply.setResultCode(ResultCode.ERROR);
        } else {
            // On success the usage figures are written into the reply's storage object, not
            // into separate reply fields.
            reply.getStorageObj().setTotalQuota(storageUsage.getTotalBytes());
            reply.getStorageObj().setUsedQuota(storageUsage.getUsedBytes());
            reply.setResultCode(ResultCode.SUCCESS);
            reply.setErrorCode(ErrMsg.NONE);
        }
        Message message = Message.obtain(null, MSG_CLOUD_RESPONE_STORAGE_USAGE, reply);
        message.replyTo = messenger;
        DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
        DebugLog.logVerboseIf("AuCloudService", "---------\terrMsg: " + reply.getErrorCode() + " ---------", true);
        this.handler.sendMessage(message);
    }

    final void acknowledgeUpload(MsgObj msgObj, Messenger messenger) {
        msgObj.setResultCode(ResultCode.ERROR);
        msgObj.setErrorCode(ErrMsg.FUNCTION_NOT_SUPPORT);
        Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_URI, msgObj);
        message.replyTo = messenger;
        this.handler.sendMessage(message);
    }

    /**
     * Sorts requests by message code. Each of eleven codes is wrapped in a task that gets this
     * instance, the request and the reply messenger, and goes to submitPrimaryTask. Thumbnail
     * requests are split up here instead.
     */
    @SuppressLint({"NewApi"})
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REQUEST_FOLDER_LIST:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_FOLDER_LIST", true);
                submitPrimaryTask(new GetFolderTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_FILE_INFO:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_FILE_INFO", true);
                submitPrimaryTask(new GetFileInfoTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            // Splits the request into one task per file right here, rather than queuing a single
            // task for the whole request.
            case MSG_REQUEST_FILE_THUMBNAIL:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_FILE_THUMBNAIL", true);
                fetchFileThumbnails(msg.obj, msg.replyTo);
                break;
            case MSG_REQUEST_COPY_FILE_UPDATE_REMOTE:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
                submitPrimaryTask(new CopyUpdateTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_CREATE_FOLDER:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_CREATE_FOLDER", true);
                submitPrimaryTask(new CreateFolderTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_DELETE_FILES:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_DELETE_FILES", true);
                submitPrimaryTask(new DeleteFilesTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_RENAME_FILE:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_RENAME_FILE", true);
                submitPrimaryTask(new RenameFileTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_STORAGE_USAGE:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_STORAGE_USAGE", true);
                submitPrimaryTask(new GetStorageUsageTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_SEARCH_FILES:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_SEARCH_FILES", true);
                submitPrimaryTask(new SearchFileTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
                submitPrimaryTask(new SearchAllMediaFileTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_FILE_URI:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_FILE_URI", true);
                submitPrimaryTask(new GetFileUriTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_ALL_ALBUM:
                DebugLog.logVerboseIf("AuCloudService", "AuCloudService : MSG_REQUEST_ALL_ALBUM", true);
                submitPrimaryTask(new GetAlbumTask(this, (MsgObj) msg.obj, msg.replyTo));
                break;
            // Codes not listed above fall through to the inherited handling.
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
