/*
 * Resolves a selection of cloud entries into one flat list for download, walking into selected
 * folders, and reports through an HcListCallback instead of a messenger. runInBackground fetches
 * the ApiConfig from the session, calls expandFiles, then calls onListLoaded or onError, and a
 * cancelled task reports 6004 whatever the outcome. expandFiles lists each distinct parent folder
 * of the selection, keeps the listed entries that match the selection, and hands them to
 * expandDirectories, which recurses through listChildren. Results build up in the shared
 * fileEntries field, and the listing steps overwrite currentFolderId, parentFolderId and
 * parentName on the ApiConfig.
 */
package com.teltario.service.cloudstorage.task;

import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcListCallback;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.FileInfo;
import app.net.model.FolderListResponse;
import app.net.model.MySyncFolderResponse;
import app.net.model.ShareInfo;
import app.request.FolderListRequest;
import app.request.MySyncFolderRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GetDownloadInfoTask extends MessengerTask {

	private String TAG = "GetDownloadInfo.java";
	private static final boolean DEBUG = HcConstants.enabled;

	private HcListCallback callback;
	MsgObj msgObj;
	ApiConfig apiConfig;
	/**
	 * Accumulator shared by every recursive expandDirectories call; each call appends to this list
	 * and returns it.
	 */
	ArrayList<FsInfo> fileEntries = new ArrayList<FsInfo>();

	public GetDownloadInfoTask(CloudClient cloudClient, HcConnection session, MsgObj msgObj, HcListCallback callback) {
	        // No message object or messenger is given to the parent task, so results reach the
	        // caller only through the callback.
	        super(cloudClient, null, null, session);
	        this.callback = callback;
		this.msgObj = msgObj;
		this.fileEntries.clear();
		return;
	}	

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground(params);
	}

	@Override
	int getMessageType() {
		return -1;
	}

	@Override
	protected Integer runInBackground(Object... params) {

		int errCode = 6005;
		ArrayList<FsInfo> tmpFiles = null;
		
		if (DEBUG) Log.d(TAG, "run" + TAG);	
			
		try {
			// A null config is reported as 6004 if the task was cancelled and 6005 otherwise, but
			// 6005 is returned in both cases.
			apiConfig = getSession().getApiConfig2(false);
			if (apiConfig == null) {
				if (isCancelled()) {
					if (callback != null) callback.onError(6004, "the connection has been canceled.");
				} else {
					if (callback != null) callback.onError(6005, "apiCfg is null");
				}
				return 6005;
			}
		        tmpFiles = expandFiles(apiConfig, msgObj.getFileObjs());
			// expandFiles returns null when a parent lookup or listing throws, and that becomes
			// the generic failure 999.
			errCode = (tmpFiles == null) ? 999 : 0;
		} catch (HcOperationException e) {
			// Error 206 is folded into 6005, the same code used when no config is available.
			if (e.getErrorCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrorCode();
			}
			Log.e(TAG, e.toString());
		} catch (NullPointerException e) {
			errCode = 999;
			Log.e(TAG, e.toString());
		} catch (Exception e) {
			errCode = 999;
			Log.e(TAG, e.toString());
		}

		if (DEBUG) {
			Log.d(TAG, "errCode=" + errCode + ", isCancelled=" + isCancelled());
		}

		// Cancellation is checked only after the work is done, so a cancelled task always reports
		// 6004 even when the expansion succeeded.
		if (errCode == 0) { // success
			if (isCancelled()) { // canceled
				if (callback != null) callback.onError(6004, "the connection has been canceled.");
			} else { // success continously
				if (callback != null) callback.onListLoaded(tmpFiles);
			}
		} else { // failed
			if (isCancelled()) { // canceled
				if (callback != null) callback.onError(6004, "the connection has been canceled.");
			} else { // failed continously
				if (callback != null) callback.onError(errCode, "");
			}
		}
		return errCode;
	}
	
	/**
	 * Lists one folder by id, folders first and then files. A non-zero status is only logged and
	 * yields an empty list, while any exception is rethrown as RuntimeException. That exception is
	 * not caught in expandFiles and lands in the generic catch of runInBackground as 999. A
	 * successful call also overwrites parentFolderId and parentName on apiCfg.
	 */
	private ArrayList<FsInfo> listChildren(ApiConfig apiCfg, String id) {
		ArrayList<FsInfo> fileEntries = new ArrayList<FsInfo>();
		FolderListRequest flr = new FolderListRequest(id, 1, 0, 0, 0);
		try {
			FolderListResponse fbRsp = (FolderListResponse) flr.execute(apiCfg);
			if (fbRsp.getStatus() != 0) {
				int code = fbRsp.getStatus();
				Log.e(TAG, "childList call expandFiles function and the response error code: "+ code);
			} else {

				apiCfg.parentFolderId = String.valueOf(fbRsp.getParentId());
				apiCfg.parentName = fbRsp.getParentName();
				int totalCount = fbRsp.getTotalCount();
				if (totalCount > 0) {
					for (ShareInfo fo : fbRsp.getFolders()) {
						fileEntries.add(new FsInfo(fo));
					}
					for (FileInfo fi : fbRsp.getFiles()) {
						fileEntries.add(new FsInfo(fi));
					}
				}
			}
		} catch (ApiException e) {
			int code = e.status;
			Log.e(TAG,
					"childList call getFolderList function and the response error code: " + code);
			throw new RuntimeException(e);
		} catch (Exception e) {
			Log.e(TAG, "childList call getFolderList function and the response error code: " + 999);
			throw new RuntimeException(e);
		}
		return fileEntries;
	}

	/**
	 * Depth-first walk: each entry is named currentFolderPath + separator + its path and added
	 * before its children, so a folder precedes its contents. For example, base "" and path "docs"
	 * give "/docs", and a child "a.txt" gives "/docs/a.txt". The recursive return value is ignored
	 * because all calls share the fileEntries field. A null or empty input returns the field
	 * unchanged.
	 */
	private ArrayList<FsInfo> expandDirectories(ApiConfig apiCfg, ArrayList<FsInfo> fsInfo_array, String currentFolderPath) {
		if (fsInfo_array != null && fsInfo_array.size() > 0) {
			for (FsInfo fsInfo : fsInfo_array) {
				String path = currentFolderPath + File.separator + fsInfo.path;
				boolean isDirectory;
				// Status 1 marks a folder; any other value is treated as a file and not descended
				// into.
				if (fsInfo.status == 1) {
					isDirectory = true;
				} else {
					isDirectory = false;
				}

				if (DEBUG) Log.d(TAG, "expandFiles path: " + path);
				if (DEBUG) Log.d(TAG, "expandFiles isDirectory: " + isDirectory);
				fsInfo.displayName = path;
				fileEntries.add(fsInfo);

				if (isDirectory) {
					// The entry's name is used as the folder id, matching how expandFiles compares
					// names with selected file ids.
					ArrayList<FsInfo> children = listChildren(apiCfg,fsInfo.name);
					expandDirectories(apiCfg, children, path);
				}
			}
		}
		
		return fileEntries;
	}
	
	public ArrayList<FsInfo> expandFiles(ApiConfig apiCfg, FileObj[] fileObj_array) {
		
		if (DEBUG) Log.d(TAG, "expandFiles ...");
		
		List<FsInfo> tmpList = new LinkedList<FsInfo>();
		
		if (DEBUG) Log.d(TAG, "kmorgan expandFiles apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
	
		// Collects distinct parent ids in first-seen order, with every null parent collapsed into
		// the sentinel "parentIdIsNull". For example, parents null, "A", null, "A", "B" give
		// "parentIdIsNull", "A", "B".
		ArrayList<String> parentIdList=new ArrayList<String>();
		for(FileObj fileObj : fileObj_array){
			if(fileObj.getParentId() == null){
				if(!parentIdList.contains("parentIdIsNull")){
				    parentIdList.add("parentIdIsNull");
				}
			}else{
				String current_parent_id=fileObj.getParentId();
				if(!parentIdList.contains(current_parent_id)){
					parentIdList.add(current_parent_id);
				}

			}
		}
		Log.d(TAG, "expandFiles parentIdList.size: " + parentIdList.size());
		for(int i=0,len=parentIdList.size();i<len;i++){
			
			//if parentId is null
			if(parentIdList.get(i).equals("parentIdIsNull") && (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length() == 0)){
			    // Runs only for the sentinel when mySyncFolderId is blank: the sync folder id is
			    // fetched into currentFolderId, but mySyncFolderId is left unchanged. A bad status
			    // or any exception returns null, failing the whole expansion.
			    MySyncFolderRequest mfr = new MySyncFolderRequest();
			    try {
				MySyncFolderResponse fbRsp = (MySyncFolderResponse) mfr.execute(apiCfg);
				if (fbRsp.getStatus() != 0) {
					int code = fbRsp.getStatus();
					if (DEBUG) Log.d(TAG, "kmorgan call getFolderList function and the response error code: " + code);
					return null;
                                } else {
				    apiCfg.currentFolderId = fbRsp.getFolderId();
				    if (DEBUG) Log.d(TAG, "kmorgan GetMySyncFolderHelper apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
                                    }
			    }catch (ApiException e) {
				int code = e.status;
				Log.e(TAG, "expandFiles APIException, the response error code: "+ code);
				return null;
			    }catch (Exception e) {
				Log.e(TAG, "expandFiles Exception, the response error code: "+ 999);
				return null;
			    }

		        } else {	
					// Otherwise the sentinel maps to mySyncFolderId and real parent ids are used
					// as they are.
					apiCfg.currentFolderId = parentIdList.get(i).equals("parentIdIsNull") ? apiCfg.mySyncFolderId : parentIdList.get(i);
		        }
				Log.d(TAG, "ExpandHomeCloudFilesInfo file id: " + apiCfg.currentFolderId);
				
				// Children of every parent are pooled into tmpList. A non-zero status is only
				// logged, so that parent adds nothing, whereas an exception aborts with null.
				FolderListRequest flr = new FolderListRequest(apiCfg.currentFolderId, 1, 0, 0, 0);
				try {
					FolderListResponse fbRsp = (FolderListResponse) flr.execute(apiCfg);
					if (fbRsp.getStatus() != 0) {
						int code = fbRsp.getStatus();
						if (DEBUG) Log.d(TAG, " expandFiles function and the response error code: "+ code);
					} else {
						if (DEBUG) Log.d(TAG, " expandFiles  fbRsp.getTotalcount():"+ fbRsp.getTotalCount());
		
						apiCfg.parentFolderId = String.valueOf(fbRsp.getParentId());
						apiCfg.parentName = fbRsp.getParentName();
		
						if (DEBUG) Log.d(TAG, " expandFiles  apiCfg.parentName:" + apiCfg.parentName + " apiCfg.parentFolderId:" +  apiCfg.parentFolderId);
							int totalCount = fbRsp.getTotalCount();
						if (totalCount > 0) {
							for (ShareInfo fo : fbRsp.getFolders()) {
								tmpList.add(new FsInfo(fo));
								if (DEBUG) Log.d(TAG, " foIter  fo.display:"+ fo.getOwner() + " tmpList.size():"
										+ tmpList.size() + " fileid:" + fo.getTitle());
							}
							for (FileInfo fi : fbRsp.getFiles()) {
								tmpList.add(new FsInfo(fi));
								if (DEBUG) Log.d(TAG, " fiIter  fi.display:"+ fi.getMimeType() + " tmpList.size():" + tmpList.size() + " fileid:" + fi.getName());
							}
		
						}
					}
				} catch (ApiException e) {
					int code = e.status;
					e.printStackTrace();
					Log.e(TAG, " APIException, the response error code: "+ code);
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception, the response error code: "+ 999);
					return null;
				}
			
		}
	
		// Keeps pooled entries whose name equals a selected file id and whose status matches the
		// selection's type: 1 for a folder, 0 for a file. Each id is added once, so an entry "F1"
		// listed under two parents appears only once. Entries with any other status never match.
		ArrayList<FsInfo> fsInfo_array = new ArrayList<FsInfo>();
		
		for (int i=0; i < tmpList.size(); i++) {
			for (FileObj fileObj : fileObj_array) {
				if ((fileObj.getIsDirectory() && tmpList.get(i).status == 1) || (!fileObj.getIsDirectory() && tmpList.get(i).status == 0)) {
					if (tmpList.get(i).name.equals(fileObj.getFileId())) {
						boolean isAdd = true;
						for (int j = 0; j < fsInfo_array.size(); j++) {
							if (fsInfo_array.get(j).name.equals(fileObj.getFileId())) {
								isAdd = false;
								break;
							}
						}
						if (isAdd) {
							fsInfo_array.add(tmpList.get(i));
						}
						if (DEBUG) Log.d(TAG, "kmorgan" + " fsInfos add display:" + tmpList.get(i).path + " isAdd:" + isAdd);
					}
				}
			}
		}
		
		// The base path comes from the first pooled entry's displayName if set, else "", even when
		// that entry was not selected.
		String currentFolderPath = "";
		
		if (tmpList != null && tmpList.size() > 0) {
			if (tmpList.get(0).displayName !=null) {
				currentFolderPath = tmpList.get(0).displayName;
			}
		}
	
		// Failures inside this walk come from listChildren as RuntimeException rather than a null
		// return.
		ArrayList<FsInfo> fsInfos = expandDirectories(apiCfg, fsInfo_array, currentFolderPath);

		return fsInfos;
	}
}
