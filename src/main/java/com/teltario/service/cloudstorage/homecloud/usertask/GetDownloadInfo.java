/*
 * Resolves a set of requested home-cloud files and folders into one flat list of FsInfo entries,
 * then reports the list or an error code to a listener. doInBackground fetches the ApiConfig and
 * calls the public expandFiles. That method browses each distinct parent folder once and keeps the
 * listed entries whose id and kind match a request. It hands them to a private overload that walks
 * folders depth-first through childList. Every browse call writes folder fields into the shared
 * ApiConfig, and all found entries gather in the result field, which only the constructor clears.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;

public class GetDownloadInfo extends UserConnectionTask {

	private static final boolean DBG = HcConstants.DBG;
	private String TAG = "GetDownloadInfo.java";

	private HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener mListener;
	MsgObj msgObj;	
	/**
	 * Filled by the private expandFiles across every recursion level; both overloads return this
	 * same list, so a second expandFiles call on one instance appends to the entries of the first.
	 */
	ArrayList<FsInfo> result = new ArrayList<FsInfo>();
	ApiConfig apiCfg;
	
	
	
	public GetDownloadInfo(UserContext usercontext, HcConnection connection, MsgObj msg,
	    				HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener listener) {
		// Passes null where GetFileInfo passes its message object and reply Messenger; results
		// reach the caller only through mListener.
		super(usercontext, null, null, connection);
		this.mListener = listener;
		this.msgObj = msg;
		result.clear();
	}

	@Override
	int getResponseType() {
		return -1;
	}
	
	/**
	 * Throws IOException when the sync-folder lookup or a browse call raises an API or other
	 * exception. A browse that merely returns a non-zero status is logged and skipped, so that
	 * folder's entries are simply absent from the result.
	 */
	public ArrayList<FsInfo> expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] copyFileObj) throws IOException {
		if (DBG)
			Log.d(TAG, "expandFiles ...");
		int totalcount = 0;
		List<FsInfo> tmpList = new LinkedList<FsInfo>();
		ArrayList<FsInfo> fsInfos = null;
		
		if (DBG)
			Log.d(TAG, "ganxin expandFiles apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
		
		// collect the distinct parent folders; files without a parent share one placeholder key
		ArrayList<String> parentIdList = new ArrayList<String>();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			if (fileObj.getParentId() == null) {
				if (!parentIdList.contains("parentIdIsNull")) {
					parentIdList.add("parentIdIsNull");
				}
			} else {
				String parentId = fileObj.getParentId();
				if (!parentIdList.contains(parentId)) {
					parentIdList.add(parentId);
				}
			}
		}
		Log.d(TAG, "expandFiles parentIdList.size: "+ parentIdList.size());
		
		// One browse per distinct key. For example, requests with parents A, null, A, B give [A,
		// parentIdIsNull, B], so three folders are listed.
		int size = parentIdList.size();
		for (int index = 0; index < size; index++) {
			// The placeholder key stands for the sync folder: its id is fetched from the server
			// when mySyncFolderId is null or blank, and otherwise taken from mySyncFolderId
			// directly.
			if (parentIdList.get(index).equals("parentIdIsNull") && (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length() == 0)) {
				GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();
				try {
					GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) mySyncFolder.process(apiCfg);
					if (rsp.getStatus() != 0) {
						if (DBG)
							Log.d(TAG,
									"ganxin call getFolderList function and the response error code: "
											+ rsp.getStatus());
	
						// Thrown inside the try, so the catch (Exception) below wraps it again as
						// a GetMySyncFolder Exception message.
						throw new IOException("GetMySyncFolder response error code: " + rsp.getStatus());
					}		
					// Only currentFolderId is set; mySyncFolderId stays empty, so a later call on
					// the same config fetches it again.
					apiCfg.currentFolderId = rsp.getId();
					if (DBG)
						Log.d(TAG, "ganxin GetMySyncFolderHelper apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
				} catch (APIException e) {
					Log.e(TAG,"expandFiles APIException, the response error code: "
									+ e.status);
					throw new IOException("GetMySyncFolder APIException: " + e.status);
				} catch (Exception e) {
					Log.e(TAG,"expandFiles Exception, the response error code: "
									+ 999);
					throw new IOException("GetMySyncFolder Exception: " + e);
				}
			
			} else if (parentIdList.get(index).equals("parentIdIsNull")) {
				apiCfg.currentFolderId = apiCfg.mySyncFolderId;
			} else {
				apiCfg.currentFolderId = parentIdList.get(index);
			}
		
			Log.d(TAG, "ExpandHomeCloudFilesInfo file id: " + apiCfg.currentFolderId);
			BrowseFolderHelper fbHelp = new BrowseFolderHelper(
					apiCfg.currentFolderId, 1, 0, 0, 0);
	
			try {
				BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp
						.process(apiCfg);
				// A non-zero status is only logged; this parent adds nothing to tmpList and the
				// loop moves on.
				if (fbRsp.getStatus() != 0) {
					if (DBG)
						Log.d(TAG,
								" expandFiles function and the response error code: "
										+ fbRsp.getStatus());
	
				} else {
					totalcount = fbRsp.getTotalcount();
	
					if (DBG)
						Log.d(TAG,
								" expandFiles  fbRsp.getTotalcount():"
										+ totalcount);
					
					// Overwritten by every browse, including the ones childList makes during
					// recursion, so these fields end up describing the last folder listed.
					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					 if (DBG)  Log.d(TAG,  " expandFiles  apiCfg.parentName:"+apiCfg.parentName + " apiCfg.parentFolderId:" + apiCfg.parentFolderId );
					 
					if (totalcount > 0) {
	
						B_FolderInfo fo;
						B_FileInfo fi1;
						Iterator<B_FolderInfo> foIter = fbRsp.getFolderList()
								.iterator();
						while (foIter.hasNext()) {
	
							fo = foIter.next();
							tmpList.add(new FsInfo(fo));
							if (DBG)
								Log.d(TAG, " foIter  fo.display:"+fo.getDisplay()+" tmpList.size():"+tmpList.size()+" fileid:"+fo.getId());
						}
	
						Iterator<B_FileInfo> fiIter = fbRsp.getFileList()
								.iterator();
						while (fiIter.hasNext()) {
	
							fi1 = fiIter.next();
							tmpList.add(new FsInfo(fi1));
							if (DBG)
								Log.d(TAG, " fiIter  fi.display:"+fi1.getDisplay()+" tmpList.size():"+tmpList.size()+" fileid:"+fi1.getId());
						}
					}
				}
			} catch (APIException e) {
	
				e.printStackTrace();
				Log.e(TAG,
						" APIException, the response error code: "
								+ e.status);
				throw new IOException("BrowseFolder APIException: " + e.status);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception, the response error code: "
						+ 999);
				throw new IOException("BrowseFolder Exception: " + e);
			}
		
		}
		int i = 0;
		boolean isAdd = false;
		fsInfos = new ArrayList<FsInfo>();
		
		// keep only the listed entries that match the requested files, without duplicates
		for (i = 0; i < tmpList.size(); i++) {
			for (MsgObj.FileObj fileObj : copyFileObj) {
				
				// An entry matches when its id equals the requested id and its entryType agrees
				// with the request: 1 for a directory, 0 for a file.
				if (((fileObj.getIsDirectory() && tmpList.get(i).entryType == 1) || (!fileObj.getIsDirectory() && tmpList.get(i).entryType == 0) )
						&& tmpList.get(i).entryId.equals(fileObj.getFileId())) {	
					
					isAdd = true;
					// Skips a match whose id is already in fsInfos, so an entry requested twice
					// appears once.
					for (int d1 = 0; d1 < fsInfos.size(); d1++) {
						if (fsInfos.get(d1).entryId.equals(fileObj.getFileId())) {
							isAdd = false;
							break;
						}
					}	
					
					if (isAdd) {
						fsInfos.add(tmpList.get(i));		
					}
				
					if (DBG)
						Log.d(TAG, "ganxin fsInfos add display:" + tmpList.get(i).display + " isAdd:" + isAdd);
				}
			}
		}
		
		// One base path serves every match: the parent field of the first listed entry, or empty
		// when nothing was listed or that field is null. This holds even when the requests came
		// from several folders.
		String parentPath = "";
		
		if (tmpList != null && tmpList.size() > 0 && tmpList.get(0).parent != null) {
			parentPath = tmpList.get(0).parent;
		}
		ArrayList<FsInfo> list = expandFiles(apiCfg, fsInfos, parentPath);
		return list;
	}

	/**
	 * Depth-first, each entry gets parent set to its full path and is appended to result before
	 * its children, so a folder precedes its contents. Example: with parentPath "/Docs" and a
	 * folder "Pics" holding "a.jpg", the method adds "/Docs/Pics" then "/Docs/Pics/a.jpg", taking
	 * "/" as File.separator. The recursive call's return value can be ignored because it is this
	 * same list.
	 */
	private ArrayList<FsInfo> expandFiles(ApiConfig apiCfg,
									ArrayList<FsInfo> fsInfos, String parentPath) throws IOException {
	
		if (fsInfos != null && fsInfos.size() > 0) {
	
			for (FsInfo file : fsInfos) {
				String path = parentPath+ File.separator + file.display ;
				boolean isDirectory = (file.entryType == 1)?true:false;
				if (DBG)
					Log.d(TAG, "expandFiles path: " + path);
				if (DBG)
					Log.d(TAG, "expandFiles isDirectory: " + isDirectory);
				file.parent = path;
				result.add(file);
				if (isDirectory ) {
					expandFiles(apiCfg,childList(apiCfg, file.entryId), path);
				}
			}
		}
	
		return result;
	}
	
	/**
	 * Lists one folder's direct subfolders, then its files, into a fresh local list that shadows
	 * the result field. A non-zero status yields an empty list rather than an error. Like the
	 * top-level browse, it overwrites parentFolderId and parentName in apiCfg.
	 */
	private ArrayList<FsInfo> childList(ApiConfig apiCfg, String fileID) throws IOException {
		ArrayList<FsInfo> result = new ArrayList<FsInfo>();
		BrowseFolderHelper fbHelp = new BrowseFolderHelper(fileID, 1, 0, 0, 0);
		int totalcount = 0;
		try {
			BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
			if (fbRsp.getStatus() != 0) {
				Log.e(TAG, "childList call expandFiles function and the response error code: " + fbRsp.getStatus());
	
			} else {
				totalcount = fbRsp.getTotalcount();
				
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				
				if (totalcount > 0) {
					B_FolderInfo fo;
					B_FileInfo fi1;
					Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
					while (foIter.hasNext()) {
						fo = foIter.next();
						result.add(new FsInfo(fo));
					}
	
					Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
					while (fiIter.hasNext()) {
						fi1 = fiIter.next();
						result.add(new FsInfo(fi1));
					}
				}
			}
		} catch (APIException e) {
			Log.e(TAG,"childList call getFolderList function and the response error code: "
							+ e.status);
			throw new IOException("childList APIException: " + e.status);
		} catch (Exception e) {
			Log.e(TAG,"childList call getFolderList function and the response error code: " + 999);
			throw new IOException("childList Exception: " + e);
		}
		return result;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		int errCode = 0;
		
		if (DBG)		Log.d(TAG, "run" + TAG);
		ArrayList<FsInfo> taskInfoList = null;
		
		try {
		
			apiCfg = getHcConnection().getApiConfig(false);//to get the ApiConfig
			// A null config ends the task before any browsing: the listener gets 6004 if cancelled
			// and 6005 otherwise, yet 6005 is returned in both cases.
			if (apiCfg == null) {
				if (isCancelled()) {			
					if (null != mListener) {				
						 mListener.onFailed(6004, "the connection has been canceled.");			
					}
				} else {			
					if (null != mListener) {
						mListener.onFailed(6005, "apiCfg is null");
					}
				}
				
				return 6005;
			}
			
			taskInfoList = expandFiles(apiCfg, msgObj.getFileObjs());
			
		} catch (HcOperationException e) {
			// Code 206 is reported as 6005 and other HcOperationException codes pass through. Any
			// other exception, including the IOException from expandFiles, becomes 999.
			errCode = (e.getErrCode() == 206)?6005:e.getErrCode();
			Log.e(TAG,e.toString());
		} catch (NullPointerException e) {
			errCode = 999;
			Log.e(TAG,e.toString());
		} catch (Exception e) {
			errCode = 999;
			Log.e(TAG,e.toString());
		}

		if (DBG)
			Log.d(TAG, "errCode=" + errCode + ", isCancelled=" + isCancelled());
		// Cancellation is checked after the work and wins over the outcome, so a cancelled task
		// reports 6004 whether it succeeded or failed. With a null listener no callback happens at
		// all.
		if (errCode == 0) {
			if (isCancelled()) {
				if (null != mListener) {
					mListener.onFailed(6004, "the connection has been canceled.");
				}	
			}else {
				if (null != mListener) {
					mListener.onCompleted(taskInfoList);
				}
			}
		} else {
			if (isCancelled()) {
				if (null != mListener) {
					mListener.onFailed(6004, "the connection has been canceled.");
				}	
			} else {
				if (null != mListener) {
					// Failures that were not cancelled carry an empty message; only the code tells
					// them apart.
					mListener.onFailed(errCode,"");			

				}
			}
		}
		
		return errCode;	
	}

}
