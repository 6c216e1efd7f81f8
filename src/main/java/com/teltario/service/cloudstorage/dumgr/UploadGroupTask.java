/*
 * Turns an upload request held in a MsgObj into a persisted task group, then decides whether it
 * runs now. buildUploadGroup runs in the background: it collects the selected files, creates one
 * task info per file, and writes the group and then its tasks to the database. handleUploadGroup
 * runs on the UI thread and reads and updates state shared with DropBox: taskGroups,
 * onlyWifiGroups and currentTask. It queues the group as wifi-only or normal, then either starts
 * it, reports it as queued, or nudges the current task.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileSelection;
import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;

class UploadGroupTask extends AsyncTask<Void, Object, DropBoxOperation> {
	
	private static final String TAG = "DropBox.java";
	
	final Context context;
	
	final DropBox box;
	
	final String path;
	
	final MsgObj msgObj;
	
	final Messenger messenger;
	
	UploadGroupTask(DropBox box, Context context, String path, MsgObj msgObj, Messenger messenger)
	{
		this.box = box;
		this.context = context;
		this.path = path;
		this.msgObj = msgObj;
		this.messenger = messenger;
	}
	
	@Override
	protected DropBoxOperation doInBackground(Void... params) {
		return buildUploadGroup(params);
	}
	
	@Override
	protected void onPostExecute(DropBoxOperation result) {
		handleUploadGroup(result);
	}
	
	protected DropBoxOperation buildUploadGroup(Void... params) {
		DropBoxOperation newGroup = new DropBoxOperation(box, context, TaskGroup.generateId(), path);
		
		// The group's fields carry request data: the id holds the app name, errorCode the service
		// id, statusCode the network type (1 means wifi-only in handleUploadGroup), and remotePath
		// the account name.
		newGroup.setId(msgObj.getAppName()); 
	
		newGroup.setErrorCode(CloudServices.getServiceIdByName(context, msgObj.getAppName())); 
		newGroup.setStatusCode(msgObj.getNetType());
		newGroup.setRemotePath(msgObj.getStorageObj().getAccountName());
		newGroup.setShowNotification(msgObj.isShowNotification());
		
		if (box.DEBUG2) Log.d(TAG,"upload appName:"+msgObj.getAppName()+", appType:"+newGroup.getErrorCode()+", isShowNotification:"+msgObj.isShowNotification()+", msgObj.getNetType():"+msgObj.getNetType());
		
		FileObj[] fileObjs = msgObj.getFileObjs();
		FileObj fileObj = msgObj.getFileObj();
		String groupId = msgObj.getGroupId();
		
		FileSelection fileSelection = FileUtils.collectFilesFromObjs(fileObjs, msgObj.isRecursive());
		// The parent of the first collected file serves as the base directory for the selection.
		String selectionBaseDir = fileSelection.files.get(0).getParent();
		for (File file : fileSelection.files) {
			DropBox.DropBoxTaskInfo info = new DropBox.DropBoxTaskInfo(box, 1, newGroup);
			info.setFileName(file.getName());
			info.setFilePath(file.getAbsolutePath());
			// The showNotification flag of each task info carries whether the entry is a
			// directory.
			info.setShowNotification(file.isDirectory());
			info.setParentPath(file.getParent());
			info.setMsgObj(msgObj);
			info.setFileObj(fileObj);
			info.setFileObjs(fileObjs);
			info.setGroupId(groupId);
			info.setMessenger(messenger);

			// Each entry's destination is the target FileObj's full path, and srcPath holds the
			// file's last-modified time in milliseconds as a string.
			info.setDstPath(fileObj.getFullPath());
			info.setSrcPath(String.valueOf(file.lastModified()));
			if (info.getParentPath().equals(selectionBaseDir)) {
				info.setDstPath(fileObj.getFullPath());
			}
			
			// Directories keep the default size, so only regular files contribute their length.
			if (!file.isDirectory()) {
				info.setTotalSize(file.length());
			}
			
			info.setCacheDir(context.getCacheDir().getAbsolutePath());
			newGroup.addTaskInfo(info);
		}

		Log.d(TAG, "upload newGroup.getCount():" + newGroup.getTaskCount());

		// The group is discarded when it is empty or when the first task's file sits on a removed
		// external sdcard. Otherwise its index is reset, the total size from the selection is set,
		// and the group is persisted before its tasks.
		if (newGroup.getTaskCount() > 0) {
			if (box.isExternalSdcardRemoved(context, newGroup.getTaskInfo(0).filePath)) {
				Log.e(TAG, "upload, external sdcard is Removed!");
				newGroup = null;
			} else {
				newGroup.resetIndex();

				newGroup.setTotalSize((long) fileSelection.totalSize);
				box.writeGroupToDb(newGroup);
				box.writeTasksToDb(newGroup);
			}
		} else {
			newGroup = null;
		}

		return newGroup;
	}
	
	protected void handleUploadGroup(DropBoxOperation result) {
		// A null result covers both an empty selection and a removed sdcard; both are reported as
		// code 999, "empty group".
		if (result == null) {
			Log.e(TAG, "upload, result is null");
			box.dispatchMessageWithArgs(msgObj, messenger, 1, 999, "empty group");
		} else {
			// When the login account is gone, the stored group is deleted on dbExecutor and never
			// enters the in-memory queues.
			if (box.isLoginAccountRemoved(result.getContext(), result.getRemotePath())) {
				box.dbExecutor.execute(new RemoveGroupRunnable(this,result));    
				box.dispatchMessageWithArgs(msgObj, messenger, 1, 999,"account is removed");
				return;
			}
			
			boolean bShouldRun = false;
			boolean bShouldRun_onlyWifi = false;
			
			// Both flags are sampled before this group is added, so they mean "that queue was
			// empty before this request".
			if(box.taskGroups.size()==0){
				bShouldRun = true;
			}
			if(box.onlyWifiGroups.size()==0){
				bShouldRun_onlyWifi = true;
			}
			
			Log.d(TAG,"upload bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
			
 			if (result.getStatusCode() == 1) {
				box.onlyWifiGroups.add(result);
			} else {
				box.taskGroups.add(result);
			}
 			
 			// A normal group starts at once only if the normal queue was empty before. A paused
 			// task is re-sent status 3 instead of executing.
 			if(bShouldRun && box.taskGroups.size()>0){
 				box.currentTask = new DropBoxIOTask(box, context, (DropBox.DropBoxTaskInfo) result.getCurrentTask());
 				Log.d(TAG, "upload !mCurTask.isPause():"+!box.currentTask.isPaused() + " mCurTask.taskInfo.fileName:"+box.currentTask.taskInfo.fileName);
 				if (!box.currentTask.isPaused()) {
 					box.executeUploadTask(box.currentTask);
 				} else {
 					Log.d(TAG, "1111111");
 					box.currentTask.setStatus(3, true);
 				}
 			}
 			else if(bShouldRun && bShouldRun_onlyWifi && box.onlyWifiGroups.size()>0){
 				box.currentTask = new DropBoxIOTask(box, context, (DropBox.DropBoxTaskInfo) result.getCurrentTask());
 				Log.d(TAG, "upload !mCurTask.isPause():"+!box.currentTask.isPaused() + " mCurTask.taskInfo.fileName:"+box.currentTask.taskInfo.fileName);
 				if (!box.currentTask.isPaused()) {
 					if(DownloadAndUploadManager.getInstance().isWifiConnected())
 						box.executeUploadTask(box.currentTask);
 					else
 						DownloadAndUploadManager.getInstance().showNoWifiToast();
 				} else {
 					Log.d(TAG, "1111111");
 					box.currentTask.setStatus(3, true);
 				}
 			}
 			else{
 				// Otherwise the new group waits, and its current task is dispatched as state 7. A
 				// finished current task is advanced with executeTask2(true); one in state 3 is
 				// re-sent status 3.
 				Log.d(TAG, "upload add new task");
 				box.dispatchStatus(result.getCurrentTask(), 7);
 				if (box.currentTask != null
						&& box.currentTask.taskInfo.isFinished()) {
 					Log.d(TAG, "22222");
					box.executeTask2(box.currentTask, true);
				} else if (box.currentTask != null
						&& box.currentTask.taskInfo.state == 3) {
					Log.d(TAG, "33333");
					box.currentTask.setStatus(3, true);
				}
 			}
		}
	}
}
