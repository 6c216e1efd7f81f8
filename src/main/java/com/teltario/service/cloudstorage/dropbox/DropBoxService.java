/*
 * Serves cloud-storage requests against a Dropbox account. handleMessage turns each incoming
 * request code into a task queued on the scheduler, and the package-level worker methods each
 * carry out one request with the Dropbox client and post the answer. Every worker first turns the
 * stored auth token into an access key and secret with parseCredentials, which also sets the
 * static app key and secret, and then builds a fresh session and API object for that call. Replies
 * are MsgObj payloads wrapped in Message objects that carry the requester's Messenger as replyTo,
 * and they are posted to the handler given when the single instance was first created. Listings
 * and searches longer than pageSize go out as several numbered pages, the last one flagged as the
 * end page, and failures carry result -1 with an error code taken from mapErrorCode or from the
 * exception type.
 */
package com.teltario.service.cloudstorage.dropbox;

import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE;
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
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_IS_TOKEN_INVALIDATE;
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
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.StringRes;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.MediaType;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;
import com.dropbox.client2.session.TokenPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the context used for string resources and size formatting, and the handler that every
 * reply is posted to; both are fixed by the first getInstance call.
 */
public class DropBoxService extends TaskScheduler {

	/**
	 * Set by the first getInstance call and never cleared, so later calls get this same object
	 * back whatever arguments they pass.
	 */
	private static DropBoxService instance = null;
	private Context context;
	private Handler handler;

	/**
	 * Read by each worker right after parseCredentials, which overwrites it according to the
	 * token's form; each session built below follows such an overwrite, so this starting value
	 * does not reach a session.
	 */
	public static String appKey = "YOUR_DROPBOX_APP_KEY";

	/**
	 * Paired with appKey and overwritten together with it in parseCredentials.
	 */
	public static String appSecret = "YOUR_DROPBOX_APP_SECRET";

	/**
	 * Whole-account access rather than the app-folder type, used for every session built below.
	 */
	public static final AccessType accessType = AccessType.DROPBOX;

	/**
	 * Largest number of entries in one page of a folder list or search reply; for example 1200
	 * entries go out as pages of 500, 500 and 200.
	 */
	private final int pageSize = 500;
	/**
	 * Added to the current time to give the expire time stamped on each media link in
	 * fetchFileUrl; a link fetched at time T gets T + 12600000.
	 */
	private final long urlExpiryMillis = 12600000L;

	/**
	 * Private so that instances come only from getInstance; the looper goes to the scheduler
	 * superclass and the handler is kept for posting every reply.
	 */
	private DropBoxService(Context context, Handler handler, Looper looper) {
		super(looper);
		this.handler = handler;
		this.context = context;
		setState(3);
	}

	/**
	 * Creates the instance on first use. Calls after the first ignore their arguments, so a
	 * context, handler or looper passed later has no effect and replies keep going to the first
	 * handler.
	 */
	public static DropBoxService getInstance(Context context, Handler handler,
			Looper looper) {

		if (instance == null) {
			instance = new DropBoxService(context, handler, looper);
		}

		return instance;

	}

