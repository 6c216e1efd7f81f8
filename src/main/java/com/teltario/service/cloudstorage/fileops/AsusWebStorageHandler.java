/*
 * Answers the cloud storage service's requests against the web storage. handleMessage turns each
 * request code into an async task on one of the scheduler's queues, and the handle methods below
 * do the work. Each one first rebuilds the account session with readConfig, then builds XML bodies
 * with entry, escape and times and sends them through call or the app request classes. Every
 * failure becomes an error code through errorCodeOf. Every answer, whether a result, a page or a
 * progress update, leaves through reply, which posts to the handler given when the single instance
 * was made.
 */
package com.teltario.service.cloudstorage.fileops;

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

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import app.net.api.ApiConfig;
import app.net.api.BaseApi;
import app.net.model.ApiConstants;
import app.net.model.DirectoryEntry;
import app.net.model.EntryKind;
import app.net.model.FileInfo;
import app.net.model.FolderCreateResponse;
import app.net.model.FolderListResponse;
import app.net.model.ItemList;
import app.net.model.MySyncFolderResponse;
import app.net.model.ShareInfo;
import app.net.util.Base64Encoder;
import app.request.FolderCreateRequest;
import app.request.FolderListRequest;
import app.request.MySyncFolderRequest;
import app.request.SearchRequestBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The web storage's handler (type 5). Each request carries the account's token as the JSON the
 * account's sign-in stores (token, serviceGateway, infoRelay, webRelay, awssearchserver); calls go
 * as XML to those servers, whose statuses are mapped by ErrorCodeConverter. Result 1 means success,
 * -1 failure and 2 a progress update; error 4 means the token could not be read and error 5 missing
 * input. Replies go through handler with replyTo attached.
 */
public class AsusWebStorageHandler extends TaskScheduler {

	private static final String TAG = "AsusWebStorageService";
	/**
	 * Shared by every getInstance call and set only on the first one.
	 */
	private static AsusWebStorageHandler instance = null;
	/**
	 * Receives every reply, because reply posts to this handler; the requester's Messenger only
	 * rides along on the message as replyTo.
	 */
	private final Handler handler;

	/** Entries of a listing or search page. */
	private final int pageSize = 200;

	/**
	 * The looper goes to the scheduler's constructor, and setState(5) records the storage type
	 * this scheduler serves.
	 */
	private AsusWebStorageHandler(Handler handler, Looper looper) {
		super(looper);
		this.handler = handler;
		setState(5);
	}

	/** The first call's handler and looper are kept, and later arguments are ignored. */
	public static AsusWebStorageHandler getInstance(Handler handler, Looper looper) {
		if (instance == null) {
			instance = new AsusWebStorageHandler(handler, looper);
		}
		return instance;
	}

