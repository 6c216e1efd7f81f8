/*
 * Answers cloud-storage requests through LiveConnectClient: listing folders, reading item details
 * and thumbnails, moving or copying, creating, deleting and renaming items, searching, reading the
 * quota and probing the token. handleMessage turns each request message into a task object holding
 * this service, the request MsgObj and the reply Messenger, and queues it at primary, secondary or
 * tertiary priority through the TaskScheduler base. Each method that calls the service first
 * rebuilds a session from the request's auth token with parseToken, and answers
 * TOKEN_IS_INVALIDATE when that fails. It then posts one or more replies, with replyTo set, to the
 * handler given to getInstance. Errors, whether an "error" object in the response or a thrown
 * exception, become ErrMsg codes through mapErrorCode. Listings and searches are read 200 items at
 * a time, with one reply per page.
 */
package com.teltario.service.cloudstorage.skydrive;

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
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.MediaType;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton worker whose only state is the context, the reply handler and the instance itself;
 * every worker method builds its own session and client from the token carried in the request, so
 * nothing about a session survives from one request to the next.
 */
public class SkyDriveService extends TaskScheduler{
	
	
	/**
	 * Scope names set on every session built in this class before the token parts are applied; the
	 * array is public and mutable, so changing an entry changes the scopes of every later session.
	 */
	public static final String[] SCOPES = { "wl.signin", "wl.basic","wl.offline_access", "wl.skydrive_update","wl.contacts_create"};
    
    /**
     * Search terms for MediaType.MUSIC in searchAllMedia. One paged search runs per entry, in
     * array order, and reply pages are numbered in that order, so reordering entries changes which
     * files arrive on which page. Hits whose id was already sent under an earlier entry are
     * dropped.
     */
    static final String[] AUDIO_EXTENSIONS = {
                                                ".mp3",
                                                ".m4a",
                                                ".mid",
                                                ".xmf",
                                                ".ogg",
                                                ".wav",
                                                ".amr",
                                                ".flac"
    };

    /**
     * Search terms for MediaType.IMAGE. With five entries, searchAllMedia runs up to five paged
     * searches, and only the last page of ".bmp" is marked as the end page on a run without
     * failures.
     */
    static final String[] IMAGE_EXTENSIONS = {
                                                ".jpg",
                                                ".gif",
                                                ".png",
                                                ".jpeg",
                                                ".bmp"
    };

    /**
     * Search terms for MediaType.VIDEO. Each entry costs at least one request to the service, so
     * adding entries adds round trips; results already sent under an earlier entry are filtered
     * out by id.
     */
    static final String[] VIDEO_EXTENSIONS = {
                                                ".avi",
                                                ".mp4",
                                                ".mpeg",
                                                ".mpg",
                                                ".m4v",
                                                ".mov",
                                                ".mkv",
                                                ".vob",
                                                ".vcd",
                                                ".svcd",
                                                ".rm",
                                                ".rmvb",
                                                ".divx",
                                                ".wmv",
                                                ".3gp",
                                                ".3gpp",
                                                ".flv"
    };
    
	/**
	 * Handed to every new LiveAuthClient and to Formatter when the quota is logged.
	 */
	private Context context;
	/**
	 * Every reply Message is posted here; the requesting Messenger only travels in
	 * Message.replyTo, and this class never sends to it directly.
	 */
	private Handler handler;
	
	/**
	 * Created by the first getInstance call; later calls return it unchanged, whatever arguments
	 * they pass.
	 */
	private static SkyDriveService instance = null;
	
	/**
	 * Used as the "limit" query value in listFolder, searchFiles and searchAllMedia. A page
	 * holding exactly this many items is read as a sign that more may follow, so a total that is
	 * an exact multiple of 200 ends with one extra request that returns an empty page.
	 */
	private final int PAGE_SIZE = 200;
	
	/**
	 * Turns a service error code, or one of the exception class names that callers pass, into an
	 * ErrMsg value. Matching is exact and case-sensitive, and the first matching branch wins.
	 */
	public static int mapErrorCode(String code){
		
		int ret = 0;
		
		// null stands for success: callers pass null when no error string was recorded, and the
		// resulting 0 is what they set as the error code on successful replies.
		if (code == null) {
			ret = 0;
		} else if (code.equals("request_url_invalid")) {
			ret = ErrMsg.BAD_REQUEST;
		} else if (code.equals("resource_not_found")) {
			ret = ErrMsg.PATH_NOT_FOUND;
		} else if (code.equals("request_token_missing")) {
			ret = ErrMsg.AUTHENTICATION_FAIL;
		} else if (code.equals("resource_already_exists")) {
			ret = ErrMsg.HAVE_SAME_NAME_FILE;
		} else if (code.equals("request_parameter_invalid") || code.equals("Input parameter 'path' is invalid. 'path' cannot be null.")) {
			ret = ErrMsg.BAD_REQUEST;
		} else {
			ret = ErrMsg.GENERAL_ERR;
		}
		
		return ret;
	}
	
	/**
	 * Creates the singleton lazily without synchronization, so the first call must not race with
	 * another. The context, handler and looper of that first call stay in use for as long as the
	 * static field holds the instance.
	 */
	public static SkyDriveService getInstance(Context context, Handler handler, Looper looper) {
		if (instance==null) {
			instance = new SkyDriveService(context, handler, looper);
		}
		return instance;
	}
	
	/**
	 * Passes the looper to the TaskScheduler base and keeps the context and reply handler for the
	 * worker methods.
	 */
	private SkyDriveService(Context context, Handler handler, Looper looper) {
		super(looper);
		this.context = context;
		this.handler = handler;
		setState(4);
	}
	