	/**
	 * Handle messages
	 */
	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {

		// Dispatches by request code. Most requests become one task on the primary queue, built
		// from this service, the request payload and the requester's Messenger; URI and thumbnail
		// requests go through fileUri and requestThumbnail, which may split a multi-file request
		// into one task per file. Codes not listed fall through to the superclass. The payload is
		// cast to MsgObj without a check, so a payload of another type throws ClassCastException
		// here.
		switch (msg.what) {
		case MSG_REQUEST_FILE_INFO:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_FILE_INFO", true);
			submitPrimaryTask(new GetFileInfoAsyncTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_FOLDER_LIST:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_FOLDER_LIST", true);
			submitPrimaryTask(new GetFolderAsyncTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_FILE_URI:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_FILE_URI", true);
			// Passed on as Object; fileUri does its own cast and validation before anything is
			// queued.
			fileUri(msg.obj, msg.replyTo);
			break;
		case MSG_REQUEST_FILE_THUMBNAIL:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_FILE_THUMBNAIL", true);
			// Thumbnails are validated and possibly split per file before being queued on the
			// secondary queue.
			requestThumbnail(msg.obj, msg.replyTo);
			break;
		case MSG_REQUEST_STORAGE_USAGE:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_STORAGE_USAGE", true);
			submitPrimaryTask(new GetStorageUsageAsyncTask(this,
					(MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_COPY_FILE_UPDATE_REMOTE:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE",
					true);
			submitPrimaryTask(new CopyUpdateAsyncTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_CREATE_FOLDER:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_CREATE_FOLDER", true);
			submitPrimaryTask(new CreateFolderAsyncTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_DELETE_FILES:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_DELETE_FILES", true);
			submitPrimaryTask(new DeleteFilesAsyncTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_RENAME_FILE:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_RENAME_FILE", true);
			submitPrimaryTask(new RenameFileAsyncTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_SEARCH_FILES:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_SEARCH_FILES", true);
			submitPrimaryTask(new SearchFileAsyncTask(this, (MsgObj) msg.obj,
					msg.replyTo));
			break;
		case MSG_REQUEST_IS_TOKEN_INVALIDATE:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
			submitPrimaryTask(new GetIsTokenInvalidateAsyncTask(this,
					(MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
			submitPrimaryTask(new SearchAllMediaFileAsyncTask(this,
					(MsgObj) msg.obj, msg.replyTo));
			break;
		// Request codes this service does not know are left to the scheduler's own handling.
		default:
			super.handleMessage(msg);
		}
	}

	/**
	 * Lists the direct children of the folder given in the request's file object and sends them in
	 * pages of pageSize. An unreadable token, a missing folder or a missing path ends in a single
	 * error reply. On success it returns from inside the try, so the closing reply at the bottom
	 * goes out only for an empty folder or after an exception.
	 */
	void listFolder(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		// A null result means no token or unreadable JSON; the reply carries result ERROR and
		// TOKEN_IS_INVALIDATE before any network call is made.
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}


		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		// appKey and appSecret are read after parseCredentials has set them for this token's form,
		// so the session pairs the matching app credentials with the access key and secret.
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);
		
		// Get Folder Path
		int status = -1;
		// The folder must be sent as the single file object; the file array is not consulted for a
		// listing.
		FileObj folder = msg.getFileObj();
		if (folder == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
			return;
		}
		String folderPath = folder.getFullPath();
		if (folderPath == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
			return;
		}
		int pageNum = 0;
		try {
			// list is true so the returned entry's contents field holds the children; no hash or
			// revision is passed, so the server is asked for the current listing.
			DropboxAPI.Entry ents = mApi.metadata(folderPath, 0, null, true, null);
			List<DropboxAPI.Entry> list = ents.contents;
			// Success is recorded before paging, so an empty folder reaches the closing reply with
			// result 1 and page number 1, and an exception thrown while building a page also
			// reaches it with result 1 and the error code set.
			status = 1;
			if (list != null && list.size() > 0) {
				DebugLog.logVerbose("DropBoxService", "total size: "
						+ list.size());
				// offset grows by pageSize each round; with 1200 children the rounds at offsets 0,
				// 500 and 1000 build pages of 500, 500 and 200, and only the third is marked as
				// the end page.
				for (int offset = 0;; offset += pageSize) {
					DebugLog.logVerbose("DropBoxService", "offset: " + offset);
					// Each page is a new MsgObj sharing the request's storage object, folder and
					// request id, so the receiver can match pages to the request it made.
					MsgObj page = new MsgObj(msg.getStorageObj());
					page.setFileObj(msg.getFileObj());
					page.setRequestId(msg.getRequestId());
					int size = pageSize;
					// The last page takes whatever is left: at offset 1000 of 1200 the size
					// becomes 200. When the count is an exact multiple, for example 1000, the
					// second round still gets size 500 and is itself the end page, so no empty
					// page is sent.
					if ((list.size() - offset) <= pageSize) {
						size = list.size() - offset;
					}
					DebugLog.logVerbose("DropBoxService", "page size: " + size);
					FileObj fobjs[] = new FileObj[size];
					for (int i = 0; i < size; i++) {
						DropboxAPI.Entry entry = list.get(i + offset);
						// Dates stay 0 when the entry lacks them; the client modification time is
						// read only for files and stored as the capture date.
						long modifyDate = 0;
						long captureDate = 0;
						boolean dir = entry.isDir;
						if (entry.modified != null) {
							modifyDate = RESTUtility.parseDate(entry.modified)
									.getTime();
						}
						if (!dir && entry.clientMtime != null) {
							captureDate = RESTUtility.parseDate(
									entry.clientMtime).getTime();
						}
						// Folders get the permission string DWR and files -WR. The file id is set
						// to the full path and the parent id to the parent path, so ids in these
						// replies are paths.
						fobjs[i] = new FileObj(entry.fileName(), entry.parentPath(), dir,
								entry.bytes, modifyDate, dir ? "DWR" : "-WR", false);
						fobjs[i].setETag(entry.rev);
						fobjs[i].setCaptureDate(captureDate);
						fobjs[i].setParentId(entry.parentPath());
						fobjs[i].setFileId(fobjs[i].getFullPath());
						fobjs[i].setMimeType(entry.mimeType);
					}
					pageNum++;
					page.setPageNum(pageNum);
					// True when no entries remain beyond this page, which is the same test that
					// ends the loop below.
					page.setEndPage(!((list.size() - (offset + pageSize)) > 0));
					page.setFileObjs(fobjs);
					page.setResultCode(ResultCode.SUCCESS);
					// replyTo travels on the message; it is the handler given at creation, not the
					// Messenger, that this code posts to.
					Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FOLDER_LIST, page);
					message.replyTo = replyTo;

					DebugLog.logVerboseIf("DropBoxService",
							"DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST",
							true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\terrMsg: " + page.getErrorCode()
									+ " ---------", true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\tpage Number: " + page.getPageNum()
									+ " ---------", true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\tis end page: " + page.isEndPage()
									+ " ---------", true);

					handler.sendMessage(message);
					if (!((list.size() - (offset + pageSize)) > 0))
						break;
				}
				// Returning here skips the closing reply below; the end flag on the last page is
				// what tells the receiver the listing is complete.
				return;
			}
		} catch (DropboxServerException e) {
			e.printStackTrace();
			msg.setErrorCode(mapErrorCode(e.error));

		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} catch (Exception e) {
			DebugLog.logVerbose("DropBoxService", "Exception: " + e.toString());
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		}

		// The closing reply reuses the request payload, numbered one past the pages already sent
		// and flagged as the end, so a receiver collecting pages sees the listing close even after
		// partial output.
		msg.setResultCode(status);
		msg.setPageNum(pageNum + 1);
		msg.setEndPage(true);
		Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FOLDER_LIST, msg);
		message.replyTo = replyTo;

		DebugLog.logVerboseIf("DropBoxService",
				"DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
		DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: " + msg.getErrorCode()
				+ " ---------", true);
		DebugLog.logVerboseIf("DropBoxService", "---------\tpage Number: "
				+ msg.getPageNum() + " ---------", true);
		DebugLog.logVerboseIf("DropBoxService", "---------\tis end page: "
				+ msg.isEndPage() + " ---------", true);

		handler.sendMessage(message);

	}

	/**
	 * Turns the given payload into an error reply in place: result ERROR, the given error code,
	 * posted under the given reply code. The workers use it for each failure found before their
	 * network call starts.
	 */
	final void sendError(MsgObj msgObj, Messenger replyTo, int what, int errorCode) {
		msgObj.setResultCode(ResultCode.ERROR);
		msgObj.setErrorCode(errorCode);
		Message message = Message.obtain(null, what, msgObj);
		message.replyTo = replyTo;
		handler.sendMessage(message);
	}


	/**
	 * Validates a thumbnail request and queues it on the secondary queue. A single file object
	 * takes precedence over the array; with one target the request is queued as it is, and with
	 * several each file gets its own MsgObj carrying the same storage object, size argument,
	 * request id and extras, so each thumbnail comes back as a separate reply.
	 */
	private void requestThumbnail(Object o, Messenger replyTo) {

		MsgObj msg = (MsgObj) o;
		FileObj file = msg.getFileObj();
		FileObj[] remoteFiles = null;
		if (file != null) {
			remoteFiles = new FileObj[] { file };
		} else {
			remoteFiles = msg.getFileObjs();
		}

		if (remoteFiles == null || remoteFiles.length == 0) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
					ErrMsg.BAD_REQUEST);
			return;
		}

		// The else branch is reached only when the single file object is null and the array holds
		// two or more entries, which is why indexing getFileObjs inside it lines up with
		// remoteFiles.
		if (1 == remoteFiles.length) {
			submitSecondaryTask(new GetFileThumbnailAsyncTask(this, msg,
					replyTo));
		} else {
			List<CloudTask> taskList = new ArrayList<CloudTask>();
			for (int i = 0; i < remoteFiles.length; i++) {
				MsgObj newMsg = new MsgObj(msg.getStorageObj());
				newMsg.setArgument(msg.getArgument());
				newMsg.setFileObj(msg.getFileObjs()[i]);
				newMsg.setRequestId(msg.getRequestId());
				newMsg.setExtras(msg.getExtras());
				taskList.add(new GetFileThumbnailAsyncTask(this, newMsg, replyTo));
			}
			// All per-file tasks are handed to the scheduler in one call rather than one at a
			// time.
			submitSecondaryTasks(taskList);
		}
	}

	/**
	 * Reads the access token key and secret either from a JSON string or from
	 * a token pair object, and selects the matching app key and secret.
	 * 
	 * @param o JSON string or token pair
	 * @return key and secret, or null if they cannot be read
	 */
	private String[] parseCredentials(Object o) {

		String key;
		String secret;
		String token[] ;
		
		// A null token yields null, which each caller reports as TOKEN_IS_INVALIDATE.
		if (o == null) {
			token = null;
		} else if (o instanceof String) {
			try {
				// A string token is read as JSON holding the access key and secret under two fixed
				// names; a name that is absent leaves that part null instead of failing, so the
				// returned array can hold null entries.
				JSONObject jsonObj = new JSONObject((String) o);
				
				if (jsonObj.has("ASUS_DROPBOX_TOKEN_KEY"))
					key = (String) jsonObj.get("ASUS_DROPBOX_TOKEN_KEY");
				else
					key = null;

				if (jsonObj.has("ASUS_DROPBOX_TOKEN_SECRET"))
					secret = (String) jsonObj.get("ASUS_DROPBOX_TOKEN_SECRET");
				else
					secret = null;
				
				// For the JSON form the app key and secret come from string resources through the
				// stored context, overwriting the static fields that the caller reads next.
				appKey = context.getString(StringRes.dropbox_app_key);
				appSecret = context.getString(StringRes.dropbox_app_secret);
				
				token = new String[] { key, secret };
				
			} catch (JSONException e) {
				e.printStackTrace();
				DebugLog.logVerbose("DropBoxService", "key null");
				token = null;
			}
		} else {
			// Any other non-null object is cast to TokenPair, so an object of another type throws
			// ClassCastException to the caller; this form is paired with the alternative app key
			// and secret set here.
			TokenPair dbToken = (TokenPair) o;
			appKey = "YOUR_ALT_DROPBOX_APP_KEY";

			appSecret = "YOUR_ALT_DROPBOX_APP_SECRET";
			token = new String[] {dbToken.key,
					dbToken.secret };
		}
		return token;
	}

	/**
	 * Maps an HTTP status code returned by the server to this service's error code.
	 */
	private int mapErrorCode(int responseCode) {
		int errorCode;
		// 403 and 400 both count as a bad request, and 500, 502 and 503 as a server error; a
		// status not listed, for example 409 or 429, gives GENERAL_ERR.
		switch (responseCode) {
		case 507:
			errorCode = ErrMsg.INSUFFICIENT_STORAGE;
			break;
		case 401:
			errorCode = ErrMsg.AUTHENTICATION_FAIL;
			break;
		case 403:
		case 400:
			errorCode = ErrMsg.BAD_REQUEST;
			break;
		case 404:
			errorCode = ErrMsg.PATH_NOT_FOUND;
			break;
		case 405:
			errorCode = ErrMsg.METHOD_NOT_ALLOWED;
			break;
		case 406:
			errorCode = ErrMsg.NOT_ACCEPTABLE;
			break;
		case 415:
			errorCode = ErrMsg.UNSUPPORED_MEDIA;
			break;
		case 500:
		case 503:
		case 502:
			errorCode = ErrMsg.SERVER_ERROR;
			break;
		default:
			errorCode = ErrMsg.GENERAL_ERR;
			break;
		}
		return errorCode;
	}

	/**
	 * Fetches the metadata of one file or folder and replies with it as a FileObj that also names
	 * the parent folder. Validation failures send an error and return; once the network call
	 * starts, the finally block sends exactly one reply whatever happens.
	 */
	void fileInfo(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		// A new session and API client are made on every call; nothing is kept between requests.
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		// Get File Path
		FileObj file = msg.getFileObj();
		if (file == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
			return;
		}
		String FilePath = file.getFullPath();
		if (FilePath == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
			return;
		}

		int status = -1;
		try {
			// list is false so only the entry itself is fetched, without the children of a folder.
			DropboxAPI.Entry fileInfo = mApi.metadata(FilePath, 1, null, false, null);
			if (fileInfo != null) {
				status = 1;
			}
			if (status == 1) {
				boolean dir = fileInfo.isDir;
				long modifyDate = 0;
				long captureDate = 0;
				if (fileInfo.modified != null) {
					modifyDate = RESTUtility.parseDate(
							fileInfo.modified).getTime();
				}
				if (!dir && fileInfo.clientMtime != null) {
					captureDate = RESTUtility.parseDate(
							fileInfo.clientMtime).getTime();
				}
				FileObj fileObj = new FileObj(fileInfo.fileName(), fileInfo.parentPath(), dir,
						fileInfo.bytes, modifyDate, dir ? "DWR" : "-WR", false);
				fileObj.setETag(fileInfo.rev);
				fileObj.setCaptureDate(captureDate);
				String full_path = fileInfo.parentPath();
				fileObj.setParentId(full_path);
				fileObj.setFileId(fileObj.getFullPath());
				// The parent name is the last segment of the parent path. Parent paths here end in
				// a slash, so split with limit -1 keeps a trailing empty string: "/docs/photos/"
				// gives ["", "docs", "photos", ""] and the element before last is "photos". The
				// root is handled first because "/" splits to ["", ""], whose element before last
				// is empty.
				if(full_path!=null){
					if (full_path.equals("/")) {
						fileObj.setParentName("/");
					} else {
						String[] parent = full_path.split("/", -1);
						if (parent == null || parent.length == 0) {
							fileObj.setParentName(null);
						}else{
							fileObj.setParentName(parent[parent.length-2]);
						}
					}
				}
				// The request's file object is replaced by the one built from the server entry, so
				// the reply carries server values rather than what the caller sent.
				msg.setFileObj(fileObj);
			}
		} catch (DropboxServerException e) {
			e.printStackTrace();
			msg.setErrorCode( mapErrorCode(e.error));

		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} catch (Exception e) {
			DebugLog.logVerbose("DropBoxService", "Exception: " + e.toString());
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} finally {
			// status stays -1 when the call threw or returned null; any error code set in a catch
			// travels in the same payload.
			msg.setResultCode(status);
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, msg);
			message.replyTo = replyTo;

			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: " + msg.getErrorCode()
					+ " ---------", true);

			handler.sendMessage(message);
		}

	}

	/**
	 * Validates a media-link request and queues it on the tertiary queue. Unlike thumbnails it
	 * reads only the file array; with several files each one goes into its own one-element array
	 * in a fresh MsgObj with the storage object, argument and request id, and each task is
	 * submitted separately.
	 */
	private void fileUri(Object o, Messenger replyTo) {
		MsgObj msg = (MsgObj) o;
		FileObj[] files = msg.getFileObjs();
		if (files == null || files.length == 0) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
			return;
		}
		
		if (1 == files.length) {
			// A single-file request is queued with the original payload unchanged.
			submitTertiaryTask(new GetFileUriAsyncTask(this, msg, replyTo));
		} else {
			for (int i = 0; i < files.length; i++) {
				MsgObj newMsg = new MsgObj(msg.getStorageObj());
				newMsg.setArgument(msg.getArgument());
				newMsg.setFileObjs(new FileObj[] {msg.getFileObjs()[i]});
				newMsg.setRequestId(msg.getRequestId());
				submitTertiaryTask(new GetFileUriAsyncTask(this, newMsg, replyTo));
			}
		}
	}

	/**
	 * Downloads a JPEG thumbnail for each target file and replies once per file. The size comes
	 * from the argument string, and strings shorter than two characters or not matching a known
	 * name keep ICON_64x64. Each valid file gets its own reply payload with the storage object,
	 * argument, request id and extras, whether the download worked or not.
	 */
	final void fileThumbnail(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
					ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);

		DropboxAPI mApi = new DropboxAPI<>(authSession);

		DropboxAPI.ThumbSize size = DropboxAPI.ThumbSize.ICON_64x64;
		String sizeConvert = msg.getArgument();
		
		// If the size is not specified, the default is ICON_64x64.
		if (sizeConvert != null && sizeConvert.length() > 1) {
			
			// Matching is exact and case-sensitive, so for example "icon_128x128" falls back to
			// the default size.
			if (sizeConvert.equals("BESTFIT_1024x768"))
				size = DropboxAPI.ThumbSize.BESTFIT_1024x768;
			else if (sizeConvert.equals("BESTFIT_320x240"))
				size = DropboxAPI.ThumbSize.BESTFIT_320x240;
			else if (sizeConvert.equals("BESTFIT_480x320"))
				size = DropboxAPI.ThumbSize.BESTFIT_480x320;
			else if (sizeConvert.equals("BESTFIT_640x480"))
				size = DropboxAPI.ThumbSize.BESTFIT_640x480;
			else if (sizeConvert.equals("BESTFIT_960x640"))
				size = DropboxAPI.ThumbSize.BESTFIT_960x640;
			else if (sizeConvert.equals("ICON_128x128"))
				size = DropboxAPI.ThumbSize.ICON_128x128;
			else if (sizeConvert.equals("ICON_256x256"))
				size = DropboxAPI.ThumbSize.ICON_256x256;
			else if (sizeConvert.equals("ICON_32x32"))
				size = DropboxAPI.ThumbSize.ICON_32x32;
			else if (sizeConvert.equals("ICON_64x64"))
				size = DropboxAPI.ThumbSize.ICON_64x64;
			
		}

		FileObj file = msg.getFileObj();
		FileObj[] files = null;
		if (file != null) {
			files = new FileObj[] { file };
		} else {
			files = msg.getFileObjs();
		}

		if (files == null || files.length == 0) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
					ErrMsg.BAD_REQUEST);
			return;
		}

