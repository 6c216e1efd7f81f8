package com.teltario.service.cloudstorage.googleDrive;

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
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.a.a.c.v;
import com.google.a.a.c.z;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GoogleDriveService extends TaskScheduler {
	private static final String LOG_TAG = "GoogleDriveService";

	private static GoogleDriveService instance;
	private static Messenger clientMessenger;
	private final int pageSize = 200;
	/**
	 * For example, 5 × 3,600,000 ms = 18,000,000 ms.
	 */
	private static long expiryMillis = DateUtils.HOUR_IN_MILLIS * 5;
	Context context;
	Intent intent = null;
	Messenger activityMessenger = null;
	private boolean authNotified = false;

	private Handler handler;

	private HashMap<String, TaskQueue> accountStates = new HashMap<String, TaskQueue>();

	// Maps an HTTP status code from Drive to the service's own error code.
	private int mapErrorCode(int errCode, String errMsg) {
		// errMsg is not consulted. Any unlisted status, such as 403 or 500, becomes 999.
		int result;
		switch (errCode) {
			case 400:
				result = 5;
				break;

			case 401:
				result = 2;
				break;

			case 404:
				result = 201;
				break;
			default:
				result = 999;
				break;
		}

		return result;
	}

	private GoogleDriveService(Context context, Handler handler, Looper looper) {
		super(looper);
		this.context = context;
		this.handler = handler;
		setState(2);
		// This is a process-wide JVM property. It is set once, when the singleton is first built,
		// and affects every HttpURLConnection in the process.
		System.setProperty("http.keepAlive", "false");
	}

	/**
	 * Only the first call's context, handler and looper are used. Later arguments are ignored.
	 */
	public static GoogleDriveService getInstance(Context context, Handler handler, Looper looper) {
		if (instance == null) {
			instance = new GoogleDriveService(context, handler, looper);
		}

		if (clientMessenger == null) {
			// The Messenger wraps this service's own handler, so anything sent through
			// clientMessenger, such as the 1004 auth notice, is delivered back to this service and
			// not to a client.
			clientMessenger = new Messenger(instance);
		}

		return instance;
	}

	private com.google.a.b.a.a_2 createDriveService(String accountName) {
		com.google.a.a.b.a.a.b.a.a_2 credential_n = com.google.a.a.b.a.a.b.a.a_2.a(context,
				Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));

		DebugLog.logVerbose(LOG_TAG, "credential_n.getScope()=" + credential_n.a());
		credential_n.a(accountName);
		z transport = com.google.a.a.a.a.a.a_2.a();
		com.google.a.a.d.a.a_2 json_f = new com.google.a.a.d.a.a_2();

		return new com.google.a.b.a.d_2(transport, json_f, credential_n).a();
	}

	static final String[] audioMimeTypes = {
			"audio/mpeg",
			"audio/midi",
			"audio/xmf",
			"audio/vorbis",
			"audio/x-wav",
			"audio/flac",
			"application/x-flac"
	};

	static final String[] imageMimeTypes = {
			"image/gif",
			"image/png",
			"image/jpeg",
			"image/bmp"
	};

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
	 * Returns null when a reply was already sent for bad input or setup failure. Returns the
	 * recoverable auth exception so the caller can handle it. Otherwise it returns Boolean true
	 * only if the final page succeeded. Category "1" lists starred files, "2" trashed files and
	 * "3" files shared with me. "0", null, or any other value lists the children of the folder.
	 */
	private Object fetchFileList(MsgObj reqObj, Messenger replyTo) {
		MsgObj.FileObj requestFolder = reqObj.getFileObj();
		Object result = null;

		if (requestFolder == null) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: 5 ---------", true);
			sendError(reqObj, replyTo, 104, 5);
			return null;
		}

		String folderId = requestFolder.getFileId();
		if (folderId == null) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: 5 ---------", true);
			sendError(reqObj, replyTo, 104, 5);
			return null;
		}

		int errCode = 0;
		String order_query = (reqObj.getCategory() != null) ? reqObj.getCategory() : "0";
		// parentForDb and parentId are set only for a folder listing. Starred, trashed and shared
		// results come from many folders, so they get null.
		String parentForDb = (order_query.equals("0")) ? reqObj.getFileObj().getPath() : null;

		com.google.a.b.a.a_2 driveService = createDriveService(reqObj.getStorageObj().getAccountName());

		if (driveService == null) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: 999 ---------", true);
			sendError(reqObj, replyTo, 104, 999);
			return null;
		}

		String query = "trashed = false and '" + folderId + "' in parents";
		if (order_query.equals("1")) {
			query = "trashed = false and starred = true";
		} else if (order_query.equals("2")) {
			query = "trashed = true";
		} else if (order_query.equals("3")) {
			query = "trashed = false and sharedWithMe";
		}

		DebugLog.logVerbose(LOG_TAG, "query= " + query);

		com.google.a.b.a.k request = null;

		try {

			request = driveService.k().a().c(query);
			request.a(this.pageSize);

		} catch (com.google.a.a.b.a.a.b.a.e_2 e) {
			DebugLog.logTrace(LOG_TAG, e.toString());
			errCode = 2;
		} catch (com.google.a.a.b.b.c_2 e) {
			DebugLog.logTrace(LOG_TAG, e.toString());
			com.google.a.a.b.b.a_2 err = e.a();

			if (err != null) {
				int errorID = err.a();
				String errorDetail = err.b();
				DebugLog.logVerbose(LOG_TAG, "GoogleJsonResponseException, errCode: " + errorID + "; errMsg: " + errorDetail);
				errCode = mapErrorCode(errorID, errorDetail);
			} else {
				errCode = 999;
			}
		} catch (v e) {
			DebugLog.logTrace(LOG_TAG, e.toString());
			DebugLog.logVerbose(LOG_TAG, "HttpResponseException, errCode: " + e.b() + "; errMsg: " + e.getMessage());
			errCode = 999;
		} catch (IOException e) {
			DebugLog.logTrace(LOG_TAG, e.toString());
			e.printStackTrace();
			errCode = 206;
		}

		// A setup failure is reported as a single page: page 1, end page, result -1.
		if (errCode != 0) {
			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: " + errCode + " ---------", true);
			sendReply(reqObj, replyTo, 104, errCode, 1, true);
			return null;
		}

		boolean isEndPage = false;
		int pageNo = 0;

		// Each page of results is sent to the handler as its own reply.
		do {
			// This starts true, so any exception caught below marks the page as failed.
			boolean isSomeError = true;
			boolean isNextPageToken = false;
			int errCodeTmp = 0;
			MsgObj msg = new MsgObj(reqObj.getStorageObj());
			msg.setFileObj(requestFolder);
			msg.setTaskId(reqObj.getTaskId());

			try {

				com.google.a.b.a.a.p resulte = request.e();

				isNextPageToken = (request.h() != null && request.h().length() > 0);

				if ((resulte.a() != null) && (resulte.a().size() > 0)) {
					MsgObj.FileObj fileObj[] = new MsgObj.FileObj[resulte.a().size()];
					DebugLog.logVerbose(LOG_TAG, "resulte.size: " + resulte.a().size());

					com.google.a.b.a.a.j tmp = null;
					boolean isFolder = false;
					long size = 0;
					long storageQuota = 0;
					com.google.a.a.f.v strageQuotaObj;
					com.google.a.b.a.a.k imageMetadata = null;

					for (int i = 0; i < resulte.a().size(); i++) {

						tmp = resulte.a().get(i);
						isFolder = FileTreeBuilder.isFolder(tmp);
						size = (tmp.h() != null) ? tmp.h() : 0;
						storageQuota = 0;
						strageQuotaObj = tmp.l();
						if (strageQuotaObj != null) {
							storageQuota = strageQuotaObj.a();
						}

						fileObj[i] = new MsgObj.FileObj(
								tmp.o(),
								parentForDb,
								isFolder,
								size,
								storageQuota,
								isFolder ? "DWR" : "-WR",
								false);

						fileObj[i].setFileId(tmp.i());
						if (order_query.equals("0")) {
							fileObj[i].setParentId(folderId);
						}
						fileObj[i].setHasThumbnail((tmp.n() != null));
						fileObj[i].setMimeType(tmp.k());

						// storageQuota is reused here to hold tmp.a(), which becomes the created
						// time. It is 0 when tmp.a() is absent.
						storageQuota = 0;
						strageQuotaObj = tmp.a();
						if (strageQuotaObj != null) {
							storageQuota = strageQuotaObj.a();
						}
						fileObj[i].setCreatedTime(storageQuota);

						imageMetadata = tmp.j();
						if (imageMetadata != null) {
							// Missing width or rotation defaults to 0. Note that ImageObj takes
							// rotation first, then width.
							int widthInImg = 0;
							int rotationInImg = 0;
							if (imageMetadata.c() != null) {
								widthInImg = imageMetadata.c();
							}
							if (imageMetadata.i() != null) {
								rotationInImg = imageMetadata.i();
							}
							MsgObj.ImageObj imgObj = new MsgObj.ImageObj(rotationInImg, widthInImg);
							String make = imageMetadata.a();
							String model = imageMetadata.b();
							imgObj.setMake(make);
							imgObj.setModel(model);
							com.google.a.b.a.a.l imgLocation = imageMetadata.h();
							if (imgLocation != null) {
								Double lati = imgLocation.b();
								Double longi = imgLocation.c();
								Double alti = imgLocation.a();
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
					msg.setFileObjs(fileObj);
				}

				// The next page token must be set before request.e() runs again. Otherwise the
				// same page is fetched again.
				request.d(resulte.b());

				isSomeError = false;

				// authNotified is never reset, so this success notice goes out once for the
				// service's lifetime, whichever account succeeds first.
				if (!authNotified) {
					authNotified = true;
					Message msg3 = Message.obtain(null, 1004);
					Bundle b = new Bundle();
					b.putSerializable("auth_result", 1);
					b.putSerializable("account_name", reqObj.getStorageObj().getAccountName());
					msg3.setData(b);
					try {

						clientMessenger.send(msg3);

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			} catch (com.google.a.a.b.a.a.b.a.e_2 e) {
				// The recoverable auth exception is handed back to the caller.
				result = e;
				DebugLog.logTrace(LOG_TAG, e.toString());
				// The auth exception returns at once without a reply for this page, so the handler
				// never gets an end-page message from this call. The caller receives the exception
				// object instead of a Boolean.
				return result;
			} catch (com.google.a.a.b.b.c_2 e) {
				DebugLog.logTrace(LOG_TAG, e.toString());

				com.google.a.a.b.b.a_2 err = e.a();

				if (err != null) {
					int errorID = err.a();
					String errorDetail = err.b();
					DebugLog.logVerbose(LOG_TAG, "GoogleJsonResponseException, errCode: " + errorID + "; errMsg: " + errorDetail);

					errCodeTmp = mapErrorCode(errorID, errorDetail);
				} else {
					errCodeTmp = 999;
				}
			} catch (v e) {
				DebugLog.logTrace(LOG_TAG, e.toString());
				DebugLog.logVerbose(LOG_TAG, "HttpResponseException, errCode: " + e.b() + "; errMsg: " + e.getMessage());
				errCodeTmp = 999;
			} catch (IOException e) {
				DebugLog.logTrace(LOG_TAG, e.toString());
				e.printStackTrace();
				errCodeTmp = 206;
			} catch (Exception e) {
				DebugLog.logTrace(LOG_TAG, e.toString());
				e.printStackTrace();
				errCodeTmp = 999;
			}

			// Any failed page ends the loop, even when more pages exist. The last message then
			// carries result -1 and the mapped error code.
			if (isSomeError)
				isNextPageToken = false;

			isEndPage = !isNextPageToken;
			pageNo++;

			msg.setPageNum(pageNo);
			msg.setEndPage(isEndPage);
			msg.setResultCode(isSomeError ? -1 : 1);
			msg.setErrCode(errCodeTmp);

			Message msg2 = Message.obtain(null, 104, msg);
			msg2.replyTo = replyTo;

			DebugLog.logVerboseIf(LOG_TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\terrMsg: " + msg.getErrCode() + " ---------", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\tpage Number: " + msg.getPageNum() + " ---------", true);
			DebugLog.logVerboseIf(LOG_TAG, "---------\tis end page: " + msg.isEndPage() + " ---------", true);
			handler.sendMessage(msg2);

			// errCode keeps only the last page's code. Because a failure always ends the loop, a
			// nonzero value here is that failure's code.
			errCode = errCodeTmp;

		} while (isEndPage == false);

		result = errCode == 0;

		return result;
	}

	/**
	 * This changes reqObj and sends it back as the reply. The page number and end-page flag are
	 * left as they were.
	 */
	final void sendError(MsgObj reqObj, Messenger replyTo, int msgId, int errCode) {
		reqObj.setResultCode(-1);
		reqObj.setErrCode(errCode);
		Message msg = Message.obtain(null, msgId, reqObj);
		msg.replyTo = replyTo;
		handler.sendMessage(msg);
	}

	/**
	 * Despite its name, this always reports failure (result -1) and sets the page fields.
	 */
	private void sendReply(MsgObj reqObj, Messenger replyTo, int msgId, int errCode, int pageNO, boolean isEndPage) {
		reqObj.setResultCode(-1);
		reqObj.setErrCode(errCode);
		reqObj.setPageNum(pageNO);
		reqObj.setEndPage(isEndPage);
		Message msg = Message.obtain(null, msgId, reqObj);
		msg.replyTo = replyTo;
		handler.sendMessage(msg);
	}

	/**
	 * This lists every non-trashed folder in the Drive, not only those under rootID. Each folder
	 * is passed on as an AccountCredential built from its id and the first m() entry.
	 * collectChildren then receives the whole list along with rootID.
	 */
	private void collectChildFolders(com.google.a.b.a.a_2 driveService, String rootID, ArrayList<String> childs) {
		// Failures are thrown as an Exception whose message is the error code.
		try {
			com.google.a.b.a.k request = null;
			String query = "trashed = false and mimeType = 'application/vnd.google-apps.folder'";
			int errCode = 0;
			String errMsg = null;

			try {

				request = driveService.k().a().c(query);
				request.a(this.pageSize);

			} catch (com.google.a.a.b.a.a.b.a.e_2 e) {
				errCode = 2;
			} catch (com.google.a.a.b.b.c_2 e) {
				com.google.a.a.b.b.a_2 err = e.a();

				if (err != null) {
					int errorID = err.a();
					errMsg = err.b();
					DebugLog.logVerbose(LOG_TAG, "GoogleJsonResponseException, errCode: " + errorID + "; errMsg: " + errMsg);
					errCode = mapErrorCode(errorID, errMsg);
				} else {
					errCode = 999;
				}
			} catch (v e) {
				int statusCode = e.b();
				errMsg = e.getMessage();
				DebugLog.logVerbose(LOG_TAG, "HttpResponseException, errCode: " + statusCode + "; errMsg: " + errMsg);
				errCode = 999;
			} catch (IOException e) {
				e.printStackTrace();
				errCode = 206;
			}

			if (errCode != 0) {
				DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
				throw new Exception(String.valueOf(errCode));

			}

			boolean isEndPage = false;
			ArrayList<AccountCredential> _tmpResulte = new ArrayList<AccountCredential>();

			do {

				errCode = 0;
				errMsg = null;

				try {

					com.google.a.b.a.a.p resulte = request.e();

					isEndPage = !(request.h() != null && request.h().length() > 0);

					if ((resulte.a() != null) && (resulte.a().size() > 0)) {

						DebugLog.logVerbose(LOG_TAG, "resulte.size: " + resulte.a().size());

						com.google.a.b.a.a.j tmp = null;

						for (int i = 0; i < resulte.a().size(); i++) {

							tmp = resulte.a().get(i);

							String role = null;

							com.google.a.b.a.a.r owner = tmp.p();
							if (owner != null) {
								role = owner.a();
							}

							// Folders whose role is not "owner", or whose m() list is empty, are
							// skipped without any error.
							if ((role != null) && (role.equals("owner"))) {
								if ((tmp.m() != null) && (tmp.m().size() > 0)) {
									String email = tmp.m().get(0).a();
									_tmpResulte.add(new AccountCredential(this, tmp.i(), email));
								}
							}
						}

					}

					request.d(resulte.b());

				} catch (com.google.a.a.b.a.a.b.a.e_2 e) {
					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
					// An auth failure is thrown as code 2, the same code mapErrorCode gives for
					// 401.
					throw new Exception(String.valueOf(2));
				} catch (com.google.a.a.b.b.c_2 e) {
					com.google.a.a.b.b.a_2 err = e.a();

					if (err != null) {
						int errorID = err.a();
						errMsg = err.b();
						DebugLog.logVerbose(LOG_TAG, "GoogleJsonResponseException, errCode: " + errorID + "; errMsg: " + errMsg);
						errCode = mapErrorCode(errorID, errMsg);
					} else {
						errCode = 999;
					}

					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
					throw new Exception(String.valueOf(errCode));
				} catch (v e) {
					DebugLog.logVerbose(LOG_TAG, "HttpResponseException, errCode: " + e.b() + "; errMsg: " + e.getMessage());
					errCode = 999;
					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + e.getMessage());
					throw new Exception(String.valueOf(errCode));
				} catch (IOException e) {
					e.printStackTrace();
					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + 206);
					throw new Exception(String.valueOf(206));
				} catch (Exception e) {
					DebugLog.logTrace(LOG_TAG, e.toString());
					e.printStackTrace();
					errCode = 999;
					DebugLog.logVerbose(LOG_TAG, "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errCode);
					throw new Exception(String.valueOf(errCode));
				}

			} while (isEndPage == false);

			collectChildren(childs, rootID, _tmpResulte);
		} catch (Throwable t) {
			// The method declares no checked exceptions. Everything thrown above, including the
			// coded Exceptions, passes through sneakyRethrow.
			throw sneakyRethrow(t);
		}

	}

	/**
	 * A single fileObj takes precedence over fileObjs. An empty request is answered on 107 with
	 * code 5.
	 */
	private void fetchThumbnails(Object object, Messenger replyTo) {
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
			sendError(reqObj, replyTo, 107, 5);
			return;
		}

		// A one-element fileObjs array is also passed as the original request, without moving the
		// file into fileObj.
		if (1 == files.length) {
			submitSecondaryTask(new GetFileThumbnailTask(this, reqObj, replyTo));
		} else {
			List<CloudTask> newSubTasks = new ArrayList<CloudTask>();
			for (int i = 0; i < files.length; i++) {
				// Each file gets its own request copy with the same task id, category and extra,
				// so every thumbnail reply can be matched to the original task.
				MsgObj reqObjCopy = new MsgObj(reqObj.getStorageObj());
				reqObjCopy.setCategory(reqObj.getCategory());
				reqObjCopy.setFileObj(reqObj.getFileObjs()[i]);
				reqObjCopy.setTaskId(reqObj.getTaskId());
				reqObjCopy.setExtra(reqObj.getExtra());
				newSubTasks.add(new GetFileThumbnailTask(this, reqObjCopy, replyTo));
			}

			submitSecondaryTasks(newSubTasks);
		}
	}
}
