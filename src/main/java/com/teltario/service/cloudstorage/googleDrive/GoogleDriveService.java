/*
 * Serves cloud-storage requests against the Google Drive v2 files API for Android clients.
 * handleMessage receives each request on its looper, wraps it in a task, and then either submits
 * it at once through the inherited TaskScheduler queues or parks it in the account's TaskQueue in
 * accountStates until that account is marked authorized. Most operation methods build a Drive
 * client for the request's account name, make their calls and post MsgObj replies to the handler
 * given to getInstance, with replyTo set to the caller's Messenger. The paged ones send replies
 * page by page, numbered from 1, and flag the last one. Several methods return a caught
 * UserRecoverableAuthIOException to their caller instead of replying. The first success in a
 * method that checks authNotified sends message 1004 through clientMessenger, which wraps this
 * same handler, so case 1004 marks the account authorized and releases its queue; message 1002
 * instead resubmits or fails the queue through resumeTasks.
 */
package com.teltario.service.cloudstorage.googleDrive;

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

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateUtils;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.MediaType;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import java.io.InputStream;
import com.google.api.services.drive.model.ChildList;
import java.io.File;
import java.util.Map;
import android.annotation.SuppressLint;
import android.text.format.Formatter;

/**
 * A Handler, reached through TaskScheduler, kept as a single instance in a static field. The same
 * object backs clientMessenger, so anything sent through that Messenger comes back into
 * handleMessage on the looper the instance was built with. accountStates and authNotified are
 * plain fields with no locking. accountStates is read and changed from handleMessage, while
 * authNotified is read and set by the operation methods as well.
 */
public class GoogleDriveService extends TaskScheduler {
	private static final String LOG_TAG = "GoogleDriveService";

	/**
	 * Set by the first getInstance call and returned by every later one. The context, handler and
	 * looper passed on later calls are ignored, so the first caller decides where replies go.
	 */
	private static GoogleDriveService instance;
	/**
	 * A Messenger over the singleton itself, so the 1004 notices sent through it are handled by
	 * this class's own handleMessage. It is static and stays null until getInstance has run.
	 */
	private static Messenger clientMessenger;
	/**
	 * Page size for fetchFileList and collectChildFolders. The search methods pass the literal 200
	 * to setMaxResults instead, so changing this value does not change their page size.
	 */
	private final int pageSize = 200;
	/**
	 * Lifetime added to the current time for the expire stamps on file URIs and search results.
	 * HOUR_IN_MILLIS is 3,600,000, so five hours is 18,000,000 ms: a FileObj stamped at time t
	 * expires at t + 18,000,000.
	 */
	private static long expiryMillis = DateUtils.HOUR_IN_MILLIS * 5;
	/**
	 * Application context. It is used to build the OAuth2 account credential and to format quota
	 * sizes for the storage-usage log.
	 */
	Context context;
	Intent intent = null;
	/**
	 * Taken from the "messenger" parcelable of message 1001 and set back to null by message 1003.
	 */
	Messenger activityMessenger = null;
	/**
	 * Shared by the whole instance, not kept per account. Once any method that checks it has sent
	 * the 1004 notice, no later success sends another, whichever account the later success belongs
	 * to. It is only ever set to true.
	 */
	private boolean authNotified = false;

	/**
	 * Destination of every reply Message the operation methods post. It is a different handler
	 * from this one, and each reply carries the request's Messenger in replyTo.
	 */
	private Handler handler;

	/**
	 * Maps an account name to its TaskQueue. The first request for an account creates the entry
	 * with that request queued. While isAuthorized is false, later requests join the queue; once
	 * it is true, handleMessage submits them directly. Message 1004 sets the flag, and so does
	 * message 1002 when it carries result 1.
	 */
	private HashMap<String, TaskQueue> accountStates = new HashMap<String, TaskQueue>();

