/*
 * Places a cached file at an upload or download task's destination. The work runs as an Android
 * AsyncTask: first it checks free space, then picks a destination name that is not taken, then
 * tries a rename and falls back to a buffered byte copy. copyFile runs on the worker thread and
 * leaves its failure reason in errorCode and errorString. updateCopyProgress and handleCopyResult
 * run on the UI thread: the first throttles progress dispatch, and the second reads that failure
 * reason to set state 6, or on success reports full progress, sets state 5 and calls
 * box.startNewTask. A canceled or paused task makes both UI callbacks return without touching the
 * task.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CopyFileTask extends AsyncTask<Void, Long, Boolean> {
	
	private static final String TAG = "DropBox.java";
	
	final DropBoxIOTask task;
	
	final String cachePath;
	
	final DropBox box;
	
	private int errorCode;
	
	private String errorString;
	
	private long curBytes = 0;
	
	private long lastReportedBytes = 0;
	
	CopyFileTask(DropBox box, DropBoxIOTask task, String srcFile)
	{
		this.box = box;
		this.task = task;
		this.cachePath = srcFile;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return copyFile(params);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		handleCopyResult(result);
	}
	
	@Override
	protected void onProgressUpdate(Long... values) {
		updateCopyProgress(values);
	}
	
	protected Boolean copyFile(Void... params) {
		long totalSize = task.taskInfo.totalSize;
		
		long availSpace = box.getAvailSpace(task.context, task.taskInfo.dstPath);
		
		// The shift divides by 1024 before comparing with availSpace, e.g. a totalSize of
		// 5,242,880 gives 5120, so the copy fails with code 3 whenever availSpace is below 5120.
		if((totalSize)>>10 > availSpace)
		{
			Log.e(TAG, "executeCopyTask insufficient storage");
			errorCode = 3;
			errorString = "insufficient storage";
			return false;
		}
		
		File srcFile = new File(cachePath);
		
		File destFile = new File(task.taskInfo.getDstPath());
		// On a name clash, makeCopyName is fed its own last result until a free path appears. Any
		// FileObj matching this task's file path is then given the new name, matched by fileId
		// when it is non-empty and by full path otherwise.
		if (destFile.exists()) {
			String newName = FileUtils.makeCopyName(destFile.getAbsolutePath());
			
			destFile = new File(newName);
			while (destFile.exists()) {
				newName = FileUtils.makeCopyName(destFile.getAbsolutePath());
				destFile = new File(newName);
			}
			Log.d(TAG, "executeCopyTask dstFile.getName():"+destFile.getName());
			FileObj[] fileObjs = task.taskInfo.getFileObjs();
			if (fileObjs != null) {
				for (FileObj fileObj : fileObjs) {
					if(fileObj.getFileId()!=null && fileObj.getFileId().length()!=0){
						if (fileObj.getFileId().equals(task.taskInfo.getFilePath())) {
							if (box.DEBUG2) Log.d(TAG,"executeCopyTask fileId equals");
							fileObj.setFileName(destFile.getName());
						}
					}else{
						if (fileObj.getFullPath().equals(task.taskInfo.getFilePath())) {
							if (box.DEBUG2) Log.d(TAG,"executeCopyTask fullPath equals");
							fileObj.setFileName(destFile.getName());
						}
					}
				}
				task.taskInfo.setFileObjs(fileObjs);
			}

		}
		
		// The destination path and name are written before the transfer, so they show the final
		// target even if the copy below fails.
		task.taskInfo.setDstPath(destFile.getAbsolutePath());
		task.taskInfo.setFileName(destFile.getName());
		
		// A successful rename moves the cache file without copying or publishing progress;
		// handleCopyResult then reports the full size in one step.
		boolean bSuccess = srcFile.renameTo(destFile);
		if (box.DEBUG2) Log.d(TAG,"executeCopyTask renameSuccess:"+bSuccess);
		if(bSuccess)
		{
			return true;
		}
		BufferedOutputStream bos = null;
		
        BufferedInputStream bis = null;
        
        try {
        	
        	bis = new BufferedInputStream(new FileInputStream(srcFile));
        
        	bos = new BufferedOutputStream(new FileOutputStream(destFile));
        	
        	byte[] buf = new byte[4096];
        	int len;
        	// This local counter shadows the field of the same name; the field only changes on the
        	// UI thread, from the published values.
        	long curBytes = 0;
        	long totalBytes = srcFile.length();
        	
        	while ((len = bis.read(buf)) != -1) {
        		// Cancellation is checked before each write, so it takes effect within one
        		// 4096-byte block.
        		if(isCancelled())
        		{
        			break;
        		}
        		bos.write(buf, 0, len);
        		curBytes += len;
        		publishProgress(curBytes, totalBytes);	
        	}
        	bos.flush();
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.toString());
			errorCode = 104;
			errorString = e.getMessage();
			return false;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			errorCode = 206;
			errorString = e.getMessage();
			destFile.delete();
			return false;
		}catch (Exception e) {
            Log.e(TAG , e.toString());
            errorCode = 999;
			errorString = e.getMessage();
            return false;
        } finally {
        	try {
        		if (bis != null) {
        			bis.close();
        		}
        	} catch(Exception e){
        	}
        	
        	try {
        		if (bos != null) {
        			bos.close();
        		}
        	} catch(Exception e) {
        	}
		}
		return true;
	}
	
	protected void handleCopyResult(Boolean result) {
		if (box.DEBUG2) {
			Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
			Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
			Log.d(TAG, "  status = " + task.taskInfo.getState());
			Log.d(TAG, "  cachePath = " + cachePath);
			Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
			Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
		}
		
		task.thumbnailTask = null;
		
		// A canceled or paused task keeps whatever state the cancel or pause gave it; no progress
		// or status is dispatched.
		if (task.isCanceled() || task.isPaused()) {
			return;
		}
		if(result)
		{
			// Full progress is dispatched before status 5, so listeners see a complete bar first.
			box.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
			task.setStatus(5, true);
			box.startNewTask(task);
		}
		else
		{
			// The failure code and message travel in the retry-count and tag fields of taskInfo
			// alongside state 6.
			task.taskInfo.setRetryCount(errorCode);
			task.taskInfo.setTag(errorString);
			task.setStatus(6, true);
		}
	}
	
	protected void updateCopyProgress(Long... values) {
		
		if (task.isCanceled() || task.isPaused()) {
			return;
		}
		
		curBytes = values[0];
		if (box.DEBUG2) Log.d(TAG,"executeCopyTask curProcess:"+curBytes+" values[1]:"+values[1]);
		task.taskInfo.transferred = curBytes;
		// Progress is dispatched only when it has grown by more than 1% of the total or by 512 KiB
		// since the last report. For a 10,485,760-byte file, 1% is about 104,858 bytes, so a
		// report goes out roughly every 26 blocks of 4096 bytes. For files above about 52 MB, the
		// 512 KiB limit is the one reached first.
		if ((curBytes - lastReportedBytes) > (values[1].longValue() * 0.01)
				|| ((curBytes - lastReportedBytes) > 512 * 1024)) {
			
			box.dispatchRangeProgress(task.taskInfo, values[1].longValue(), curBytes);
			lastReportedBytes = curBytes;
		}

	}
}