	@Override
	public void handleMessage(Message msg) {
		// The cast runs before the switch, so every message reaching this handler, even one that
		// falls to the default, must carry a MsgObj or null in obj.
		MsgObj obj = (MsgObj) msg.obj;
		switch (msg.what) {
		// Thumbnail fetches go to the secondary queue and file addresses to the tertiary one;
		// every other request shares the primary queue.
		case MSG_REQUEST_FOLDER_LIST:
			submitPrimaryTask(new GetFolderAsyncTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_FILE_INFO:
			submitPrimaryTask(new GetFileInfoAsyncTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_FILE_THUMBNAIL:
			submitSecondaryTask(new GetFileThumbnailAsyncTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_COPY_FILE_UPDATE_REMOTE:
			submitPrimaryTask(new CopyUpdateAsyncTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_CREATE_FOLDER:
			submitPrimaryTask(new CreateFolderAsyncTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_DELETE_FILES:
			submitPrimaryTask(new DeleteFilesAsyncTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_RENAME_FILE:
			submitPrimaryTask(new RenameFileTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_STORAGE_USAGE:
			submitPrimaryTask(new GetStorageUsageTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_SEARCH_FILES:
			submitPrimaryTask(new SearchFileTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
			submitPrimaryTask(new SearchAllMediaFileTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_FILE_URI:
			submitTertiaryTask(new GetFileUriAsyncTask(this, obj, msg.replyTo));
			break;
		case MSG_REQUEST_IS_TOKEN_INVALIDATE:
			submitPrimaryTask(new GetIsTokenInvalidateAsyncTask(this, obj, msg.replyTo));
			break;
		default:
			// Codes not listed here are left to the scheduler's own handling.
			super.handleMessage(msg);
		}
	}

	/** A server's status other than 0, or an HTTP status other than 200. */
	static class StatusException extends Exception {
		/**
		 * The raw server or HTTP status, turned into an error code only later, in errorCodeOf.
		 */
		final int status;

		StatusException(int status) {
			super("status " + status);
			this.status = status;
		}
	}

	/** The account's session from the request's token, or null when it can't be read. */
	public static ApiConfig readConfig(MsgObj msg) {
		// A missing storage object, or a token that isn't a String, gives null, which every
		// handler reports as TOKEN_IS_INVALIDATE.
		Object token = msg.getStorageObj() == null ? null : msg.getStorageObj().getAuthToken();
		if (!(token instanceof String)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject((String) token);
			ApiConfig config = new ApiConfig();
			config.userid = msg.getStorageObj().getAccountName();
			// getString throws for a missing token, infoRelay or webRelay, so those three are
			// required; optString gives an empty string for the other fields when they are absent.
			config.token = json.getString("token");
			config.serviceGateway = json.optString("serviceGateway");
			config.infoRelay = json.getString("infoRelay");
			config.webRelay = json.getString("webRelay");
			config.searchServer = json.optString("awssearchserver");
			config.packageDisplay = json.optString("packageDisplay");
			config.expireDate = json.optString("expireDate");
			// host is set to the info relay, so call(config.host, ...) in handleFileInfo reaches
			// that server.
			config.host = config.infoRelay;
			// A token field whose text is exactly "error" counts as no session.
			return "error".equals(config.token) ? null : config;
		} catch (Exception e) {
			return null;
		}
	}

	/** The error code a failure is reported with. */
	private static int errorCodeOf(Exception e) {
		DebugLog.logVerbose(TAG, "error: " + e);
		// Server and HTTP statuses go through the converter. An IOException gives IO_EXCEPTION,
		// and anything else, including parse and number errors, gives GENERAL_ERR.
		if (e instanceof StatusException) {
			return ErrorCodeConverter.convertErrorCode(((StatusException) e).status);
		}
		return e instanceof java.io.IOException ? ErrMsg.IO_EXCEPTION : ErrMsg.GENERAL_ERR;
	}

	/**
	 * Any nonzero status, negative ones included, becomes a StatusException.
	 */
	private static void check(int status) throws StatusException {
		if (status != 0) {
			throw new StatusException(status);
		}
	}

	/** POSTs the XML to a path of host and gives the answer's root element when its status is 0. */
	static Element call(String host, String path, String xml) throws Exception {
		// Each call gets a fresh client, which the finally block shuts down on every path,
		// including the throwing ones.
		CloudHttpClient client = new CloudHttpClient();
		try {
			HttpResponse response = client.post(BaseApi.url(host) + path, xml);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new StatusException(response.getStatusLine().getStatusCode());
			}
			Element root = parse(response.getEntity().getContent());
			// An answer without a status element makes text return null, and
			// Integer.parseInt(null) then throws NumberFormatException, which is reported as
			// GENERAL_ERR.
			check(Integer.parseInt(text(root, "status")));
			return root;
		} finally {
			client.shutdown2();
		}
	}

	private static Element parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(in).getDocumentElement();
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		// Only the first matching element anywhere under root is read, with its text trimmed; a
		// missing tag gives null.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static String escape(String text) {
		// The ampersand is replaced first so the entities made for < and > are not escaped a
		// second time; null becomes empty so an absent value still yields a closed element.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The XML head of a call on an entry: token, user and entry id. */
	private static String entry(ApiConfig config, String id) {
		// For example, entry(config, "42") ends with "<id>42</id>", after the escaped token and
		// user id.
		return "<token>" + escape(config.token) + "</token><userid>" + escape(config.userid) + "</userid><id>"
				+ escape(id) + "</id>";
	}

	/** Seconds as the server writes them, in milliseconds (0 when there are none). */
	private static long millis(String seconds) {
		try {
			// The seconds may have a fraction: "1.5" gives 1500, and any finer part is cut off by
			// the cast. Text that doesn't parse gives 0.
			return seconds == null || seconds.length() == 0 ? 0 : (long) (Double.parseDouble(seconds) * 1000);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The folder's id; the top (no id, "root" or the path "/") is the user's sync folder. */
	private static String folderId(ApiConfig config, FileObj folder) throws Exception {
		String id = folder == null ? null : folder.getFileId();
		// An empty id or the text "root" is treated the same as no id.
		if (id != null && id.length() > 0 && !id.equals("root")) {
			return id;
		}
		// The sync folder id is cached on the config, and readConfig builds a new config for each
		// request, so each request asks the server for it at most once.
		if (config.mySyncFolderId == null) {
			MySyncFolderResponse response = (MySyncFolderResponse) new MySyncFolderRequest().execute(config);
			check(response.getStatus());
			config.mySyncFolderId = response.getFolderId();
		}
		return config.mySyncFolderId;
	}

	final void replyWithError(MsgObj msg, Messenger replyTo, int what, int errorCode) {
		msg.setResultCode(ResultCode.ERROR);
		msg.setErrorCode(errorCode);
		reply(msg, replyTo, what);
	}

	private void reply(MsgObj msg, Messenger replyTo, int what) {
		DebugLog.logVerboseIf(TAG, "reply " + what + ", result " + msg.getResultCode() + ", errMsg: "
				+ msg.getErrorCode(), true);
		// Message.obtain takes a message from the pool; what is the response code and obj the
		// MsgObj.
		Message message = Message.obtain(null, what, msg);
		message.replyTo = replyTo;
		handler.sendMessage(message);
	}

	/** Sends the folder's entries as 104 pages, folders first, the last one marked as the end. */
	void handleFolderList(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		FileObj folder = msg.getFileObj();
		if (folder == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
			return;
		}
		// Declared outside the try so the error reply can say on which page the listing stopped.
		int pageNum = 0;
		try {
			String id = folderId(config, folder);
			boolean last = false;
			while (!last) {
				pageNum++;
				// The offset is (pageNum - 1) * pageSize, so page 3 asks for 200 entries starting
				// at 400.
				FolderListResponse response = (FolderListResponse) new FolderListRequest(id, 1,
						(pageNum - 1) * pageSize, pageSize, pageNum).execute(config);
				check(response.getStatus());
				// With 450 entries in all, page 1 (450 > 200) and page 2 (450 > 400) aren't last,
				// and page 3 (450 <= 600) is. With 0 entries, the first page is last, and the
				// reply carries an empty array.
				last = response.getTotalCount() <= pageNum * pageSize;
				List<FileObj> files = new ArrayList<FileObj>();
				// For folders, getOwner is passed as the name, getTitle as the id and getLink as
				// the time; for files, getMimeType, getName and getThumbnail fill those places,
				// with getSize as the size.
				for (ShareInfo info : response.getFolders()) {
					FileObj file = new FileObj(info.getOwner(), folder.getFullPath(), true, 0,
							millis(info.getLink()), "DWR", false);
					file.setFileId(info.getTitle());
					file.setParentId(id);
					files.add(file);
				}
				for (FileInfo info : response.getFiles()) {
					FileObj file = new FileObj(info.getMimeType(), folder.getFullPath(), false, info.getSize(),
							millis(info.getThumbnail()), "-WR", false);
					file.setFileId(info.getName());
					file.setParentId(id);
					files.add(file);
				}
				// Each page is a new MsgObj, and only the storage object, the folder and the
				// request id carry over from the request.
				MsgObj page = new MsgObj(msg.getStorageObj());
				page.setFileObj(folder);
				page.setRequestId(msg.getRequestId());
				page.setFileObjs(files.toArray(new FileObj[0]));
				page.setPageNum(pageNum);
				page.setEndPage(last);
				page.setResultCode(ResultCode.SUCCESS);
				reply(page, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST);
			}
		} catch (Exception e) {
			// The request message itself carries the error. If page 2 fails, page 1 has already
			// gone out as a success, and this reply has pageNum 2 and endPage true, so the
			// sequence still ends with a marked last reply.
			msg.setPageNum(pageNum);
			msg.setEndPage(true);
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, errorCodeOf(e));
		}
	}

	/** One 106 reply with the entry's name, kind, size, parent and last write time. */
	void handleFileInfo(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		FileObj file = msg.getFileObj();
		if (file == null || file.getFileId() == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
			return;
		}
		try {
			// The isfolder flag comes from the request's entry, and config.host is the info relay.
			Element info = call(config.host, "/fsentry/getentryinfo/", "<getentryinfo><token>" + escape(config.token)
					+ "</token><isfolder>" + (file.getIsDirectory() ? "1" : "0") + "</isfolder><entryid>"
					+ escape(file.getFileId()) + "</entryid></getentryinfo>");
			boolean dir = "1".equals(text(info, "isfolder"));
			String size = text(info, "filesize");
			// The display name comes back Base64-encoded and is decoded as UTF-8. A folder, or an
			// answer without filesize, gets size 0.
			FileObj result = new FileObj(new String(Base64Encoder.decode(text(info, "display")), "UTF8"),
					file.getParentPath(), dir, dir || size == null ? 0 : Long.parseLong(size),
					millis(text(info, "lastwritetime")), dir ? "DWR" : "-WR", false);
			result.setFileId(file.getFileId());
			// The parent id is taken from the server's answer, not from the request.
			result.setParentId(text(info, "parent"));
			result.setCreateTime(millis(text(info, "creationtime")));
			msg.setFileObj(result);
			msg.setResultCode(ResultCode.SUCCESS);
			reply(msg, replyTo, MSG_CLOUD_RESPONE_FILE_INFO);
		} catch (Exception e) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, errorCodeOf(e));
		}
	}

	/** One 107 reply a file, with the resized photo the web relay makes of it. */
	void loadThumbnails(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		// A single getFileObj takes precedence, and getFileObjs is used only when it is null.
		FileObj[] files = msg.getFileObj() != null ? new FileObj[] { msg.getFileObj() } : msg.getFileObjs();
		if (files == null || files.length == 0) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
			return;
		}
		// Without a requested size, st=2 is sent.
		String size = msg.getThumbSize() == null ? "2" : msg.getThumbSize();
		// Each file gets its own reply and its own HTTP client, so a failure affects only that
		// file's reply and the loop goes on.
		for (FileObj file : files) {
			MsgObj result = new MsgObj(msg.getStorageObj());
			result.setArgument(msg.getArgument());
			result.setRequestId(msg.getRequestId());
			result.setExtras(msg.getExtras());
			result.setFileObj(file);
			CloudHttpClient client = new CloudHttpClient();
			try {
				// The pfd, st and pv parameters are joined, Base64-encoded and used as the file
				// name in the path.
				String url = BaseApi.url(config.webRelay) + "/webrelay/getresizedphoto/" + config.token + "/"
						+ Base64Encoder.encode("pfd=" + file.getFileId() + ",st=" + size + ",pv=1") + ".jpg?dis="
						+ ApiConstants.DIS + "&ecd=1";
				HttpResponse response = client.get(url, null);
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new StatusException(response.getStatusLine().getStatusCode());
				}
				// A body that doesn't decode as an image gives a null bitmap. That still sets the
				// file's thumbnail, to null, and the reply has result -1 with GENERAL_ERR.
				Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
				file.setThumbnail(bitmap);
				result.setResultCode(bitmap != null ? 1 : -1);
				result.setErrorCode(bitmap != null ? ErrMsg.NONE : ErrMsg.GENERAL_ERR);
				reply(result, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL);
			} catch (Exception e) {
				replyWithError(result, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, errorCodeOf(e));
			} finally {
				client.shutdown2();
			}
		}
	}

	/** One 126 reply a file, with the web relay's download address of it. */
	void fetchFileUris(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		FileObj[] files = msg.getFileObjs();
		if (files == null || files.length == 0) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
			return;
		}
		// No request is made here: each address is built from the web relay and the token, so a
		// success reply doesn't show that the file exists.
		for (FileObj file : files) {
			MsgObj result = new MsgObj(msg.getStorageObj());
			result.setArgument(msg.getArgument());
			result.setRequestId(msg.getRequestId());
			result.setFileObjs(new FileObj[] { file });
			// A null entry, or one without an id, gets its own error reply, and the loop goes on
			// to the next file.
			if (file == null || file.getFileId() == null) {
				replyWithError(result, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
				continue;
			}
			file.setSourceUri(BaseApi.url(config.webRelay) + "/webrelay/directdownload/" + config.token + "/?fi="
					+ file.getFileId());
			result.setResultCode(ResultCode.SUCCESS);
			reply(result, replyTo, MSG_CLOUD_RESPONE_FILE_URI);
		}
	}

	/**
	 * Copies (argument "0") or moves (any other) the files into the folder of getFileObj. A copy
	 * makes each folder anew and copies the files into it; a reply with result 2 follows each entry.
	 */
	void copyFiles(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		FileObj[] sources = msg.getFileObjs();
		FileObj dest = msg.getFileObj();
		if (dest == null || sources == null || sources.length == 0) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
			return;
		}
		try {
			String destId = folderId(config, dest);
			// Only the argument "0" copies; null or any other value moves.
			if ("0".equals(msg.getArgument())) {
				ExpandedFiles expanded = WebStorageFileUtility.expandFiles(config, sources);
				// An empty expansion is reported through status 218, which is converted like a
				// server status.
				if (expanded.entries.isEmpty()) {
					throw new StatusException(218);
				}
				Map<String, String> folderIds = new HashMap<String, String>();
				int done = 0;
				for (FileEntry entry : expanded.entries) {
					// For "/a/b.txt" the parent path is "/a" and its id comes from folderIds; for
					// "/b.txt" the parent path is empty and destId is used. A folder must
					// therefore come before its contents, or they get null as their parent. A path
					// with no slash makes substring throw, which ends the copy with GENERAL_ERR.
					String parentPath = entry.path.substring(0, entry.path.lastIndexOf('/'));
					String parentId = parentPath.length() == 0 ? destId : folderIds.get(parentPath);
					if (entry.isDirectory) {
						FolderCreateResponse created = (FolderCreateResponse) new FolderCreateRequest(parentId,
								entry.name, times(System.currentTimeMillis() / 1000)).execute(config);
						check(created.getStatus());
						// New folder ids are keyed by their path in the expansion, so deeper
						// entries can find their parent.
						folderIds.put(entry.path, String.valueOf(created.getFolderId()));
					} else {
						call(config.infoRelay, "/file/copy/", "<copy>" + entry(config, entry.entryId) + "<parent>"
								+ escape(parentId) + "</parent></copy>");
					}
					// Folders and files both count toward done, so the count matches
					// expanded.entries.size().
					progress(msg, replyTo, ++done, expanded.entries.size());
				}
			} else {
				for (int i = 0; i < sources.length; i++) {
					// Moves send each source straight into destId, with no expansion. A failure
					// ends the loop, and the moves already made stay done.
					call(config.infoRelay, sources[i].getIsDirectory() ? "/folder/move/" : "/file/move/", "<move>"
							+ entry(config, sources[i].getFileId()) + "<parent>" + escape(destId) + "</parent></move>");
					progress(msg, replyTo, i + 1, sources.length);
				}
			}
			// The final success reply reuses the request message, after all progress replies.
			msg.setResultCode(ResultCode.SUCCESS);
			reply(msg, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD);
		} catch (Exception e) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, errorCodeOf(e));
		}
	}

	private void progress(MsgObj msg, Messenger replyTo, int done, int count) {
		MsgObj update = new MsgObj(msg.getStorageObj());
		update.setArgument(msg.getArgument());
		update.setFileObjs(msg.getFileObjs());
		update.setFileObj(msg.getFileObj());
		update.setRequestId(msg.getRequestId());
		update.setResultCode(ResultCode.UPDATE_COPY_PROGRESS);
		update.setProgress(done, count);
		// Progress goes out as what 110 with result UPDATE_COPY_PROGRESS. Three entries give (1,
		// 3), (2, 3) and (3, 3) before the final reply.
		reply(update, replyTo, 110);
	}

	/** The attribute of a new folder: its creation, access and write times, in seconds. */
	private static String times(long seconds) {
		// times(60) puts 60 into all three elements.
		return "<creationtime>" + seconds + "</creationtime><lastaccesstime>" + seconds
				+ "</lastaccesstime><lastwritetime>" + seconds + "</lastwritetime>";
	}

	/** Makes getFileObjs()[0] in the folder of its parent id (none: the top); 111 gives the new folder. */
	void createFolder(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		FileObj[] files = msg.getFileObjs();
		if (files == null || files.length == 0 || files[0] == null || files[0].getFileName() == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.BAD_REQUEST);
			return;
		}
		try {
			// A placeholder FileObj carries the parent id into folderId, so a missing or "root"
			// parent resolves to the sync folder.
			FileObj parent = new FileObj(null, null, true, 0, 0, "DWR", false);
			parent.setFileId(files[0].getParentId());
			String parentId = folderId(config, parent);
			// Kept in milliseconds for the reply's entry and divided by 1000 for the server.
			long now = System.currentTimeMillis();
			FolderCreateResponse response = (FolderCreateResponse) new FolderCreateRequest(parentId,
					files[0].getFileName(), times(now / 1000)).execute(config);
			check(response.getStatus());
			// The reply's entry is built from the request and the new folder id, not read back
			// from the server.
			FileObj created = new FileObj(files[0].getFileName(), files[0].getParentPath(), true, 0, now, "DWR", false);
			created.setFileId(String.valueOf(response.getFolderId()));
			created.setParentId(parentId);
			msg.setFileObjs(new FileObj[] { created });
			msg.setResultCode(ResultCode.SUCCESS);
			reply(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER);
		} catch (Exception e) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, errorCodeOf(e));
		}
	}