	// Throws t unchanged, checked or not, without declaring it.
	private static RuntimeException sneakyRethrow(Throwable t) {
		// rethrowAs is called with RuntimeException as its type argument, so the compiler sees no
		// checked exception. Erasure makes the cast inside a no-op at run time, so a checked
		// Exception is thrown unchanged. Returning RuntimeException lets a caller write throw
		// sneakyRethrow(t) to end a branch.
		return GoogleDriveService.<RuntimeException>rethrowAs(t);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T rethrowAs(Throwable t) throws T {
		// T is erased to Throwable, so this cast cannot fail at run time and the original object
		// is what propagates.
		throw (T) t;
	}

	// Maps an HTTP status code from Drive to the service's own error code.
	private int mapErrorCode(int errCode, String errMsg) {
		// errMsg takes no part in the choice. For example, 401 gives AUTHENTICATION_FAIL, while
		// 403, 429 or 500 all fall through to GENERAL_ERR.
		int result;
		switch (errCode) {
			case 400:
				result = ErrMsg.BAD_REQUEST;
				break;

			case 401:
				result = ErrMsg.AUTHENTICATION_FAIL;
				break;

			case 404:
				result = ErrMsg.PATH_NOT_FOUND;
				break;
			default:
				result = ErrMsg.GENERAL_ERR;
				break;
		}

		return result;
	}

	/**
	 * Private: getInstance is the only way to create the service. setState(2) is handed to
	 * TaskScheduler before any message can arrive.
	 */
	private GoogleDriveService(Context context, Handler handler, Looper looper) {
		super(looper);
		this.context = context;
		this.handler = handler;
		setState(2);
		// http.keepAlive is a JVM system property. Turning it off stops connection reuse for every
		// HttpURLConnection in the process, not only for Drive calls.
		System.setProperty("http.keepAlive", "false");
	}

	/**
	 * The arguments matter only on the first call. clientMessenger is created right after the
	 * instance and wraps it, so both are in place once this returns.
	 */
	public static GoogleDriveService getInstance(Context context, Handler handler, Looper looper) {
		if (instance == null) {
			instance = new GoogleDriveService(context, handler, looper);
		}

		if (clientMessenger == null) {
			clientMessenger = new Messenger(instance);
		}

		return instance;
	}

	/**
	 * Builds a new credential and a new client on every call, with the full drive scope and the
	 * given account selected. No token is fetched here: GoogleAccountCredential obtains one when a
	 * request executes. That is why authorization problems show up in the callers as
	 * UserRecoverableAuthIOException thrown from execute().
	 */
	private Drive createDriveService(String accountName) {
		GoogleAccountCredential credential_n = GoogleAccountCredential.usingOAuth2(context,
				Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));

		DebugLog.logVerbose(LOG_TAG, "credential_n.getScope()=" + credential_n.getScope());
		credential_n.setSelectedAccountName(accountName);
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		GsonFactory json_f = new GsonFactory();

		return new Drive.Builder(transport, json_f, credential_n)
				.setRootUrl(System.getProperty("googleapis.server", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Each entry becomes its own exact mimeType query in searchAllMediaFiles, so this order is the
	 * order in which result pages reach the client. This list holds seven audio types.
	 */
	static final String[] audioMimeTypes = {
			"audio/mpeg",
			"audio/midi",
			"audio/xmf",
			"audio/vorbis",
			"audio/x-wav",
			"audio/flac",
			"application/x-flac"
	};

	/**
	 * Four image types, chosen for MediaType.IMAGE. IMAGE_MIME_TYPES lists the same four.
	 */
	static final String[] imageMimeTypes = {
			"image/gif",
			"image/png",
			"image/jpeg",
			"image/bmp"
	};

	/**
	 * Thirteen video types, so a video search runs at least thirteen list queries, one per entry,
	 * each paged on its own.
	 */
	static final String[] videoMimeTypes = {
			"video/x-msvideo",
			"video/mp4",
			"video/mpeg",
			"video/m4v",
			"video/quicktime",
			"video/x-matroska",
			"video/vcd",
			"video/svcd",
			"video/x-pn-realaudio",
			"video/divx",
			"video/x-ms-wmv",
			"video/3gpp",
			"video/flv"
	};

	/**
	 * Lists one folder's children, or the starred, trashed or shared-with-me set chosen by the
	 * request's category, and posts each page as a separate reply. Returns null after a bad-input
	 * or setup reply. Returns the UserRecoverableAuthIOException if one is thrown while a page
	 * executes. Otherwise returns a Boolean that is true when the last page fetched had no error.
	 */
	Object fetchFileList(MsgObj reqObj, Messenger replyTo) {
		MsgObj.FileObj requestFolder = reqObj.getFileObj();
		Object result = null;

		if (requestFolder == null) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: 5 ---------", true);
			sendError(reqObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
			return null;
		}

		// The folder id is required even for the categories whose query does not use it.
		String folderId = requestFolder.getFileId();
		if (folderId == null) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: 5 ---------", true);
			sendError(reqObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
			return null;
		}

		int errCode = 0;
		// A missing category counts as "0". Only that plain folder listing records the request
		// folder's full path as each item's parent path; starred, trashed and shared results get
		// null there.
		String order_query = (reqObj.getCategory() != null) ? reqObj.getCategory() : "0";
		String parentForDb = (order_query.equals("0")) ? reqObj.getFileObj().getFullPath() : null;

		Drive driveService = createDriveService(reqObj.getStorageObj().getAccountName());

		if (driveService == null) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: 999 ---------", true);
			sendError(reqObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.GENERAL_ERR);
			return null;
		}

		// The category picks the query: "1" starred, "2" trashed, "3" shared with me. "0", and any
		// other value such as "9", keep this default query of non-trashed items that have folderId
		// among their parents.
		String query = "trashed = false and '" + folderId + "' in parents";
		if (order_query.equals("1")) {
			query = "trashed = false and starred = true";
		} else if (order_query.equals("2")) {
			query = "trashed = true";
		} else if (order_query.equals("3")) {
			query = "trashed = false and sharedWithMe";
		}

		DebugLog.logVerbose(LOG_TAG, "query= " + query);

		Drive.Files.List request = null;

		try {

			// list() can throw IOException subtypes before any page is fetched. The catches below
			// map each one to a service error code.
			request = driveService.files().list().setQ(query);
			request.setMaxResults(this.pageSize);

		} catch (UserRecoverableAuthIOException e) {
			DebugLog.logTrace(LOG_TAG, e.toString());
			errCode = ErrMsg.AUTHENTICATION_FAIL;
		} catch (GoogleJsonResponseException e) {
			DebugLog.logTrace(LOG_TAG, e.toString());
			GoogleJsonError err = e.getDetails();

			if (err != null) {
				int errorID = err.getCode();
				String errorDetail = err.getMessage();
				DebugLog.logVerbose(LOG_TAG, "GoogleJsonResponseException, errCode: " + errorID + "; errMsg: " + errorDetail);
				errCode = mapErrorCode(errorID, errorDetail);
			} else {
				errCode = ErrMsg.GENERAL_ERR;
			}
		} catch (HttpResponseException e) {
			DebugLog.logTrace(LOG_TAG, e.toString());
			DebugLog.logVerbose(LOG_TAG, "HttpResponseException, errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
			errCode = ErrMsg.GENERAL_ERR;
		} catch (IOException e) {
			DebugLog.logTrace(LOG_TAG, e.toString());
			e.printStackTrace();
			errCode = ErrMsg.IO_EXCEPTION;
		}

		// A setup error is reported once through sendReply, as page 1 with the end flag set, so
		// the client still sees a final page even though nothing was listed.
		if (errCode != 0) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: " + errCode + " ---------", true);
			sendReply(reqObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, errCode, 1, true);
			return null;
		}

		boolean isEndPage = false;
		// pageNo is incremented before each reply, so the first reply is page 1.
		int pageNo = 0;

		// Each page of results is sent to the handler as its own reply.
		do {
			// Starts true and is cleared only after a page has been fully read, so any exception
			// on the way leaves the page marked as failed.
			boolean isSomeError = true;
			boolean isNextPageToken = false;
			int errCodeTmp = 0;
			MsgObj msg = new MsgObj(reqObj.getStorageObj());
			msg.setFileObj(requestFolder);
			msg.setTaskId(reqObj.getTaskId());

			try {

				FileList resulte = request.execute();

				// An empty token string counts the same as a missing one: there is no further
				// page.
				isNextPageToken = (resulte.getNextPageToken() != null && resulte.getNextPageToken().length() > 0);

				// A page with no items still produces a reply; it just has no file list set.
				if ((resulte.getItems() != null) && (resulte.getItems().size() > 0)) {
					MsgObj.FileObj fileObj[] = new MsgObj.FileObj[resulte.getItems().size()];
					DebugLog.logVerbose(LOG_TAG, "resulte.size: " + resulte.getItems().size());

					com.google.api.services.drive.model.File tmp = null;
					boolean isFolder = false;
					long size = 0;
					long storageQuota = 0;
					DateTime strageQuotaObj;
					com.google.api.services.drive.model.File.ImageMediaMetadata imageMetadata = null;

					for (int i = 0; i < resulte.getItems().size(); i++) {

						tmp = resulte.getItems().get(i);
						isFolder = FileTreeBuilder.isFolder(tmp);
						// A missing size becomes 0.
						size = (tmp.getFileSize() != null) ? tmp.getFileSize() : 0;
						// storageQuota carries the modified time in epoch milliseconds, or 0 when
						// absent, into the FileObj constructor's fifth argument.
						storageQuota = 0;
						strageQuotaObj = tmp.getModifiedDate();
						if (strageQuotaObj != null) {
							storageQuota = strageQuotaObj.getValue();
						}

						// The permission string is "DWR" for folders and "-WR" for files. The last
						// argument is false for every entry.
						fileObj[i] = new MsgObj.FileObj(
								tmp.getTitle(),
								parentForDb,
								isFolder,
								size,
								storageQuota,
								isFolder ? "DWR" : "-WR",
								false);

						fileObj[i].setFileId(tmp.getId());
						// Only the folder listing knows a single parent, so only it sets parentId.
						// Results of the other categories can come from many folders.
						if (order_query.equals("0")) {
							fileObj[i].setParentId(folderId);
						}
						// hasThumbnail only records whether Drive returned a thumbnail link. No
						// image is fetched here.
						fileObj[i].setHasThumbnail((tmp.getThumbnailLink() != null));
						fileObj[i].setMimeType(tmp.getMimeType());

						// storageQuota is reused here to hold tmp.getCreatedDate(), which becomes the created
						// time. It is 0 when tmp.getCreatedDate() is absent.
						storageQuota = 0;
						strageQuotaObj = tmp.getCreatedDate();
						if (strageQuotaObj != null) {
							storageQuota = strageQuotaObj.getValue();
						}
						fileObj[i].setCreateTime(storageQuota);

						imageMetadata = tmp.getImageMediaMetadata();
						if (imageMetadata != null) {
							int widthInImg = 0;
							int rotationInImg = 0;
							if (imageMetadata.getWidth() != null) {
								widthInImg = imageMetadata.getWidth();
							}
							if (imageMetadata.getHeight() != null) {
								rotationInImg = imageMetadata.getHeight();
							}
							// ImageObj receives the height first and the width second, the same
							// order getFileInfo, searchFiles and searchAllMediaFiles use. A
							// missing dimension stays 0.
							MsgObj.ImageObj imgObj = new MsgObj.ImageObj(rotationInImg, widthInImg);
							String make = imageMetadata.getCameraMake();
							String model = imageMetadata.getCameraModel();
							// Camera make and model may be null and are stored as they are.
							imgObj.setCameraMake(make);
							imgObj.setCameraModel(model);
							com.google.api.services.drive.model.File.ImageMediaMetadata.Location imgLocation = imageMetadata.getLocation();
							// Each coordinate is copied only when present, so an image with a
							// latitude but no altitude keeps ImageObj's default altitude.
							if (imgLocation != null) {
								Double lati = imgLocation.getLatitude();
								Double longi = imgLocation.getLongitude();
								Double alti = imgLocation.getAltitude();
								if (lati != null) {
									imgObj.setLatitude(lati);
								}
								if (longi != null) {
									imgObj.setLongitude(longi);
								}
								if (alti != null) {
									imgObj.setAltitude(alti);
								}
							}
							fileObj[i].setImageObj(imgObj);
						}
					}
					// Set only when the page had items.
					msg.setFileObjs(fileObj);
				}

				// The next page token must be set before request.execute() runs again. Otherwise the
				// same page is fetched again.
				request.setPageToken(resulte.getNextPageToken());

				isSomeError = false;

				// After the first fully read page, and at most once per service instance, message
				// 1004 with auth_result 1 and the account name is sent to clientMessenger. Because
				// that Messenger wraps this handler, case 1004 then marks the account authorized
				// and releases its queued tasks.
				if (!authNotified) {
					authNotified = true;
					Message msg3 = Message.obtain(null, 1004);
					Bundle b = new Bundle();
					b.putSerializable("auth_result", 1);
					b.putSerializable("account_name", reqObj.getStorageObj().getAccountName());
					msg3.setData(b);
					try {

						// A RemoteException here is only printed; the page reply is still sent.
						clientMessenger.send(msg3);

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			} catch (UserRecoverableAuthIOException e) {
				// The recoverable auth exception is handed back to the caller.
				result = e;
				DebugLog.logTrace(LOG_TAG, e.toString());
				// Pages posted before this one stay posted. This page gets no reply, and the
				// caller receives the exception object instead of a Boolean.
				return result;
			} catch (GoogleJsonResponseException e) {
				DebugLog.logTrace(LOG_TAG, e.toString());

				GoogleJsonError err = e.getDetails();

				if (err != null) {
					int errorID = err.getCode();
					String errorDetail = err.getMessage();
					DebugLog.logVerbose(LOG_TAG, "GoogleJsonResponseException, errCode: " + errorID + "; errMsg: " + errorDetail);

					errCodeTmp = mapErrorCode(errorID, errorDetail);
				} else {
					errCodeTmp = ErrMsg.GENERAL_ERR;
				}
			} catch (HttpResponseException e) {
				DebugLog.logTrace(LOG_TAG, e.toString());
				DebugLog.logVerbose(LOG_TAG, "HttpResponseException, errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
				errCodeTmp = ErrMsg.GENERAL_ERR;
			} catch (IOException e) {
				DebugLog.logTrace(LOG_TAG, e.toString());
				e.printStackTrace();
				errCodeTmp = ErrMsg.IO_EXCEPTION;
			} catch (Exception e) {
				DebugLog.logTrace(LOG_TAG, e.toString());
				e.printStackTrace();
				errCodeTmp = ErrMsg.GENERAL_ERR;
			}

			// A failed page ends the listing. Its reply carries result -1, the mapped error code
			// and the end flag, and no further page is requested.
			if (isSomeError)
				isNextPageToken = false;

			// Example: page 1 succeeds with a next token, then page 2 throws an IOException. The
			// replies are page 1 (end false, result 1, error 0) and page 2 (end true, result -1,
			// IO_EXCEPTION).
			isEndPage = !isNextPageToken;
			pageNo++;

			msg.setPageNum(pageNo);
			msg.setEndPage(isEndPage);
			msg.setResultCode(isSomeError ? -1 : 1);
			msg.setErrorCode(errCodeTmp);

			// Each page uses a fresh MsgObj holding the storage object, the request folder and the
			// task id, so two replies never share one object.
			Message msg2 = Message.obtain(null, MSG_CLOUD_RESPONE_FOLDER_LIST, msg);
			msg2.replyTo = replyTo;

			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: " + msg.getErrorCode() + " ---------", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\tpage Number: " + msg.getPageNum() + " ---------", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\tis end page: " + msg.isEndPage() + " ---------", true);
			handler.sendMessage(msg2);

			// Only the last page's code survives. Since a failed page ends the loop, the returned
			// Boolean is false exactly when the final page failed.
			errCode = errCodeTmp;

		} while (isEndPage == false);

		result = errCode == 0;

		return result;
	}

	/**
	 * Turns the caller's MsgObj into the reply: it is marked ResultCode.ERROR, given errCode and
	 * posted under msgId. Page number and end flag stay as they were, so paged operations use
	 * sendReply instead.
	 */
	final void sendError(MsgObj reqObj, Messenger replyTo, int msgId, int errCode) {
		reqObj.setResultCode(ResultCode.ERROR);
		reqObj.setErrorCode(errCode);
		Message msg = Message.obtain(null, msgId, reqObj);
		msg.replyTo = replyTo;
		handler.sendMessage(msg);
	}

	/**
	 * Like sendError, but also sets the page number and end flag, for failures in paged
	 * operations. The result code is ResultCode.ERROR whatever the other arguments are.
	 */
	private void sendReply(MsgObj reqObj, Messenger replyTo, int msgId, int errCode, int pageNO, boolean isEndPage) {
		reqObj.setResultCode(ResultCode.ERROR);
		reqObj.setErrorCode(errCode);
		reqObj.setPageNum(pageNO);
		reqObj.setEndPage(isEndPage);
		Message msg = Message.obtain(null, msgId, reqObj);
		msg.replyTo = replyTo;
		handler.sendMessage(msg);
	}

	/**
	 * Lists every non-trashed folder in the account, page by page, not only those under rootID.
	 * Afterwards collectChildren picks out the entries reached from rootID and appends them to
	 * childs. Only folders whose user permission role is "owner" and that have a parent are kept,
	 * each as an AccountCredential built from the folder id and its first parent id. searchFiles
	 * parses the message of anything thrown here back into an error code with Integer.valueOf.
	 */
	private void collectChildFolders(Drive driveService, String rootID, ArrayList<String> childs) {
		// Failures are thrown as an Exception whose message is the error code.
		try {
			Drive.Files.List request = null;
			// The query has no parent condition, so an account with many folders costs one list
			// call per 200 folders before the search itself starts.
			String query = "trashed = false and mimeType = 'application/vnd.google-apps.folder'";
			int errCode = 0;
			String errMsg = null;

			try {

				request = driveService.files().list().setQ(query);
				request.setMaxResults(this.pageSize);

			} catch (UserRecoverableAuthIOException e) {
				errCode = ErrMsg.AUTHENTICATION_FAIL;
			} catch (GoogleJsonResponseException e) {
				GoogleJsonError err = e.getDetails();

				if (err != null) {
					int errorID = err.getCode();
					errMsg = err.getMessage();
					DebugLog.logVerbose(LOG_TAG, "GoogleJsonResponseException, errCode: " + errorID + "; errMsg: " + errMsg);
					errCode = mapErrorCode(errorID, errMsg);
				} else {
					errCode = ErrMsg.GENERAL_ERR;
				}
			} catch (HttpResponseException e) {
				int statusCode = e.getStatusCode();
				errMsg = e.getMessage();
				DebugLog.logVerbose(LOG_TAG, "HttpResponseException, errCode: " + statusCode + "; errMsg: " + errMsg);
				errCode = ErrMsg.GENERAL_ERR;
			} catch (IOException e) {
				e.printStackTrace();
				errCode = ErrMsg.IO_EXCEPTION;
			}

			if (errCode != 0) {
				DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
				throw new Exception(String.valueOf(errCode));

			}

			boolean isEndPage = false;
			// The candidate list is complete only after the last page, which is why the tree walk
			// waits until the loop ends.
			ArrayList<AccountCredential> _tmpResulte = new ArrayList<AccountCredential>();

			do {

				errCode = 0;
				errMsg = null;

				try {

					FileList resulte = request.execute();

					// Computed before the items are read; an empty token string means this is the
					// last page.
					isEndPage = !(resulte.getNextPageToken() != null && resulte.getNextPageToken().length() > 0);

					if ((resulte.getItems() != null) && (resulte.getItems().size() > 0)) {

						DebugLog.logVerbose(LOG_TAG, "resulte.size: " + resulte.getItems().size());

						com.google.api.services.drive.model.File tmp = null;

						for (int i = 0; i < resulte.getItems().size(); i++) {

							tmp = resulte.getItems().get(i);

							String role = null;

							Permission owner = tmp.getUserPermission();
							if (owner != null) {
								role = owner.getRole();
							}

							if ((role != null) && (role.equals("owner"))) {
								if ((tmp.getParents() != null) && (tmp.getParents().size() > 0)) {
									// The variable named email holds the folder's first parent id,
									// the value AccountCredential receives as its second argument.
									String email = tmp.getParents().get(0).getId();
									_tmpResulte.add(new AccountCredential(this, tmp.getId(), email));
								}
							}
						}

					}

					request.setPageToken(resulte.getNextPageToken());

				} catch (UserRecoverableAuthIOException e) {
					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
					throw new Exception(String.valueOf(ErrMsg.AUTHENTICATION_FAIL));
				} catch (GoogleJsonResponseException e) {
					GoogleJsonError err = e.getDetails();

					if (err != null) {
						int errorID = err.getCode();
						errMsg = err.getMessage();
						DebugLog.logVerbose(LOG_TAG, "GoogleJsonResponseException, errCode: " + errorID + "; errMsg: " + errMsg);
						errCode = mapErrorCode(errorID, errMsg);
					} else {
						errCode = ErrMsg.GENERAL_ERR;
					}

					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
					throw new Exception(String.valueOf(errCode));
				} catch (HttpResponseException e) {
					DebugLog.logVerbose(LOG_TAG, "HttpResponseException, errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
					errCode = ErrMsg.GENERAL_ERR;
					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + e.getMessage());
					throw new Exception(String.valueOf(errCode));
				} catch (IOException e) {
					e.printStackTrace();
					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + ErrMsg.IO_EXCEPTION);
					throw new Exception(String.valueOf(ErrMsg.IO_EXCEPTION));
				} catch (Exception e) {
					DebugLog.logTrace(LOG_TAG, e.toString());
					e.printStackTrace();
					errCode = ErrMsg.GENERAL_ERR;
					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errCode);
					throw new Exception(String.valueOf(errCode));
				}

			} while (isEndPage == false);

			collectChildren(childs, rootID, _tmpResulte);
		} catch (Throwable t) {
			throw sneakyRethrow(t);
		}

	}

	/**
	 * Thumbnails are fetched per file on the secondary queue. A single file, given either as
	 * getFileObj or as a one-entry array, goes out as one GetFileThumbnailTask carrying the
	 * original request. Several files are split into one task each, every copy holding one FileObj
	 * plus the category, task id and extras, and the tasks are submitted together.
	 */
	void fetchThumbnails(Object object, Messenger replyTo) {
		MsgObj reqObj = (MsgObj) object;
		MsgObj.FileObj[] files = null;
		MsgObj.FileObj singleFile = reqObj.getFileObj();

		if (singleFile != null) {
			files = new MsgObj.FileObj[1];
			files[0] = singleFile;
		} else {
			files = reqObj.getFileObjs();
		}

		if (files == null || files.length == 0) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: 5 ---------", true);
			sendError(reqObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
			return;
		}

		if (1 == files.length) {
			submitSecondaryTask(new GetFileThumbnailTask(this, reqObj, replyTo));
		} else {
			List<CloudTask> newSubTasks = new ArrayList<CloudTask>();
			for (int i = 0; i < files.length; i++) {
				MsgObj reqObjCopy = new MsgObj(reqObj.getStorageObj());
				reqObjCopy.setCategory(reqObj.getCategory());
				// Indexing getFileObjs works here because this branch is reached only when
				// getFileObj was null, so files is that same array.
				reqObjCopy.setFileObj(reqObj.getFileObjs()[i]);
				reqObjCopy.setTaskId(reqObj.getTaskId());
				reqObjCopy.setExtras(reqObj.getExtras());
				newSubTasks.add(new GetFileThumbnailTask(this, reqObjCopy, replyTo));
			}

			submitSecondaryTasks(newSubTasks);
		}
	}
	private final static String TAG	= "GoogleDriveService";

	/*
	 *
	 * Messenger and Related to communicate with Client
	 *
	 */



	/* On result 1 the queued tasks are submitted again, otherwise each one is answered with error 108 */
	private void resumeTasks(String accountName, int result)
	{
		// Called from case 1002 of handleMessage. An account with no entry in accountStates is
		// ignored.
		DebugLog.logVerboseIf(TAG, "account: " + accountName + "; " + "result: " + result, true);

		if (!accountStates.containsKey(accountName)) {
			return;
		}

		TaskQueue state = accountStates.get(accountName);

		if (state != null && state.getTasks() != null) {
			DebugLog.logVerboseIf(TAG, "preTaskManager is not null, " + state.getTasks().size(), true);
			// On success, tasks are handled in the queue's own order. Thumbnail and URI entries go
			// back through fetchThumbnails and getFileUri, so multi-file requests are split again
			// before they run.
			if (result == 1) {
				int i = 1;
				for (CloudTask task:state.getTasks()) {
					DebugLog.logVerboseIf(TAG, "i: " + i, true);
					if (task instanceof GetFolderTask) {
						// Only the first entry of the queue is rebuilt as a new task with the same
						// message and reply target, and every later entry is resubmitted as the
						// same object. The counter includes thumbnail and file-URI entries, so for
						// a queue of [GetFileThumbnailTask, GetFolderTask] the 104 task sees i == 2 and
						// nothing is rebuilt.
						if (i == 1) {
							submitPrimaryTask(new GetFolderTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof GetFileInfoTask) {
						if (i == 1) {
							submitPrimaryTask(new GetFileInfoTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof CopyUpdateTask) {
						if (i == 1) {
							submitPrimaryTask(new CopyUpdateTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof CreateFolderTask) {
						if (i == 1) {
							submitPrimaryTask(new CreateFolderTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof DeleteFilesTask) {
						if (i == 1) {
							submitPrimaryTask(new DeleteFilesTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof RenameFileTask) {
						if (i == 1) {
							submitPrimaryTask(new RenameFileTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof SearchFileTask) {
						if (i == 1) {
							submitPrimaryTask(new SearchFileTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof SearchAllMediaFileTask) {
						if (i == 1) {
							submitPrimaryTask(new SearchAllMediaFileTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof GetStorageUsageTask) {
						if (i == 1) {
							submitPrimaryTask(new GetStorageUsageTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof GetTokenInvalidateTask) {
						if (i == 1) {
							submitPrimaryTask(new GetTokenInvalidateTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof GetFileThumbnailTask) {
						fetchThumbnails((Object) task.getMsgObj(), task.getMessenger());
					} else if (task instanceof GetFileUriTask) {
						getFileUri((Object) task.getMsgObj(), task.getMessenger());
					}
					i++;
				}
				// Set after the resubmission, so requests that arrive later for this account
				// bypass the queue. A failed result leaves the flag false, and new requests keep
				// collecting in the queue.
				state.setAuthorized(true);
			} else {
				// Each failed task gets a fresh MsgObj carrying its storage, files, request id,
				// task id and argument. The reply code follows the task type: GetFileInfoTask 106,
				// GetFileThumbnailTask 107, GetFileUriTask 126, and the rest their own number. A task of any
				// other type gets no reply.
				for (CloudTask task:state.getTasks()) {
					if (task instanceof GetFolderTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						// ACCESS_DENY is the code for every failed task type. The reply is the new
						// MsgObj, not the task's own request object.
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.ACCESS_DENY);
					} else if (task instanceof GetFileInfoTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.ACCESS_DENY);
					} else if (task instanceof CopyUpdateTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.ACCESS_DENY);
					} else if (task instanceof CreateFolderTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.ACCESS_DENY);
					} else if (task instanceof DeleteFilesTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.ACCESS_DENY);
					} else if (task instanceof RenameFileTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.ACCESS_DENY);
					} else if (task instanceof SearchFileTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.ACCESS_DENY);
					} else if (task instanceof SearchAllMediaFileTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.ACCESS_DENY);
					} else if (task instanceof GetStorageUsageTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_STORAGE_USAGE, ErrMsg.ACCESS_DENY);
					} else if (task instanceof GetTokenInvalidateTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, ErrMsg.ACCESS_DENY);
					} else if (task instanceof GetFileThumbnailTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.ACCESS_DENY);
					} else if (task instanceof GetFileUriTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.ACCESS_DENY);
					}
				}
			}
			DebugLog.logVerboseIf(TAG, "clear task list", true);
			// Both branches end by emptying the queue, so a later 1002 or 1004 for the account
			// finds nothing left to run or fail.
			state.getTasks().clear();
		}
		// Reset even when the queue list was null, as long as the account had an entry.
		if (state != null) state.awaitingAuthorization = false;
	}

	/**
	 * Depth-first. For each entry, in list order, where matchesToken(fileId) holds, it appends the
	 * entry's getAccountName and recurses on that value before moving to the next entry, so
	 * descendants follow their ancestor. With entry A matching the root and entry B matching A's
	 * name, the output is A, then B.
	 */
	private void collectChildren(ArrayList<String> childAccounts, String fileId, List<AccountCredential> cloudAccountList)
	{
		for (int i = 0; i < cloudAccountList.size(); i++) {
			AccountCredential info = cloudAccountList.get(i);
			if (!info.matchesToken(fileId)) continue;
			childAccounts.add(info.getAccountName());
			collectChildren(childAccounts, info.getAccountName(), cloudAccountList);
		}
	}

	/**
	 * Fetches one item's metadata by id and replaces the request's FileObj with a new one built
	 * from it. It then posts the request object itself as the reply, on success and on failure
	 * alike. Returns null after a bad-input reply, the UserRecoverableAuthIOException with no
	 * reply, or a Boolean that is true when no error was recorded.
	 */
	Object getFileInfo(MsgObj msgObjCloudRequestFileInfo, Messenger replyTo)
	{
		/*
		 *
		 * INPUT : MsgObj(MsgObj.FileObj)
		 * OUTPUT: MsgObj(MsgObj.FileObj)
		 * 
		 */
		int errCode = 0;
		int retCode = -1;

		/* Input Data Type Check */
		FileObj in_paramFileObj = msgObjCloudRequestFileInfo.getFileObj();
		if (in_paramFileObj == null) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
			sendError(msgObjCloudRequestFileInfo, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
			return null;
		}

		String fileId = in_paramFileObj.getFileId();
		if (fileId == null) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
			sendError(msgObjCloudRequestFileInfo, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
			return null;
		}

		Drive driveService = createDriveService(msgObjCloudRequestFileInfo.getStorageObj().getAccountName());
		if (driveService == null) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 999 ---------", true);
			sendError(msgObjCloudRequestFileInfo, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.GENERAL_ERR);
			return null;
		}

		try {
			// One call fetches the item, and a second call below fetches its first parent when it
			// has one. A failure in either one fails the whole lookup.
			com.google.api.services.drive.model.File driveItem = driveService.files().get(fileId).execute();

			String fileName = driveItem.getDownloadUrl();
			String fileURL = driveItem.getThumbnailLink();
			boolean is2dirs = FileTreeBuilder.isFolder(driveItem);
			long fileSize = 0;
			if (driveItem.getFileSize() != null) fileSize = driveItem.getFileSize().longValue();
			String mime = "-WR";
			DateTime modifyData = driveItem.getModifiedDate();
			long mtime = 0;
			if (modifyData != null) {
				mtime = modifyData.getValue();
			}
			if (is2dirs) mime = "DWR";
			// The parent path is copied from the request's FileObj; Drive's answer supplies the
			// rest.
			FileObj fileObj = new FileObj(driveItem.getTitle(), in_paramFileObj.getParentPath(), is2dirs, fileSize, mtime, mime, false);
			fileObj.setMimeType(driveItem.getMimeType());
			fileObj.setHasThumbnail(driveItem.getThumbnailLink() != null);
			fileObj.setFileName(driveItem.getTitle());
			// fileURL, the thumbnail link, becomes the source URI. The expiry is the current time
			// plus expiryMillis, i.e. 18,000,000 ms ahead.
			fileObj.setSourceUri(fileURL);
			fileObj.setExpireTime(System.currentTimeMillis() + expiryMillis);
			Log.d(TAG, "EXPIRES TIME: " + (System.currentTimeMillis() + expiryMillis));

			if (driveItem.getParents() != null && driveItem.getParents().size() > 0) {
				String parent_id = driveItem.getParents().get(0).getId();
				// The parent's title becomes parentName. Only the first parent is looked up, even
				// when Drive lists several.
				com.google.api.services.drive.model.File parentItem = driveService.files().get(parent_id).execute();
				String parnet_mime = parentItem.getTitle();
				fileObj.setParentId(parent_id);
				fileObj.setParentName(parnet_mime);
			}

			/* + Parsing Data */
			com.google.api.services.drive.model.File.ImageMediaMetadata imageData = driveItem.getImageMediaMetadata();
			if (imageData != null) {
				int width = 0;
				int height = 0;
				if (imageData.getWidth() != null) width = imageData.getWidth().intValue();
				if (imageData.getHeight() != null) height = imageData.getHeight().intValue();
				ImageObj imageObj = new ImageObj(height, width);
				String rotate = imageData.getCameraMake();
				String src = imageData.getCameraModel();
				imageObj.setOrientation(rotate);
				imageObj.setSource(src);
				com.google.api.services.drive.model.File.ImageMediaMetadata.Location geoData = imageData.getLocation();
				if (geoData != null) {
					Double geoInfo = geoData.getLatitude();
					if (geoInfo != null)
						imageObj.setLatitude(geoInfo.doubleValue());
					geoInfo = geoData.getLongitude();
					if (geoInfo != null)
						imageObj.setLongitude(geoInfo.doubleValue());
					geoInfo = geoData.getAltitude();
					if (geoInfo != null)
						imageObj.setAltitude(geoInfo.doubleValue());
				}
				fileObj.setImageObj(imageObj);
			}
			DateTime atimeData = driveItem.getCreatedDate();
			long atime = 0;
			if (atimeData != null) {
				atime = atimeData.getValue();
			}
			fileObj.setLastAccessedTime(atime);
			/* - Parsing Data */

			/* Output Data Setting */
			msgObjCloudRequestFileInfo.setFileObj(fileObj);

			retCode = 1;
		} catch (UserRecoverableAuthIOException e) {
			return e;
		} catch (GoogleJsonResponseException e) {
			GoogleJsonError error = e.getDetails();
			if (error != null) {
				int errCodeRec = error.getCode();
				String errMsgRec = error.getMessage();
				DebugLog.logVerbose(TAG, "GoogleJsonResponseException" + ", errCode: " + errCodeRec + "; errMsg: " + errMsgRec);
				errCode = mapErrorCode(errCodeRec, errMsgRec);
			} else {
				errCode = ErrMsg.GENERAL_ERR;
			}
			retCode = -1;
		} catch (HttpResponseException e) {
			DebugLog.logVerbose(TAG, "HttpResponseException" + ", errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
			errCode = ErrMsg.GENERAL_ERR;
			retCode = -1;
		} catch (IOException e) {
			e.printStackTrace();
			errCode = ErrMsg.IO_EXCEPTION;
			retCode = -1;
		} catch (Exception e) {
			DebugLog.logTrace(TAG, e.toString());
			e.printStackTrace();
			errCode = ErrMsg.GENERAL_ERR;
			retCode = -1;
		}

		// retCode is 1 only when every step above succeeded, and errCode is still 0 in that case.
		msgObjCloudRequestFileInfo.setResultCode(retCode);
		msgObjCloudRequestFileInfo.setErrorCode(errCode);
		Message msg = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, msgObjCloudRequestFileInfo);
		msg.replyTo = replyTo;
		DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
		DebugLog.logVerboseIf(TAG, "---------	errMsg: " + msgObjCloudRequestFileInfo.getErrorCode() + " ---------", true);
		handler.sendMessage(msg);

		return errCode == 0;
	}

	/**
	 * Splits a URI request by file onto the tertiary queue. A one-entry array goes out as one
	 * GetFileUriTask with the original request. A longer array becomes one task per entry, each
	 * with a one-element array, the request id and the task id. Unlike fetchThumbnails, this reads
	 * only getFileObjs, so a request that carries just getFileObj gets BAD_REQUEST.
	 */
	void getFileUri(Object thisMsgObj, Messenger replyTo)
	{
		/*
		 *
		 * INPUT : MsgObj(List of MsgObj.FileObj)
		 * OUTPUT: MsgObj(MsgObj.FileObj)
		 * 
		 */

		MsgObj msgObj = (MsgObj) thisMsgObj;
		if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
			sendError(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);

			return;
		}

		/* Separating Multi-Files */
		if (1 == msgObj.getFileObjs().length) {
			submitTertiaryTask(new GetFileUriTask(this, msgObj, replyTo));
		} else {
			/* Iterate Files */
			for (int j = 0; j < msgObj.getFileObjs().length; j++) {
				MsgObj msgObjOut = new MsgObj(msgObj.getStorageObj());
				// Keeping the request id and task id on each split request lets the client match
				// the per-file replies to what it asked for.
				msgObjOut.setRequestId(msgObj.getRequestId());
				msgObjOut.setFileObjs(new FileObj[] { msgObj.getFileObjs()[j] });
				msgObjOut.setTaskId(msgObj.getTaskId());

				submitTertiaryTask(new GetFileUriTask(this, msgObjOut, replyTo));
			}
		}
	}

	/**
	 * Fetches and decodes the thumbnail of each given file and posts a separate reply per file,
	 * each with its own MsgObj. Returns null after a request-level bad-input reply. Returns the
	 * UserRecoverableAuthIOException as soon as any file hits one, leaving that file and the rest
	 * without replies. Otherwise returns a Boolean based on the last file's error code alone.
	 */
	final Object getThumbnail(MsgObj msgObj, Messenger replyTo)
	{
		FileObj[] files;
		FileObj file = msgObj.getFileObj();
		if (file != null) {
			files = new FileObj[] { file };
		} else {
			files = msgObj.getFileObjs();
		}

		/*
		 *
		 * INPUT : MsgObj(List of MsgObj.FileObj)
		 * OUTPUT: MsgObj(MsgObj.FileObj)
		 * 
		 */
		int errCode = 0;
		int retCode = -1;

		if (files == null || files.length == 0) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
			sendError(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
			return null;
		}

		Drive driveService = createDriveService(msgObj.getStorageObj().getAccountName());
		if (driveService == null) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 999 ---------", true);
			sendError(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.GENERAL_ERR);
			return null;
		}

		/* Iterate Files */
		for (int j = 0; j < files.length; j++) {
			// Reset for each file, so one file's error does not carry into the next file's reply.
			errCode = 0;
			if (files[j] == null || files[j].getFileId() == null) {
				DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
				DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
				// The invalid entry is answered with a new message object carrying that entry.
				MsgObj errObj = new MsgObj(msgObj.getStorageObj());
				errObj.setTaskId(msgObj.getTaskId());
				errObj.setArgument(msgObj.getArgument());
				errObj.setFileObj(files[j]);
				sendError(errObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
				continue;
			}

			// The reply carries FileObj.copy of the entry, and the bitmap is stored on that copy.
			FileObj fileObj = FileObj.copy(files[j]);
			String fileId = fileObj.getFileId();
			MsgObj msgObjEach = new MsgObj(msgObj.getStorageObj());
			msgObjEach.setTaskId(msgObj.getTaskId());
			msgObjEach.setArgument(msgObj.getArgument());

			/* + Parsing WebServices Data */
			try {
				com.google.api.services.drive.model.File driveItem = driveService.files().get(fileId).execute();
				Bitmap bitmap = null;
				String thumbnailURL = driveItem.getThumbnailLink();
				if (thumbnailURL != null) {
					GenericUrl thumbnailUrl = new GenericUrl(thumbnailURL);
					// The thumbnail is fetched through the Drive client's own request factory, so
					// the GET carries the same account credential as the API calls.
					HttpResponse thumbResponse = driveService.getRequestFactory().buildGetRequest(thumbnailUrl).execute();
					try {
						InputStream input = thumbResponse.getContent();
						bitmap = BitmapFactory.decodeStream(input);
					} finally {
						thumbResponse.disconnect();
					}
					// decodeStream returns null for data it cannot decode; that file is answered
					// with GENERAL_ERR.
					if (bitmap != null) {
						DebugLog.logVerboseIf(TAG, fileObj.getFileName() + " - setThumbnail : " + bitmap.getWidth() + " x " + bitmap.getHeight(), true);
						fileObj.setThumbnail(bitmap);
						retCode = 1;
					} else {
						errCode = ErrMsg.GENERAL_ERR;
						retCode = -1;
					}
				} else {
					DebugLog.logVerbose(TAG, "SOURCE IS NULL");
					retCode = 1;
				}

			} catch (UserRecoverableAuthIOException e) {
				return e;
			} catch (GoogleJsonResponseException e) {
				GoogleJsonError error = e.getDetails();
				if (error != null) {
					int errCodeRec = error.getCode();
					String errMsgRec = error.getMessage();
					DebugLog.logVerbose(TAG, "GoogleJsonResponseException" + ", errCode: " + errCodeRec + "; errMsg: " + errMsgRec);
					errCode = mapErrorCode(errCodeRec, errMsgRec);
				} else {
					errCode = ErrMsg.GENERAL_ERR;
				}
				retCode = -1;
			} catch (HttpResponseException e) {
				DebugLog.logVerbose(TAG, "HttpResponseException" + ", errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
				errCode = ErrMsg.GENERAL_ERR;
				retCode = -1;
			} catch (IOException e) {
				e.printStackTrace();
				errCode = ErrMsg.IO_EXCEPTION;
				retCode = -1;
			} catch (Exception e) {
				DebugLog.logTrace(TAG, e.toString());
				e.printStackTrace();
				errCode = ErrMsg.GENERAL_ERR;
				retCode = -1;
			}
			/* - Parsing WebServices Data */

			try {
				// The 1004 notice goes out only after a successful file, and only if no method has
				// sent it before.
				if (retCode == 1 && !authNotified) {
					authNotified = true;
					Message authMsg = Message.obtain(null, 1004);
					Bundle b = new Bundle();
					b.putSerializable("auth_result", Integer.valueOf(1));
					b.putSerializable("account_name", msgObj.getStorageObj().getAccountName());
					authMsg.setData(b);
					try {
						clientMessenger.send(authMsg);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				}
			} catch (Exception e) {
				DebugLog.logTrace(TAG, e.toString());
				e.printStackTrace();
				errCode = ErrMsg.GENERAL_ERR;
			}

			/* Return the File Obj */
			msgObjEach.setResultCode(retCode);
			msgObjEach.setErrorCode(errCode);
			msgObjEach.setFileObj(fileObj);

			/* + Send Back */
			Message msg = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, msgObjEach);
			msg.replyTo = replyTo;
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: " + msgObjEach.getErrorCode() + " ---------", true);
			handler.sendMessage(msg);
			/* - Send Back */
		}

		// Only the last file decides. If file A fails with IO_EXCEPTION and then file B succeeds,
		// this returns true, though A's own reply reported the error.
		return errCode == 0;
	}

	/**
	 * Null until getInstance has run.
	 */
	public static Messenger getClientMessenger()
	{
		return clientMessenger;
	}


  private static final String LOG_STRING = "GoogleDriveService";

  /**
   * 18,000,000 ms is five hours, the same span as expiryMillis.
   */
  private static long timeoutMillis = 18000000L;

  /**
   * Moves or copies the getFileObjs entries into the folder given by getFileObjPath. It posts
   * progress replies along the way and a final reply on the request object. A copy type other than
   * "1" copies, recreating folders and duplicating files. Returns null after a bad-input reply,
   * otherwise a Boolean that is true when no error was recorded. A recoverable auth failure is
   * reported as AUTHENTICATION_FAIL, not returned.
   */
  final Object copyFiles(MsgObj msg, Messenger replyTo) {
    boolean ret = false;
    int err;
    int status = -1;
    String cut = msg.getCopyType();
    FileObj target = msg.getFileObjPath();
    FileObj[] orgs = msg.getFileObjs();

    if (target == null || orgs == null || orgs.length == 0 || cut == null) {
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\terrMsg: 5 ---------", true);
      sendError(msg, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
     
      return null;
    }
    String targetId = target.getFileId();
        
    if ( targetId == null) {
        DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
        DebugLog.logVerboseIf(LOG_STRING, "---------\terrMsg: 5 ---------", true);
        sendError(msg, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
       
        return null;
    }       
   
    Drive service = createDriveService(msg.getStorageObj().getAccountName());
    if (service == null) {
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\terrMsg: 999 ---------", true);
      sendError(msg, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.GENERAL_ERR);
      
      return null;
    }

    try {
      try {
        err = 0;
        // "1": move the files by changing their parent
        if ("1".equals(cut)) {
          int copiedCount = 0;
          // Files are moved one at a time in array order. A failure stops the loop and leaves the
          // earlier moves in place.
          for (FileObj org : orgs) {
            String orgId = org.getFileId();
            // A missing id ends the loop with BAD_REQUEST, and the final reply then carries result
            // -1.
            if (orgId == null) {
              err = ErrMsg.BAD_REQUEST;
              break;
            }

            // Each progress reply is a fresh MsgObj repeating the copy type, files, target and
            // task id, so the client can match it to its request.
            MsgObj updateMsg = new MsgObj(msg.getStorageObj());
            updateMsg.setCopyType(msg.getCopyType());
            updateMsg.setFileObjs(msg.getFileObjs());
            updateMsg.setFileObjPath(msg.getFileObjPath());
            updateMsg.setTaskId(msg.getTaskId());

            com.google.api.services.drive.model.File child = new com.google.api.services.drive.model.File();
            child.setParents(Arrays.asList(new ParentReference().setId(targetId)));
            // Patching only the parents field sets the file's parent list to the single target
            // folder.
            com.google.api.services.drive.model.File copiedFile = service.files().patch(orgId, child).setFields("parents").execute();

            updateMsg.setResultCode(ResultCode.UPDATE_COPY_PROGRESS);
            // Progress is counted in files: moving three files reports 1 of 3, 2 of 3, then 3 of
            // 3.
            updateMsg.setProgress(copiedCount + 1, orgs.length); 

            Message m = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, updateMsg);
            m.replyTo = replyTo;

            DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + updateMsg.getErrorCode() + " ---------", true);
            DebugLog.logVerboseIf(LOG_STRING, "---------\tupdate copy progress ---------", true);
            DebugLog.logVerboseIf(LOG_STRING, "---------\tcopy size: " + updateMsg.getCopySize() + " total size: "+ updateMsg.getTotalSize() + " ---------", true);
           
            handler.sendMessage(m);
            copiedCount++;
          }
        } else {
            double copiedSize = 0;
            // The tree supplies entries, each with a path, a folder flag and a Drive id, plus a
            // total size used as the progress denominator.
            FileTree tree = FileTreeBuilder.buildFileTree(service, orgs);
            Map<String, String> folderIdMap = new HashMap<String, String>(); // <path, id>
            // Maps a tree path to the Drive id of the folder created for it. "/" stands for the
            // target, so a top-level entry such as "/A" resolves its parent to the target folder.
            folderIdMap.put("/", targetId);
            // Entries are handled in tree order. A file's parent folder must appear earlier so
            // that it has already been created; otherwise the file fails with "can't get
            // ParentId".
            for (int i = 0; i < tree.entries.size(); i++) {
                  MsgObj updateMsg = new MsgObj(msg.getStorageObj());
                  updateMsg.setCopyType(msg.getCopyType());
                  updateMsg.setFileObjs(msg.getFileObjs());
                  updateMsg.setFileObjPath(msg.getFileObjPath());
                  updateMsg.setTaskId(msg.getTaskId());
                
                DriveFileNode node = tree.entries.get(i);
                // java.io.File only splits the tree path: for "/A/b.txt", getParent gives "/A" and
                // getName gives "b.txt". Nothing on the device is touched.
                File localFile = new File(node.path);

                // insert folder 
                if (node.isFolder) {
                    String localParent = localFile.getParent();
                    String cloudPath = node.path;
                    String parent = folderIdMap.get(localParent);
                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                    body.setTitle(localFile.getName());
                    body.setMimeType("application/vnd.google-apps.folder");
                    body.setParents(Arrays.asList(new ParentReference().setId(parent)));
                    com.google.api.services.drive.model.File updatedEntry = service.files().insert(body).execute();                                         
                    if (updatedEntry == null){
                        DebugLog.logDebug(LOG_STRING, "Error : can't insert Folder");
                        throw new Exception("Error : can't insert Folder");
                    }
                    // Recording the new id under the folder's own path lets its children, such as
                    // "/A/b.txt", resolve "/A" to it.
                    folderIdMap.put(cloudPath, updatedEntry.getId());
                } else { // insert file                   
                    String parent = folderIdMap.get(localFile.getParent());
                    if (parent == null){
                        DebugLog.logDebug(LOG_STRING, "Error : can't get ParentId");
                        throw new Exception("Error : can't get ParentId");
                    }
                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                    body.setParents(Arrays.asList(new ParentReference().setId(parent)));
                    String target_name = localFile.getName();
                    body.setTitle(target_name);
                    // files().copy duplicates the source item by id into the mapped parent, under
                    // the same name.
                    com.google.api.services.drive.model.File new_file = service.files().copy(node.id, body).execute();                        
                    // Progress is counted in bytes of the new copies. With a totalSize of 5,000
                    // and copies of 2,000 and 3,000 bytes, the replies report 2,000 and then 5,000
                    // of 5,000. A copy without a size adds 0.
                    long new_file_size = (new_file.getFileSize() != null) ? new_file.getFileSize() : 0;
                    copiedSize+= new_file_size;
                    updateMsg.setResultCode(ResultCode.UPDATE_COPY_PROGRESS);
                    updateMsg.setProgress(copiedSize, tree.totalSize );

                    Message m = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, updateMsg);
                    m.replyTo = replyTo;

                    DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                    DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + updateMsg.getErrorCode() + " ---------", true);
                    DebugLog.logVerboseIf(LOG_STRING, "---------\tupdate copy progress ---------", true);
                    DebugLog.logVerboseIf(LOG_STRING, "---------\tcopy size: " + updateMsg.getCopySize() + " total size: "+ updateMsg.getTotalSize() + " ---------", true);

                    handler.sendMessage(m);
               }  // end of inserting file
            }    // end of for loop
        }      // end of else
        // status becomes 1 only when no step set an error, for either copy type.
        if (err == 0) {
          status = 1;
        }
      } catch (UserRecoverableAuthIOException e) {
        err = ErrMsg.AUTHENTICATION_FAIL;
      } catch (GoogleJsonResponseException e) {
        GoogleJsonError details = e.getDetails();
        if (details != null) {
          int code = details.getCode();
          String message = details.getMessage();
          DebugLog.logVerbose(LOG_STRING, "GoogleJsonResponseException, errCode: " + code + "; errMsg: " + message);
          err = mapErrorCode(code, message);
        } else {
          err = ErrMsg.GENERAL_ERR;
        }
      } catch (HttpResponseException e) {
        DebugLog.logVerbose(LOG_STRING, "HttpResponseException, errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
        err = ErrMsg.GENERAL_ERR;
      } catch (IOException e) {
        e.printStackTrace();
        err = ErrMsg.IO_EXCEPTION;
      } catch (Exception e) {
        e.printStackTrace();
        err = ErrMsg.GENERAL_ERR;
      }
    } catch (Throwable e) {
      status = -1;
      err = 0;
    }

    // The final reply reuses the request object and follows all the progress replies.
    msg.setResultCode(status);
    msg.setErrorCode(err);

    Message m = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, msg);
    m.replyTo = replyTo;

    DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + msg.getErrorCode() + " ---------", true);
    DebugLog.logVerboseIf(LOG_STRING, "---------\tcopy finishes ---------", true);

    handler.sendMessage(m);
    ret = (err == 0) ? true : false;

     return ret;
  }
  
  /**
   * Creates one folder, named by the first getFileObjs entry, inside the folder whose id
   * getFileObjPath holds. It replies on the request object with a one-entry array describing the
   * new folder. Returns null after a bad-input reply, the UserRecoverableAuthIOException with no
   * reply, otherwise a Boolean.
   */
  final Object createFolder(MsgObj msg, Messenger replyTo) {
    Boolean ret = null;
    int err;

    int status = -1;
    FileObj current = msg.getFileObjPath();
    FileObj[] files = msg.getFileObjs();

    if (current == null || files == null || files.length == 0 || files[0] == null) {
      err = ErrMsg.BAD_REQUEST;
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
      sendError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, err);

      return null;
    }

    String folder_name = files[0].getFileName();
    String currentId = current.getFileId();
    if (folder_name == null || currentId == null) {
        err = ErrMsg.BAD_REQUEST;
        DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
        DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
        sendError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, err);

        return null;
    }

    Drive service = createDriveService(msg.getStorageObj().getAccountName());
    if (service == null) {
        err = ErrMsg.GENERAL_ERR;
        DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
        DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
        sendError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, err);

        return null;
    }

    try {
      com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File(); 
      body.setTitle(folder_name);
      body.setMimeType("application/vnd.google-apps.folder");
      // Setting the folder mime type is what makes Drive create a folder rather than an empty
      // file.
      body.setParents(Arrays.asList(new ParentReference().setId(currentId)));

      com.google.api.services.drive.model.File updatedEntry = service.files().insert(body).execute();
      boolean isFolder = FileTreeBuilder.isFolder(updatedEntry);
      long cloudSize = (updatedEntry.getFileSize() == null) ? 0 : updatedEntry.getFileSize();
      long quota = 0;      
      DateTime quotaInfo = updatedEntry.getModifiedDate();

      if (quotaInfo != null) {
        quota = quotaInfo.getValue();
      } 
      String fileName = updatedEntry.getTitle();
      // The new entry's parent path is the full path of the folder it was created in.
      FileObj newFile = new FileObj(fileName, current.getFullPath(), isFolder, cloudSize, quota, (isFolder ? "DWR" : "-WR"), false);
      String targetId = updatedEntry.getId();
      newFile.setFileId(targetId);

      newFile.setHasThumbnail(updatedEntry.getThumbnailLink() == null ? false : true);
      msg.setFileObjs(new FileObj[] {newFile});

      err = (updatedEntry != null) ? 0 : ErrMsg.GENERAL_ERR;
      status = (updatedEntry!= null) ? 1 : -1;

    } catch (UserRecoverableAuthIOException e) {
      return e;
    } catch (GoogleJsonResponseException e) {
      GoogleJsonError details = e.getDetails();
      if (details != null) {
        int code = details.getCode();
        String message = details.getMessage();
        DebugLog.logVerbose(LOG_STRING, "GoogleJsonResponseException, errCode: " + code + "; errMsg: " + message);
        err = mapErrorCode(code, message);
      } else {
        err = ErrMsg.GENERAL_ERR;
      }
    } catch (HttpResponseException e) {
      DebugLog.logVerbose(LOG_STRING, "HttpResponseException, errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
      err = ErrMsg.GENERAL_ERR;
    } catch (IOException e) {
      e.printStackTrace();
      err = ErrMsg.IO_EXCEPTION;
    } catch (Exception e) {
      DebugLog.logTrace(LOG_STRING, e.toString());
      e.printStackTrace();
      err = ErrMsg.GENERAL_ERR;
    }

    msg.setResultCode(status);
    msg.setErrorCode(err);
    Message m = Message.obtain(null, MSG_CLOUD_RESPONE_CREATE_FOLDER, msg);
    m.replyTo = replyTo;

    DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
    DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + msg.getErrorCode() + " ---------", true);

    handler.sendMessage(m);
    ret = (err == 0) ? true : false;

    return ret;
  }
 
  /**
   * Deletes the given items by id, in array order, through files().delete, which removes them
   * without passing them through the trash. One reply on the request object follows the whole
   * batch. Returns null after a bad-input reply, the UserRecoverableAuthIOException with no reply,
   * otherwise a Boolean.
   */
  final Object deleteFiles(MsgObj msg, Messenger replyTo) {
    boolean ret = true;
    // err starts at GENERAL_ERR. An HttpResponseException, an unexpected Exception or a JSON error
    // without details therefore reports that code.
    int err = ErrMsg.GENERAL_ERR;
    int status = -1;
    FileObj[] files = msg.getFileObjs();

    if (files == null || files.length == 0) {
      err = ErrMsg.BAD_REQUEST;
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
      sendError(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, err);

      return null;
    }

    Drive service = createDriveService(msg.getStorageObj().getAccountName());
    if (service == null) {
      err = ErrMsg.GENERAL_ERR;
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
      sendError(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, err);

      return null;
    }

    try {
      for (FileObj file : files) {
        // An invalid entry stops the batch with BAD_REQUEST after the earlier entries have already
        // been deleted. The method then returns null, not false.
        if (file == null || file.getFileId() == null) {
            DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            DebugLog.logVerboseIf(LOG_STRING, "---------\terrMsg: 5 ---------", true);
            sendError(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.BAD_REQUEST);

            return null;
        }
        service.files().delete(file.getFileId()).execute();
      }

      err = 0;
      status = 1;

    } catch (UserRecoverableAuthIOException e) {
      return e;
    } catch (GoogleJsonResponseException e) {
      GoogleJsonError details = e.getDetails();
      if (details != null) {
        int code = details.getCode();
        String message = details.getMessage();
        DebugLog.logVerbose(LOG_STRING, "GoogleJsonResponseException, errCode: " + code + "; errMsg: " + message);
        err = mapErrorCode(code, message);
      }
    } catch (HttpResponseException e) {
      DebugLog.logVerbose(LOG_STRING, "HttpResponseException, errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      err = ErrMsg.IO_EXCEPTION;
    } catch (Exception e) {
      DebugLog.logTrace(LOG_STRING, e.toString());
      e.printStackTrace();
    }

    msg.setResultCode(status);
    msg.setErrorCode(err);

    Message m = Message.obtain(null, MSG_CLOUD_RESPONE_DELETE_FILES, msg);
    m.replyTo = replyTo;

    DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
    DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + msg.getErrorCode() + " ---------", true);

    handler.sendMessage(m);
    // Stays true only when err is 0.
    ret = (err != 0) ? false : ret;

    return ret;
  }
  


    /**
     * Renames the item whose id getFileObj holds to the name in the first getFileObjs entry. On
     * success it replies on the request object with a rebuilt FileObj. Returns null after a
     * bad-input or client failure, the UserRecoverableAuthIOException with no reply, otherwise a
     * Boolean.
     */
    final Object renameFile(MsgObj msg, Messenger replyTo) {
        Object retObj = null;

        boolean executeResult = false;
        Drive driveService = null;
        com.google.api.services.drive.model.File file;
        String messageObjAccessTokenKey;
        String errMsg = "";
        int status = -1;
        int errCode = -1;

        MsgObj.FileObj srcObj = msg.getFileObj();
        MsgObj.FileObj dstObj = null;
        MsgObj.FileObj[] fileArray = msg.getFileObjs();
        if (srcObj != null && fileArray != null && fileArray.length != 0)
            dstObj = fileArray[0];

        if (srcObj != null && dstObj != null) {

            // id holds the new name and srcName the Drive id of the item to rename.
            String id = dstObj.getFileName();
            String srcName = srcObj.getFileId();

            if (id != null && srcName != null) {
                messageObjAccessTokenKey = msg.getStorageObj().getAccountName();
                driveService = createDriveService(messageObjAccessTokenKey);
                if (driveService != null) {
                    try {
                        file = new com.google.api.services.drive.model.File();
                        file.setTitle(id);

                        com.google.api.services.drive.model.File updatedFile = driveService.files().patch(srcName, file).execute();

                        // Success means Drive's returned title equals the requested one: asking
                        // for "b.txt" and getting "b.txt" back gives status 1. Any other title
                        // gives GENERAL_ERR and leaves the request's FileObj as it was.
                        executeResult = updatedFile.getTitle().equals(id);

                        if(executeResult) {
                            status = 1;
                            errCode = 0;
                            MsgObj.FileObj renamedSrcObj;
                            boolean isFolder = FileTreeBuilder.isFolder(updatedFile);
                            long quota = updatedFile.getFileSize() == null ? 0 : updatedFile.getFileSize().longValue();
                            DateTime lastModifiedDate = updatedFile.getModifiedDate();

                            long srcTimeStamp = 0;
                            if (lastModifiedDate != null)
                                srcTimeStamp = lastModifiedDate.getValue();

                            // create source mObj
                            renamedSrcObj = new MsgObj.FileObj(file.getTitle(), srcObj.getParentPath(),
                                    isFolder, quota, srcTimeStamp, (isFolder) ? "DWR" : "-WR", false);
                            // The rebuilt entry keeps the request's parent path and takes its id,
                            // folder flag, size and modified time from Drive's answer.
                            renamedSrcObj.setFileId(updatedFile.getId());
                            renamedSrcObj.setHasThumbnail(updatedFile.getThumbnailLink() != null);
                            DateTime lastAccessedTime = updatedFile.getCreatedDate();
                            renamedSrcObj.setLastAccessedTime((lastAccessedTime != null) ? lastAccessedTime.getValue() : 0);

                            msg.setFileObj(renamedSrcObj);
                        }
                        else
                            errCode = ErrMsg.GENERAL_ERR;
                    } catch (UserRecoverableAuthIOException e_2) {
                        return e_2;
                    } catch (GoogleJsonResponseException e) {
                        GoogleJsonError detail;
                        detail = e.getDetails();
                        if (detail != null) {
                            int code = detail.getCode();
                            errMsg = detail.getMessage();
                            DebugLog.logDebug("GoogleDriveService",
                                    "GoogleJsonResponseException, errCode: " + code + "; errMsg: " + errMsg);
                            errCode = mapErrorCode(code, errMsg);
                        } else errCode = ErrMsg.GENERAL_ERR;
                    } catch (HttpResponseException e) {
                        DebugLog.logDebug("GoogleDriveService",
                                "HttpResponseException, errCode: " + e.getStatusCode() + "; errMsg: " + e.getMessage());
                        errCode = ErrMsg.GENERAL_ERR;
                    } catch (IOException e) {
                        e.printStackTrace();
                        errCode = ErrMsg.IO_EXCEPTION;
                    } catch (Exception e) {
                        DebugLog.logDebug("GoogleDriveService", e.toString());
                        e.printStackTrace();
                        errCode = ErrMsg.GENERAL_ERR;
                    }

                    msg.setResultCode(status);
                    msg.setErrorCode(errCode);
                    // result
                    Message replyMsg = Message.obtain(null, MSG_CLOUD_RESPONE_RENAME_FILE, msg);
                    replyMsg.replyTo = replyTo;
                    DebugLog.logDebugIf(
                            "GoogleDriveService",
                            "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",
                            true);
                    DebugLog.logDebugIf("GoogleDriveService",
                            "---------\terrMsg: " + msg.getErrorCode() + " ---------", true);

                    handler.sendMessage(replyMsg);

                    return errCode == 0;
                } else {
                    DebugLog.logDebugIf(
                            "GoogleDriveService",
                            "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",
                            true);
                    DebugLog.logDebugIf("GoogleDriveService",
                            "---------\terrMsg: " + ErrMsg.GENERAL_ERR + " ---------", true);
                    sendError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.GENERAL_ERR);
                }
            } else {
                DebugLog.logDebugIf(
                        "GoogleDriveService",
                        "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",
                        true);
                DebugLog.logDebugIf("GoogleDriveService",
                        "---------\terrMsg: " + ErrMsg.BAD_REQUEST + " ---------", true);
                sendError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.BAD_REQUEST);
            }
        } else {
            DebugLog.logDebugIf(
                    "GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",
                    true);
            DebugLog.logDebugIf("GoogleDriveService",
                    "---------\terrMsg: " + ErrMsg.BAD_REQUEST + " ---------", true);
            sendError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.BAD_REQUEST);
        }

        return retObj;
    }



    /**
     * Searches by title within one folder and every folder found below it, posting the results
     * page by page. The keyword is required, and when it is present getFileObj must carry the root
     * folder. Returns null when the search could not start, otherwise a Boolean based on the last
     * page. A recoverable auth failure is reported as AUTHENTICATION_FAIL, not returned.
     */
    final Object searchFiles(MsgObj toBeSolveMsgObj, Messenger msgr) {
        Drive service = null;
        String pageToken = null;
        MsgObj.FileObj[] m_Files2 = null;
        int pageNumber = 0;
        String keyWord = toBeSolveMsgObj.getKeyword();
        String parentid = "";
        if (keyWord != null) {
            parentid = toBeSolveMsgObj.getFileObj().getFileId();
        } else {
            int errMsg = ErrMsg.BAD_REQUEST;
            DebugLog.logVerboseIf("GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                    true);
            DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: "
                    + errMsg + " ---------", true);
            sendError(toBeSolveMsgObj, msgr, MSG_CLOUD_RESPONE_SEARCH_FILES, errMsg);
            return null;
        }
        String email = toBeSolveMsgObj.getStorageObj().getAccountName();
        service = createDriveService(email);
        if (service == null) {
            int errMsg = ErrMsg.GENERAL_ERR;
            DebugLog.logVerboseIf("GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                    true);
            DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: "
                    + errMsg + " ---------", true);
            sendError(toBeSolveMsgObj, msgr, MSG_CLOUD_RESPONE_SEARCH_FILES, errMsg);
            return null;
        }
        // The root itself is in the set, so its direct children match too; collectChildFolders
        // appends the rest.
        ArrayList<String> childFolderIds = new ArrayList<String>();
        childFolderIds.add(parentid);
        try {
            collectChildFolders(service, parentid, childFolderIds);
        } catch (Exception e) {
            DebugLog.logVerbose("GoogleDriveService",
                    "SEARCH CHILD FOLDER THROW EXCEPTION: " + e.getMessage());
            DebugLog.logVerboseIf("GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                    true);
            DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: "
                    + e.getMessage() + " ---------", true);
            // The exception message is parsed back into the numeric error code for the reply.
            sendError(toBeSolveMsgObj, msgr, MSG_CLOUD_RESPONE_SEARCH_FILES,
                    Integer.valueOf(e.getMessage()).intValue());
            return null;
        }
        DebugLog.logVerbose("GoogleDriveService", "childFolderNum: "
                + childFolderIds.size());
        // quotes and backslashes have to be escaped inside a Drive query string
        String query = "trashed = false and title contains '"
                + keyWord.replace("\\", "\\\\").replace("'", "\\'") + "'";

        int errMsg = 0;
        Drive.Files.List mRequest = null;
        try {
            // The title query covers the whole account; the narrowing to the folder set happens
            // below, on this side.
            mRequest = service.files().list().setQ(query);
            mRequest.setMaxResults(200);
        } catch (UserRecoverableAuthIOException e) {
            errMsg = ErrMsg.AUTHENTICATION_FAIL;
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError gsop = e.getDetails();
            if (null != gsop) {
                int errCode = gsop.getCode();
                String errMessage = gsop.getMessage();
                DebugLog.logVerbose("GoogleDriveService",
                        "GoogleJsonResponseException, errCode: " + errCode
                                + "; errMsg: " + errMessage);
                errMsg = mapErrorCode(errCode, errMessage);
            } else {
                errMsg = ErrMsg.GENERAL_ERR;
            }
        } catch (HttpResponseException e) {
            DebugLog.logVerbose("GoogleDriveService",
                    "HttpResponseException, errCode: "
                            + e.getStatusCode()
                            + "; errMsg: " + e.getMessage());
            errMsg = ErrMsg.GENERAL_ERR;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = ErrMsg.IO_EXCEPTION;
        }
        if (errMsg != 0) {
            DebugLog.logVerboseIf("GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                    true);
            DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: "
                    + errMsg + " ---------", true);
            sendReply(toBeSolveMsgObj, msgr, MSG_CLOUD_RESPONE_SEARCH_FILES, errMsg, 1, true);
            return null;
        }
        while (true) {
            // Reset for each page, so the returned Boolean reflects only the last page.
            errMsg = 0;
            MsgObj msgobj4 = new MsgObj(toBeSolveMsgObj.getStorageObj());
            msgobj4.setKeyword(toBeSolveMsgObj.getKeyword());
            msgobj4.setExtras(toBeSolveMsgObj.getExtras());
            boolean bl = false;
            boolean isSuccess = false;
            try {
                FileList mFileList = mRequest.execute();
                // bl tells whether the result carries a token for a next page.
                bl = (mFileList.getNextPageToken() != null && mFileList.getNextPageToken().length() > 0) ? true
                        : false;
                DebugLog.logVerbose("GoogleDriveService",
                        "resulte.size: " + mFileList.getItems().size());
                if (mFileList.getItems() != null && mFileList.getItems().size() > 0) {
                    ArrayList<MsgObj.FileObj> list = new ArrayList<MsgObj.FileObj>();
                    for (int i = 0; i < mFileList.getItems().size(); i++) {
                        com.google.api.services.drive.model.File file = mFileList.getItems().get(i);
                        String pId = null;
                        if (null != file.getParents() && file.getParents().size() > 0) {
                            pId = file.getParents().get(0).getId();
                        }

                        // A result matches when its first parent id is in the folder set. A file
                        // whose first parent lies outside the set is dropped even if another of
                        // its parents is inside. The scan is linear per file.
                        boolean found = false;
                        for (String cfId : childFolderIds) {
                            if (pId != null && cfId.equals(pId)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            boolean isFolder = FileTreeBuilder.isFolder(file);
                            long fileSize = (file.getFileSize() == null) ? 0 : (long) file
                                    .getFileSize();
                            String fName = file.getDownloadUrl();
                            String exportLink = file.getThumbnailLink();
                            long mTime = 0;
                            DateTime dt = file.getModifiedDate();
                            if (dt != null) {
                                mTime = dt.getValue();
                            }

                            MsgObj.FileObj m_File = new MsgObj.FileObj(
                                    file.getTitle(), null, isFolder, fileSize, mTime,
                                    isFolder ? "DWR" : "-WR", false);
                            m_File.setFileId(file.getId());
                            m_File.setHasExportLink(file.getThumbnailLink() != null);
                            m_File.setParentId(pId);
                            // The download URL becomes the source URI and the thumbnail link
                            // becomes the export link; hasExportLink tells whether a link exists.
                            m_File.setSourceUri(fName);
                            m_File.setExportLink(exportLink);
                            m_File.setExpireTime(System.currentTimeMillis() + expiryMillis);

                            Log.d("GoogleDriveService", "EXPIRES TIME: " + System.currentTimeMillis() + expiryMillis);

                            com.google.api.services.drive.model.File.ImageMediaMetadata mImage = file.getImageMediaMetadata();
                            if (mImage != null) {
                                int height = (mImage.getWidth() != null) ? mImage
                                        .getWidth() : 0;
                                int width = (mImage.getHeight() != null) ? mImage
                                        .getHeight() : 0;
                                // ImageObj receives getHeight first and getWidth second, as
                                // elsewhere in this class.
                                MsgObj.ImageObj mm = new MsgObj.ImageObj(
                                        width, height);
                                String des = mImage.getCameraMake();
                                String mDevice = mImage.getCameraModel();
                                mm.setDescription(des);
                                mm.setCameraModel(mDevice);
                                com.google.api.services.drive.model.File.ImageMediaMetadata.Location mlocation = mImage.getLocation();
                                if (null != mlocation) {
                                    Double latitude = mlocation.getLatitude();
                                    if (null != latitude) {
                                        mm.setLatitude(latitude);
                                    }
                                    Double longitude = mlocation.getLongitude();
                                    if (null != longitude) {
                                        mm.setLongitude(longitude);
                                    }
                                    Double altitude = mlocation
                                            .getAltitude();
                                    if (null != altitude) {
                                        mm.setAltitude(altitude);
                                    }
                                }
                                m_File.setImageObj(mm);
                            }

                            long ct = 0;
                            DateTime cdt = file.getCreatedDate();
                            if (cdt != null) {
                                ct = cdt.getValue();
                            }
                            m_File.setCreateTime(ct);

                            list.add(m_File);
                        } // end if found
                    }

                    if (list.size() > 0) {
                        m_Files2 = list
                                .toArray(new MsgObj.FileObj[list.size()]);
                        msgobj4.setFileObjs(m_Files2);
                    }
                }
                // The request keeps its page token between iterations, and setting it here moves
                // the next execute() on to the following page.
                pageToken = mFileList.getNextPageToken();
                mRequest.setPageToken(pageToken);
                isSuccess = true;

                // the client is notified once, after the first successful page
                if (!authNotified) {
                    authNotified = true;
                    Message m = Message.obtain(null, 1004);
                    Bundle b = new Bundle();
                    b.putSerializable("auth_result", 1);
                    b.putSerializable("account_name", toBeSolveMsgObj.getStorageObj().getAccountName());
                    m.setData(b);
                    try {
                        clientMessenger.send(m);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                errMsg = ErrMsg.AUTHENTICATION_FAIL;
            } catch (GoogleJsonResponseException e) {
                GoogleJsonError gsop = e.getDetails();
                if (null != gsop) {
                    int errCode = gsop.getCode();
                    String errMessage = gsop.getMessage();
                    DebugLog.logVerbose("GoogleDriveService",
                            "GoogleJsonResponseException, errCode: " + errCode
                                    + "; errMsg: " + errMessage);
                    errMsg = mapErrorCode(errCode, errMessage);
                } else {
                    errMsg = ErrMsg.GENERAL_ERR;
                }
            } catch (HttpResponseException e) {
                DebugLog.logVerbose("GoogleDriveService",
                        "HttpResponseException, errCode: "
                                + e.getStatusCode() + "; errMsg: "
                                + e.getMessage());
                errMsg = ErrMsg.GENERAL_ERR;
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = ErrMsg.IO_EXCEPTION;
            } catch (Exception e) {
                DebugLog.logDebug("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = ErrMsg.GENERAL_ERR;
            } finally {
                // each page is reported, also one that failed
                msgobj4.setEndPage(!bl);

                // A page is sent only when it is the last one or has matches, so empty
                // intermediate pages are skipped and page numbers count only sent pages. Pages
                // [matches, none, last with matches] are replied as pages 1 and 2.
                if (msgobj4.isEndPage() || msgobj4.getFileObjs() != null) {
                    pageNumber++;
                    msgobj4.setPageNum(pageNumber);
                    msgobj4.setResultCode(isSuccess ? 1 : -1);
                    msgobj4.setErrorCode(errMsg);
                    Message msg = Message.obtain(null, MSG_CLOUD_RESPONE_SEARCH_FILES, msgobj4);
                    msg.replyTo = msgr;

                    DebugLog.logVerboseIf("GoogleDriveService",
                            "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                            true);
                    DebugLog.logVerboseIf("GoogleDriveService",
                            "---------\terrMsg: " + msgobj4.getErrorCode()
                                    + " ---------", true);
                    DebugLog.logVerboseIf("GoogleDriveService",
                            "---------\tpage Number: " + msgobj4.getPageNum()
                                    + " ---------", true);
                    DebugLog.logVerboseIf("GoogleDriveService",
                            "---------\tis end page: " + msgobj4.isEndPage()
                                    + " ---------", true);
                    handler.sendMessage(msg);
                }
            }

            // The loop stops after a page without a next token; that includes a page that failed
            // before its token was read.
            if (bl == false) {
                break;
            }
        }

        return errMsg == 0;
    }


	

		
    // Searches the account's non-trashed files by title and sends the matches page by page.
    // Returns null when the search could not start, the auth exception when authorization is
    // required, otherwise whether the last page was fetched without error.
    final Object searchFiles2(MsgObj msg, Messenger replyObj) {
            // Unlike searchFiles, there is no folder restriction: matches are filtered by
            // ownership instead, and every fetched page gets a reply.
            String title = msg.getKeyword();
            if ( title == null) {
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+ErrMsg.BAD_REQUEST+" ---------", true);
                sendError(msg,replyObj,MSG_CLOUD_RESPONE_SEARCH_FILES,ErrMsg.BAD_REQUEST);
                return null;
            }

            Drive gd_client = this.createDriveService(msg.getStorageObj().getAccountName());
            if ( gd_client == null ) {
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+ErrMsg.GENERAL_ERR+" ---------", true);
                sendError(msg,replyObj,MSG_CLOUD_RESPONE_SEARCH_FILES,ErrMsg.GENERAL_ERR);
                return null;
            }
			
			// quotes and backslashes in the title are escaped for the Drive query syntax
			String query = "trashed = false and title contains '"
					+ title.replace("\\", "\\\\").replace("'", "\\'") + "'";
			Drive.Files.List qu = null;
			int page_index = 0;
			try {
				qu = gd_client.files().list().setQ(query);
				qu.setMaxResults(200);
			} catch ( UserRecoverableAuthIOException e ) {
				DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+ErrMsg.AUTHENTICATION_FAIL+" ---------", true);
                // Setup failures are answered through sendReply as page 1 with the end flag. The
                // recoverable auth exception is not returned at this stage; only its code is
                // replied.
                sendReply(msg,replyObj,MSG_CLOUD_RESPONE_SEARCH_FILES,ErrMsg.AUTHENTICATION_FAIL,1,true);
                return null;
			} catch (GoogleJsonResponseException gjre) {
                int errorCode = ErrMsg.GENERAL_ERR;
                GoogleJsonError e = gjre.getDetails();
                if ( e != null ) {
                    int errCode = e.getCode();
                    String errMsg = e.getMessage();
                    DebugLog.logVerbose(TAG, "GoogleJsonResponseException, errCode: "+errCode+"; errMsg: "+ errMsg);
                    errorCode = mapErrorCode(errCode, errMsg);
                }
                // an error mapped to 0 does not stop the search
                if (errorCode != 0) {
                    DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                    DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+errorCode+" ---------", true);
                    sendReply(msg,replyObj,MSG_CLOUD_RESPONE_SEARCH_FILES,errorCode,1,true);
                    return null;
                }
            } catch (HttpResponseException hre) {
                DebugLog.logVerbose(TAG, "HttpResponseException, errCode: "+hre.getStatusCode()+"; errMsg: "+ hre.getMessage());
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+ErrMsg.GENERAL_ERR+" ---------", true);
                sendReply(msg,replyObj,MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.GENERAL_ERR,1,true);
                return null;
            } catch (IOException ie) {
                ie.printStackTrace();
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+ ErrMsg.IO_EXCEPTION+" ---------", true);
                sendReply(msg,replyObj,MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.IO_EXCEPTION,1,true);
                return null;
            }
			
			boolean next_set_exist = false;
            boolean no_error = false;
            // Starts at GENERAL_ERR and is set to 0 by each page that is read without error.
            int errCode = ErrMsg.GENERAL_ERR;
			do {
                next_set_exist = false;
                no_error = false;
				MsgObj val = new MsgObj(msg.getStorageObj());
				val.setKeyword(msg.getKeyword());
                val.setTaskId(msg.getTaskId());
				
				try {
                    // qu keeps its page token between iterations; setPageToken after each page
                    // moves it on.
                    FileList resulte = qu.execute();
                    if ( resulte.getNextPageToken() != null && resulte.getNextPageToken().length() > 0 ) {
                        next_set_exist = true;
                    }
                    DebugLog.logVerbose(TAG, "resulte.size: " + resulte.getItems().size());
                    if (resulte.getItems() != null && resulte.getItems().size() > 0) {
                        List<MsgObj.FileObj> file_objs = new ArrayList<MsgObj.FileObj>();
                        for (int i = 0; i < resulte.getItems().size(); i++) {
                            com.google.api.services.drive.model.File file = resulte.getItems().get(i);
							String owner_role = null;
							if ( file.getUserPermission() != null ) {
                                owner_role = file.getUserPermission().getRole();
							}
							// only files owned by the account are listed
							if ( owner_role != null && owner_role.equals("owner") && file.getParents() != null && file.getParents().size() > 0 ) {
								MsgObj.FileObj item;
								boolean sFolder = FileTreeBuilder.isFolder(file);
								long sftime = (file.getFileSize() == null ) ? 0 : file.getFileSize().longValue();
								String eUrl = file.getDownloadUrl();
								String des = file.getThumbnailLink();
                                // owner_name is the first parent id, and setOwner receives it.
                                String owner_name = file.getParents().get(0).getId();
								item = new MsgObj.FileObj (
	
										file.getTitle()
										, null
										, sFolder
										, sftime, (file.getModifiedDate() != null ? file.getModifiedDate().getValue() : 0)
										, sFolder? "DWR": "-WR", false);
								item.setFileId(file.getId());

                                item.setHasDescription(file.getThumbnailLink() != null);
                                item.setOwner(owner_name);
                                // The download URL becomes the source URI and the thumbnail link
                                // becomes the description; hasDescription tells whether a link
                                // exists.
                                item.setSourceUri(eUrl);
                                item.setDescription(des);
                                item.setExpireTime(System.currentTimeMillis()+expiryMillis);
                                DebugLog.logVerbose(TAG, "EXPIRES TIME: " + (System.currentTimeMillis() + expiryMillis));
								item.setCreateTime(file.getCreatedDate() != null ? file.getCreatedDate().getValue() : 0);
								file_objs.add(item);
							}
							else {
								DebugLog.logVerbose(TAG, "this file is shared with me, NAME:" + file.getTitle() + "; ID: " + file.getId());
							}
                        }
						
						int count = file_objs.size();
						if ( count > 0 ) {
							MsgObj.FileObj[] f_objs = file_objs.toArray(new MsgObj.FileObj[count]);
							val.setFileObjs(f_objs);
						}
						else {
							// A page whose items were all filtered out is still sent, with its
							// file list explicitly null.
							val.setFileObjs((MsgObj.FileObj[])null);
						}
					}
					
					qu.setPageToken(resulte.getNextPageToken());
                    no_error = true;
                    if (!authNotified) {
                        authNotified = true;
                        Message authMsg = Message.obtain(null, 1004);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("auth_result", 1);
                        bundle.putSerializable("account_name", msg.getStorageObj().getAccountName());
                        authMsg.setData(bundle);
                        try {
                            clientMessenger.send(authMsg);
                        } catch (RemoteException re) {
                            re.printStackTrace();
                        }
                    }
                    errCode = 0;
				}
                catch ( UserRecoverableAuthIOException e ) {
                    // handed back to the caller without sending a page
                    return e;
				} catch (GoogleJsonResponseException gjre) {
                    GoogleJsonError e = gjre.getDetails();
                    if ( e != null ) {
                        int errorCode = e.getCode();
                        String errMsg = e.getMessage();
                        DebugLog.logVerbose(TAG, "GoogleJsonResponseException, errCode: "+errorCode+"; errMsg: "+ errMsg);
                        errCode = mapErrorCode(errorCode, errMsg);
                    } else {
                        errCode = ErrMsg.GENERAL_ERR;
                    }
                } catch (HttpResponseException hre) {
                    DebugLog.logVerbose(TAG, "HttpResponseException, errCode: "+hre.getStatusCode()+"; errMsg: "+ hre.getMessage());
                    errCode = ErrMsg.GENERAL_ERR;
				} catch (IOException ie) {
					ie.printStackTrace();
					errCode = ErrMsg.IO_EXCEPTION;
				} catch ( Exception e ){
					DebugLog.logTrace(TAG, e.toString());
					e.printStackTrace();
                    errCode = ErrMsg.GENERAL_ERR;
				}

                // a failed page is always the last one
                if (!no_error) {
                    next_set_exist = false;
                }
                val.setResultCode(no_error ? 1 : -1);
                val.setErrorCode(errCode);
                // page_index counts every reply, so the page numbers are consecutive.
                page_index += 1;
                val.setPageNum(page_index);
                val.setEndPage(!next_set_exist);
                Message msgSend = Message.obtain(null,MSG_CLOUD_RESPONE_SEARCH_FILES,val);
                msgSend.replyTo = replyObj;
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+val.getErrorCode()+" ---------", true);
                DebugLog.logVerboseIf(TAG, "---------\tpage Number: "+val.getPageNum()+" ---------", true);
                DebugLog.logVerboseIf(TAG, "---------\tis end page: " + val.isEndPage() + " ---------", true);
                handler.sendMessage(msgSend);
			} while (next_set_exist);