		// A bad entry does not stop the loop: it gets a BAD_REQUEST reply built on the request
		// payload with that entry set as its file object, and the next entry is tried.
		for (int i = 0, n = files.length; i < n; i++) {

			if (files[i] == null || files[i].getFullPath() == null) {
				DebugLog.logVerboseIf("DropBoxService",
						"DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL",
						true);
				DebugLog.logVerboseIf("DropBoxService",
						"---------\terrMsg: 5 ---------", true);
				msg.setFileObj(files[i]);
				sendError(msg, replyTo,
						MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
				continue;
			}
			// The reply carries the object returned by FileObj.copyOf, with its id and parent id
			// set to its full and parent paths and, on success, the decoded thumbnail.
			FileObj fileObj = FileObj.copyOf(files[i]);
			fileObj.setFileId(fileObj.getFullPath());
			fileObj.setParentId(fileObj.getParentPath());

			String FilePath = fileObj.getFullPath();
	
			int status = -1;
			MsgObj newObj = new MsgObj(msg.getStorageObj());
			newObj.setArgument(msg.getArgument());
			newObj.setRequestId(msg.getRequestId());
			newObj.setExtras(msg.getExtras());
			try {
				// The whole thumbnail is buffered in memory and then decoded from those bytes.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				mApi.getThumbnail(FilePath, os, size,
						DropboxAPI.ThumbFormat.JPEG, null);
				ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				// A null bitmap is a failure: result -1 and error 999, no thumbnail.
				if (bitmap != null) {
					DebugLog.logVerbose("DropBoxService", fileObj.getFileName()
							+ " - setThumbnail : " + bitmap.getWidth() + " x "
							+ bitmap.getHeight());
					fileObj.setThumbnail(bitmap);
					status = 1;
				} else {
					DebugLog.logVerbose("DropBoxService", "bitmap is null");
					newObj.setErrorCode(ErrMsg.GENERAL_ERR);
				}
			} catch (DropboxServerException e) {
				e.printStackTrace();
				newObj.setErrorCode(mapErrorCode(e.error));

			} catch (DropboxException e) {
				e.printStackTrace();
				newObj.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

			} catch (DropboxIOException e) {
				e.printStackTrace();
				newObj.setErrorCode( ErrMsg.IO_EXCEPTION);
			} catch (DropboxParseException e) {
				e.printStackTrace();
				newObj.setErrorCode( ErrMsg.GENERAL_ERR);
			} catch (Exception e) {
				DebugLog.logVerbose("DropBoxService",
						"Exception: " + e.toString());
				newObj.setErrorCode( ErrMsg.GENERAL_ERR);
			} finally {
				// In finally, so every valid file produces exactly one reply, with result 1 only
				// when a bitmap was decoded.
				newObj.setFileObj(fileObj);
				newObj.setResultCode(status);

				Message message = Message.obtain(null,
						MSG_CLOUD_RESPONE_FILE_THUMBNAIL, newObj);
				message.replyTo = replyTo;

				DebugLog.logVerboseIf("DropBoxService",
						"DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL",
						true);
				DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: "
						+ newObj.getErrorCode() + " ---------", true);

				handler.sendMessage(message);

			}
		}

	}

	/**
	 * Copies or moves every source file into the destination folder, one server call per file,
	 * sending a progress reply after each one and a final reply at the end. A failure stops the
	 * loop; files already handled stay copied or moved, and the final reply carries result -1 with
	 * the error code.
	 */
	final void copyFileUpdateCloud(MsgObj msg, Messenger replyTo) {
		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",
					true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo,
					MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		// in param
		FileObj[] srcFiles = msg.getFileObjs();
		FileObj destFolder = msg.getFileObj();
		// The destination comes from the single file object and the sources from the array; both
		// must be present.
		if (destFolder == null || srcFiles == null || srcFiles.length == 0) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",
					true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo,
					MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
			return;
		}
		String destPath = destFolder.getFullPath();
		// Only the first source's parent path is read, and its length is cut from every source
		// path, so all sources are expected to share that parent.
		String parentPath = srcFiles[0].getParentPath();
		if (destPath == null || parentPath == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",
					true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo,
					MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
			return;
		}
		int status = -1;
		try {
			for (int i = 0; i < srcFiles.length; i++) {
				// Each progress payload shares the request's storage object, argument, file
				// objects, destination and request id. A null argument makes the equals check
				// below throw, which the generic catch turns into GENERAL_ERR before any file is
				// handled.
				MsgObj filemsg = new MsgObj(msg.getStorageObj());
				filemsg.setArgument(msg.getArgument());
				filemsg.setFileObjs(msg.getFileObjs());
				filemsg.setFileObj(msg.getFileObj());
				filemsg.setRequestId(msg.getRequestId());
				String srcPath = srcFiles[i].getFullPath();
				// argument "0" copies the files, anything else moves them
				if (msg.getArgument().equals("0")) {
					// The target is built as destPath, a "/" unless destPath already ends with one,
					// and the source path minus that prefix. For example, parentPath "/docs/",
					// srcPath "/docs/a.txt" and destPath "/backup" give "/backup/a.txt".
					mApi.copy(srcPath, (destPath.endsWith("/") ? destPath : destPath + "/") + srcPath.substring(parentPath.length()));
				} else {
					mApi.move(srcPath, (destPath.endsWith("/") ? destPath : destPath + "/") + srcPath.substring(parentPath.length()));
				}
				filemsg.setResultCode(ResultCode.UPDATE_COPY_PROGRESS);
				// Progress is passed as files done and file count; after the second of five files
				// it is (2, 5).
				filemsg.setProgress((i + 1), srcFiles.length);

				Message message = Message.obtain(null,
						MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD,
						filemsg);
				message.replyTo = replyTo;

				DebugLog.logVerboseIf("DropBoxService",
						"DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",
						true);
				DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: "
						+ filemsg.getErrorCode() + " ---------", true);
				DebugLog.logVerboseIf("DropBoxService",
						"---------\tupdate copy progress ---------", true);
				DebugLog.logVerboseIf("DropBoxService", "---------\tcopy size: "
						+ filemsg.getCopySize() + " total size: " + filemsg.getTotalSize()
						+ " ---------", true);

				handler.sendMessage(message);
			}
			// Reached only when every file was copied or moved without an exception.
			status = 1;
		} catch (DropboxServerException e) {
			e.printStackTrace();
			msg.setErrorCode( mapErrorCode(e.error));
		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);
		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} catch (Exception e) {
			DebugLog.logVerbose("DropBoxService", "Exception: " + e.toString());
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} finally {
			// Sent in finally, after the progress replies, so the receiver always gets a closing
			// reply that carries the overall result.
			msg.setResultCode(status);
			Message message = Message.obtain(null,
					MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msg);
			message.replyTo = replyTo;

			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD",
					true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: "
					+ msg.getErrorCode() + " ---------", true);
			DebugLog.logVerboseIf("DropBoxService",
					"---------\tcopy finishes ---------", true);

			handler.sendMessage(message);
		}

	}

	/**
	 * Creates the folder named by the full path of the first array entry and replies with its
	 * server entry; entries after the first are ignored.
	 */
	final void createFolder(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER,
					ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		// in param
		int status = -1;
		FileObj[] files = msg.getFileObjs();
		if (files == null || files.length == 0 || files[0] == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER,
					ErrMsg.BAD_REQUEST);
			return;
		}
		String FilePath = files[0].getFullPath();
		if (FilePath == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER,
					ErrMsg.BAD_REQUEST);
			return;
		}

		try {
			// On success the array is replaced by a single FileObj built from the returned entry,
			// so the caller sees the server's name, parent path, revision and date. A null entry
			// leaves result -1 without an error code from this method.
			DropboxAPI.Entry create_folder = mApi.createFolder(FilePath);
			if (create_folder != null) {
				status = 1;
				boolean dir = create_folder.isDir;
				long modifyDate = 0;
				if (create_folder.modified != null)
					modifyDate = RESTUtility.parseDate(
							create_folder.modified).getTime();
				FileObj create_of = new FileObj(create_folder.fileName(),
						create_folder.parentPath(), dir, create_folder.bytes, modifyDate,
						dir ? "DWR" : "-WR", false);
				create_of.setETag(create_folder.rev);
				files = new FileObj[] { create_of };
				msg.setFileObjs(files);

			}

		} catch (DropboxServerException e) {
			e.printStackTrace();
			msg.setErrorCode( mapErrorCode(e.error));

		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} catch (Exception e) {
			DebugLog.logVerbose("DropBoxService", "Exception: " + e.toString());
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} finally {
			msg.setResultCode(status);
			Message message = Message.obtain(null,
					MSG_CLOUD_RESPONE_CREATE_FOLDER, msg);
			message.replyTo = replyTo;

			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: "
					+ msg.getErrorCode() + " ---------", true);

			handler.sendMessage(message);
		}
	}

	/**
	 * Deletes each listed path in order and sends one reply for the whole batch. There is no
	 * finally here, so a null entry or null path sends BAD_REQUEST and returns from inside the
	 * loop, skipping the closing reply, after any earlier deletions have already been made.
	 */
	final void deleteFiles(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		// in param
		int status = -1;
		FileObj[] files = msg.getFileObjs();
		if (files == null || files.length == 0) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.BAD_REQUEST);
			return;
		}
		try {
			for (FileObj fobj : files) {
				if (fobj == null || fobj.getFullPath() == null) {
					DebugLog.logVerboseIf("DropBoxService",
							"DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES",
							true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\terrMsg: 5 ---------", true);
					sendError(msg, replyTo,
							MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.BAD_REQUEST);
					return;
				}
				String FilePath = fobj.getFullPath();
				DebugLog.logVerbose("DropBoxService", "delete file : "
						+ FilePath);
				// An error on one file stops the loop; earlier deletions stay done and the closing
				// reply reports the error with result -1.
				mApi.delete(FilePath);
			}
			status = 1;
		} catch (DropboxServerException e) {
			e.printStackTrace();
			msg.setErrorCode( mapErrorCode(e.error));

		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} catch (Exception e) {
			DebugLog.logVerbose("DropBoxService", "Exception: " + e.toString());
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		}

		// Reached after success or any caught exception; the result and error code share the
		// request payload.
		msg.setResultCode(status);
		Message message = Message.obtain(null,
				MSG_CLOUD_RESPONE_DELETE_FILES, msg);
		message.replyTo = replyTo;

		DebugLog.logVerboseIf("DropBoxService",
				"DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
		DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: "
				+ msg.getErrorCode() + " ---------", true);

		handler.sendMessage(message);

	}

	/**
	 * Renames or moves the path in the single file object to the full path of the first array
	 * entry, using the server's move call, and replies with the moved entry.
	 */
	final void renameFile(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		// in param
		int status = -1;
		FileObj oldFile = msg.getFileObj();
		FileObj[] files = msg.getFileObjs();

		// The old path comes from the single file object and the new one from the first array
		// entry; both objects and both paths must be present.
		if (oldFile == null || files == null || files.length == 0
				|| files[0] == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.BAD_REQUEST);
			return;
		}
		String Path = files[0].getFullPath();
		String oldPath = oldFile.getFullPath();
		if (Path == null || oldPath == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.BAD_REQUEST);
			return;
		}
		DebugLog.logVerbose("DropBoxService", "rename : " + oldPath + " - > "
				+ Path);
		try {
			DropboxAPI.Entry rename = mApi.move(oldPath, Path);
			// Success requires the returned path to equal the requested Path exactly. Otherwise the
			// reply carries -1 and the file objects as sent.
			if (rename.path.equals(Path)) {
				status = 1;
				boolean dir = rename.isDir;
				long modifyDate = 0;
				if (rename.modified != null)
					modifyDate = RESTUtility.parseDate(rename.modified)
							.getTime();
				long captureDate = 0;
				if (!dir && rename.clientMtime != null) {
					captureDate = RESTUtility.parseDate(rename.clientMtime)
							.getTime();
				}
				// The rebuilt entry carries name, parent path, type, size, modified date, revision
				// and capture date, and becomes the only element of the reply array.
				FileObj rename_of = new FileObj(rename.fileName(), rename.parentPath(), dir,
						rename.bytes, modifyDate, dir ? "DWR" : "-WR", false);
				rename_of.setETag(rename.rev);
				rename_of.setCaptureDate(captureDate);
				files = new FileObj[] { rename_of };
				msg.setFileObjs(files);

			}

		} catch (DropboxServerException e) {
			e.printStackTrace();
			msg.setErrorCode( mapErrorCode(e.error));

		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} catch (Exception e) {
			DebugLog.logVerbose("DropBoxService", "Exception: " + e.toString());
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} finally {
			msg.setResultCode(status);
			Message message = Message.obtain(null,
					MSG_CLOUD_RESPONE_RENAME_FILE, msg);
			message.replyTo = replyTo;

			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: "
					+ msg.getErrorCode() + " ---------", true);

			handler.sendMessage(message);
		}

	}

	/**
	 * Searches below the given folder for the argument text and sends the matches in pages of
	 * pageSize, numbered and flagged in the same way as listFolder.
	 */
	final void searchFiles(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		// Get Folder Path
		FileObj folder = msg.getFileObj();
		if (folder == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.BAD_REQUEST);
			return;
		}
		String folderPath = folder.getFullPath();
		// The search text comes from the argument; a null argument is rejected as a bad request.
		String SearchKey = msg.getArgument();
		if (folderPath == null || SearchKey == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.BAD_REQUEST);
			return;
		}

		// finished marks an empty result; together with status it decides in the finally block
		// whether a closing reply is needed.
		boolean finished = false;
		int pageNum = 0;
		int status = -1;
		try {

			// Deleted files are excluded, and the result limit is Integer.MAX_VALUE, so the whole
			// result list is fetched in one call and paged locally.
			List<DropboxAPI.Entry> ents = mApi.search(folderPath, SearchKey,
					Integer.MAX_VALUE,
					false);

			if (ents.size() > 0) {
				for (int offset = 0;; offset += pageSize) {
					DebugLog.logVerbose("DropBoxService", "offset: " + offset);
					// Reset at the start of every page, so an exception while building this page
					// leaves -1 and triggers the closing error reply even though earlier pages
					// went out.
					status = -1;
					MsgObj page = new MsgObj(msg.getStorageObj());
					page.setArgument(msg.getArgument());
					page.setFileObj(msg.getFileObj());
					page.setRequestId(msg.getRequestId());

					int size = pageSize;
					if ((ents.size() - offset) <= pageSize) {
						size = ents.size() - offset;
					}
					DebugLog.logVerbose("DropBoxService", "page size: " + size);
					FileObj fobjs[] = new FileObj[size];
					for (int i = 0; i < size; i++) {
						DropboxAPI.Entry entry = ents.get(i + offset);
						long modifyDate = 0;
						long captureDate = 0;
						boolean dir = entry.isDir;
						if (entry.modified != null) {
							modifyDate = RESTUtility.parseDate(entry.modified)
									.getTime();
						}
						if (!dir && entry.clientMtime != null) {
							captureDate = RESTUtility.parseDate(entry.clientMtime)
									.getTime();
						}

						fobjs[i] = new FileObj(entry.fileName(), entry.parentPath(), dir,
								entry.bytes, modifyDate, dir ? "DWR" : "-WR", false);
						fobjs[i].setETag(entry.rev);
						fobjs[i].setCaptureDate(captureDate);
						fobjs[i].setParentId(entry.parentPath());
						fobjs[i].setFileId(fobjs[i].getFullPath());
					}
					page.setFileObjs(fobjs);
					status = 1;
					page.setResultCode(ResultCode.SUCCESS);

					pageNum++;
					page.setPageNum((pageNum));
					// Same end test as the listing: with 700 matches the page at offset 500 holds
					// 200 entries and is the end page.
					boolean noMorePages = !((ents.size() - (offset + pageSize)) > 0);
					page.setEndPage(noMorePages);
					
					Message message = Message.obtain(null,
							MSG_CLOUD_RESPONE_SEARCH_FILES, page);
					message.replyTo = replyTo;

					DebugLog.logVerboseIf("DropBoxService",
							"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES",
							true);
					DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: "
							+ page.getErrorCode() + " ---------", true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\tpage Number: " + page.getPageNum()
									+ " ---------", true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\tis end page: " + page.isEndPage()
									+ " ---------", true);

					handler.sendMessage(message);
					if (noMorePages) {
						break;
					}
				}
			} else {
				// No matches: a single closing reply with result 1, page 1, the end flag and a
				// null file array.
				finished = true;
				msg.setFileObjs(null);
				status = 1;
			}

		} catch (DropboxServerException e) {
			e.printStackTrace();
			msg.setErrorCode( mapErrorCode(e.error));

		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} catch (Exception e) {
			DebugLog.logVerbose("DropBoxService", "Exception: " + e.toString());
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} finally {
			// pages already sent successfully need no closing message
			if (finished || status == -1) {
				// Example: 700 matches sent as pages 1 and 2 skip this block; a failure while
				// building page 2 sends an error reply numbered 2 with the end flag, taking that
				// page's place.
				msg.setResultCode(status);
				msg.setPageNum((pageNum + 1));
				msg.setEndPage(true);
				Message message = Message.obtain(null, MSG_CLOUD_RESPONE_SEARCH_FILES, msg);
				message.replyTo = replyTo;

				DebugLog.logVerboseIf("DropBoxService",
						"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: "
						+ msg.getErrorCode() + " ---------", true);
				DebugLog.logVerboseIf("DropBoxService", "---------\tpage Number: "
						+ msg.getPageNum() + " ---------", true);
				DebugLog.logVerboseIf("DropBoxService", "---------\tis end page: "
						+ msg.isEndPage() + " ---------", true);

				handler.sendMessage(message);
			}
		}

	}

	/******************************** Search All Media Files ****************************************************************/
	static final String[] audioExtensions = new String[] { ".mp3", ".m4a",
			".mid", ".xmf", ".ogg", ".wav", ".amr", ".flac"};
	/**
	 * Each list is searched one string at a time over the whole account, and searchAllMediaFiles
	 * picks the list from the request's media type.
	 */
	static final String[] imageExtensions = new String[] { ".jpg", ".gif",
			".png", ".jpeg", ".bmp" };
	static final String[] videoExtensions = new String[] { ".avi", ".mp4",
			".mpeg", ".mpg", ".m4v", ".mov", ".mkv", ".vob", ".vcd", ".svcd",
			".rm", ".rmvb", ".divx", ".wmv", ".3gp", ".3gpp", ".flv" };

	/**
	 * Finds every file of the requested media type by running one whole-account search per
	 * extension and streaming the results as numbered pages across all searches. Page numbers keep
	 * rising from one search to the next, and only the last page of the last extension carries the
	 * end flag. Each file also gets its parent folder's name and modified time, fetched once per
	 * distinct parent.
	 */
	final void searchAllMediaFiles(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
					true);
			DebugLog.logVerboseIf("DropBoxService",
					"---------\terrMsg: 4 ---------", true);
			sendError(msg, replyTo,
					MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		String[] extensions = null;
		// a missing or non-numeric argument names no media type either
		int type = MediaType.of(msg.getArgument());
		// A type other than music, image or video leaves extensions null and ends in BAD_REQUEST
		// below.
		switch (type) {
		case MediaType.MUSIC:
			extensions = audioExtensions;
			break;
		case MediaType.IMAGE:
			extensions = imageExtensions;
			break;
		case MediaType.VIDEO:
			extensions = videoExtensions;
			break;
		default:
			break;
		}

		if (extensions == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
					true);
			DebugLog.logVerboseIf("DropBoxService",
					"---------\terrMsg: 5 ---------", true);
			sendError(msg, replyTo,
					MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.BAD_REQUEST);
			return;
		}

		// hasPage is used only to set the end flag on the empty final page.
		boolean hasPage = true;
		int pageNum = 0;

		// parent folder name and modified time, keyed by parent path
		HashMap<String, Object[]> cach = new HashMap<String, Object[]>();
		// paths already returned by an earlier extension's search
		HashSet<String> seenPaths = new HashSet<String>();
		// Extensions are walked in array order; for music .mp3 is searched first and .flac last,
		// and the end flag depends on reaching index m - 1.
		for (int j = 0, m = extensions.length; j < m; j++) {
			DebugLog.logVerbose("DropBoxService", "start---j: " + j);
			int tempnum = 0;
			int status = -1;
			try {

				// Each search starts at the root and excludes deleted files.
				List<DropboxAPI.Entry> ents = mApi.search("/", extensions[j], Integer.MAX_VALUE,
						false);
				if (ents != null) {
					List<DropboxAPI.Entry> unique = new ArrayList<DropboxAPI.Entry>();
					for (DropboxAPI.Entry ent : ents) {
						// HashSet.add returns false for a path already seen, so a file matched by
						// an earlier extension's search is dropped here and sent only once.
						if (seenPaths.add(ent.path)) {
							unique.add(ent);
						}
					}
					ents = unique;
				}

				// Nothing new for this extension. Only when it is the last one does an empty page
				// with the end flag go out, so the receiver still gets a final page; for earlier
				// extensions nothing is sent.
				if (ents == null || ents.size() <= 0) {
					status = 1;
					DebugLog.logVerbose("DropBoxService", "size: 0");
					if (j == m - 1) {
						MsgObj page = new MsgObj(msg.getStorageObj());
						page.setArgument(msg.getArgument());
						page.setRequestId(msg.getRequestId());
						pageNum++;
						page.setPageNum((pageNum));
						hasPage = false;
						page.setEndPage(!hasPage);
						page.setResultCode(ResultCode.SUCCESS);
						Message message = Message.obtain(null,
								MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES,
								page);
						message.replyTo = replyTo;

						DebugLog.logVerboseIf(
								"DropBoxService",
								"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
								true);
						DebugLog.logVerboseIf("DropBoxService",
								"---------\terrMsg: " + page.getErrorCode()
										+ " ---------", true);
						DebugLog.logVerboseIf("DropBoxService",
								"---------\tpage Number: " + page.getPageNum()
										+ " ---------", true);
						DebugLog.logVerboseIf("DropBoxService",
								"---------\tis end page: " + page.isEndPage()
										+ " ---------", true);
						handler.sendMessage(message);
					}
				} else {

					DebugLog.logVerbose("DropBoxService", "size: " + ents.size());

					// offset is advanced after the page is built, so the end test looks at the
					// next offset: 600 entries give 500 at offset 0, then 100 at offset 500, after
					// which offset 1000 leaves nothing and the loop ends.
					for (int offset = 0;;) {
						DebugLog.logVerbose("DropBoxService", "offset: " + offset);
						// Reset per page, so an exception while building this page leaves -1 and
						// the finally block sends the error reply.
						status = -1;
						MsgObj page = new MsgObj(msg.getStorageObj());
						page.setArgument(msg.getArgument());
						page.setRequestId(msg.getRequestId());

						int size = pageSize;
						if ((ents.size() - offset) <= pageSize) {
							size = ents.size() - offset;
						}
						DebugLog.logVerbose("DropBoxService", "page size: " + size);
						FileObj fobjs[] = new FileObj[size];
						for (int i = 0; i < size; i++) {
							DropboxAPI.Entry entry = ents.get(i + offset);
							long modifyDate = 0;
							long captureDate = 0;
							boolean dir = entry.isDir;
							if (entry.modified != null) {
								modifyDate = RESTUtility.parseDate(entry.modified)
										.getTime();
							}
							if (!dir && entry.clientMtime != null) {
								captureDate = RESTUtility.parseDate(entry.clientMtime)
										.getTime();
							}

							fobjs[i] = new FileObj(entry.fileName(), entry.parentPath(), dir,
									entry.bytes, modifyDate, dir ? "DWR" : "-WR", false);
							fobjs[i].setETag(entry.rev);
							fobjs[i].setCaptureDate(captureDate);
							fobjs[i].setParentId(entry.parentPath());
							fobjs[i].setFileId(fobjs[i].getFullPath());
							fobjs[i].setMimeType(entry.mimeType);

							Log.d("DropBoxService", "NAME:" + entry.fileName() + "; mimeType: " + entry.mimeType);
							
							// Keyed by parent path; the first entry under a given parent triggers
							// one metadata call, and later entries reuse the stored name and time
							// across all extensions of this request.
							String key = entry.parentPath(); // -> parent
							if (key != null) {
								Object[] parentObj = cach.get(key);
								if (parentObj == null) {
									
									tempnum++;
									String name = null;									
									
									if (key.equals("/")) {
										name = "/";
									} else {
										// The name is the element before last, as in fileInfo:
										// "/Music/Rock/" splits to ["", "Music", "Rock", ""] and
										// gives "Rock".
										String seg[] = key.split("/", -1);
										if ( seg == null || seg.length == 0 ) {
											name = null;
										}else{
											name = seg[seg.length-2];
										}
									}
									
									// The trailing slash is dropped for the metadata call, so
									// "/Music/Rock/" is queried as "/Music/Rock"; the root keeps
									// its single slash.
									String folderForQuery = (key.equals("/")) ? key : key.substring(0, key.length() - 1);
									DropboxAPI.Entry parentEntry = mApi.metadata(folderForQuery, 1 ,null, false, null);
									
									// A parent with no modified date is stored with time 0; the
									// time is kept as a Long in the array and unboxed when read
									// back.
									parentObj = new Object[] { name, parentEntry.modified != null ? RESTUtility.parseDate(parentEntry.modified).getTime() : 0L };
									cach.put(key, parentObj);
								}

								if (parentObj != null) {
									fobjs[i].setParentName((String) parentObj[0]);
									fobjs[i].setParentLastModifyTime(((Long) parentObj[1]).longValue());
									fobjs[i].setParentSize(0L);
								}
							}
						}

						page.setFileObjs(fobjs);
						pageNum++;
						status = 1;
						page.setResultCode(ResultCode.SUCCESS);
						page.setPageNum(pageNum);
						offset += pageSize;
						boolean noMorePages = !((ents.size() - offset) > 0);
						// Only the final page of the final extension ends the stream; a last page
						// for an earlier extension is sent with the end flag false.
						if (noMorePages && j == m - 1) {
							page.setEndPage(true);
						} else {
							page.setEndPage(false);
						}
						Message message = Message.obtain(null,
								MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES,
								page);
						message.replyTo = replyTo;

						DebugLog.logVerboseIf(
								"DropBoxService",
								"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
								true);
						DebugLog.logVerboseIf("DropBoxService",
								"---------\terrMsg: " + page.getErrorCode() + " ---------",
								true);
						DebugLog.logVerboseIf("DropBoxService",
								"---------\tpage Number: " + page.getPageNum() + " ---------",
								true);
						DebugLog.logVerboseIf("DropBoxService",
								"---------\tis end page: " + page.isEndPage() + " ---------",
								true);

						handler.sendMessage(message);

						if (noMorePages) {
							break;
						}
					}
				}
			} catch (DropboxServerException e) {
				e.printStackTrace();
				msg.setErrorCode( mapErrorCode(e.error));

			} catch (DropboxException e) {
				e.printStackTrace();
				msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

			} catch (DropboxIOException e) {
				e.printStackTrace();
				msg.setErrorCode( ErrMsg.IO_EXCEPTION);
			} catch (DropboxParseException e) {
				e.printStackTrace();
				msg.setErrorCode( ErrMsg.GENERAL_ERR);
			} catch (Exception e) {
				DebugLog.logVerbose("DropBoxService",
						"Exception: " + e.toString());
				msg.setErrorCode( ErrMsg.GENERAL_ERR);
			} finally {
				// A failure in any extension's search ends the whole request: the error reply is
				// numbered one past the last page sent and flagged as the end, and the break in
				// this finally leaves the extension loop. With status 1 the loop moves on to the
				// next extension.
				if (status == -1) {
					msg.setEndPage(true);
					msg.setPageNum((pageNum + 1));
					msg.setResultCode(status);
					Message message = Message.obtain(null,
							MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, msg);
					message.replyTo = replyTo;

					DebugLog.logVerboseIf(
							"DropBoxService",
							"DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
							true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\terrMsg: " + msg.getErrorCode() + " ---------", true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\tpage Number: " + msg.getPageNum() + " ---------",
							true);
					DebugLog.logVerboseIf("DropBoxService",
							"---------\tis end page: " + msg.isEndPage() + " ---------",
							true);

					handler.sendMessage(message);
					break;
				}
				// tempnum counts the new parent lookups made during this extension's pass and is
				// only logged.
				DebugLog.logVerbose("DropBoxService", "tempnum: " + tempnum);
			}
			DebugLog.logVerbose("DropBoxService", "end---j: " + j);
		}
	}

	/**
	 * Reads the account quota and stores the total and used bytes on the request's storage object,
	 * which the reply carries back.
	 */
	final void storageUsage(MsgObj msg, Messenger replyTo) {

		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_STORAGE_USAGE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		int status = -1;
		try {
			DropboxAPI.Account acInfo = mApi.accountInfo();
			DebugLog.logVerbose("DropBoxService",
					"Total quota : "
							+ Formatter.formatFileSize(context,
									acInfo.quota)
							+ " , Used quota : "
							+ Formatter.formatFileSize(context,
									acInfo.quotaNormal));

			// Only quotaNormal is stored as the used amount; other quota fields of the account are
			// not added in.
			msg.getStorageObj().setTotalQuota(acInfo.quota);
			msg.getStorageObj().setUsedQuota(acInfo.quotaNormal);
			status = 1;

		} catch (DropboxServerException e) {
			e.printStackTrace();
			msg.setErrorCode( mapErrorCode(e.error));

		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} catch (Exception e) {
			DebugLog.logVerbose("DropBoxService", "Exception: " + e.toString());
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} finally {
			// In finally, so the reply goes out with result -1 and the error code when the account
			// call fails.
			msg.setResultCode(status);
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_STORAGE_USAGE, msg);
			message.replyTo = replyTo;

			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: " + msg.getErrorCode()
					+ " ---------", true);

			handler.sendMessage(message);
		}
	}

	/**
	 * Asks the server for a media link for each file in the array and sends one reply per file,
	 * each in a fresh MsgObj carrying the storage object and that file. The link and an expiry
	 * time are written into the caller's FileObj itself, and on any failure both are cleared to
	 * null and 0.
	 */
	final void fetchFileUrl(MsgObj msg, Messenger replyTo) {
		
		// check access token
		String[] tokens = parseCredentials(msg.getStorageObj().getAuthToken());
		if (tokens == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(tokens[0], tokens[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);
		DropboxAPI mApi = new DropboxAPI<>(authSession);

		// Get Files
		FileObj[] fileArray = msg.getFileObjs();
		
		if (fileArray == null || fileArray.length == 0) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 5 ---------",
					true);
			sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
			return;
		}
				
		for (int i = 0, n = fileArray.length; i < n; i++) {
			int status = -1;
			FileObj file = fileArray[i];			
			// A bad entry gets a BAD_REQUEST reply built on the request payload, and the loop
			// continues with the next file.
			if (file == null || file.getFullPath() == null) {
				DebugLog.logVerboseIf("DropBoxService",
						"DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
				DebugLog.logVerboseIf("DropBoxService",
						"---------\terrMsg: 5 ---------", true);
				msg.setFileObj(file);
				sendError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
				continue;
			}
			String filePath = file.getFullPath();
			MsgObj newObj = new MsgObj(msg.getStorageObj());
			try {
				DropboxAPI.DropboxLink link = mApi.media(filePath, false);
				if (link != null) {
					
					file.setSourceUri(link.url);
					status = 1;
					// The expiry is computed locally from the current time plus urlExpiryMillis;
					// no expiry value is read from the link.
					long expires = System.currentTimeMillis() + urlExpiryMillis;
					file.setExpireTime(expires);
					Log.d("DropBoxService","EXPIRES TIME: " + file.getExpireTime());
				} else {
					file.setSourceUri(null);
					file.setExpireTime(0L);
					DebugLog.logVerbose("DropBoxService", "url is null");
				}
			} catch (DropboxServerException e) {
				e.printStackTrace();
				newObj.setErrorCode( mapErrorCode(e.error));
			} catch (DropboxException e) {
				e.printStackTrace();
				newObj.setErrorCode( ErrMsg.UNLINK_EXCEPTION);
			} catch (DropboxIOException e) {
				e.printStackTrace();
				newObj.setErrorCode( ErrMsg.IO_EXCEPTION);
			} catch (DropboxParseException e) {
				e.printStackTrace();
				newObj.setErrorCode( ErrMsg.GENERAL_ERR);
			} catch (Exception e) {
				DebugLog.logVerbose("DropBoxService",
						"Exception: " + e.toString());
				newObj.setErrorCode( ErrMsg.GENERAL_ERR);
			} 
				
			// Success also clears any earlier error code to NONE; otherwise the source URI and
			// expiry are cleared, so a failed file does not keep an older link.
			newObj.setResultCode(status);
			if ( status == 1 ) {
				newObj.setErrorCode(ErrMsg.NONE);
			} else {
				file.setSourceUri(null);
				file.setExpireTime(0L);
			}

			// Id and parent id are reset to the full and parent paths for every reply, success or
			// not.
			file.setFileId(file.getFullPath());
			file.setParentId(file.getParentPath());
			newObj.setFileObj(file);

			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_URI, newObj);
			message.replyTo = replyTo;

			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: " + newObj.getErrorCode()
					+ " ---------", true);

			handler.sendMessage(message);
		}
	}

	/**
	 * Probes the token with an account-info call and reports on the storage object whether the
	 * server rejected it. A 401 answer counts as a successful probe with the flag set; other
	 * failures leave result -1 and the flag false.
	 */
	final void checkTokenInvalidated(MsgObj msg, Messenger replyTo) {
		
		// check access token
		String[] computetoken = parseCredentials(msg.getStorageObj().getAuthToken());
		if (computetoken == null) {
			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE",
					true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: 4 ---------",
					true);
			sendError(msg, replyTo,
					MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}

		// create session
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AccessTokenPair pair = new AccessTokenPair(computetoken[0],
				computetoken[1]);
		AndroidAuthSession authSession = new AndroidAuthSession(
				appKeys, accessType, pair);

		DropboxAPI mApi = new DropboxAPI<>(authSession);

		int status = -1;
		boolean isInvalidated = false;

		// There is no catch for other exceptions here: a runtime exception still gets the reply
		// from finally and then propagates to the caller.
		try {
			mApi.accountInfo();
			isInvalidated = false;
			status = 1;
		} catch (DropboxServerException e) {
			e.printStackTrace();
			// 401 means the token was rejected, which answers the query
			if (e.error == 401) {
				status = 1;
				isInvalidated = true;
			} else {
				msg.setErrorCode( mapErrorCode(e.error));
			}

		} catch (DropboxException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.UNLINK_EXCEPTION);

		} catch (DropboxIOException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.IO_EXCEPTION);
		} catch (DropboxParseException e) {
			e.printStackTrace();
			msg.setErrorCode( ErrMsg.GENERAL_ERR);
		} finally {
			msg.setResultCode(status);
			// The flag is written in finally, so every reply, failed or not, carries a definite
			// value.
			msg.getStorageObj().setTokenInvalidate(isInvalidated);
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, msg);
			message.replyTo = replyTo;

			DebugLog.logVerboseIf("DropBoxService",
					"DropBoxService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE",
					true);
			DebugLog.logVerboseIf("DropBoxService", "---------\terrMsg: " + msg.getErrorCode()
					+ " ---------", true);

			handler.sendMessage(message);
		}

	}

}