	/**
	 * Lists the children of the folder whose id is in the request's FileObj and sends one
	 * MSG_CLOUD_RESPONE_FOLDER_LIST reply per page of up to 200 items. The argument picks the
	 * listing: "3" reads the folder's shared view, "4" its recent documents, and anything else,
	 * including an empty or null argument, its files. Each page reply carries the request's
	 * storage object, message id and FileObj, a page number counting from 1, and an end-page flag.
	 */
	final void listFolder(MsgObj obj, Messenger replyTo) {
		// A null result means the token is missing, unparsable or lacks one of its three parts;
		// the request object itself is then marked and sent back.
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		FileObj fileObj = obj.getFileObj();
		
		if (fileObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
			return;
		}
		
		// Each call gets a new LiveAuthClient. Scopes are set first, then the access token, expiry
		// Date and refresh token, read from indexes 0, 1 and 2 in the order parseToken fills them.
		LiveAuthClient client = new LiveAuthClient(context, "YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		LiveConnectClient operationClient = new LiveConnectClient(session);
		String parseSource = "";
		if (obj.getArgument() != null && !obj.getArgument().equals(""))
			parseSource = obj.getArgument();
		else
			parseSource = "0";
		// the listed files stand under the folder's path
		String fileSource = fileObj.getFullPath();
		// A null id skips the whole listing and is answered with BAD_REQUEST from the else branch
		// at the end of the method.
		String folderId = fileObj.getFileId();
		if (folderId != null) {
			String parentIdKey = null;
			DebugLog.logVerbose("SkyDriveService", "FOLDER ID: " + folderId);
			// The id "root" is rewritten to the me/skydrive path, and parentIdKey is armed so the
			// first listed item can reveal the root's real id.
			if ("root".equals(folderId)) {
				folderId = "me/skydrive";
				parentIdKey = folderId;
			}
			
			// The endpoint is chosen once and reused for every page; for example, folder id "abc"
			// with argument "4" reads abc/recent_docs at each offset.
			String api = folderId + "/files";
			if ("3".equals(parseSource)) {
				api = folderId + "/shared";
			}
			else if ("4".equals(parseSource)) {
				api = folderId + "/recent_docs";
			}
			
			// pageNumber counts the replies sent; next_offset grows by PAGE_SIZE after every
			// reply, whether that page succeeded or failed.
			int pageNumber = 0;
			int next_offset = 0;
			boolean hasMore = false;
			// The loop stops after the first page that is not full. Example: 450 children give
			// requests at offsets 0, 200 and 400 returning 200, 200 and 50 items, so three replies
			// go out, numbered 1, 2 and 3, and only the third is marked as the end page.
			do {
				// A new reply object is made for each page, so a page's posted message is not
				// changed while later pages are being built.
				MsgObj msgObj = new MsgObj(obj.getStorageObj());
				msgObj.setMsgId(obj.getMsgId());
				msgObj.setFileObj(obj.getFileObj());
				
				String pageApi = api+"?limit=" + PAGE_SIZE + "&offset=" + next_offset;
				// Cleared before each request, so an error response, or an exception thrown before
				// the page size is checked, leaves it false and ends the loop after this reply.
				hasMore = false;
				try {
					JSONObject jsonObj = operationClient.get(pageApi).getResult();
					
					// A service error becomes an ERROR reply with the mapped code. hasMore is
					// still false at this point, so this reply is always marked as the end page
					// and no further page is requested.
					if (jsonObj.has("error")) {
						jsonObj = jsonObj.optJSONObject("error");
						String message = jsonObj.optString("message");
						String code = jsonObj.optString("code");
						DebugLog.logDebug("SkyDriveService", code + ": " + message);
						
						// pageNumber is increased in every branch before the reply is posted, so
						// page numbers stay consecutive even across error replies.
						pageNumber++;
						msgObj.setPageNum(pageNumber);
						
						if (!hasMore) {
							msgObj.setEndPage(true);
						}
						else {
							msgObj.setEndPage(false);
						}
						msgObj.setErrorCode(mapErrorCode(code));
						msgObj.setResultCode(ResultCode.ERROR);
					}
					else {
						JSONArray data = jsonObj.optJSONArray("data");
						
						// Only a page of exactly PAGE_SIZE items asks for another. For example,
						// 400 children give pages of 200, 200 and then 0, and that last empty page
						// is still sent as a SUCCESS reply with no FileObjs and the end-page flag
						// set.
						if (data != null && data.length() == PAGE_SIZE)
							hasMore = true;
						
						if (data != null && data.length() > 0) {
							DebugLog.logVerbose("SkyDriveService", "data.length(): " + data.length());
							FileObj[] fileObjs = new FileObj[data.length()];
							CloudFile file;
							boolean isFolder;
							long modifiedTime;
							long createdTime;
							String updatedTimeString;
							String createdTimeString;
							// A new formatter is made for each page; any time string it cannot
							// read throws ParseException, which turns this whole page into an
							// error reply.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							Date date;
							
							for (int i = 0; i < data.length(); i++) {
								file = CloudFile.fromJson(data.optJSONObject(i));
								
								isFolder = FileUtility.isFolder(file);
								
								updatedTimeString = file.getUpdatedTime();
								// A failure on any item ends the page: the entries built so far
								// are not attached, because setFileObjs runs only after the loop
								// finishes.
								date = sdf.parse(updatedTimeString);
								modifiedTime = (date == null)? 0 : date.getTime();
								createdTimeString = file.getCreatedTime();
								// Each entry takes the folder's full path as its location. The
								// permission string is "DWR" for folders and "-WR" for files.
								fileObjs[i] = new FileObj(file.getName(), fileSource, isFolder,
										file.getSize(), modifiedTime, (isFolder? "DWR" : "-WR"),
										false);
								fileObjs[i].setFileId(file.getId());
								fileObjs[i].setParentId(file.getParentId());
								
								// the root folder is replaced by its real id taken from the first item
								if (parentIdKey != null && parentIdKey.equals("me/skydrive"))
								{
									parentIdKey = file.getParentId();
									
									( msgObj.getFileObj()).setFileId(parentIdKey);
								}
								
								// Only records whether a thumbnail URL exists; the image itself is
								// fetched later through the thumbnail requests handled by
								// loadThumbnail.
								fileObjs[i].setHasThumbnail((FileUtility.getThumbnailUrl(file) != null)? true
										: false);
								// Photos get the normal-size URL from FileUtility; every other
								// type gets the item's picture field.
								String albumUrl = (file.getType().equals("photo")) ? FileUtility
										.getNormalUrl(file) : file.getPicture();
								fileObjs[i].setAlbumUrl(albumUrl);
								if (file.getType().equals("photo")) {
									MsgObj.ImageObj imgdata = new MsgObj.ImageObj(file
											.getWidth(), file.getHeight());
									imgdata.setCameraMake(file.getCameraMake());
									imgdata.setCameraModel(file.getCameraModel());
									
									// Location fields are copied only when the raw item JSON has a
									// "location" object, so getLocation is not consulted for
									// photos without one.
									JSONObject array = (data.optJSONObject(i)
											.optJSONObject("location"));
									if (array != null) {
										
										GeoLocation location = file.getLocation();
										imgdata.setAltitude(location.getAltitude());
										imgdata.setLatitude(location.getLatitude());
										imgdata.setLongitude(location.getLongitude());
										
									}
									fileObjs[i].setImageObj(imgdata);
								} else if (file.getType().equals("audio")) {
									MsgObj.AudioObj audio = new MsgObj.AudioObj(file
											.getTitle(), file.getAlbum(), file
											.getArtist(), file.getDuration());
									fileObjs[i].setAudioObj(audio);
								}
								
								date = sdf.parse(createdTimeString);
								createdTime = (date == null)? 0 : date.getTime();
								fileObjs[i].setCreateTime(createdTime);
								// The MIME type is derived from the file name alone, not from the
								// service's type field.
								fileObjs[i].setMimeType(FileUtils.getMimeTypeFromName(file.getName()));
								Log.d("SkyDriveService","name: " + file.getName() + "; mimetype: " + FileUtils.getMimeTypeFromName(file.getName()));
							}
							msgObj.setFileObjs(fileObjs);
						}
						
						pageNumber++;
						msgObj.setPageNum(pageNumber);
						
						if (!hasMore) {
							msgObj.setEndPage(true);
						}
						else {
							msgObj.setEndPage(false);
						}
						msgObj.setErrorCode(mapErrorCode(null));
						msgObj.setResultCode(ResultCode.SUCCESS);
					}
				} catch (LiveOperationException e) {
					DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
					e.printStackTrace();
					
					pageNumber++;
					msgObj.setPageNum(pageNumber);
					
					if (!hasMore) {
						msgObj.setEndPage(true);
					}
					else {
						msgObj.setEndPage(false);
					}
					msgObj.setErrorCode(mapErrorCode("LiveOperationException"));
					msgObj.setResultCode(ResultCode.ERROR);
				} catch (ParseException e) {
					DebugLog.logVerbose("SkyDriveService", "ParseException: " + e.getMessage());
					e.printStackTrace();
					
					pageNumber++;
					msgObj.setPageNum(pageNumber);
					
					if (!hasMore) {
						msgObj.setEndPage(true);
					}
					else {
						msgObj.setEndPage(false);
					}
					msgObj.setErrorCode(mapErrorCode("ParseException"));
					msgObj.setResultCode(ResultCode.ERROR);
				} catch (Exception e) {
					DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
					e.printStackTrace();
					
					pageNumber++;
					msgObj.setPageNum(pageNumber);
					
					if (!hasMore) {
						msgObj.setEndPage(true);
					}
					else {
						msgObj.setEndPage(false);
					}
					msgObj.setErrorCode(mapErrorCode("Exception"));
					msgObj.setResultCode(ResultCode.ERROR);
				} finally {
					// Runs for success and every failure alike, so each pass through the loop
					// posts exactly one reply.
					Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FOLDER_LIST, msgObj);
					message.replyTo = replyTo;
					DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
					DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
					DebugLog.logVerboseIf("SkyDriveService", "---------\tpage Number: " + msgObj.getPageNum() + " ---------", true);
					DebugLog.logVerboseIf("SkyDriveService", "---------\tis end page: " + msgObj.isEndPage() + " ---------", true);
					handler.sendMessage(message);
				}
				
				next_offset += PAGE_SIZE;
			} while (hasMore);
		}
		else
		{
			// Reached only when the folder id is null.
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, ErrMsg.BAD_REQUEST);
		}
	}
	
	/**
	 * Marks the given object as ERROR with errCode and posts it under replyTag. Callers that pass
	 * the request object get that same object back, so any fields set on it earlier are still in
	 * the reply.
	 */
	final void sendError(MsgObj obj, Messenger replyTo, int replyTag, int errCode){
		obj.setResultCode(ResultCode.ERROR);
		obj.setErrorCode(errCode);
		Message message = Message.obtain(null, replyTag, obj);
		message.replyTo = replyTo;
		handler.sendMessage(message);
	}
	
	/**
	 * Splits a thumbnail request into tasks for the secondary queue. A single FileObj takes
	 * precedence over the array; with one entry the incoming request goes as one
	 * GetFileThumbnailTask. With several entries, each gets its own child request copying the
	 * storage object, argument, message id and request tag, and all the tasks are submitted
	 * together in one call.
	 */
	private void requestThumbnails(Object objIn, Messenger replyTo) {
		MsgObj msgObj = (MsgObj) objIn;
        
        FileObj fileObj = msgObj.getFileObj();
        FileObj fileObjs[];
        
        if (fileObj != null) {
            fileObjs = new FileObj[] { fileObj };
        } else {
            fileObjs = msgObj.getFileObjs();
        }
        
        if (fileObjs == null || fileObjs.length == 0 ) {
            DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
            sendError(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
            return;
        }
        
        if (1 == fileObjs.length) {
            submitSecondaryTask(new GetFileThumbnailTask(this, msgObj, replyTo));
        } else {
            List<CloudTask> tasks = new ArrayList<CloudTask>();
            for (int i = 0; i < fileObjs.length; i++) {
                MsgObj childMsg = new MsgObj(msgObj.getStorageObj());
                childMsg.setArgument(msgObj.getArgument());
                childMsg.setFileObj(msgObj.getFileObjs()[i]);
                childMsg.setMsgId(msgObj.getMsgId());
                childMsg.setRequestTag(msgObj.getRequestTag());
                tasks.add(new GetFileThumbnailTask(this, childMsg, replyTo));
            }
            submitSecondaryTasks(tasks);
        }
	}
	
	/**
	 * Turns the stored auth token into an array of access token, expiry Date and refresh token, or
	 * returns null when it cannot. A String is read as JSON holding three named keys. Any other
	 * non-null value is cast to Object[] and returned as is, so it must already have that layout.
	 */
	private Object[] parseToken(Object obj) {	
		if (obj == null)
			return null;
		
		Object[] tokenObj;
		
		if (obj instanceof String) {
			tokenObj = null;
			
			try {
				JSONObject jobj = new JSONObject((String) obj);
				
				String accessToken;
				if (jobj.has("ASUS_SKYDRIVER_TOKEN")) {
					accessToken = (String) jobj.get("ASUS_SKYDRIVER_TOKEN");
				} else {
					accessToken = null;
				}
				
				Date expired_date = null;
				if (jobj.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
					String expires_in = (String) jobj
							.get("ASUS_SKYDRIVER_EXPIRES_IN");
					// The expiry is stored as a string of epoch milliseconds; for example,
					// "3600000" becomes new Date(3600000L), one hour past the epoch.
					expired_date = new Date(Long.valueOf(expires_in));
				}
				
				String refresh_token;
				if (jobj.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
					refresh_token = (String) jobj.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
				} else {
					refresh_token = null;
				}
				
				// A token missing any of the three keys counts as invalid, and so does JSON that
				// fails to parse, which leaves tokenObj null.
				if (accessToken == null || expired_date == null
						|| refresh_token == null) {
					return null;
				}
				
				tokenObj = new Object[3];
				tokenObj[0] = accessToken;
				tokenObj[1] = expired_date;
				tokenObj[2] = refresh_token;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			tokenObj = (Object[]) obj;
		}
		return tokenObj;
	}
	
	/**
	 * Reads one item's metadata by id and replies once with MSG_CLOUD_RESPONE_FILE_INFO on the
	 * request object, replacing its FileObj with a new one built from the response. A second
	 * request fetches the parent folder's name; if that request comes back as an error response,
	 * the failure is only logged and the reply is still SUCCESS.
	 */
	final void getFileInfo(MsgObj obj, Messenger replyTo) {
		
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		FileObj fileObj = obj.getFileObj();
		
		if (fileObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		// The request's source URI becomes the path argument of the new FileObj, while the new
		// entry's source URI field is later set from the service's value.
		String fileSource = fileObj.getSourceUri();
		
		String folderId = fileObj.getFileId();
		
		if (folderId != null) {
			
			if ("root".equals(folderId)) {
				folderId = "me/skydrive";
			}
		} else {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, ErrMsg.BAD_REQUEST);
			return;
		}
		
		LiveConnectClient operationClient = new LiveConnectClient(session);
		try {
			// The reply for a service error keeps the request's own FileObj, because setFileObj is
			// reached only on success.
			JSONObject jsonObj = operationClient.get(folderId).getResult();
			
			if (jsonObj.has("error")) {
				jsonObj = jsonObj.optJSONObject("error");
				String message = jsonObj.optString("message");
				String code = jsonObj.optString("code");
				DebugLog.logDebug("SkyDriveService", code + ": " + message);
				
				obj.setResultCode(ResultCode.ERROR);
				obj.setErrorCode(mapErrorCode(code));
				Message returnMsg = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, obj);
				returnMsg.replyTo = replyTo;
				DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
				DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
				handler.sendMessage(returnMsg);
				return;
			} else {
				CloudFile file;
                boolean isFolder;
                long modifiedTime;
                long createdTime;
                String updatedTimeString;
                String createdTimeString;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date date;
                
                file = CloudFile.fromJson(jsonObj);
                
                isFolder = FileUtility.isFolder(file);
                
                updatedTimeString = file.getUpdatedTime();
                date = sdf.parse(updatedTimeString);
                modifiedTime = (date == null)? 0 : date.getTime();
                createdTimeString = file.getCreatedTime();
                
                FileObj retfileobj = new FileObj(file.getName(), fileSource, isFolder,
                      file.getSize(), modifiedTime, (isFolder? "DWR" : "-WR"),false);
                retfileobj.setFileId(file.getId());
                retfileobj.setParentId(file.getParentId());
                retfileobj.setHasThumbnail((FileUtility.getThumbnailUrl(file) != null)? true
                                      : false);
                retfileobj.setSourceUri(file.getSource());
                String albumUrl = (file.getType().equals("photo")) ? FileUtility
                                          .getNormalUrl(file) : file.getPicture();
                retfileobj.setAlbumUrl(albumUrl);
                // The fetched links are marked as valid for 3,300,000 ms, that is 55 minutes from
                // now; refreshFileUris applies the same span.
                retfileobj.setExpireTime(System.currentTimeMillis() + 3300000L);
                Log.d("SkyDriveService","EXPIRE_TIME: " + (System.currentTimeMillis() + 3300000L));
                
                if (file.getType().equals("photo"))
                {
                    MsgObj.ImageObj imgdata = new MsgObj.ImageObj(file.getWidth(), file.getHeight());
                    imgdata.setCameraMake(file.getCameraMake());
                    imgdata.setCameraModel(file.getCameraModel());
                    
                    
                    JSONObject array = (jsonObj).optJSONObject("location");
                   if (array != null)
                   {
                       
                       GeoLocation location = file.getLocation();
                       imgdata.setAltitude(location.getAltitude());
                       imgdata.setLatitude(location.getLatitude());
                       imgdata.setLongitude(location.getLongitude());
                       
                   }
                   retfileobj.setImageObj(imgdata);
                }
                else if (file.getType().equals("audio"))
                {
                    MsgObj.AudioObj audio = new MsgObj.AudioObj(file.getTitle(), file.getAlbum(), file.getArtist(), file.getDuration());
                    retfileobj.setAudioObj(audio);
                }
               
                // Unlike the listing and search loops, a missing creation time here yields 0
                // instead of being passed to the parser.
                if (createdTimeString == null)
                  retfileobj.setCreateTime(0L);
                else
                {
                  date = sdf.parse(createdTimeString);
                  createdTime = (date == null)? 0 : date.getTime();
                  retfileobj.setCreateTime(createdTime);
                }
                
                // An error response only leaves the parent name unset, but an exception thrown by
                // this call skips setFileObj and turns the whole reply into an error.
                JSONObject jsonobj = operationClient.get(file.getParentId()).getResult();
                  if (jsonobj.has("error"))
                  {
                    DebugLog.logVerbose("SkyDriveService", "error when get parent name");
                  }
                  else
                  {
                    String parentName = jsonobj.optString("name");
                    retfileobj.setParentName(parentName);
                  }
                  obj.setFileObj(retfileobj);
				obj.setResultCode(ResultCode.SUCCESS);
				obj.setErrorCode(mapErrorCode(null));
				Message msg = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, obj);
				msg.replyTo = replyTo;
				DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
				DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
				handler.sendMessage(msg);
				return;
			}
		} catch (LiveOperationException e) {
			DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			
			obj.setResultCode(ResultCode.ERROR);
			obj.setErrorCode(mapErrorCode("LiveOperationException"));
			Message msg = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, obj);
			msg.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
			handler.sendMessage(msg);
			return;
		} catch (ParseException e) {
			DebugLog.logVerbose("SkyDriveService", "ParseException: " + e.getMessage());
			e.printStackTrace();
			
			obj.setResultCode(ResultCode.ERROR);
			obj.setErrorCode(mapErrorCode("ParseException"));
			Message msg = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, obj);
			msg.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
			handler.sendMessage(msg);
			return;
		} catch (Exception e) {
			DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
			e.printStackTrace();
			
			obj.setResultCode(ResultCode.ERROR);
			obj.setErrorCode(mapErrorCode("Exception"));
			Message msg = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, obj);
			msg.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
			handler.sendMessage(msg);
			return;
		}
	}
	
	/**
	 * Queues URI refreshes on the tertiary queue. With one entry, the incoming request goes as one
	 * GetFileUriTask. With several, each entry is wrapped in a one-element array inside its own
	 * child request, and the tasks are submitted one by one. Only the array is consulted, so a
	 * request carrying just a single FileObj is answered with BAD_REQUEST.
	 */
	private void requestFileUris(Object objIn, Messenger replyTo){
		MsgObj msgObj = (MsgObj) objIn;
		
		FileObj fileObj[] = msgObj.getFileObjs();
		
		if (fileObj == null || fileObj.length == 0 ) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
			return;
		}
		
		if (1 == fileObj.length) {
			submitTertiaryTask(new GetFileUriTask(this, msgObj, replyTo));
		} else {
			for (int i = 0; i < fileObj.length; i++) {
				MsgObj childMsg = new MsgObj(msgObj.getStorageObj());
				childMsg.setArgument(msgObj.getArgument());
				childMsg.setFileObjs(new FileObj[] { msgObj.getFileObjs()[i] });
				childMsg.setMsgId(msgObj.getMsgId());
				submitTertiaryTask(new GetFileUriTask(this, childMsg, replyTo));
			}
		}	
	}
	
	/**
	 * Downloads one image per entry and sends one tag-107 reply for each, in input order. Entries
	 * without a FileObj or file id get an error-5 reply in a new message object carrying that
	 * entry.
	 */
	final void loadThumbnail(MsgObj obj, Messenger replyTo) {
		
		// The token is checked before the entries are examined, so a bad token gets one error
		// reply for the whole request rather than one per entry.
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
        // The argument names the wanted image size for photos; it is only logged here and is read
        // again inside the loop.
        String parseSource = obj.getArgument();
        
        DebugLog.logVerbose("SkyDriveService", "sizeString: "+parseSource);

        FileObj fileObj = obj.getFileObj();
        FileObj fileObjs[];
        
        if (fileObj != null) {
            fileObjs = new FileObj[] { fileObj };
        } else {
            fileObjs = obj.getFileObjs();
        }
        
        if (fileObjs == null || fileObjs.length == 0 ) {
            DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
            sendError(obj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
            return;
        }
        
        LiveConnectClient operationClient = new LiveConnectClient(session);
        // Entries are handled in order on this thread, with one GET and at most one download each.
        // Every entry produces its own reply, so a failure on one entry does not stop the rest.
        for (int i = 0, fileObjsLength = fileObjs.length; i < fileObjsLength; i++) {
            if (fileObjs[i] != null && fileObjs[i].getFileId() != null) {
                // The work is done on the object returned by FileObj.copyOf; that object, not the
                // request entry, goes into the reply with the bitmap attached.
                fileObj = FileObj.copyOf(fileObjs[i]);
                String fileId = fileObj.getFileId();
                // Starts at -1 and is raised to 1 only when a bitmap is decoded or there is no URL
                // to fetch. errorString stays null in those cases, so the mapped error code is 0.
                int resultCode = -1;
                String errorString = null;
                try {
                    LiveOperation operation = operationClient.get(fileId);
                    JSONObject jsonObj = operation.getResult();
                    
                    if (jsonObj.has("error")) {
                        jsonObj = jsonObj.optJSONObject("error");
                        String message = jsonObj.optString("message");
                        errorString = jsonObj.optString("code");
                        DebugLog.logDebug("SkyDriveService", errorString + ": " + message);
                    } else {
                        CloudFile file = CloudFile.fromJson(operation.getResult());
                        
                        String albumUrl;
                        
                        // For photos, "FULL_2048x2048", "NORMAL_800x800" and "ALBUM_176x176" pick
                        // the matching FileUtility URL; any other argument, including a null one
                        // or one of a single character, falls back to the thumbnail URL. Other
                        // types use the picture field whatever the argument.
                        if (file.getType().equals("photo"))
                        {
                            if (parseSource != null && parseSource.length() > 1) {
                                if (parseSource.equals("FULL_2048x2048")) {
                                    albumUrl = FileUtility.getFullUrl(file);
                                }
                                else if (parseSource.equals("NORMAL_800x800")) {
                                    albumUrl = FileUtility.getNormalUrl(file);
                                }

                                else if (parseSource.equals("ALBUM_176x176")) {
                                    albumUrl = FileUtility.getAlbumUrl(file);
                                }
                                else
                                {
                                    albumUrl = FileUtility.getThumbnailUrl(file);
                                }
                            } else {
                                albumUrl = FileUtility.getThumbnailUrl(file);
                            }
                        }
                        else
                        {
                            albumUrl = file.getPicture();
                        }
                        
                        // The literal string "null" is treated like a missing URL, so such items
                        // get a success reply without a bitmap.
                        if (albumUrl != null && !albumUrl.equals("null"))
                        {
                            // The stream is closed in finally even when decoding throws. A null
                            // bitmap after decoding is reported with an error string that maps to
                            // GENERAL_ERR.
                            InputStream in = operationClient.download(albumUrl).getStream();
                            Bitmap bitmap;
                            try {
                                bitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                            }
                            if (bitmap != null) {
                                DebugLog.logVerbose("SkyDriveService", file.getName() + " - setThumbnail : "
                                                + bitmap.getWidth() + " x " + bitmap.getHeight());
                                fileObj.setThumbnail(bitmap);
                                resultCode = 1;
                            } else {
                                errorString = "can't get bitmap";
                            }
                        } else {
                            // nothing to download counts as success
                            resultCode = 1;
                        }
                    }
                }
                catch (LiveOperationException e) {
                    DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
                    e.printStackTrace();
                    errorString = "LiveOperationException";
                    
                } catch (Exception e1) {
                    DebugLog.logVerbose("SkyDriveService", "Exception: " + e1.getMessage());
                    e1.printStackTrace();
                    errorString = "Exception";
                    
                } finally {
                    // The reply is built in finally, so every entry that passed the id check gets
                    // exactly one MSG_CLOUD_RESPONE_FILE_THUMBNAIL message, carrying the request's
                    // argument and request tag.
                    MsgObj msgObj = new MsgObj(obj.getStorageObj());
                    msgObj.setArgument(obj.getArgument());
                    msgObj.setRequestTag(obj.getRequestTag());
                    msgObj.setFileObj(fileObj);
                    msgObj.setResultCode(resultCode);
                    msgObj.setErrorCode(mapErrorCode(errorString));
                    Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, msgObj);
                    message.replyTo = replyTo;
                    DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                    DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
                    handler.sendMessage(message);
                }
            }
            else {
                DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
                
                MsgObj errMsg = new MsgObj(obj.getStorageObj());
                errMsg.setArgument(obj.getArgument());
                errMsg.setRequestTag(obj.getRequestTag());
                errMsg.setMsgId(obj.getMsgId());
                errMsg.setFileObj(fileObjs[i]);
                sendError(errMsg, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, ErrMsg.BAD_REQUEST);
                continue;
            }
        }
	}
	
	/**
	 * Moves or copies the items in the request's FileObj array into the folder whose id is in the
	 * single FileObj, reporting through MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD. An argument of
	 * "1" moves the listed items by id; any other non-null argument copies them after expanding
	 * folders into their contents. A progress reply follows each item, the first failure sends an
	 * ERROR reply and ends the work, and a run without failures ends with a SUCCESS reply.
	 */
	final void copyFiles(MsgObj obj, Messenger replyTo) {
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		FileObj fileObj = obj.getFileObj();
		FileObj[] driveFileObjs = obj.getFileObjs();
		
		if (fileObj == null || driveFileObjs == null || driveFileObjs.length == 0) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		// A null argument and a null target id are both rejected with BAD_REQUEST.
		String src = obj.getArgument();
		String target = fileObj.getFileId();
		if (target == null || src == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
			return;
		}		
		
		DebugLog.logVerbose("SkyDriveService", "target folder id: " + target);

		// Only the target id is rewritten from "root"; source ids are sent to the service exactly
		// as given.
		if ("root".equals(target)) {
			target = "me/skydrive";
		}
		
		LiveConnectClient operationClient = new LiveConnectClient(session);
		
		if (src.equals("1")) {
			// files already in the cloud are moved one by one
			for (int i = 0; i < driveFileObjs.length; i++) {
				
				// A missing id is found only when the loop reaches that entry, so the items before
				// it have already been moved and reported when BAD_REQUEST is sent on the request
				// object itself.
				String id = driveFileObjs[i].getFileId();
				if (id == null) {
					DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
					DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
					sendError(obj, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, ErrMsg.BAD_REQUEST);
					return;
				}
				
				boolean hasError = false;
				String name = null;
				
				// Each progress reply is a new object copying the request's file list, target,
				// argument and message id.
				MsgObj returnMsg = new MsgObj(obj.getStorageObj());
				returnMsg.setFileObjs(obj.getFileObjs());
				returnMsg.setFileObj(obj.getFileObj());
                returnMsg.setArgument(obj.getArgument());
                returnMsg.setMsgId(obj.getMsgId());
				try {
					DebugLog.logVerbose("SkyDriveService", "Befor move---target folder id: " + target);
					
					JSONObject jsonObj = operationClient.move(id, target).getResult();
					
					if (jsonObj.has("error")) {
						jsonObj = jsonObj.optJSONObject("error");
						String message = jsonObj.optString("message");
						String code = jsonObj.optString("code");
						DebugLog.logDebug("SkyDriveService", code + ": " + message);
						name = code;
						hasError = true;
					}
				} catch (LiveOperationException e) {
					DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
					e.printStackTrace();
					hasError = true;
					name = "LiveOperationException";
				} catch (Exception e) {
					DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
					e.printStackTrace();
					hasError = true;
					name = "Exception";
				}
				if (hasError) {
					returnMsg.setResultCode(ResultCode.ERROR);
				} else {
					returnMsg.setResultCode(ResultCode.UPDATE_COPY_PROGRESS);
					// Move progress counts items, not sizes: moving 4 items reports 1/4, 2/4, 3/4
					// and 4/4 before the final SUCCESS reply.
					returnMsg.setProgress((i + 1), driveFileObjs.length);
				}
				returnMsg.setErrorCode(mapErrorCode(name));
				
				Message message = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, returnMsg);
				message.replyTo = replyTo;
				DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
				DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + returnMsg.getErrorCode() + " ---------", true);
				if (returnMsg.getResultCode() == ResultCode.UPDATE_COPY_PROGRESS) {
					DebugLog.logVerboseIf("SkyDriveService", "---------\tupdate copy progress ---------", true);
					DebugLog.logVerboseIf("SkyDriveService", "---------\tcopy size: " + returnMsg.getCopySize() + " total size: " + returnMsg.getTotalSize() + " ---------", true);
				}
				else {
					DebugLog.logVerboseIf("SkyDriveService", "---------\tcopy finishes ---------", true);
				}
				handler.sendMessage(message);

				// The ERROR reply is the last message sent; nothing already moved is undone.
				if (hasError) {
					return;
				}
			}
			
			// After the per-item replies, a separate SUCCESS reply signals completion; this method
			// does not set its error code.
			MsgObj returnMsg = new MsgObj(obj.getStorageObj());
			returnMsg.setFileObjs(obj.getFileObjs());
			returnMsg.setFileObj(obj.getFileObj());
            returnMsg.setArgument(obj.getArgument());
            returnMsg.setMsgId(obj.getMsgId());
			returnMsg.setResultCode(ResultCode.SUCCESS);
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, returnMsg);
			message.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + returnMsg.getErrorCode() + " ---------", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\tcopy finishes ---------", true);
			handler.sendMessage(message);
			return;
		}
		
		// For copying, expandFiles turns the selection into a flat list of CopyItem entries with
		// id, name, parentId, isFolder and size, plus a total size. Any failure here leads to a
		// single error reply on the request object further below.
		ExpandResult results;
		String errorString;
		int resultCode;
		try {
			results = FileUtility.expandFiles(
					operationClient, driveFileObjs);
			errorString = null;
			resultCode = 1;
		} catch (LiveOperationException e) {
			DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			results = null;
			errorString = "LiveOperationException";
			resultCode = -1;
		} catch (IOException e) {
			DebugLog.logVerbose("SkyDriveService", "IOException: " + e.getMessage());
			e.printStackTrace();
			results = null;
			errorString = "IOException";
			resultCode = -1;
		} catch (JSONException e) {
			DebugLog.logVerbose("SkyDriveService", "JSONException: " + e.getMessage());
			e.printStackTrace();
			results = null;
			errorString = "JSONException";
			resultCode = -1;
		} catch (Exception e) {
			DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
			e.printStackTrace();
			results = null;
			errorString = "Exception";
			resultCode = -1;
		}
		
		if (resultCode != -1) {
			// The total from the expansion is the denominator of every progress reply.
			long totalSize = (long) results.totalSize;
			FileObj[] retSrcFiles = new FileObj[results.files.size()];
			DebugLog.logVerbose("SkyDriveService",
					"expandSkyDriveFilesInfo size : " + results.files.size());

			// maps source folder ids to the ids of the folders created in the target
			Map<String, String> idMaps = new HashMap<String, String>();
			// The running sum of item sizes handled so far is the numerator of each progress
			// reply.
			long finishSize = 0;

			// Items are processed in list order, and each one produces one reply before the next
			// starts.
			for (int j = 0; j < results.files.size(); j++) {
				boolean hasError = false;
				MsgObj childMsg = new MsgObj(obj.getStorageObj());
				childMsg.setFileObjs(obj.getFileObjs());
				childMsg.setFileObj(obj.getFileObj());
                childMsg.setArgument(obj.getArgument());
                childMsg.setMsgId(obj.getMsgId());
				String name = null;
				try {
					CopyItem copyItem = results.files
							.get(j);
					DebugLog.logVerbose("SkyDriveService", "-------CofyFiles: ----------" + j);
					DebugLog.logVerbose("SkyDriveService", "name: " + (copyItem).name);
					DebugLog.logVerbose("SkyDriveService", "mParentId: " + (copyItem).parentId);
					String message = null;
					String code = null;
					JSONObject jsonObj = null;

					if (!(copyItem).isFolder) {
						// A file goes under the copy of its parent folder when that folder was
						// created earlier in this loop, and otherwise under the target. This needs
						// expandFiles to list each folder before its contents; a child listed
						// first lands directly in the target.
						String targetParentId = (idMaps
								.get((copyItem).parentId) == null) ? target
								: idMaps
										.get((copyItem).parentId);
						jsonObj = operationClient.copy(
								(copyItem).id,
								targetParentId).getResult();
						if (jsonObj.has("error")) {
							jsonObj = jsonObj.optJSONObject("error");
							message = jsonObj.optString("message");
							code = jsonObj.optString("code");
							DebugLog.logDebug("SkyDriveService", code + ": " + message);
							name = code;
                            hasError = true;
						}
					} else {
						// Folders are not copied as a whole: an empty folder with the same name is
						// created under the mapped parent, and its contents follow as separate
						// items.
						JSONObject copyJsonObj = new JSONObject();
						copyJsonObj.put("name", (copyItem).name);
						String targetParentId = (idMaps
								.get((copyItem).parentId) == null) ? target
								: idMaps
										.get((copyItem).parentId);
						jsonObj = operationClient.post(
								targetParentId, copyJsonObj).getResult();

						if (jsonObj.has("error")) {
							jsonObj = jsonObj.optJSONObject("error");
							message = jsonObj.optString("message");
							code = jsonObj.optString("code");
							DebugLog.logDebug("SkyDriveService", code + ": " + message);
							name = code;
							hasError = true;
						} else {
							// The new folder's id from the response is recorded, so later items
							// whose parentId is this source folder are placed inside it.
							idMaps.put((copyItem).id,
									jsonObj.optString("id"));
						}
					}
					// Progress is added for every item that did not throw, including items whose
					// response held an error. Example: items of sizes 100 and 300 with a total of
					// 400 report 100/400 and then 400/400.
					finishSize += (copyItem).size;
					childMsg.setProgress(finishSize, totalSize);
				} catch (LiveOperationException e) {
					DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
					e.printStackTrace();
					hasError = true;
					name = "LiveOperationException";
				} catch (JSONException e) {
					DebugLog.logVerbose("SkyDriveService", "JSONException: " + e.getMessage());
					e.printStackTrace();
					hasError = true;
					name = "JSONException";
				} catch (Exception e) {
					DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
					e.printStackTrace();
					hasError = true;
					name = "Exception";
				}
				if (hasError) {
					childMsg.setResultCode(ResultCode.ERROR);
				} else {
					childMsg.setResultCode(ResultCode.UPDATE_COPY_PROGRESS);
				}
				childMsg.setErrorCode(mapErrorCode(name));
				Message message = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, childMsg);
				message.replyTo = replyTo;
				DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
				DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + childMsg.getErrorCode() + " ---------", true);
				if (childMsg.getResultCode() == ResultCode.UPDATE_COPY_PROGRESS) {
					DebugLog.logVerboseIf("SkyDriveService", "---------\tupdate copy progress ---------", true);
					DebugLog.logVerboseIf("SkyDriveService", "---------\tcopy size: " + childMsg.getCopySize() + " total size: " + childMsg.getTotalSize() + " ---------", true);
				}
				else {
					DebugLog.logVerboseIf("SkyDriveService", "---------\tcopy finishes ---------", true);
				}
				handler.sendMessage(message);
				// Stops at the first failed item after sending its ERROR reply; copies and folders
				// created before it remain in place.
				if (hasError) {
					return;
				}

			}
			
			MsgObj returnMsg = new MsgObj(obj.getStorageObj());
			returnMsg.setFileObjs(obj.getFileObjs());
			returnMsg.setFileObj(obj.getFileObj());
            returnMsg.setArgument(obj.getArgument());
            returnMsg.setMsgId(obj.getMsgId());
			returnMsg.setResultCode(ResultCode.SUCCESS);
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, returnMsg);
			message.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\tcopy finishes ---------", true);
			handler.sendMessage(message);
			return;
		}
		
		// Reached only when the expansion failed, so resultCode is -1 and the request object
		// itself carries the mapped error back.
		obj.setResultCode(resultCode);
		obj.setErrorCode(mapErrorCode(errorString));
		Message message = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, obj);
		message.replyTo = replyTo;
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
		DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
		handler.sendMessage(message);
	}
	
	/**
	 * Creates a folder, named after the first entry of the FileObj array, inside the folder whose
	 * id is in the single FileObj, and replies once on the request object with result 1 or -1.
	 */
	final void createFolder(MsgObj obj, Messenger replyTo) {
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		FileObj fileObj = obj.getFileObj();
		FileObj[] driveFileObjs = obj.getFileObjs();
		
		if (fileObj == null || driveFileObjs == null || driveFileObjs.length == 0 || driveFileObjs[0] == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.BAD_REQUEST);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		// The location and the name come from different fields: the single FileObj gives the
		// parent, and the first array entry gives the name. Later entries are ignored.
		String parentId = fileObj.getFileId();
		String name = driveFileObjs[0].getFileName();
		if (parentId == null || name == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, ErrMsg.BAD_REQUEST);
			return;
		}
		
		if ("root".equals(parentId)) {
			parentId = "me/skydrive";
		}
		
		int resultCode = -1;
		String errorString = null;
		
		try {
			LiveConnectClient operationClient = new LiveConnectClient(session);
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("name", name);
			// Creation is a POST of {"name": name} to the parent. The response is checked only for
			// an error object and is not read further.
			jsonObj = operationClient.post(parentId, jsonObj).getResult();
			
			if (jsonObj.has("error")) {
				jsonObj = jsonObj.optJSONObject("error");
				String message = jsonObj.optString("message");
				String code = jsonObj.optString("code");
				DebugLog.logDebug("SkyDriveService", code + ": " + message);
				resultCode = -1;
				errorString = code;
				
			} else {
				resultCode = 1;
				errorString = null;
				// On success, the first entry's parent id is set to the id as it came in the
				// request, so a request for "root" records "root" rather than the rewritten path.
				driveFileObjs[0].setParentId(fileObj.getFileId());
			}
		} catch (JSONException e) {
			DebugLog.logVerbose("SkyDriveService", "JSONException: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "JSONException";
			
		} catch (LiveOperationException e) {
			DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "LiveOperationException";
			
		} catch (Exception e) {
			DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "Exception";
			
		} finally {
			// Runs on every path past the input checks, so exactly one reply is sent.
			obj.setResultCode(resultCode);
			obj.setErrorCode(mapErrorCode(errorString));
			
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_CREATE_FOLDER, obj);
			message.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Deletes each listed item by id, in order, and sends a single MSG_CLOUD_RESPONE_DELETE_FILES
	 * reply on the request object.
	 */
	final void deleteFiles(MsgObj obj, Messenger replyTo) {
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		FileObj[] driveFileObjs = obj.getFileObjs();
		
		if (driveFileObjs == null || driveFileObjs.length == 0) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.BAD_REQUEST);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		// the result turns to success once any file is deleted; the error keeps the last failure
		int resultCode = -1;
		String errorString = null;
		
		try {
			LiveConnectClient operationClient = new LiveConnectClient(session);
			JSONObject jsonObj;
			String message = null;
			String code = null;
			
			for (FileObj f : driveFileObjs) {
				// An invalid entry aborts the rest of the list with BAD_REQUEST; deletions already
				// done before it are not reported separately.
				if (f == null || f.getFileId() == null) {
					DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
					DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
					sendError(obj, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, ErrMsg.BAD_REQUEST);
					return;
				}
				// Example: with three ids where only the second fails with resource_not_found, the
				// reply has result 1 and error PATH_NOT_FOUND; if all three fail, the result stays
				// -1 with the last code.
				jsonObj = operationClient.delete(f.getFileId()).getResult();
				if (jsonObj.has("error")) {
					jsonObj = jsonObj.optJSONObject("error");
					message = jsonObj.optString("message");
					code = jsonObj.optString("code");
					DebugLog.logDebug("SkyDriveService", code + ": " + message);
					
					errorString = code;
				}
				else {
					resultCode = 1;
				}
			}
		} catch (LiveOperationException e) {
			// An exception stops the loop, and the result keeps whatever earlier items set, so an
			// exception after one success still replies 1 with GENERAL_ERR.
			DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			errorString = "LiveOperationException";
			
		} catch (Exception e) {
			DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
			e.printStackTrace();
			errorString = "Exception";
			
		}
		obj.setResultCode(resultCode);
		obj.setErrorCode(mapErrorCode(errorString));
		Message message = Message.obtain(null, MSG_CLOUD_RESPONE_DELETE_FILES, obj);
		message.replyTo = replyTo;
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
		DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
		handler.sendMessage(message);
	}
	
	/**
	 * Renames the item whose id is in the single FileObj to the name of the first array entry, and
	 * replies once on the request object, replacing its FileObj with one built from the service's
	 * response.
	 */
	final void renameFile(MsgObj obj, Messenger replyTo) {
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		FileObj fileObj = obj.getFileObj();
		FileObj[] driveFileObjs = obj.getFileObjs();
		
		if (fileObj == null || driveFileObjs == null || driveFileObjs.length == 0 || driveFileObjs[0] == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.BAD_REQUEST);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		String name = driveFileObjs[0].getFileName();
		String fileId = fileObj.getFileId();
		if (fileId == null || name == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, ErrMsg.BAD_REQUEST);
			return;
		}
		
		int resultCode = -1;
		String errorString = null;
		
		try {
			LiveConnectClient operationClient = new LiveConnectClient(session);
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("name", name);
			// PUT of {"name": name} to the item. The response describes the updated item, so its
			// id, size and times are read from it rather than from the request.
			jsonObj = operationClient.put(fileId, jsonObj).getResult();

			if (jsonObj.has("error")) {
				jsonObj = jsonObj.optJSONObject("error");
				String message = jsonObj.optString("message");
				String code = jsonObj.optString("code");
				DebugLog.logDebug("SkyDriveService", code + ": " + message);
				resultCode = -1;
				errorString = code;

			} else {
				CloudFile newFile = CloudFile.fromJson(jsonObj);

				boolean isFolder = FileUtility.isFolder(newFile);

				String updatedTimeString = newFile.getUpdatedTime();
				// The pattern expects a numeric zone offset such as +0000 after the seconds.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZ");
                
                Date date;
                long modifiedTime, createdTime;
                
				date = sdf.parse(updatedTimeString);
                modifiedTime = (date == null)? 0 : date.getTime();
                
                String createdTimeString = newFile.getCreatedTime();
				// The rebuilt entry's path is left empty.
				FileObj renamedFileObj = new FileObj(newFile.getName(), "", isFolder,
                                newFile.getSize(), modifiedTime, (isFolder? "DWR" : "-WR"), false);
				renamedFileObj.setFileId(newFile.getId());
				renamedFileObj.setParentId(newFile.getParentId());
				renamedFileObj.setHasThumbnail((FileUtility.getThumbnailUrl(newFile) != null)? true
                                : false);
                renamedFileObj.setSourceUri(newFile.getSource());
	            // The album URL is the picture field even for photos, unlike listFolder and
	            // getFileInfo, which use the normal-size URL. The image data here holds only width
	            // and height.
	            renamedFileObj.setAlbumUrl(newFile.getPicture());

                if (newFile.getType().equals("photo"))
                {
                    MsgObj.ImageObj imgdata = new MsgObj.ImageObj(newFile.getWidth(), newFile.getHeight());
                    renamedFileObj.setImageObj(imgdata);
                }
                else if (newFile.getType().equals("audio"))
                {
                    MsgObj.AudioObj audio = new MsgObj.AudioObj(newFile.getTitle(), newFile.getAlbum(), newFile.getArtist(), newFile.getDuration());
                    renamedFileObj.setAudioObj(audio);
                }
                
                if (createdTimeString == null)
                    renamedFileObj.setCreateTime(0L);
                else
                {
                    date = sdf.parse(createdTimeString);
                    createdTime = (date == null)? 0 : date.getTime();
                    renamedFileObj.setCreateTime(createdTime);
                }
				// An error response only skips the parent name, but an exception here turns the
				// reply into an error even though the PUT already returned the renamed item.
				JSONObject jsonobj = operationClient.get(newFile.getParentId()).getResult();
				if (jsonobj.has("error"))
				{
					DebugLog.logVerbose("SkyDriveService", "error when get parent name");
				}
				else
				{
					String parentName = jsonobj.optString("name");
					renamedFileObj.setParentName(parentName);
				}
				obj.setFileObj(renamedFileObj);
				
				resultCode = 1;
				errorString = null;
			}
		} catch (LiveOperationException e) {
			DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "LiveOperationException";
			
		} catch (JSONException e) {
			DebugLog.logVerbose("SkyDriveService", "JSONException: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "JSONException";
		} catch (ParseException e) {
			DebugLog.logVerbose("SkyDriveService", "ParseException: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "ParseException";
		} catch (Exception e) {
			DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "Exception";
		} finally {
			obj.setResultCode(resultCode);
			obj.setErrorCode(mapErrorCode(errorString));
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_RENAME_FILE, obj);
			message.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
			handler.sendMessage(message);
		}
	}
	
	
	/**
	 * Runs a search over the whole drive for the argument and sends one
	 * MSG_CLOUD_RESPONE_SEARCH_FILES reply per page of up to 200 hits, numbered from 1, with the
	 * same end-page rules as listFolder.
	 */
	final void searchFiles(MsgObj obj, Messenger replyTo) {
		
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		// Only null is rejected; an empty argument is still sent as a search.
		String searchKey = obj.getArgument();
		if (searchKey == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, ErrMsg.BAD_REQUEST);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		LiveConnectClient operationClient = new LiveConnectClient(session);
		
		// The search key is URL-encoded and the offset is appended for each page; for example, "my
		// notes" gives a query of q=my%20notes with limit=200, at offset 0 and then at offset 200.
		String key = "me/skydrive/search?q=" + Uri.encode(searchKey) + "&limit=" + PAGE_SIZE + "&offset=";
		int pageNumber = 0;
		int offset = 0;
		boolean hasMore;
		// Each pass sends one reply and moves the offset by 200. The loop stops after the first
		// page that is not full or that fails before its size is checked.
		do {
			MsgObj msgObj = new MsgObj(obj.getStorageObj());
			msgObj.setArgument(searchKey);
			msgObj.setMsgId(obj.getMsgId());
			hasMore = false;
			
			try {
				JSONObject jsonObj = operationClient.get(key + offset).getResult();
				
				if (jsonObj.has("error")) {
					jsonObj = jsonObj.optJSONObject("error");
					String message = jsonObj.optString("message");
					String code = jsonObj.optString("code");
					DebugLog.logDebug("SkyDriveService", code + ": " + message);
					
					pageNumber++;
					msgObj.setPageNum(pageNumber);
					
					if (!hasMore) {
						msgObj.setEndPage(true);
					}
					else {
						msgObj.setEndPage(false);
					}
					msgObj.setErrorCode(mapErrorCode(code));
					msgObj.setResultCode(ResultCode.ERROR);
				}
				else {
					JSONArray data = jsonObj.optJSONArray("data");
					
					if (data != null && data.length() == PAGE_SIZE)
						hasMore = true;
					
					if (data != null && data.length() > 0) {
						FileObj[] fileObjs = new FileObj[data.length()];
						CloudFile file;
	                    boolean isFolder;
	                    long modifiedTime;
	                    long createdTime;
	                    String updatedTimeString;
	                    String createdTimeString;
	                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	                    Date date;
	                    for (int i = 0; i < data.length(); i++) {
	                        file = CloudFile.fromJson(data.optJSONObject(i));
	                            
	                        isFolder = FileUtility.isFolder(file);
	                        
	                        updatedTimeString = file.getUpdatedTime();
	                        date = sdf.parse(updatedTimeString);
	                        modifiedTime = (date == null)? 0 : date.getTime();
	                        createdTimeString = file.getCreatedTime();
	                        // Search hits carry no path, and the album URL is the picture field
	                        // for every type; no MIME type is set.
	                        fileObjs[i] = new FileObj(file.getName(), "", isFolder,
	                                file.getSize(), modifiedTime, (isFolder? "DWR" : "-WR"),false);
	                        fileObjs[i].setFileId(file.getId());
	                        fileObjs[i].setParentId(file.getParentId());
	                        fileObjs[i].setHasThumbnail((FileUtility.getThumbnailUrl(file) != null)? true
	                                : false);
	                        String albumUrl = file.getPicture();
	                        fileObjs[i].setAlbumUrl(albumUrl);
	                        
	                        if (file.getType().equals("photo"))
	                        {
	                            MsgObj.ImageObj imgdata = new MsgObj.ImageObj(file.getWidth(), file.getHeight());
	                            imgdata.setCameraMake(file.getCameraMake());
	                            imgdata.setCameraModel(file.getCameraModel());
	                            
	                            
	                            JSONObject array = (data.optJSONObject(i).optJSONObject("location"));
	                           if (array != null)
	                           {
	                               
	                               GeoLocation location = file.getLocation();
	                               imgdata.setAltitude(location.getAltitude());
	                               imgdata.setLatitude(location.getLatitude());
	                               imgdata.setLongitude(location.getLongitude());
	                               
	                           }
	                           fileObjs[i].setImageObj(imgdata);
	                        }
	                       else if (file.getType().equals("audio"))
	                       {
	                           MsgObj.AudioObj audio = new MsgObj.AudioObj(file.getTitle(), file.getAlbum(), file.getArtist(), file.getDuration());
	                           fileObjs[i].setAudioObj(audio);
	                       }
	                        
	                       date = sdf.parse(createdTimeString);
	                       createdTime = (date == null)? 0 : date.getTime();
	                        fileObjs[i].setCreateTime(createdTime);
	                        // Unlike listFolder, the array is attached inside the loop, so a page
	                        // that fails midway still carries the entries completed before the
	                        // failure.
	                        msgObj.setFileObjs(fileObjs);
	                    }
	                }
					
					pageNumber++;
					msgObj.setPageNum(pageNumber);
					
					if (!hasMore) {
						msgObj.setEndPage(true);
					}
					else {
						msgObj.setEndPage(false);
					}
					msgObj.setErrorCode(mapErrorCode(null));
					msgObj.setResultCode(ResultCode.SUCCESS);
				}
			} catch (LiveOperationException e) {
				DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
				e.printStackTrace();
				
				pageNumber++;
				msgObj.setPageNum(pageNumber);
				
				if (!hasMore) {
					msgObj.setEndPage(true);
				}
				else {
					msgObj.setEndPage(false);
				}
				msgObj.setErrorCode(mapErrorCode("LiveOperationException"));
				msgObj.setResultCode(ResultCode.ERROR);
			} catch (ParseException e) {
				DebugLog.logVerbose("SkyDriveService", "ParseException: " + e.getMessage());
				e.printStackTrace();
				
				pageNumber++;
				msgObj.setPageNum(pageNumber);
				
				if (!hasMore) {
					msgObj.setEndPage(true);
				}
				else {
					msgObj.setEndPage(false);
				}
				msgObj.setErrorCode(mapErrorCode("ParseException"));
				msgObj.setResultCode(ResultCode.ERROR);
			} catch (Exception e) {
				DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
				e.printStackTrace();
				
				pageNumber++;
				msgObj.setPageNum(pageNumber);
				
				if (!hasMore) {
					msgObj.setEndPage(true);
				}
				else {
					msgObj.setEndPage(false);
				}
				msgObj.setErrorCode(mapErrorCode("Exception"));
				msgObj.setResultCode(ResultCode.ERROR);
			} finally {
				Message message = Message.obtain(null, MSG_CLOUD_RESPONE_SEARCH_FILES, msgObj);
				message.replyTo = replyTo;
				DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
				DebugLog.logVerboseIf("SkyDriveService", "---------\tpage Number: " + msgObj.getPageNum() + " ---------", true);
				DebugLog.logVerboseIf("SkyDriveService", "---------\tis end page: " + msgObj.isEndPage() + " ---------", true);
				handler.sendMessage(message);
			}
			
			offset += PAGE_SIZE;
		} while (hasMore);
	}
	
	/**
	 * Finds all music, image or video files by running one drive search per file extension of the
	 * chosen kind, and streams the hits as MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES pages.
	 * Duplicate ids are dropped, and each hit is given its parent folder's name and times. Page
	 * numbers run on across extensions, and only the last page of the last extension, or a failed
	 * page, is marked as the end page.
	 */
	final void searchAllMedia(MsgObj obj, Messenger replyTo) {
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		LiveConnectClient operationClient = new LiveConnectClient(session);
		
        String[] extensions;
        
        // The argument must be a decimal string: 101 picks audio, 102 images and 103 video. Any
        // other number is answered with error 5, and so is a null or non-numeric argument.
        switch (MediaType.of(obj.getArgument())) {
            case MediaType.MUSIC:
                extensions = AUDIO_EXTENSIONS;
                break;
            case MediaType.IMAGE:
                extensions = IMAGE_EXTENSIONS;
                break;
            case MediaType.VIDEO:
                extensions = VIDEO_EXTENSIONS;
                break;
            default:
                extensions = null;
                break;
        }
        if (extensions != null) {
            MsgObj msgObj;
            boolean hasMore;
            JSONObject jsonObj;
            JSONArray data;
            
            // Declared outside the extension loop, so numbering continues across searches. Example
            // for images: with 250 ".jpg" hits, none for ".gif", 30 for ".png" and none after
            // that, pages 1 and 2 hold the ".jpg" hits, page 3 the ".png" hits, and an empty page
            // 4 from ".bmp" closes the stream.
            int pageNumber = 0;
            
            Object[] parentInfo;
            // Parent info keyed by folder id, holding the name and the modified and created times
            // as Long values. It is shared by all extensions and pages, so a parent fetched
            // successfully is not fetched again, while a failed lookup is tried again for the next
            // hit.
            Map<String, Object[]> parents = new HashMap<String, Object[]>();
            // ids already sent for an earlier extension's search
            HashSet<String> seenIds = new HashSet<String>();
            
            // a parent id that could not be read and the id used in its place
            String parentId = null;
            String rootId = null;
    
            for (int j = 0; j < extensions.length; j++)
            {
                // The query is the bare extension, for example
                // me/skydrive/search?limit=200&q=.mp3, with the offset appended for each page.
                String searchPath = "me/skydrive/search?limit=" + PAGE_SIZE + "&q=" + extensions[j];
                String searchPathForPage;
                int offset = 0;
                
                do {
                    DebugLog.logVerbose("SkyDriveService", "start---j: " + j);
                    
                    // isFail starts true and is cleared only after a page has been read and
                    // processed, so any earlier exit from the try counts as a failure in finally.
                    boolean isEnd = false;
                    boolean isEmpty = false;
                    boolean isFail = true;
                    String errorString = null;
                    // Counts the parent lookups made for this page; it is only logged.
                    int temptempNumber = 0;
                    
                    hasMore = false;
                    
                    msgObj = new MsgObj(obj.getStorageObj());
                    msgObj.setArgument(obj.getArgument());
                    msgObj.setMsgId(obj.getMsgId());
                    
                    try {
                        searchPathForPage = searchPath + "&offset=" + offset;
                        DebugLog.logVerbose("SkyDriveService", "j: " + j + "; searchPathForPage: " + searchPathForPage);
                        jsonObj = operationClient.get(searchPathForPage).getResult();
                        
                        if (jsonObj.has("error")) {
                            JSONObject errJsonObj = jsonObj.optJSONObject("error");
                            String message = errJsonObj.optString("message");
                            String code = errJsonObj.optString("code");
                            DebugLog.logDebug("SkyDriveService", code + ": " + message);
                            isFail = true;
                            errorString = code;
                            // A break inside try still runs finally, which sends the error reply
                            // and then returns, so a service error ends the whole search, not just
                            // this extension.
                            break;
                        }
                        else {
                            jsonObj.optJSONObject("paging");
                            data = jsonObj.optJSONArray("data");
                            
                            // hasMore is decided from the raw page size before duplicates are
                            // removed, so a full page of already-seen hits still leads to the next
                            // offset.
                            if (data != null && data.length() == PAGE_SIZE)
                                hasMore = true;
                            if (data != null) {
                                JSONArray unseen = new JSONArray();
                                for (int k = 0; k < data.length(); k++) {
                                    // add returns false for an id already recorded on any earlier
                                    // page, of this extension or another, so only the first
                                    // appearance of an item is forwarded. The set grows for the
                                    // whole call.
                                    if (seenIds.add(data.optJSONObject(k).optString("id")))
                                        unseen.put(data.optJSONObject(k));
                                }
                                data = unseen;
                            }
                            
                            if (data != null && data.length() > 0) {
                                DebugLog.logVerbose("SkyDriveService", "size: "+data.length());
                                CloudFile cloudFile;
                                FileObj[] fileObjs = new FileObj[data.length()];
                                boolean isFolder;
                                long createdTime;
                                long modifiedTime;
                                String updatedTimeString;
                                String createdTimeString;
                                
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                Date date;
                                
                                for (int i = 0; i < data.length(); i++) {
                                    cloudFile = CloudFile.fromJson(data.optJSONObject(i));
                                    isFolder = FileUtility.isFolder(cloudFile);
                                    
                                    updatedTimeString = cloudFile.getUpdatedTime();
                                    createdTimeString = cloudFile.getCreatedTime();
                                    
                                    // Times default to 0. If the update time fails to parse, the
                                    // creation time is not tried and both stay 0; a bad creation
                                    // time alone keeps the parsed modified time.
                                    modifiedTime = 0;
                                    try {
                                        date = sdf.parse(updatedTimeString);
                                        modifiedTime = (date == null)? 0 : date.getTime();
                                        date = sdf.parse(createdTimeString);
                                        createdTime = (date == null)? 0 : date.getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        createdTime = 0;
                                    }
                                    
                                    fileObjs[i] = new FileObj(cloudFile.getName(), "", isFolder,
                                                    cloudFile.getSize(), modifiedTime, (isFolder? "DWR" : "-WR"),false);
                                    fileObjs[i].setFileId(cloudFile.getId());
                                    
                                    // Once a hit has shown that an unreadable parent id stands for
                                    // another folder, later hits with the same parent id get that
                                    // folder's id directly, which also lets the cache lookup below
                                    // find it.
                                    String tempId = cloudFile.getParentId();
                                    if (tempId.equals(rootId))
                                    {
                                      tempId = parentId;
                                    }
                                    fileObjs[i].setParentId(tempId);
                                    fileObjs[i].setHasThumbnail((FileUtility.getThumbnailUrl(cloudFile) != null)? true
                                                : false);
                                    
                                    fileObjs[i].setMimeType(FileUtils.getMimeTypeFromName(cloudFile.getName()));
                                    Log.d("SkyDriveService","name: " + cloudFile.getName() + "; mimetype: " + FileUtils.getMimeTypeFromName(cloudFile.getName()));
                                    String albumUrl = (cloudFile.getType().equals("photo")) ? FileUtility
                                                .getNormalUrl(cloudFile) : cloudFile.getPicture();
                                        fileObjs[i].setAlbumUrl(albumUrl);
                                   
                                    if (cloudFile.getType().equals("photo")) {
                                        MsgObj.ImageObj imgdata = new MsgObj.ImageObj(cloudFile.getWidth(), cloudFile.getHeight());
                                        imgdata.setCameraMake(cloudFile.getCameraMake());
                                        imgdata.setCameraModel(cloudFile.getCameraModel());
                                        
                                        JSONObject temp1JSonObject = (data.optJSONObject(i)
                                                               .optJSONObject("location"));
                                        if (temp1JSonObject != null) {
                                            GeoLocation location = cloudFile.getLocation();
                                            imgdata.setAltitude(location.getAltitude());
                                            imgdata.setLatitude(location.getLatitude());
                                            imgdata.setLongitude(location.getLongitude());
                                        }
                                        fileObjs[i].setImageObj(imgdata);
                                        
                                    } else if (cloudFile.getType().equals("audio")) {
                                        MsgObj.AudioObj audio = new MsgObj.AudioObj(cloudFile.getTitle(), cloudFile.getAlbum(), cloudFile.getArtist(), cloudFile.getDuration());
                                        fileObjs[i].setAudioObj(audio);
                                    }
                                    fileObjs[i].setCreateTime(createdTime);
                                    
                                    // Parent info is looked up under the possibly substituted id.
                                    // A miss costs one GET, plus two more when the parent turns
                                    // out to be unreadable.
                                    parentInfo = parents.get(tempId);
                                    if (parentInfo == null)
                                    {
                                        try
                                        {
                                            temptempNumber += 1;
                                            JSONObject temp1JSonObject = operationClient.get(tempId).getResult();
                                            
                                            if (temp1JSonObject.has("error")) {
                                                
                                                String temp2 = null;
                                                DebugLog.logVerbose("SkyDriveService", "error when get parent name");
                                                
                                                temp2 = temp1JSonObject.optJSONObject("error").optString(
                                                                    "code");
                                                // the parent is unreachable: ask the file itself for its real parent
                                                if (temp2 != null && temp2.equals("resource_not_found"))
                                                {
                                                    JSONObject temp2JSonObject = operationClient.get(fileObjs[i].getFileId()).getResult();
                                                    if (!temp2JSonObject.has("error"))
                                                    {
                                                        String temp3 = temp2JSonObject.optString("parent_id");
                                                        
                                                        // The substitution happens only when parent_id
                                                        // differs from the unreadable id. rootId and
                                                        // parentId hold one mapping at a time, so a second
                                                        // unreadable parent replaces the first.
                                                        if (!temp3.equals(tempId))
                                                        {
                                                            fileObjs[i].setParentId(temp3);
                                                            rootId = tempId;
                                                            parentId = temp3;
                                                            
                                                            JSONObject temp3JSonObject = operationClient.get(temp3).getResult();
                                                            if (!temp3JSonObject.has("error"))
                                                            {
                                                                String temp4 = temp3JSonObject.optString("name");
                                                                
                                                                // The times stored for the parent are read from the
                                                                // parent's own response.
                                                                CloudFile parentFile = CloudFile.fromJson(temp3JSonObject);
                                                                String temp4UpdatedTimeString = parentFile.getUpdatedTime();
                                                                String temp4CreatedTimeString = parentFile.getCreatedTime();
                                                                long temp4CreatedTime = 0;
                                                                long temp4ModifiedTime = 0;
                                                                
                                                                try {
                                                                    date = sdf.parse(temp4UpdatedTimeString);
                                                                    temp4ModifiedTime = (date == null)? 0 : date.getTime();
                                                                    if (temp4CreatedTimeString != null) {
                                                                        date = sdf.parse(temp4CreatedTimeString);
                                                                        temp4CreatedTime = (date == null)? 0 : date.getTime();
                                                                    }
                                                                } catch (ParseException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                
                                                                parentInfo = new Object[] {
                                                                    temp4,
                                                                    temp4ModifiedTime,
                                                                    temp4CreatedTime
                                                                };
                                                                
                                                                // Stored under the substituted id, which is the id
                                                                // later hits will carry after the substitution
                                                                // above.
                                                                parents.put(temp3, parentInfo);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                String temp4 = temp1JSonObject.optString("name");
                                                CloudFile parentFile = CloudFile.fromJson(temp1JSonObject);
                                                String temp4UpdatedTimeString = parentFile.getUpdatedTime();
                                                String temp4CreatedTimeString = parentFile.getCreatedTime();
                                                long temp4CreatedTime = 0;
                                                long temp4ModifiedTime = 0;
                                                try {
                                                    date = sdf.parse(temp4UpdatedTimeString);
                                                    temp4ModifiedTime = (date == null)? 0 : date.getTime();
                                                    if (temp4CreatedTimeString != null) {
                                                        date = sdf.parse(temp4CreatedTimeString);
                                                        temp4CreatedTime = (date == null)? 0 : date.getTime();
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                
                                                parentInfo = new Object[] {
                                                    temp4,
                                                    temp4ModifiedTime,
                                                    temp4CreatedTime
                                                };

                                                parents.put(tempId, parentInfo);
                                            }
                                        } catch (LiveOperationException e) {
                                            // Lookup failures are only printed, so a single
                                            // unreadable parent does not fail the page.
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Hits whose parent could not be read at all are still sent,
                                    // just without the parent's name or times.
                                    if (parentInfo != null)
                                    {
                                        fileObjs[i].setParentName((String)parentInfo[0]);
                                        fileObjs[i].setParentLastModifyTime((Long)parentInfo[1]);
                                        fileObjs[i].setParentCreateTime((Long)parentInfo[2]);
                                    }
                                }
                                msgObj.setFileObjs(fileObjs);
                            } else {
                                DebugLog.logVerbose("SkyDriveService", "size: 0");
                                isEmpty = true;
                            }
                            isFail = false;
                        }
                    } catch (LiveOperationException e) {
                        DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
                        e.printStackTrace();
                        isEnd = true;
                        isFail = true;
                        errorString = "LiveOperationException";
                        break;
                    } catch (Exception e) {
                        DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
                        e.printStackTrace();
                        isEnd = true;
                        isFail = true;
                        errorString = "Exception";
                        break;
                    } finally {
                        // A successful page is the end page only when no page follows it and this
                        // is the last extension; a failed page is always the end. Example: for
                        // music, the last page of ".flac" is the end, but the last page of ".mp3"
                        // is not.
                        if (!isFail) {
                            if (hasMore) {
                                isEnd = false;
                            }
                            else {
                                if (j != extensions.length - 1)
                                    isEnd = false;
                                else
                                    isEnd = true;
                            }
                        }
                        else {
                            isEnd = true;
                        }
                        msgObj.setEndPage(isEnd);
                        
                        // an empty page is only reported for the last extension
                        if (!isEmpty || j == extensions.length - 1) {
                            DebugLog.logVerbose("SkyDriveService", "TEMPNUM: " + temptempNumber);
                            // pageNumber advances only for pages actually sent, so skipped empty
                            // pages leave no gaps in the numbering.
                            pageNumber++;
                            msgObj.setPageNum(pageNumber);
                            
                            msgObj.setResultCode((!isFail) ? 1 : -1);
                            
                            msgObj.setErrorCode(mapErrorCode(errorString));
                            Message message = Message.obtain(null, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, msgObj);
                            message.replyTo = replyTo;
                            DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                            DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
                            DebugLog.logVerboseIf("SkyDriveService", "---------\tpage Number: " + msgObj.getPageNum() + " ---------", true);
                            DebugLog.logVerboseIf("SkyDriveService", "---------\tis end page: " + msgObj.isEndPage() + " ---------", true);
                            handler.sendMessage(message);

                        }
                        
                        // A return inside finally ends the method after the error reply and also
                        // discards the pending break from the try.
                        if (isFail)
                            return;
                        DebugLog.logVerbose("SkyDriveService", "end---j: " + j);
                        // A page with no successor ends this extension's loop here, so the offset
                        // below is advanced only after full pages.
                        if (hasMore == false)
                            break;
                    }
                    
                    offset += PAGE_SIZE;
                } while (hasMore);
            }
		}
        else {
            DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
            // Reached when the argument maps to no media type; the request object itself carries
            // BAD_REQUEST back.
            sendError(obj, replyTo, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, ErrMsg.BAD_REQUEST);
            return;
        }
	}
	
	/**
	 * Reads the drive's quota, writes the total and used space into the request's storage object,
	 * and replies once with result 1 or -1.
	 */
	final void getStorageUsage(MsgObj obj, Messenger replyTo) {
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_STORAGE_USAGE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context,
				"YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		int resultCode = -1;
		String errorString = null;
		
		try {
			LiveConnectClient operationClient = new LiveConnectClient(session);
			
			JSONObject jsonObj = operationClient.get("/me/skydrive/quota").getResult();
			
			if (jsonObj.has("error")) {
				jsonObj = jsonObj.optJSONObject("error");
				String message = jsonObj.optString("message");
				String code = jsonObj.optString("code");
				DebugLog.logDebug("SkyDriveService", code + ": " + message);
				resultCode = -1;
				errorString = code;
				
			} else {
				CloudFile file = CloudFile.fromJson(jsonObj);
				
	            DebugLog.logVerbose("SkyDriveService", "Total quota : "
	                            + Formatter.formatFileSize(context, file.getQuota())
	                            + " , Used quota : "
	                            + Formatter.formatFileSize(context,
	                            		file.getQuota() - file.getAvailable()));
				
				obj.getStorageObj().setTotalQuota(file.getQuota());
				// Used space is derived as quota minus available; for example, a quota of 7,000
				// with 2,000 available reports 5,000 used.
				obj.getStorageObj().setUsedQuota(file.getQuota() - file.getAvailable());
				resultCode = 1;
				errorString = null;
			}
		} catch (LiveOperationException e) {
			DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "LiveOperationException";
			
		} catch (Exception e) {
			DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
			e.printStackTrace();
			resultCode = -1;
			errorString = "Exception";
			
		} finally {
			obj.setResultCode(resultCode);
			obj.setErrorCode(mapErrorCode(errorString));
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_STORAGE_USAGE, obj);
			message.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Re-reads each listed item to get fresh source and album URLs with a new expiry, and replies
	 * once per entry with MSG_CLOUD_RESPONE_FILE_URI.
	 */
	final void refreshFileUris(MsgObj obj, Messenger replyTo) {
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		FileObj fileObj[] = obj.getFileObjs();
		
		if (fileObj == null || fileObj.length == 0) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context, "YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		for (int i = 0, fileObjLength = fileObj.length; i < fileObjLength; i++) {
		    if (fileObj[i] != null && fileObj[i].getFileId() != null) {
		        String fileId = fileObj[i].getFileId();
		        if ("root".equals(fileId)) {
	                fileId = "me/skydrive";
	            }
				int resultCode = -1;
				String errorString = null;
				
				try {
					// A new LiveConnectClient is made for every entry, all sharing the one session
					// built above.
					LiveConnectClient operationClient = new LiveConnectClient(session);
					
					JSONObject jsonObj = operationClient.get(fileId).getResult();
					
					if (jsonObj.has("error")) {
						jsonObj = jsonObj.optJSONObject("error");
						String message = jsonObj.optString("message");
						String code = jsonObj.optString("code");
						DebugLog.logDebug("SkyDriveService", code + ": " + message);
						resultCode = -1;
						errorString = code;
						
					} else {
						CloudFile file = CloudFile.fromJson(jsonObj);
						// The entry object taken from the request is updated in place, and that
						// same object is put into the reply.
						FileObj f = fileObj[i];
						f.setSourceUri(file.getSource());
						String albumUrl = (file.getType().equals("photo")) ? FileUtility
								.getNormalUrl(file) : file.getPicture();
						f.setAlbumUrl(albumUrl);
						// The same 3,300,000 ms (55 minute) validity as getFileInfo, counted from
						// this moment.
						f.setExpireTime(System.currentTimeMillis() + 3300000L);
						Log.d("SkyDriveService","EXPIRES TIME: " + f.getExpireTime());
						resultCode = 1;
						errorString = null;
					}
					
				} catch (LiveOperationException e) {
					DebugLog.logVerbose("SkyDriveService", "LiveOperationException: " + e.getMessage());
					e.printStackTrace();
					resultCode = -1;
					errorString = "LiveOperationException";
					
				} catch (Exception e) {
					DebugLog.logVerbose("SkyDriveService", "Exception: " + e.getMessage());
					e.printStackTrace();
					resultCode = -1;
					errorString = "Exception";
					
				} finally {
					MsgObj msgObj = new MsgObj(obj.getStorageObj());
					msgObj.setResultCode(resultCode);
					msgObj.setErrorCode(mapErrorCode(errorString));
					// On any failure, the entry's URLs and expiry are cleared before it is sent,
					// so no earlier link goes out alongside an error.
					if (resultCode != 1) {
					    fileObj[i].setAlbumUrl(null);
					    fileObj[i].setSourceUri(null);
					    fileObj[i].setExpireTime(0L);
					}
					msgObj.setFileObj(fileObj[i]);
					Message message = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_URI, msgObj);
					message.replyTo = replyTo;
					DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
					DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + msgObj.getErrorCode() + " ---------", true);
					handler.sendMessage(message);
				}
			} else {
				DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
				DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 5 ---------", true);
				// Invalid entries are answered with a new message object carrying that entry.
				MsgObj errMsg = new MsgObj(obj.getStorageObj());
				errMsg.setMsgId(obj.getMsgId());
				errMsg.setFileObj(fileObj[i]);
				sendError(errMsg, replyTo, MSG_CLOUD_RESPONE_FILE_URI, ErrMsg.BAD_REQUEST);
			}
		}
	}
	
	/**
	 * Probes the token with a quota request and reports the outcome through the storage object's
	 * token-invalid flag. Two outcomes count as success: no error means a valid token, and the
	 * code request_token_missing means an invalid one. Any other failure is reported as an error,
	 * with the flag left false.
	 */
	final void checkTokenInvalidate(MsgObj obj, Messenger replyTo) {
		Object[] tokenObj = parseToken(obj.getStorageObj().getAuthToken());
		
		if (tokenObj == null) {
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: 4 ---------", true);
			sendError(obj, replyTo, MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, ErrMsg.TOKEN_IS_INVALIDATE);
			return;
		}
		
		LiveAuthClient client = new LiveAuthClient(context, "YOUR_CLIENT_ID");
		client.getSession().setScopes(Arrays.asList(SCOPES));
		
		client.getSession().setAccessToken((String) tokenObj[0]);
		client.getSession().setExpiresIn((Date) tokenObj[1]);
		client.getSession().setRefreshToken((String) tokenObj[2]);
		LiveConnectSession session = client.getSession();
		
		int resultCode = -1;
		String errorString = null;
		
		
		try {
			LiveConnectClient operationClient = new LiveConnectClient(session);
			
			// Only whether an error comes back matters; the quota values themselves are ignored.
			JSONObject jsonObj = operationClient.get("/me/skydrive/quota").getResult();
			
			if (jsonObj.has("error")) {
				jsonObj = jsonObj.optJSONObject("error");
				String message = jsonObj.optString("message");
				String code = jsonObj.optString("code");
				DebugLog.logDebug("SkyDriveService", code + ": " + message);
				errorString = code;
				
			}
			
		} catch (LiveOperationException e) {
			e.printStackTrace();
			errorString = "LiveOperationException";
		} catch (Exception e) {
			e.printStackTrace();
			// When an exception has a message, that message becomes the error string, so it can
			// match an entry in mapErrorCode such as the long path message; otherwise it maps to
			// GENERAL_ERR.
			errorString = (e.getMessage() != null) ? e.getMessage() : "Exception";
		} finally {
			// Example: an error response with code request_token_missing yields flag true, error
			// code 0 and result 1, while code resource_not_found yields flag false, PATH_NOT_FOUND
			// and result -1.
			if (errorString == null) {
				obj.getStorageObj().setTokenInvalidate(false);
				obj.setErrorCode(mapErrorCode(null));
				resultCode = 1;
			}
			else if (errorString.equals("request_token_missing")) {
				obj.getStorageObj().setTokenInvalidate(true);
				obj.setErrorCode(mapErrorCode(null));
				resultCode = 1;
			}
			else {
				obj.getStorageObj().setTokenInvalidate(false);
				obj.setErrorCode(mapErrorCode(errorString));
			}
			obj.setResultCode(resultCode);
			Message message = Message.obtain(null, MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE, obj);
			message.replyTo = replyTo;
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			DebugLog.logVerboseIf("SkyDriveService", "---------\terrMsg: " + obj.getErrorCode() + " ---------", true);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Dispatches request messages by their what code. Thumbnail and URI requests go through the
	 * splitting helpers onto the secondary and tertiary queues, every other recognised request
	 * goes onto the primary queue as a single task, and unknown codes are passed to the base
	 * class.
	 */
	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {
		
		switch(msg.what) {
		
		case MSG_REQUEST_FOLDER_LIST:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_FOLDER_LIST", true);
			// Each case hands msg.obj, cast to MsgObj, and msg.replyTo to the task; the worker
			// methods copy that Messenger into the replyTo of every reply they post.
			submitPrimaryTask(new GetFolderTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
			
		case MSG_REQUEST_FILE_INFO:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_FILE_INFO", true);
			submitPrimaryTask(new GetFileInfoTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_CREATE_FOLDER:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_CREATE_FOLDER", true);
			submitPrimaryTask(new CreateFolderTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_DELETE_FILES:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_DELETE_FILES", true);
			submitPrimaryTask(new DeleteFilesTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_RENAME_FILE:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_RENAME_FILE", true);
			submitPrimaryTask(new RenameFileTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
            DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
            submitPrimaryTask(new SearchAllMediaFileTask(this, (MsgObj) msg.obj, msg.replyTo));
            break;
		case MSG_REQUEST_SEARCH_FILES:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_SEARCH_FILES", true);
			submitPrimaryTask(new SearchFileTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_STORAGE_USAGE:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_STORAGE_USAGE", true);
			submitPrimaryTask(new GetStorageUsageTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_COPY_FILE_UPDATE_REMOTE:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
			submitPrimaryTask(new CopyUpdateTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_IS_TOKEN_INVALIDATE:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
			submitPrimaryTask(new GetTokenInvalidateTask(this, (MsgObj) msg.obj, msg.replyTo));
			break;
		case MSG_REQUEST_FILE_THUMBNAIL:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_FILE_THUMBNAIL", true);
			// Thumbnail and URI requests are not queued as they are but are split per entry first,
			// so one request can produce several tasks and several replies.
			requestThumbnails(msg.obj, msg.replyTo);
			break;
		case MSG_REQUEST_FILE_URI:
			DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : MSG_REQUEST_FILE_URI", true);
			requestFileUris(msg.obj, msg.replyTo);
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