            // False exactly when the last page failed, since a page failure ends the loop.
            return errCode == 0;
    }
	/**
	 * the handler the response messages are sent to
	 */
	/**
	 * messenger that receives the auth result notification
	 */
	/**
	 * notify auth result only once
	 */


	/**
	 * search all media files
	 */
	final Object searchAllMediaFiles(MsgObj mi, Messenger messenger) {

		// Runs one query per mime type of the requested media category and streams the owned
		// matches as pages, each match enriched with its parent folder's name and times. Returns
		// null on bad input, on a setup failure or after a failed page. Returns the
		// UserRecoverableAuthIOException if one occurs while a page is read. Otherwise returns a
		// Boolean.
		String mediaType = mi.getArgument();
		if (mediaType == null) {
			DebugLog.logVerboseIf("GoogleDriveService",
					"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
					true);
			DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(mi, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.BAD_REQUEST);
			return null;
		}

		String[] contentTypes;

		// media category codes: 101 audio, 102 image, 103 video; a non-numeric one is error 5 too
		switch (MediaType.of(mediaType)) {
		case MediaType.MUSIC:
			contentTypes = audioMimeTypes;
			break;
		case MediaType.IMAGE:
			contentTypes = imageMimeTypes;
			break;
		case MediaType.VIDEO:
			contentTypes = videoMimeTypes;
			break;
		default:
			contentTypes = null;
			break;
		}

		if (contentTypes == null) {
			DebugLog.logVerboseIf("GoogleDriveService",
					"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
					true);
			DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(mi, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.BAD_REQUEST);
			return null;
		}

		int errCode = 0;
		Drive service = createDriveService(mi.getStorageObj()
				.getAccountName());
		if (service != null) {
			int pageNumber = 0;
			// caches the info fetched per id so each one is requested only once
			HashMap<String, Object[]> infoMap = new HashMap<String, Object[]>();
			for (int j = 0; j < contentTypes.length; j++) {
				DebugLog.logVerbose("GoogleDriveService", "J num: " + j + "; content: " + contentTypes[j]);
				String content = "mimeType = '" + contentTypes[j] + "'";
				// For example, the third image type gives "trashed = false and mimeType =
				// 'image/jpeg'".
				content = "trashed = false and " + content;

				Drive.Files.List request = null;

				try {
					request = service.files().list().setQ(content);
				} catch (UserRecoverableAuthIOException e) {
					DebugLog.logVerboseIf("GoogleDriveService",
							"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
							true);
					DebugLog.logVerboseIf("GoogleDriveService",
							"---------\terrMsg: 2 ---------", true);
					// Setup failures get one reply whose page number follows the pages already
					// sent and whose end flag is set.
					sendReply(mi, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.AUTHENTICATION_FAIL, pageNumber + 1, true);
					return null;
				} catch (GoogleJsonResponseException e) {
					int requestErrCode;
					GoogleJsonError apiException = e
							.getDetails();
					if (apiException != null) {
						int c = apiException.getCode();
						String m = apiException.getMessage();
						DebugLog.logVerbose("GoogleDriveService",
								"GoogleJsonResponseException, errCode: " + c
										+ "; errMsg: " + m);
						requestErrCode = mapErrorCode(c, m);
					} else {
						requestErrCode = ErrMsg.GENERAL_ERR;
					}
					if (requestErrCode != 0) {
						DebugLog.logVerboseIf("GoogleDriveService",
								"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
								true);
						DebugLog.logVerboseIf("GoogleDriveService",
								"---------\terrMsg: " + requestErrCode + " ---------", true);
						sendReply(mi, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, requestErrCode, pageNumber + 1, true);
						return null;
					}
				} catch (HttpResponseException e) {
					DebugLog.logVerbose("GoogleDriveService",
							"HttpResponseException, errCode: " + e.getStatusCode()
									+ "; errMsg: " + e.getMessage());
					DebugLog.logVerboseIf("GoogleDriveService",
							"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
							true);
					DebugLog.logVerboseIf("GoogleDriveService",
							"---------\terrMsg: 999 ---------", true);
					sendReply(mi, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.GENERAL_ERR, pageNumber + 1, true);
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					DebugLog.logVerboseIf("GoogleDriveService",
							"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
							true);
					DebugLog.logVerboseIf("GoogleDriveService",
							"---------\terrMsg: 206 ---------", true);
					sendReply(mi, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.IO_EXCEPTION, pageNumber + 1, true);
					return null;
				}

				// Up to 200 items per page, for each type separately.
				request.setMaxResults(Integer.valueOf(200));

				boolean hasNextPage;
				do {
					DebugLog.logVerbose("GoogleDriveService", "start---j: " + j);

					// noMediaFile starts false, so a page that fails before its items are read is
					// still sent.
					boolean noMediaFile = false;
					hasNextPage = false;
					// -1 until the page was read successfully
					int pageStatus = -1;
					MsgObj reply = new MsgObj(mi.getStorageObj());
					reply.setArgument(mi.getArgument());
					reply.setTaskId(mi.getTaskId());

					// Counts the parent lookups this page made; it is only logged.
					int tempNum = 0;

					FileList mediaFiles = null;
					try {
						mediaFiles = request.execute();
						hasNextPage = false;
						if (mediaFiles.getNextPageToken() != null
								&& mediaFiles.getNextPageToken().length() > 0) {
							hasNextPage = true;
						}

						DebugLog.logVerbose("GoogleDriveService", "size: "
								+ (mediaFiles.getItems() == null ? 0 : mediaFiles.getItems().size()));

						// A page with no items, or with no owned items (see below), counts as
						// empty.
						if (mediaFiles.getItems() == null
								|| (mediaFiles.getItems() != null && mediaFiles
										.getItems().size() <= 0)) {
							noMediaFile = true;
							DebugLog.logVerbose("GoogleDriveService", "size: 0");
						} else {

							ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();

							Object[] info = null;
							for (int i = 0; i < mediaFiles.getItems().size(); i++) {
								com.google.api.services.drive.model.File meFile = mediaFiles.getItems().get(i);
								info = null;
								Permission permissions = meFile
										.getUserPermission();
								String role = null;
								if (permissions != null) {
									role = permissions.getRole();
								}

								// Only items with role "owner" and at least one parent are sent;
								// the parent is needed for the folder lookup below.
								if (role != null && role.equals("owner")
										&& meFile.getParents() != null
										&& meFile.getParents().size() > 0) {

                                    boolean isFolder = FileTreeBuilder
                                            .isFolder(meFile);

                                    // modifiedTime holds the file size, 0 when absent, and fills
                                    // the size argument; offlineSize holds the modified time.
                                    long modifiedTime = 0;
                                    if (meFile.getFileSize() != null) {
                                        modifiedTime = meFile.getFileSize();
                                    }

									// id is the download URL, sent as the source URI. parentID is
									// the thumbnail link, sent as the thumbnail URI. userID is the
									// first parent id, sent as the parent id and used as the
									// lookup key.
									String id = meFile.getDownloadUrl();
									String parentID = meFile.getThumbnailLink();
									String userID = meFile.getParents().get(0)
										.getId();

									long offlineSize = 0;
									DateTime vOffline = meFile
										.getModifiedDate();
									if (vOffline != null) {
										offlineSize = vOffline.getValue();
									}

									MsgObj.FileObj file = new MsgObj.FileObj(
										meFile.getTitle(), null,
										isFolder, modifiedTime,
										offlineSize, isFolder ? "DWR" : "-WR",
										false);
									file.setFileId(meFile.getId());
									file.setHasThumbnail(meFile.getThumbnailLink() != null);
									file.setParentId(userID);
									file.setSourceUri(id);
									file.setThumbnailUri(parentID);
									file.setExpireTime(System.currentTimeMillis()+expiryMillis);
									Log.d("GoogleDriveService", "EXPIRES TIME: "+System.currentTimeMillis()+expiryMillis);

									file.setMimeType(meFile
											.getMimeType());
									com.google.api.services.drive.model.File.ImageMediaMetadata metadata = meFile
											.getImageMediaMetadata();

                                    if (metadata != null) {
                                        int w = 0;
                                        int rotation = 0;

                                        if (metadata.getWidth() != null) {
                                            w = metadata.getWidth();
                                        }

                                        if (metadata.getHeight() != null) {
                                            rotation = metadata.getHeight();
                                        }
                                        // ImageObj receives the height first and the width second,
                                        // as in fetchFileList.
                                        MsgObj.ImageObj metaObj = new MsgObj.ImageObj(
                                                rotation, w
                                        );

                                        String make = metadata.getCameraMake();
                                        String model = metadata.getCameraModel();
                                        metaObj.setCameraMake(make);
                                        metaObj.setCameraModel(model);

                                        com.google.api.services.drive.model.File.ImageMediaMetadata.Location loc = metadata.getLocation();
                                        if (loc != null) {

                                            Double d = loc.getLatitude();
                                            if (d != null) {
                                                metaObj.setLatitude(d);
                                            }

                                            d = loc.getLongitude();
                                            if (d != null) {
                                                metaObj.setLongitude(d);
                                            }

                                            d = loc.getAltitude();
                                            if (d != null) {
                                                metaObj.setAltitude(d);
                                            }
                                        }

                                        file.setImageObj(metaObj);
                                    }

                                    long quotaSize = 0;
                                    DateTime vSize = meFile
                                            .getCreatedDate();
                                    if (vSize != null) {
                                        quotaSize = vSize
                                                .getValue();
                                    }
                                    file.setCreateTime(quotaSize);

                                    // infoMap lives for the whole search, across all mime types,
                                    // so 30 images in one folder cost a single extra get in total.
                                    info = infoMap.get(userID);

                                    if (info == null) {
                                        // A failed lookup is rethrown to the page-level catches
                                        // and fails the whole page. A
                                        // UserRecoverableAuthIOException is an IOException, so it
                                        // is rethrown too and ends the search by being returned.
                                        try {
                                            tempNum++;
                                            meFile = service.files()
                                                    .get(userID).execute();

                                            long thumbSize = 0;
                                            vSize = meFile
                                                    .getModifiedDate();
                                            if (vSize != null) {
                                                thumbSize = vSize
                                                        .getValue();
                                            }

                                            quotaSize = 0;
                                            vSize = meFile
                                                    .getCreatedDate();
                                            if (vSize != null) {
                                                quotaSize = vSize
                                                        .getValue();
                                            }

                                            // Cached as title, modified time and created time, and
                                            // read back in that order below.
                                            info = new Object[]{
                                                    meFile.getTitle(),
                                                    Long.valueOf(thumbSize),
                                                    Long.valueOf(quotaSize)
                                            };

                                            infoMap.put(userID, info);
                                        } catch (IOException e) {
                                            DebugLog.logVerbose(
                                                    "GoogleDriveService",
                                                    "!!!!!!!!!!!!!!!!!!!!IOException!!!!!!!!!!!!!!!!!!!!!!!!"
                                                            + e.getMessage());
                                            throw e;
                                        } catch (Exception e) {
                                            DebugLog.logVerbose(
                                                    "GoogleDriveService",
                                                    "!!!!!!!!!!!!!!!!!!!!Exception!!!!!!!!!!!!!!!!!!!!!!!!"
                                                            + e.getMessage());
                                            throw e;
                                        }
                                    }

                                    if (info != null) {
                                        file.setParentName((String) info[0]);
                                        file.setParentLastModifyTime((Long) info[1]);
                                        file.setParentCreateTime((Long) info[2]);
                                    } else {
                                        DebugLog.logVerbose(
                                                "GoogleDriveService",
                                                "!!!!!!!!!!!!!!!!!!!!INFO IS NULL!!!!!!!!!!!!!!!!!!!!!!!!");
                                    }

                                    files.add(file);
                                }
                            }

							int s = files.size();
							if (s > 0) {
								reply.setFileObjs(files
										.toArray(new MsgObj.FileObj[s]));
								noMediaFile = false;
							} else {
								DebugLog.logVerbose("GoogleDriveService", "size: 0");
								noMediaFile = true;
							}
						}

						// The token advances only after the whole page has been read.
						pageStatus = 1;
						request.setPageToken(mediaFiles
								.getNextPageToken());

						if (!authNotified) {
                            authNotified = true;
                            Message msg = Message.obtain(null, 1004);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("auth_result", 1);
                            bundle.putSerializable("account_name",
                                    mi.getStorageObj().getAccountName());
                            msg.setData(bundle);

                            try {
                                GoogleDriveService.clientMessenger
                                        .send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

						errCode = 0;
						pageStatus = 1;

                    } catch (UserRecoverableAuthIOException e) {
                        DebugLog.logVerbose("GoogleDriveService", e.toString());
                        return e;
                    } catch (GoogleJsonResponseException e) {
                        DebugLog.logVerbose("GoogleDriveService", e.toString());
                        GoogleJsonError apiException = e
                                .getDetails();
                        if (apiException != null) {
                            int c = apiException.getCode();
                            String m = apiException.getMessage();
                            DebugLog.logVerbose("GoogleDriveService",
                                    "GoogleJsonResponseException, errCode: " + c
                                            + "; errMsg: " + m);
                            errCode = mapErrorCode(c, m);
                        } else {
                            errCode = ErrMsg.GENERAL_ERR;
                        }
                    } catch (HttpResponseException e) {
                        DebugLog.logVerbose("GoogleDriveService", e.toString());
                        DebugLog.logVerbose("GoogleDriveService",
                                "HttpResponseException, errCode: " + e.getStatusCode()
                                        + "; errMsg: " + e.getMessage());
                        errCode = ErrMsg.GENERAL_ERR;
                    } catch (IOException e) {
                        DebugLog.logVerbose("GoogleDriveService", e.toString());
                        e.printStackTrace();
                        errCode = ErrMsg.IO_EXCEPTION;
                    } catch (Exception e) {
                        DebugLog.logDebug("GoogleDriveService", e.toString());
                        e.printStackTrace();
                        errCode = ErrMsg.GENERAL_ERR;
                    }

                    // A page is sent when it has owned files or belongs to the last type. In an
                    // image search where gif and jpeg find nothing, png finds files and bmp finds
                    // nothing, png is sent as page 1 (end false) and bmp as page 2 (end true, no
                    // files).
                    if (!noMediaFile
                            || j == contentTypes.length - 1) {

                        DebugLog.logVerbose("GoogleDriveService", "TEMPNUM: " + tempNum);

                        pageNumber++;
                        reply.setPageNum(pageNumber);

                        // The end flag is set on a failed page and on the last type's final page.
                        if (pageStatus != -1
                                && (j != contentTypes.length - 1 || hasNextPage)) {
                            reply.setEndPage(false);
                        } else {
                            reply.setEndPage(true);
                        }

                        reply.setErrorCode(errCode);
                        reply.setResultCode(pageStatus);

								Message msg = Message.obtain(null,
										MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, reply);
								msg.replyTo = messenger;
								DebugLog.logVerboseIf(
										"GoogleDriveService",
										"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
										true);
								DebugLog.logVerboseIf(
										"GoogleDriveService",
										"---------\terrMsg: "
												+ reply.getErrorCode()
												+ " ---------",
										true);
								DebugLog.logVerboseIf(
										"GoogleDriveService",
										"---------\tpage Number: "
												+ reply.getPageNum()
												+ " ---------",
										true);
								DebugLog.logVerboseIf(
										"GoogleDriveService",
										"---------\tis end page: "
												+ reply.isEndPage()
												+ " ---------",
										true);
								handler.sendMessage(msg);
                    }

					// A failed page ends the whole search, skipping the remaining types, and
					// returns null rather than false.
					if (pageStatus == -1) {
						return null;
					}

					DebugLog.logVerbose("GoogleDriveService", "end---j: " + j);

				} while (hasNextPage);
			}

		} else {
			DebugLog.logVerboseIf("GoogleDriveService",
					"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
					true);
			DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: 999 ---------", true);

			sendError(mi, messenger, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.GENERAL_ERR);
			return null;
		}

		// Reached only after every page succeeded.
		return errCode == 0;
	}
	


	/**
	 * 5 × 60 × 60 × 1000 = 18,000,000 ms, the same span as expiryMillis.
	 */
	private static final long DEFAULT_EXPIRY_TIME_MILLISECONDS = 1000 * 60 * 60 * 5; // 5 hours


	/**
	 * Same four types as imageMimeTypes.
	 */
	static final String[] IMAGE_MIME_TYPES = {"image/gif", "image/png", "image/jpeg", "image/bmp"};




	/**
	 * Reads the account's total and used quota with about().get() and writes them into the
	 * request's storage object, using 0 for a missing value. It then replies on the request
	 * object. Returns null when no client was built, the UserRecoverableAuthIOException with no
	 * reply, otherwise a Boolean.
	 */
	final Object handleStorageUsage(MsgObj mMsgObj, Messenger mMsgr) {
		// Starts at GENERAL_ERR, so an HttpResponseException or an unexpected exception reports
		// that code without setting it.
		int errMsg = ErrMsg.GENERAL_ERR;

		Drive drvInst = null;
		drvInst = createDriveService(mMsgObj.getStorageObj().getAccountName());
		if (drvInst == null) {
			// send error code
			DebugLog.logVerboseIf(TAG,
					"GoogleDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			DebugLog.logVerboseIf(TAG, "---------\terrMsg: " + errMsg + " ---------", true);
			sendError(mMsgObj, mMsgr, MSG_CLOUD_RESPONE_STORAGE_USAGE, errMsg);
			return null;
		}

		About result = null;
		try {
			result = drvInst.about().get().execute();
			DebugLog.logVerbose(
					TAG,
					"Total quota : " + Formatter.formatFileSize(context, result.getQuotaBytesTotal())
							+ " , Used quota : "
							+ Formatter.formatFileSize(context, result.getQuotaBytesUsed()));

			Long res = result.getQuotaBytesTotal(); // total storage
			long encTotquota = res != null ? res.longValue() : 0;
			mMsgObj.getStorageObj().setTotalQuota(encTotquota);

			res = result.getQuotaBytesUsed(); // used storage
			long encUsequota = res != null ? res.longValue() : 0;
			mMsgObj.getStorageObj().setUsedQuota(encUsequota);

			errMsg = 0;
			mMsgObj.setResultCode(ResultCode.SUCCESS);
		} catch (UserRecoverableAuthIOException ex) {
			return ex;
		} catch (GoogleJsonResponseException e) {
			GoogleJsonError details = e.getDetails();

			if (details != null) {
				int code = details.getCode();
				String message = details.getMessage();
				DebugLog.logVerbose(TAG,
						"GoogleJsonResponseException, errCode: " + code
								+ "; errMsg: " + message);

				errMsg = mapErrorCode(code, message);
			} else {
				errMsg = ErrMsg.GENERAL_ERR;
			}
			mMsgObj.setResultCode(ResultCode.ERROR);
		} catch(HttpResponseException ex) {
			DebugLog.logVerbose(TAG,
				"HttpResponseException, errCode: " + ex.getStatusCode()+"; errMsg: "+ex.getMessage());

			mMsgObj.setResultCode(ResultCode.ERROR);
		} catch(IOException e) {
			e.printStackTrace();
			errMsg = ErrMsg.IO_EXCEPTION;
			mMsgObj.setResultCode(ResultCode.ERROR);
		} catch(Exception ex) {
			DebugLog.logTrace(TAG, ex.toString());
			ex.printStackTrace();
				mMsgObj.setResultCode(ResultCode.ERROR);
		}

		// send data to the caller through Messenger
		mMsgObj.setErrorCode(errMsg);
		Message sender = Message.obtain(null, MSG_CLOUD_RESPONE_STORAGE_USAGE,
				mMsgObj);
		sender.replyTo = mMsgr;
		DebugLog.logVerboseIf(TAG,
				"GoogleDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
		DebugLog.logVerboseIf(TAG, "---------\terrMsg: " + mMsgObj.getErrorCode() + " ---------", true);
		handler.sendMessage(sender);

		if (errMsg != 0)
			return false;

		return true;
	}

	/**
	 * Looks up each file's download URL and mime type and posts one reply per file. The values are
	 * written into the request's own FileObj entries, which the replies carry. Returns null on bad
	 * input, and the UserRecoverableAuthIOException at once, leaving the remaining files
	 * unanswered. Otherwise returns a Boolean based on the last entry.
	 */
	final Object handleFileUri(MsgObj mMsgObj, Messenger mMsgr) {
		int errMsg = 0;

		MsgObj.FileObj[] fList = mMsgObj.getFileObjs();
		if (fList == null || fList.length == 0) {
			// send error code
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI",
					true);
			DebugLog.logVerboseIf(TAG, "---------\terrMsg: " + ErrMsg.BAD_REQUEST
					+ " ---------", true);
			sendError(mMsgObj, mMsgr, MSG_CLOUD_RESPONE_FILE_URI,
					ErrMsg.BAD_REQUEST);
			return null;
		}

		Drive drvInst = null;
		drvInst = createDriveService(mMsgObj.getStorageObj().getAccountName());
		if (drvInst == null) {
			// send error code
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI",
					true);
			DebugLog.logVerboseIf(TAG, "---------\terrMsg: " + ErrMsg.GENERAL_ERR + " ---------", true);
			sendError(mMsgObj, mMsgr, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.GENERAL_ERR);
			return null;
		}

		com.google.api.services.drive.model.File resp = null;
		for (int i = 0; i < fList.length; i++) {
			// Reset for each entry. An invalid entry is answered and skipped without changing it,
			// so an invalid entry at the end still leaves the result true.
			errMsg = 0;

			MsgObj.FileObj fi = fList[i];
			if (fi == null || fi.getFileId() == null) {
				// send error code
				DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI",
						true);
				DebugLog.logVerboseIf(TAG, "---------\terrMsg: " + ErrMsg.BAD_REQUEST
						+ " ---------", true);
				
				MsgObj errObj = new MsgObj(mMsgObj.getStorageObj());
				errObj.setTaskId(mMsgObj.getTaskId());
				errObj.setFileObj(fi);
				sendError(errObj, mMsgr, MSG_CLOUD_RESPONE_FILE_URI,
						ErrMsg.BAD_REQUEST);
				continue;
			}

			String fid = fi.getFileId();
			MsgObj sentMsg = new MsgObj(mMsgObj.getStorageObj());
			sentMsg.setTaskId(mMsgObj.getTaskId());
			int result = -1;

			try {
				resp = drvInst.files().get(fid).execute();

				// get the download url and mime type from google drive
				String downloadUrl = resp.getDownloadUrl();
				String mimeType = resp.getMimeType();
				fi.setSourceUri(downloadUrl);
				fi.setMimeType(mimeType);

				long currTimeMillis = System.currentTimeMillis();
				// Fetched at time t, the URI expires at t + 18,000,000.
				fi.setExpireTime(currTimeMillis + expiryMillis);
				Log.d(TAG, "EXPIRES TIME: " + fi.getExpireTime());

				result = 1;

				// report the authorized account once
				if (!authNotified) {
					authNotified = true;
					Message message = Message.obtain(null, 1004);
					Bundle bundle = new Bundle();

					bundle.putSerializable("auth_result", 1);
					bundle.putSerializable("account_name", mMsgObj.getStorageObj().getAccountName());
					message.setData(bundle);

					try {
						clientMessenger.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} catch (UserRecoverableAuthIOException ex) {
				return ex;
			} catch (GoogleJsonResponseException e) {
				DebugLog.logTrace(TAG, e.toString());
				GoogleJsonError details = e.getDetails();
				if (details != null) {
					int code = details.getCode();
					String message = details.getMessage();
					DebugLog.logVerbose(TAG, "GoogleJsonResponseException, errCode: "
							+ code + "; errMsg: " + message);

					errMsg = mapErrorCode(code, message);
				} else {
					errMsg = ErrMsg.GENERAL_ERR;
				}
			} catch(HttpResponseException ex) {
				DebugLog.logVerbose(TAG,
					"HttpResponseException, errCode: " + ex.getStatusCode()+"; errMsg: "+ex.getMessage());
				
				errMsg = ErrMsg.GENERAL_ERR;
			} catch(IOException e) {
				e.printStackTrace();
				errMsg = ErrMsg.IO_EXCEPTION;
			} catch(Exception ex) {
				DebugLog.logTrace(TAG, ex.toString());
				ex.printStackTrace();

				errMsg = ErrMsg.GENERAL_ERR;
			}

			// send data to the caller through Messenger
			sentMsg.setResultCode(result);
			// Each file's reply holds that file's own result and code, so a client sees per-file
			// failures even when the returned Boolean is true.
			sentMsg.setErrorCode(errMsg);
			sentMsg.setFileObj(fi);
			Message sender = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_URI, sentMsg);
			sender.replyTo = mMsgr;
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI",
					true);
			DebugLog.logVerboseIf(TAG, "---------\terrMsg: " + sentMsg.getErrorCode() + " ---------", true);
			handler.sendMessage(sender);
		}

		if (errMsg != 0)
			return false;

		return true;
	}
	
	/**
	 * Answers every token-invalidation request with METHOD_NOT_ALLOWED through sendError, without
	 * calling Drive.
	 */
	final void handleTokenInvalidate(MsgObj mMsgObj, Messenger mMsgr) {
		int errMsg = ErrMsg.METHOD_NOT_ALLOWED;
		DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
		DebugLog.logVerboseIf(TAG, "---------\terrMsg: " + errMsg + " ---------", true);
		sendError(mMsgObj, mMsgr, MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, errMsg);
	}

	/**
	 * Routes request messages and the 1001 to 1004 control messages. Every request type goes
	 * through the same gate: an authorized account's task is submitted at once, an unauthorized
	 * account's task joins its TaskQueue, and an unknown account gets a new TaskQueue holding the
	 * task. Thumbnail and URI requests for an authorized account go straight to fetchThumbnails or
	 * getFileUri, which split them by file.
	 */
	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {
		TaskQueue task;
		CloudTask newTask;
		String account = null;

		// The cast runs for every message, so obj must be null or a MsgObj. The 1004 notices built
		// in this class carry no obj and leave account null.
		MsgObj mMsgObj = (MsgObj) msg.obj;
		if (mMsgObj != null)
			account = mMsgObj.getStorageObj().getAccountName();

		switch (msg.what) {
		case MSG_REQUEST_FOLDER_LIST:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_FOLDER_LIST",
					true);
			// The task is built before the gate, so the same object is either submitted or queued.
			newTask = new GetFolderTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				// The request stays queued until a 1002 or 1004 message arrives for this account.
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_FILE_INFO:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_FILE_INFO",
					true);
			newTask = new GetFileInfoTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account,
						true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_FILE_THUMBNAIL:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_FILE_THUMBNAIL", true);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized()) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account + " has authorization", true);

					// Authorized thumbnail requests are split per file right away. Queued ones
					// wait as a single task and are split when they are released.
					fetchThumbnails(msg.obj, msg.replyTo);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: " + account + " has authorization", true);
					task.addTask(new GetFileThumbnailTask(this, (MsgObj) msg.obj, msg.replyTo));
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(new GetFileThumbnailTask(this, (MsgObj) msg.obj, msg.replyTo));
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_COPY_FILE_UPDATE_REMOTE:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
			newTask = new CopyUpdateTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_CREATE_FOLDER:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_CREATE_FOLDER", true);
			newTask = new CreateFolderTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_DELETE_FILES:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_DELETE_FILES", true);
			newTask = new DeleteFilesTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_RENAME_FILE:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_RENAME_FILE", true);
			newTask = new RenameFileTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_STORAGE_USAGE:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_STORAGE_USAGE", true);
			newTask = new GetStorageUsageTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_SEARCH_FILES:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_SEARCH_FILES", true);
			newTask = new SearchFileTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
			newTask = new SearchAllMediaFileTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_FILE_URI:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_FILE_URI", true);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized()) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account + " has authorization", true);

					getFileUri(msg.obj, msg.replyTo);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: " + account + " has authorization", true);
					task.addTask(new GetFileUriTask(this, (MsgObj) msg.obj, msg.replyTo));
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(new GetFileUriTask(this, (MsgObj) msg.obj, msg.replyTo));
				accountStates.put(account, task);
			}
			break;
		case MSG_REQUEST_IS_TOKEN_INVALIDATE:
			DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
			newTask = new GetTokenInvalidateTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerboseIf(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerboseIf(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerboseIf(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
			case 1002:
				Bundle data = msg.getData();
				// auth_result must be present, because unboxing a missing value throws.
				int authResult = (Integer)data.getSerializable("auth_result");
				String accountName = (String) data.getSerializable("account_name");
				DebugLog.logVerboseIf(TAG, "RESULT: " + authResult, true);
				DebugLog.logVerboseIf(TAG, "account: " + accountName, true);
				// On result 1 the queue is resubmitted and the account marked authorized; any
				// other result answers each queued task with ACCESS_DENY and leaves the account
				// unauthorized.
				resumeTasks(accountName, authResult);
				break;
			case 1001:
				// This local variable hides the static clientMessenger, so the static field is
				// unchanged and only activityMessenger is set.
				Messenger clientMessenger = null;
				Bundle newData = msg.getData();
				clientMessenger = (Messenger) newData.getParcelable("messenger");
				activityMessenger = clientMessenger;
				Log.d(TAG, "GET FAKE ACTIVITY MESSENGER");
				break;
			case 1003:
				activityMessenger = null;
				break;
			case 1004:
				Bundle authData = msg.getData();
				int result = (Integer)authData.getSerializable("auth_result");
				String name = (String) authData.getSerializable("account_name");
				DebugLog.logVerboseIf(TAG, "RESULT: " + result, true);
				DebugLog.logVerboseIf(TAG, "account: " + name, true);

				// Marks the account authorized and, when its TaskQueue has an accountName,
				// releases every pending task: thumbnails and URIs are split per file, and the
				// others are submitted to the primary queue. An unknown account name changes
				// nothing.
				if (accountStates.containsKey(name)) {
					task = accountStates.get(name);
					if (task != null) {
						task.setAuthorized(true);
						if (task.accountName != null) {
							// run the queued tasks of the now authorized account
							while (task.nextPendingTask() != null) {
								newTask = task.nextPendingTask();
								if (newTask instanceof GetFileThumbnailTask) {
									fetchThumbnails(newTask.getMsgObj(), newTask.getMessenger());
								} else if (newTask instanceof GetFileUriTask) {
									getFileUri(newTask.getMsgObj(), newTask.getMessenger());
								} else {
									submitPrimaryTask(newTask);
								}
								task.removeTask(newTask);
							}
						}
					}
				}

				break;
		default:
			// Any other what value is left to TaskScheduler.
			super.handleMessage(msg);
		}
	}
}
