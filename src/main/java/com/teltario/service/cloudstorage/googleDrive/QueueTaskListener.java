/*
 * Completion callback that a TaskQueue attaches to the task it launches, turning the task's
 * outcome flag into queue state. Success marks the account authorized and moves every waiting task
 * to the service's general submission paths. An authorization error keeps the queue waiting for
 * the consent result. A plain failure either flushes the waiting tasks (when already authorized)
 * or starts the next pending one. Flag values other than 1, -1 and 0 only clear running.
 */
package com.teltario.service.cloudstorage.googleDrive;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.CompletionListener;
import com.teltario.service.cloudstorage.DebugLog;

class QueueTaskListener implements CompletionListener {
	final TaskQueue queue;
	final CloudTask task;
	
	QueueTaskListener(TaskQueue p_queue, CloudTask p_task) {
		queue = p_queue;
		task = p_task;

	}
	
	// flag: 1 success, -1 authorization required, 0 failed without authorization error
	@Override
	public void onComplete(int flag) {
		if(flag == 1) {
			DebugLog.logVerboseIf("GoogleDriveService", 
								  "the request about account: "+ queue.accountName + " is success which means that the account has authorization, so, remove current task and move other tasks to CommonTaskList",
								  true);
			// The finished task is removed first, so the loop below dispatches only the tasks
			// still waiting.
			queue.removeTask(task);
			for(CloudTask t : queue.pendingTasks){
				if(t instanceof GetFileThumbnailTask){
					// Thumbnail and URI tasks are re-requested from their MsgObj and Messenger
					// instead of being resubmitted. Example: with [GetFileThumbnailTask,
					// DeleteFilesTask] waiting, the first goes through fetchThumbnails and the
					// second through submitPrimaryTask.
					queue.service.fetchThumbnails(t.getMsgObj(), t.getMessenger());
				}else if(t instanceof GetFileUriTask){
					queue.service.getFileUri(t.getMsgObj(), t.getMessenger());
				}else{
					queue.service.submitPrimaryTask(t);
				}
			}
			// After the flush the per-account queue is empty, and later tasks still pass through
			// addTask.
			queue.pendingTasks.clear();
			DebugLog.logVerboseIf("GoogleDriveService", "set mHasAuthority of account: "+ queue.accountName + " to true", true);
			queue.authorized = true;
			queue.awaitingAuthorization = false;
		} else if(flag == -1) {
			DebugLog.logVerboseIf("GoogleDriveService",
								  "the request about account: "+ queue.accountName + " throw UserRecoverableAuthIOException which means that the account don't have authorization, so, we will wait for result of authorization page",
								  true);
			// The task is not removed; its status is no longer PENDING, so nextPendingTask skips
			// it.
			queue.awaitingAuthorization = true;
		} else if(flag == 0){
			DebugLog.logVerboseIf("GoogleDriveService",
								  "the request about account: "+ queue.accountName + " don't throw UserRecoverableAuthIOException, but the result is not success too, so, we will run the next task ",
								  true);
			queue.awaitingAuthorization = false;
			queue.removeTask(task);
			// An account authorized earlier no longer needs one-at-a-time runs, so the waiting
			// tasks are flushed just as on success.
			if(queue.authorized){
				for(CloudTask t : queue.pendingTasks){
					if(t instanceof GetFileThumbnailTask){
						queue.service.fetchThumbnails(t.getMsgObj(), t.getMessenger());
					}else if(t instanceof GetFileUriTask){
						queue.service.getFileUri(t.getMsgObj(), t.getMessenger());
					}else{
						queue.service.submitPrimaryTask(t);
					}
				}
				queue.pendingTasks.clear();
			}else{
				// Not yet authorized: the next PENDING task is tried, which may again produce flag
				// 1, -1 or 0.
				queue.runNextTask();
			}
		}
		queue.running = false;
	}
}
