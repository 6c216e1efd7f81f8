/*
 * Turns request messages from a client into Yandex Disk calls made through TransportClient, and
 * posts the outcome back as response messages. handleMessage reads the request code and either
 * wraps the MsgObj in a task for the primary queue of TaskScheduler or, for thumbnails and file
 * URIs, first splits a multi-file request into one task per file on the secondary or tertiary
 * queue. The run methods share one pattern: parse the JSON auth token, check the MsgObj, open a
 * TransportClient, do the work, shut the client down, and post a Message carrying a result code
 * and an error code to mHandler with replyTo set to the requester. Failures are turned into ErrMsg
 * codes by toErrorCode, and a single instance is shared through getInstance.
 */
package com.teltario.service.cloudstorage.yandex;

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
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.SharingException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexDiskService extends TaskScheduler {
	/**
	 * Passed to TransportClient.getList as its count argument on every folder listing.
	 */
	private final int batchSize = 200;
	/**
	 * The shared instance; it is created on the first getInstance call and kept afterwards.
	 */
	private static YandexDiskService mInstance;
	/**
	 * Context handed to TransportClient.getInstance each time a run method opens a client.
	 */
	private Context mContext;
	/**
	 * Receives every reply this class produces, both successes and errors; responses are never
	 * posted to this scheduler itself.
	 */
	Handler mHandler;

	/**
	 * Private so that instances come only from getInstance; the looper is passed up to
	 * TaskScheduler, and messages delivered to this scheduler arrive in handleMessage.
	 */
	private YandexDiskService(Context context, Handler handler, Looper looper) {
		super(looper);
		mContext = context;
		mHandler = handler;
		setState(7);
	}

	/**
	 * Tests the exception type in the order written and keeps the first match, so a subclass
	 * listed after one of its supertypes would take the supertype's code. For example,
	 * WebdavFileNotFoundException gives PATH_NOT_FOUND and WebdavForbiddenException gives
	 * AUTHENTICATION_FAIL. A type matching no branch gives GENERAL_ERR, and the starting value is
	 * always replaced by one of the branches.
	 */
	private int toErrorCode(Exception e) {
		int errorCode = ErrMsg.INSUFFICIENT_STORAGE;
		if (e instanceof com.yandex.disk.client.exceptions.DuplicateFolderException)
			errorCode = ErrMsg.HAVE_SAME_NAME_FILE;
		else if ((e instanceof com.yandex.disk.client.exceptions.InsufficientStorageException)
				|| (e instanceof com.yandex.disk.client.exceptions.IntermediateFolderNotExistException))
			errorCode = ErrMsg.INSUFFICIENT_STORAGE;
		else if (e instanceof com.yandex.disk.client.exceptions.PreconditionFailedException)
			errorCode = ErrMsg.PATH_NOT_FOUND;
		else if (e instanceof com.yandex.disk.client.exceptions.RangeNotSatisfiableException)
			errorCode = ErrMsg.GENERAL_ERR;
		else if (e instanceof ServiceUnavailableWebdavException)
			errorCode = ErrMsg.SERVER_ERROR;
		else if (e instanceof SharingException)
			errorCode = ErrMsg.SERVER_ERROR;
		else if (e instanceof UnsupportedMediaTypeException)
			errorCode = ErrMsg.SERVER_ERROR;
		else if (e instanceof WebdavClientInitException)
			errorCode = ErrMsg.GENERAL_ERR;
		else if (e instanceof UnknownServerWebdavException)
			errorCode = ErrMsg.GENERAL_ERR;
		else if (e instanceof WebdavFileNotFoundException)
			errorCode = ErrMsg.PATH_NOT_FOUND;
		else if (e instanceof WebdavForbiddenException)
			errorCode = ErrMsg.AUTHENTICATION_FAIL;
		else if (e instanceof WebdavInvalidUserException)
			errorCode = ErrMsg.AUTHENTICATION_FAIL;
		else if (e instanceof IOException)
			errorCode = ErrMsg.IO_EXCEPTION;
		else if (e instanceof WebdavNotAuthorizedException)
			errorCode = ErrMsg.AUTHENTICATION_FAIL;
		else if (e instanceof WebdavUserNotInitialized)
			errorCode = ErrMsg.AUTHENTICATION_FAIL;
		else
			errorCode = ErrMsg.GENERAL_ERR;
		return errorCode;
	}

	/**
	 * Only the arguments of the first call are used; every later call returns that same instance,
	 * whatever context, handler or looper it passes.
	 */
	public static YandexDiskService getInstance(Context context, Handler handler, Looper looper) {
		if (mInstance == null) {
			mInstance = new YandexDiskService(context, handler, looper);
		}
		return mInstance;
	}

	/**
	 * Returns null when the token is absent, is not a String, is not valid JSON, or has no "token"
	 * member, and every caller treats null as an invalid token. For input such as {"token":"abc"}
	 * the result is "abc".
	 */
	private String parseToken(Object token) {
		String ret = null;
		if (token == null) {
			return null;
		}
		if (!(token instanceof String)) {
			return null;
		}

		JSONObject jObject = null;
		try {
			// The stored auth token is a JSON object string, and only its "token" member becomes
			// the result; the other members are read but not returned.
			jObject = new JSONObject((String) token);
			if (jObject.has("token")) {
				ret = (String) (jObject.get("token"));
			}
			if (jObject.has("token_type")) {
				String tokenType = (String) (jObject.get("token_type"));
			}
			if (jObject.has("expireDate")) {
				String expireDate = (String) (jObject.get("expireDate"));
			}
		} catch (JSONException e) {
			// Malformed JSON fails in the constructor before ret is set, so the method returns
			// null, the same outcome as a missing token.
			e.printStackTrace();
		}
		return ret;
	}

	final void runFolderList(MsgObj msgCpy, Messenger from) {
		// A null token stops the request right here with TOKEN_IS_INVALIDATE, before any client is
		// opened.
		String token = parseToken(msgCpy.getStorageObj().getAuthToken());
		if (null == token) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 4 ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		MsgObj.FileObj fileObj = msgCpy.getFileObj();
		// The listing needs a path, so a missing FileObj or full path is answered with BAD_REQUEST
		// and no network call is made.
		if ((null == fileObj) || (null == fileObj.getFullPath())) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
			return;
		}
		// The credentials carry only the parsed token; the client built from them serves this
		// single request and is released in the finally block.
		Credentials credentials = new Credentials("", token);
	    // Listing results reach the caller through this listener, which is handed to getList; this
	    // method posts a reply of its own only when the listing fails.
	    FolderListListener callback = new FolderListListener(this, msgCpy, from);
        TransportClient client = null;
        try {
            String path = fileObj.getFullPath();
            client = TransportClient.getInstance(mContext, credentials);
            client.getList(path, batchSize, callback);
        } catch (com.yandex.disk.client.exceptions.CancelledPropfindException e) {
            Log.d("YandexDiskService", "CancelledPropfindException: " + e.toString());
            int errorCode = toErrorCode(e);
            DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + errorCode + " ---------", true);
			// The failure reply is marked retryable and carries the page after the last one the
			// listener reports, so if the listener reports page 2 the reply asks for page 3.
			sendRetryError(msgCpy, from, MSG_CLOUD_RESPONE_FOLDER_LIST,
					errorCode, callback.getPageNumber()+1);
        } catch (WebdavException e) {
            Log.d("YandexDiskService", "WebdavException: " + e.toString());
            int errorCode = toErrorCode(e);
            DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + errorCode + " ---------", true);
            sendRetryError(msgCpy, from, MSG_CLOUD_RESPONE_FOLDER_LIST,
                    errorCode, callback.getPageNumber()+1);
        } catch (IOException e) {
            // Same retryable reply as the other catch blocks; a plain IOException maps to
            // IO_EXCEPTION through toErrorCode.
            Log.d("YandexDiskService", "IOException: " + e.toString());
            int errorCode = toErrorCode(e);
            DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + errorCode + " ---------", true);
            sendRetryError(msgCpy, from, MSG_CLOUD_RESPONE_FOLDER_LIST,
                    errorCode, callback.getPageNumber()+1);
        } finally {
            // This runs on every path, including when the first call threw and client is
            // still null.
            TransportClient.shutdown(client);
        }
	}

	/**
	 * Changes the given MsgObj itself, setting ERROR and the code, then posts it to mHandler under
	 * the response code what with replyTo set to the requester. Because the request object is
	 * changed in place, any earlier result fields on it are overwritten.
	 */
	final void sendError(MsgObj msgObj, Messenger sendTo, int what, int errorCode) {
		msgObj.setResultCode(ResultCode.ERROR);
		msgObj.setErrorCode(errorCode);
		Message response = Message.obtain(null, what, msgObj);
		response.replyTo = sendTo;
		mHandler.sendMessage(response);
	}
	
    /**
     * Like sendError, but it also writes the page number and sets the retry flag before posting,
     * so the reply says which page to request again.
     */
    private void sendRetryError(MsgObj msgObj, Messenger sendTo, int what, int errorCode, int pageNumber) {
        msgObj.setResultCode(ResultCode.ERROR);
        msgObj.setErrorCode(errorCode);
        msgObj.setPageNum(pageNumber);
        msgObj.setRetry(true);
        Message response = Message.obtain(null, what, msgObj);
        response.replyTo = sendTo;
        mHandler.sendMessage(response);
    }

	/**
	 * A single FileObj on the message wins over the fileObjs array; the array is read only when no
	 * single FileObj is set.
	 */
	private void fetchThumbnails(Object msg, Messenger from) {

		MsgObj msgObj = (MsgObj) msg;
		MsgObj.FileObj fileObj = msgObj.getFileObj();
		MsgObj.FileObj[] fileObjs = null;
		if (fileObj != null) {
			fileObjs = new MsgObj.FileObj[1];
			fileObjs[0] = fileObj;
		} else {
			fileObjs = msgObj.getFileObjs();
		}

		// A request with no file at all is answered with BAD_REQUEST and schedules no task.
		if ((null == fileObjs) || (0 == fileObjs.length)) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
			return;
		}

		// One file is scheduled as one secondary task that reuses the original MsgObj.
		if (1 == fileObjs.length) {
			submitSecondaryTask(new GetFileThumbnailTask(this, msgObj, from));
		} else {
			// Several files become one task each, submitted together. Each task gets a new MsgObj
			// holding the storage object, argument, message id, request tag and just one file, so
			// every thumbnail comes back as its own reply. Reading getFileObjs() here matches
			// fileObjs, because this branch runs only when no single FileObj was set.
			ArrayList<CloudTask> fileThumbnailTasks = new ArrayList<CloudTask>();
			for (int index = 0; index < fileObjs.length; index++) {
				MsgObj msgObject = new MsgObj(msgObj.getStorageObj());
				msgObject.setArgument(msgObj.getArgument());
				msgObject.setFileObj(msgObj.getFileObjs()[index]);
				msgObject.setMsgId(msgObj.getMsgId());
				msgObject.setRequestTag(msgObj.getRequestTag());
				GetFileThumbnailTask task = new GetFileThumbnailTask(this, msgObject, from);
				fileThumbnailTasks.add(task);
			}
			submitSecondaryTasks(fileThumbnailTasks);
		}
	}

	/**
	 * Looks up the info for one path. The info goes back through FileInfoListener, and this method
	 * replies directly only on failure, with a plain error rather than the retryable one
	 * runFolderList sends.
	 */
	final void runFileInfo(MsgObj msgCpy, Messenger from) {
		String token = parseToken(msgCpy.getStorageObj().getAuthToken());
		if (null == token) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 4 ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		MsgObj.FileObj fileObj = msgCpy.getFileObj();
		if ((null == fileObj) || (null == fileObj.getFullPath())) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
			return;
		}

		Credentials credentials = new Credentials("", token);
	    // The listener, not this method, is what produces the success reply.
	    FileInfoListener callback = new FileInfoListener(this, msgCpy, from);
        TransportClient client = null;
        try {
            String path = fileObj.getFullPath();
            client = TransportClient.getInstance(mContext, credentials);
            client.getFileInfo(path, callback);
        } catch (com.yandex.disk.client.exceptions.CancelledPropfindException e) {
            Log.d("YandexDiskService", "CancelledPropfindException: " + e.toString());
            int errorCode = toErrorCode(e);
            DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + errorCode + " ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_INFO,
					errorCode);
        } catch (WebdavException e) {
            Log.d("YandexDiskService", "WebdavException: " + e.toString());
            int errorCode = toErrorCode(e);
            DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + errorCode + " ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_INFO,
					errorCode);
        } catch (IOException e) {
            Log.d("YandexDiskService", "IOException: " + e.toString());
            int errorCode = toErrorCode(e);
            DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + errorCode + " ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_INFO,
					errorCode);
        } finally {
            TransportClient.shutdown(client);
        }
	}

	/**
	 * Unlike the thumbnail path, this reads only the fileObjs array, and a lone FileObj set on the
	 * message is ignored.
	 */
	private void runFileUri(Object msg, Messenger from) {
		MsgObj msgObj = (MsgObj) msg;
		MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();

		if ((null == fileObjs) || (0 == fileObjs.length)) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
			return;
		}

		// One file reuses the request as a single tertiary task.
		if (1 == fileObjs.length) {
			submitTertiaryTask(new GetFileUriTask(this, msgObj, from));
		} else {
			// Each file gets its own MsgObj holding a one-element array and is submitted on its
			// own, so the results come back per file.
			for (int index = 0; index < fileObjs.length; index++) {
				MsgObj msgObject = new MsgObj(msgObj.getStorageObj());
				msgObject.setArgument(msgObj.getArgument());
				msgObject.setFileObjs(new MsgObj.FileObj[] { msgObj.getFileObjs()[index] });
				msgObject.setMsgId(msgObj.getMsgId());
				msgObject.setRequestTag(msgObj.getRequestTag());
				submitTertiaryTask(new GetFileUriTask(this, msgObject, from));
			}
		}
	}

	/**
	 * Sends one reply per valid file, each carrying its own thumbnail or error, and never a single
	 * combined reply. As in fetchThumbnails, a single FileObj takes precedence over the fileObjs
	 * array.
	 */
	final void runThumbnails(MsgObj msgCpy, Messenger from) {
		String token = parseToken(msgCpy.getStorageObj().getAuthToken());
		int mode = -1;
		if (null == token) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 4 ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		MsgObj.FileObj fileObj = msgCpy.getFileObj();
		MsgObj.FileObj[] fileObjs = null;
		if (fileObj != null) {
			fileObjs = new MsgObj.FileObj[1];
			fileObjs[0] = fileObj;
		} else {
			fileObjs = msgCpy.getFileObjs();
		}

		// Only a null array is refused here; an empty array runs the loop zero times and sends no
		// reply.
		if ((null == fileObjs)) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
			return;
		}
		// Thumbnails are 90 by 90 unless the argument asks for another size.
		int target_width = 90;
		int target_high = 90;

		// requested size has the form "<width>x<height>"
		String size = msgCpy.getArgument();

		if (null != size) {
			// The digits before the "x" become the width and the digits after it the height, so
			// "120x80" gives width 120 and height 80.
			int xPosition = size.indexOf("x");
			target_width = Integer.valueOf(size.substring(0, xPosition));
			target_high = Integer.valueOf(size.substring(xPosition + 1, size.length()));
		}
		Credentials credentials = new Credentials("", token);

		TransportClient client = null;
		// Each file opens and shuts down its own client, so one failing file does not stop the
		// rest.
		for (int index = 0; index < fileObjs.length; index++) {
			// A missing entry or path posts a BAD_REQUEST on msgCpy and moves on to the next file;
			// no thumbnail reply is built for that entry.
			if ((null == fileObjs[index]) || (null == fileObjs[index].getFullPath())) {
				DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
				DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
				sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
				continue;
			}
			MsgObj msg = null;
			// The thumbnail is set on the object returned by FileObj.copyOf, and that object is
			// what the reply carries, so fileObjs[index] is left as it was.
			MsgObj.FileObj fileObjCpy = MsgObj.FileObj.copyOf(fileObjs[index]);
			int errorCode = 0;
			// each file counts as failed until its thumbnail is decoded
			mode = -1;
			try {

				client = TransportClient.getInstance(mContext, credentials);
				// The preview path is built from the file's full path and the target size, and
				// downloadPreview then fetches the bytes from that path.
				String path = TransportClient.getPreviewPath(fileObjCpy.getFullPath(), target_width,
						target_high);
				Log.d("YandexDiskService", "path: " + path);
				byte[] bytes = client.downloadPreview(path);
				// BitmapFactory returns null for bytes it cannot decode; that case keeps mode at
				// -1 and reports GENERAL_ERR even though no exception was thrown.
				Bitmap thumbnail = BitmapFactory
						.decodeStream(new ByteArrayInputStream(bytes));
				fileObjCpy.setThumbnail(thumbnail);
				if (thumbnail != null)
					mode = 1;
				else
					errorCode = ErrMsg.GENERAL_ERR;
			} catch (IOException e) {
				Log.d("YandexDiskService", "IOException: " + e.toString());
				errorCode = toErrorCode(e);
			} catch (WebdavException e) {
				Log.d("YandexDiskService", "WebdavException: " + e.toString());
				errorCode = toErrorCode(e);
			} finally {
				// Runs whether the download succeeded, failed with a caught exception, or threw
				// something else. The reply is a fresh MsgObj that copies the request's storage
				// object, id, argument and tag, and that carries this file's result and error
				// code.
				Message response = null;
				msg = new MsgObj(msgCpy.getStorageObj());
				msg.setFileObj(fileObjCpy);
				msg.setMsgId(msgCpy.getMsgId());
				msg.setArgument(msgCpy.getArgument());
				msg.setRequestTag(msgCpy.getRequestTag());
				msg.setResultCode(mode);
				msg.setErrorCode(errorCode);
				response = Message.obtain(null,
						MSG_CLOUD_RESPONE_FILE_THUMBNAIL, msg);
				response.replyTo = from;
				DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
				DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msg.getErrorCode() + " ---------", true);

				mHandler.sendMessage(response);
				// Releases this file's client before the next iteration opens a new one.
				TransportClient.shutdown(client);
			}
		}
	}

	/**
	 * Moves or copies each selected file into destFolder, posting a progress reply after every
	 * file and a final reply at the end. The argument chooses the operation, the single FileObj is
	 * the destination folder, and fileObjs lists the sources.
	 */
	final void runCopyFiles(MsgObj msgObj, Messenger from) {

		String token = parseToken(msgObj.getStorageObj().getAuthToken());
		if (null == token) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 4 ---------", true);

			sendError(msgObj, from, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		MsgObj.FileObj destFolder = msgObj.getFileObj();
		MsgObj.FileObj[] selectFiles = msgObj.getFileObjs();
		String copyMode = msgObj.getArgument();

		// All four inputs are required: the mode, the destination, and at least one source file.
		if ((null == copyMode) || (null == destFolder)
				|| (null == selectFiles) || (0 == selectFiles.length)) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
			return;
		}

		String desc = destFolder.getFullPath();

		Credentials credentials = new Credentials("", token);
		TransportClient client = null;
		int mode = -1;
		int errorCode = 0;

		try {
			client = TransportClient.getInstance(mContext, credentials);
			String dest = "";

			// Files are handled in order with one client. If a call throws, the loop stops; files
			// already moved or copied stay where they are, and only the final reply reports the
			// error.
			for (int index = 0; index < selectFiles.length; index++) {
				String source = selectFiles[index].getFullPath();
				// The destination is the folder path, a "/" unless it already ends with one, and the
				// name, so "/Photos" and "a.jpg" give "/Photos/a.jpg", and "/" and "a.jpg" "/a.jpg".
				dest = (desc.endsWith("/") ? desc : desc + "/") + selectFiles[index].getFileName();

				// "1" moves the file, anything else copies it
				if (copyMode.equals("1")) {
					client.move(source, dest);
				} else {
					client.copy(source, dest);
				}

				// Progress goes out in a new MsgObj, so msgObj itself stays free for the final
				// result.
				MsgObj msg = new MsgObj(msgObj.getStorageObj());
				msg.setArgument(msgObj.getArgument());
				msg.setFileObjs(msgObj.getFileObjs());
				msg.setFileObj(msgObj.getFileObj());
				msg.setMsgId(msgObj.getMsgId());
				msg.setResultCode(ResultCode.UPDATE_COPY_PROGRESS);
				// The progress counts files done against the total, so three files report 1 of 3,
				// 2 of 3 and 3 of 3.
				msg.setProgress(index + 1, selectFiles.length);

				Message response = Message.obtain(null,
						MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msg);

				response.replyTo = from;
				DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
				DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msg.getErrorCode() + " ---------", true);
				DebugLog.logVerboseIf("YandexDiskService", "---------\tupdate copy progress ---------", true);
				DebugLog.logVerboseIf("YandexDiskService", "---------\tcopy size: " + msg.getCopySize() + " total size: "
						+ msg.getTotalSize() + " ---------", true);
				mHandler.sendMessage(response);
			}
			// Reached only when every file succeeded; any exception leaves mode at -1.
			mode = 1;
		} catch (IOException e) {
			Log.d("YandexDiskService", "IOException:" + e.toString());
			errorCode = toErrorCode(e);
		} catch (WebdavException e) {
			Log.d("YandexDiskService", "WebdavException:" + e.toString());
			errorCode = toErrorCode(e);
		} finally {
			// The client is shut down before the final reply is posted, and that reply goes out on
			// the original msgObj on every path, including after an error.
			TransportClient.shutdown(client);
			msgObj.setResultCode(mode);
			msgObj.setErrorCode(errorCode);
			Message response = Message.obtain(null,
					MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msgObj);

			response.replyTo = from;
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
			mHandler.sendMessage(response);
		}

	}

	/**
	 * Creates a single folder at the full path of fileObjs[0]; any further entries in the array
	 * are ignored.
	 */
	final void runCreateFolder(MsgObj msgObj, Messenger from) {

		String token = parseToken(msgObj.getStorageObj().getAuthToken());
		if (null == token) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 4 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();

		// The first entry and its path must both be present; otherwise the reply is BAD_REQUEST
		// and no client is opened.
		if (null == fileObjs || (0 == fileObjs.length)
				|| (null == fileObjs[0]) || (null == fileObjs[0].getFullPath())) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.BAD_REQUEST);
			return;
		}

		Credentials credentials = new Credentials("", token);
		TransportClient client = null;
		int mode = -1;
		int errorCode = 0;

		String path = fileObjs[0].getFullPath();
		try {
			client = TransportClient.getInstance(mContext, credentials);

			client.makeFolder(path);
			// Set only after makeFolder returns, so the finally block reports success only for a
			// folder that was actually created.
			mode = 1;
		} catch (IOException e) {
			Log.d("YandexDiskService", "IOException:" + e.toString());
			errorCode = toErrorCode(e);
		} catch (WebdavException e) {
			Log.d("YandexDiskService", "WebdavException:" + e.toString());
			errorCode = toErrorCode(e);
		} finally {
			TransportClient.shutdown(client);
			// As in the other single-call operations, the reply is posted from finally, so exactly
			// one reply goes out whether the call succeeds or fails.
			msgObj.setErrorCode(errorCode);
			msgObj.setResultCode(mode);
			Message response = Message.obtain(null,
					MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);

			response.replyTo = from;
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
			mHandler.sendMessage(response);
		}
	}

	/**
	 * Deletes every listed path in order with one client and sends one reply for the whole batch.
	 * Each outcome returns from inside the try, so the finally block only shuts down the client.
	 */
	final void runDeleteFiles(MsgObj msgObj, Messenger from) {
		String token = parseToken(msgObj.getStorageObj().getAuthToken());

		int mode = -1;
		if (null == token) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 4 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();

		if ((null == fileObjs) || (0 == fileObjs.length)) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.BAD_REQUEST);
			return;
		}

		Credentials credentials = new Credentials("", token);
		TransportClient client = null;
		try {
			client = TransportClient.getInstance(mContext, credentials);

			for (int index = 0; index < fileObjs.length; index++) {
				// A bad entry found partway through ends the batch with BAD_REQUEST; paths deleted
				// before it are not restored.
				if ((null == fileObjs[index]) || (null == fileObjs[index].getFullPath())) {
					DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
					DebugLog.logVerboseIf("YandexDiskService",
							"---------\terrMsg: 5 ---------", true);
					sendError(msgObj, from,
							MSG_CLOUD_RESPONE_DELETE_FILES,
							ErrMsg.BAD_REQUEST);
					return;
				}
				// A delete that throws skips the rest of the list and goes to a catch block, which
				// reports the mapped error.
				client.delete(fileObjs[index].getFullPath());
			}
			// Success is reported only after every path has been deleted, with error code 0.
			mode = 1;
			msgObj.setResultCode(mode);
			msgObj.setErrorCode(0);
			Message response = Message.obtain(null,
					MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);

			response.replyTo = from;
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
			mHandler.sendMessage(response);
			return;
		} catch (IOException e) {
			// The catch blocks rebuild the reply on msgObj, since nothing has been posted on the
			// success path when the exception arrives.
			Log.d("YandexDiskService", "IOException:" + e.toString());
			int errorCode = toErrorCode(e);
			mode = -1;
			msgObj.setResultCode(mode);
			msgObj.setErrorCode(errorCode);
			Message response = Message.obtain(null,
					MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);

			response.replyTo = from;
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
			mHandler.sendMessage(response);
			return;
		} catch (WebdavException e) {
			Log.d("YandexDiskService", "WebdavException:" + e.toString());
			int errorCode = toErrorCode(e);
			mode = -1;
			msgObj.setResultCode(mode);
			msgObj.setErrorCode(errorCode);
			Message response = Message.obtain(null,
					MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);

			response.replyTo = from;
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
			mHandler.sendMessage(response);
			return;
		} finally {
			// Runs after each of the returns above, so the client is released whether the batch
			// succeeded, failed or was refused.
			TransportClient.shutdown(client);
		}
	}

	/**
	 * Renames by moving the file within its parent folder. The file to rename is the single
	 * FileObj, and the new name comes from fileObjs[0].
	 */
	final void runRenameFile(MsgObj msgObj, Messenger from) {

		String token = parseToken(msgObj.getStorageObj().getAuthToken());
		if (null == token) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 4 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		MsgObj.FileObj fileObj = msgObj.getFileObj();
		MsgObj.FileObj[] fileObjs = msgObj.getFileObjs();

		// Both the current file and the entry holding the new name must be present; their paths
		// are not checked here.
		if ((null == fileObj) || (null == fileObjs) || (0 == fileObjs.length)
				|| (null == fileObjs[0])) {
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 5 ---------", true);
			sendError(msgObj, from, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.BAD_REQUEST);
			return;
		}

		String src = fileObj.getFullPath();
		// The new name is joined directly to the parent path with no separator added, so the
		// parent path must end in "/": "/Docs/" and "b.txt" give "/Docs/b.txt".
		String dst = fileObj.getParentPath() + fileObjs[0].getFileName();

		Credentials credentials = new Credentials("", token);
		TransportClient client = null;
		int mode = -1;
		int errorCode = 0;

		try {
			client = TransportClient.getInstance(mContext, credentials);

			// The rename is done as a move from the old full path to the new one.
			client.move(src, dst);
			mode = 1;
		} catch (IOException e) {
			Log.d("YandexDiskService", "IOException:" + e.toString());
			errorCode = toErrorCode(e);
		} catch (WebdavException e) {
			Log.d("YandexDiskService", "WebdavException:" + e.toString());
			errorCode = toErrorCode(e);
		}

		finally {
			TransportClient.shutdown(client);
			msgObj.setResultCode(mode);
			msgObj.setErrorCode(errorCode);

			Message response = Message.obtain(null,
					MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
			response.replyTo = from;
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
			mHandler.sendMessage(response);
		}
	}

	/**
	 * Search is answered with FUNCTION_NOT_SUPPORT straight away, and no token is checked and no
	 * client is opened.
	 */
	final void rejectSearchFiles(MsgObj msgCpy, Messenger from) {
		DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
		DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 1 ---------", true);
		sendError(msgCpy, from, MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.FUNCTION_NOT_SUPPORT);
	}

	/**
	 * Media search is refused in the same way as file search, with no network call.
	 */
	final void rejectSearchAllMedia(MsgObj msgCpy, Messenger from) {
		DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
		DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 1 ---------", true);
		sendError(msgCpy, from,
				MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES,
				ErrMsg.FUNCTION_NOT_SUPPORT);
	}

	/**
	 * Reads the account quota and writes it into the storage object: the total is available space
	 * plus used space, and the used part is stored as is. A null token skips the try and falls
	 * through to the TOKEN_IS_INVALIDATE reply at the end.
	 */
	final void runStorageUsage(MsgObj msgObj, Messenger from) {
		String token = parseToken(msgObj.getStorageObj().getAuthToken());
		if (null != token) {
			long storageSize = 0L;
			long usageSize = 0L;
			int mode = -1;
			int errorCode = 0;
			Credentials credentials = new Credentials("", token);
			TransportClient client = null;
			try {
				client = TransportClient.getInstance(mContext, credentials);

				JSONObject jObject = client.getQuota();
				// A missing key leaves that figure at 0, so a quota with only "used" reports a
				// total equal to the used amount.
				if (jObject.has("available"))
					storageSize = jObject.optLong("available");
				if (jObject.has("used"))
					usageSize = jObject.optLong("used");
				// For example, available 8000 and used 2000 store a total of 10000 and a used
				// amount of 2000.
				msgObj.getStorageObj().setTotalQuota(storageSize + usageSize);
				msgObj.getStorageObj().setUsedQuota(usageSize);
				mode = 1;
			} catch (IOException e) {
				Log.d("YandexDiskService", "IOException:" + e.toString());
				errorCode = toErrorCode(e);
			} catch (WebdavException e) {
				Log.d("YandexDiskService", "WebdavException:" + e.toString());
				errorCode = toErrorCode(e);
			} finally {
				TransportClient.shutdown(client);

				// Like the other single-call operations, exactly one reply is posted from here on
				// both success and failure.
				msgObj.setResultCode(mode);
				msgObj.setErrorCode(errorCode);
				Message response = Message.obtain(null,
						MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj);
				response.replyTo = from;
				DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
				DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
				mHandler.sendMessage(response);
			}
			// This return keeps the token-error reply below from also being sent after a handled
			// request.
			return;
		}

		// Reached only when parseToken returned null.
		DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
		DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 4 ---------", true);
		sendError(msgObj, from, MSG_CLOUD_RESPONE_STORAGE_USAGE, ErrMsg.TOKEN_IS_INVALIDATE);
	}

	/**
	 * Replies FUNCTION_NOT_SUPPORT for a file URI request without contacting the service.
	 */
	final void rejectFileUri(MsgObj msgCpy, Messenger from) {
		DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_CLOUD_RESPONE_FILE_URI", true);
		DebugLog.logVerboseIf("YandexDiskService", "---------\terrMsg: 1 ---------", true);
		sendError(msgCpy, from, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.FUNCTION_NOT_SUPPORT);
	}

	/**
	 * Dispatches each request code to the scheduler. Most requests become a single task on the
	 * primary queue; thumbnails and file URIs are split per file first. Each task is given the
	 * MsgObj and the requester's Messenger so that the reply can be addressed back to it.
	 */
	@Override
	@SuppressLint("NewApi")
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case MSG_REQUEST_FOLDER_LIST:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_FOLDER_LIST", true);
			submitPrimaryTask(new FolderListTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;

		case MSG_REQUEST_FILE_INFO:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_FILE_INFO", true);
			submitPrimaryTask(new GetFileInfoTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;

		// Thumbnail requests are split before scheduling because one request may name many files,
		// and each file is fetched as its own secondary task.
		case MSG_REQUEST_FILE_THUMBNAIL:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_FILE_THUMBNAIL", true);
			fetchThumbnails(msg.obj, msg.replyTo);
			break;

		case MSG_REQUEST_COPY_FILE_UPDATE_REMOTE:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
			submitPrimaryTask(new CopyUpdateTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;

		case MSG_REQUEST_CREATE_FOLDER:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_CREATE_FOLDER", true);
			submitPrimaryTask(new CreateFolderTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;

		case MSG_REQUEST_DELETE_FILES:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_DELETE_FILES", true);
			submitPrimaryTask(new DeleteFilesTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;

		case MSG_REQUEST_RENAME_FILE:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_RENAME_FILE", true);
			submitPrimaryTask(new RenameFileTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;

		case MSG_REQUEST_STORAGE_USAGE:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_STORAGE_USAGE", true);
			submitPrimaryTask(new GetStorageUsageTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;

		case MSG_REQUEST_SEARCH_FILES:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_SEARCH_FILES", true);
			// Search requests are queued like the others even though the search handlers defined
			// above only reply FUNCTION_NOT_SUPPORT.
			submitPrimaryTask(new SearchFileTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
			submitPrimaryTask(new SearchAllMediaFileTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_FILE_URI:
			DebugLog.logVerboseIf("YandexDiskService", "YandexDiskService : MSG_REQUEST_FILE_URI", true);
			// File URI requests skip the primary queue and go to runFileUri, which splits them
			// into tertiary tasks.
			runFileUri(msg.obj, msg.replyTo);
			break;

		default:
			// Any request code not handled here is passed to TaskScheduler.
			super.handleMessage(msg);
			break;
		}

	}
}