	/** Removes the files in order; one 112 reply. */
	void deleteFiles(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		FileObj[] files = msg.getFileObjs();
		if (files == null || files.length == 0) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.BAD_REQUEST);
			return;
		}
		try {
			// A failure stops the loop. Files removed before it stay removed, and the error reply
			// doesn't say which one failed.
			for (FileObj file : files) {
				call(config.infoRelay, file.getIsDirectory() ? "/folder/remove/" : "/file/remove/", "<remove>"
						+ entry(config, file.getFileId()) + "</remove>");
			}
			msg.setResultCode(ResultCode.SUCCESS);
			reply(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES);
		} catch (Exception e) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, errorCodeOf(e));
		}
	}

	/** Renames getFileObj to the name of getFileObjs()[0]; 113 gives the renamed entry. */
	void renameFile(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		FileObj file = msg.getFileObj();
		FileObj[] files = msg.getFileObjs();
		if (file == null || files == null || files.length == 0 || files[0] == null || files[0].getFileName() == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.BAD_REQUEST);
			return;
		}
		try {
			String name = files[0].getFileName();
			call(config.infoRelay, file.getIsDirectory() ? "/folder/rename/" : "/file/rename/", "<rename>"
					+ entry(config, file.getFileId()) + "<display>" + Base64Encoder.encode(name) + "</display></rename>");
			// Built from the old entry with the new name; size, time, id and parent are kept
			// unchanged.
			FileObj renamed = new FileObj(name, file.getParentPath(), file.getIsDirectory(), file.getFileSize(),
					file.getLastModified(), file.getIsDirectory() ? "DWR" : "-WR", false);
			renamed.setFileId(file.getFileId());
			renamed.setParentId(file.getParentId());
			msg.setFileObjs(new FileObj[] { renamed });
			msg.setResultCode(ResultCode.SUCCESS);
			reply(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE);
		} catch (Exception e) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, errorCodeOf(e));
		}
	}

	/** The account's capacity and use from the service gateway (megabytes), as bytes in a 103 reply. */
	void getStorageUsage(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_STORAGE_USAGE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		try {
			Element info = getInfo(config);
			// A missing tag makes parseLong(null) throw NumberFormatException, which gives
			// GENERAL_ERR.
			long used = Long.parseLong(text(info, "usedcapacity"));
			long free = Long.parseLong(text(info, "freecapacity"));
			// With used 100 and free 924, the total is 1024 << 20 = 1073741824 bytes and the used
			// share is 104857600.
			msg.getStorageObj().setTotalQuota((used + free) << 20);
			msg.getStorageObj().setUsedQuota(used << 20);
			msg.setResultCode(ResultCode.SUCCESS);
			reply(msg, replyTo, MSG_CLOUD_RESPONE_STORAGE_USAGE);
		} catch (Exception e) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_STORAGE_USAGE, errorCodeOf(e));
		}
	}

	private static Element getInfo(ApiConfig config) throws Exception {
		return call(config.serviceGateway, "/member/getinfo/", "<getinfo><userid>" + escape(config.userid)
				+ "</userid><token>" + escape(config.token) + "</token><time>" + System.currentTimeMillis()
				+ "</time></getinfo>");
	}

	/** Result 1 either way; the storage object tells whether the gateway refused the token (status 2). */
	void checkTokenValid(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		boolean invalid = false;
		try {
			getInfo(config);
			msg.setResultCode(ResultCode.SUCCESS);
		} catch (StatusException e) {
			// Status 2 counts as an answer rather than a failure: result 1, NONE and the invalid
			// flag set. Any other status gives result -1 with its converted code.
			invalid = e.status == 2;
			msg.setResultCode(invalid ? 1 : -1);
			msg.setErrorCode(invalid ? ErrMsg.NONE : errorCodeOf(e));
		} catch (Exception e) {
			msg.setResultCode(ResultCode.ERROR);
			msg.setErrorCode(errorCodeOf(e));
		}
		// Only a status-2 refusal sets the flag to true; success and every failure set it to
		// false.
		msg.getStorageObj().setTokenInvalidate(invalid);
		reply(msg, replyTo, MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE);
	}

	/** The account's audio (argument 101), images (102) or videos (103), as 119 pages. */
	void searchAllMedia(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		// Any other argument, null included, is refused as BAD_REQUEST.
		String type = "101".equals(msg.getArgument()) ? "audio" : "102".equals(msg.getArgument()) ? "image"
				: "103".equals(msg.getArgument()) ? "video" : null;
		if (type == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.BAD_REQUEST);
			return;
		}
		// Media searches send no keyword and no folder, so they cover the whole account.
		search(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, config, null, type, null);
	}

	/** Entries whose names hold the argument, under the folder of getFileObj, as 115 pages. */
	void searchFilesByType(MsgObj msg, Messenger replyTo) {
		ApiConfig config = readConfig(msg);
		if (config == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		if (msg.getArgument() == null || msg.getFileObj() == null) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.BAD_REQUEST);
			return;
		}
		try {
			// folderId runs before any page is asked for, so its failure gives one error reply
			// without page fields.
			search(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, config, msg.getArgument(), null, folderId(config, msg.getFileObj()));
		} catch (Exception e) {
			replyWithError(msg, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, errorCodeOf(e));
		}
	}

	/** Asks the search server page by page; each page is a reply, the last marked as the end. */
	private void search(MsgObj msg, Messenger replyTo, int what, ApiConfig config, String keyword, String type,
			String folderId) {
		int pageNum = 0;
		try {
			boolean last = false;
			while (!last) {
				pageNum++;
				SearchRequestBuilder request = new SearchRequestBuilder(keyword, type, (pageNum - 1) * pageSize, pageSize);
				request.setPageSize(pageSize);
				// The folder id reaches the request through setSortOrder, and only when there is
				// one.
				if (folderId != null) {
					request.setSortOrder(folderId);
				}
				ItemList hits = (ItemList) request.execute(config);
				check(hits.getStatus());
				// The same end test as the folder listing: a page is last once pageNum * pageSize
				// reaches the total.
				last = hits.getTotal() <= pageNum * pageSize;
				List<FileObj> files = new ArrayList<FileObj>();
				for (DirectoryEntry hit : hits.getItems()) {
					boolean dir = hit.getKind() == EntryKind.FOLDER;
					// A hit without attributes gets time 0.
					long time = hit.getAttribute() == null ? 0 : millis(hit.getAttribute().getModifiedTime());
					// Every hit gets "/" as its parent path, wherever it sits; only parentId tells
					// its real folder.
					FileObj file = new FileObj(hit.getRawEntryName(), "/", dir, hit.getSize(), time, dir ? "DWR" : "-WR",
							false);
					file.setFileId(hit.getId());
					file.setParentId(hit.getParent());
					files.add(file);
				}
				MsgObj page = new MsgObj(msg.getStorageObj());
				page.setArgument(msg.getArgument());
				page.setFileObj(msg.getFileObj());
				page.setRequestId(msg.getRequestId());
				page.setFileObjs(files.toArray(new FileObj[0]));
				page.setPageNum(pageNum);
				page.setEndPage(last);
				page.setResultCode(ResultCode.SUCCESS);
				reply(page, replyTo, what);
			}
		} catch (Exception e) {
			// As in the listing, the failed page's number goes in the error reply, marked as the
			// end.
			msg.setPageNum(pageNum);
			msg.setEndPage(true);
			replyWithError(msg, replyTo, what, errorCodeOf(e));
		}
	}
}
