/*
 * Per-account queue of CloudTasks that runs them one at a time on a single-thread executor until
 * the account is known to be authorized. addTask appends a task and either starts the next PENDING
 * one, or, while consent is outstanding, reopens the authentication screen for folder and
 * media-search requests. QueueTaskListener, attached by runNextTask, updates running, authorized
 * and awaitingAuthorization, and may drain pendingTasks to the service.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.content.Intent;
import android.os.AsyncTask;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskQueue {

	final GoogleDriveService service;
	String accountName;
	/**
	 * Package-private so that QueueTaskListener can change them directly.
	 */
	boolean awaitingAuthorization, running, authorized;
	private ExecutorService executor;
	
	ArrayList<CloudTask> pendingTasks;

	public TaskQueue(GoogleDriveService googleDriveService,
					 String p_account) {
		service = googleDriveService;
		// A single worker thread keeps tasks sequential even if two are executed at once.
		executor = Executors.newFixedThreadPool(1);// make sure we can only run one task
		accountName = p_account;
		pendingTasks = new ArrayList<CloudTask>();
		authorized = false;
		awaitingAuthorization = false;
		running = false;
	}

	/**
	 * Only folder listing and media search reopen the consent screen; any other task added while
	 * waiting just stays in pendingTasks.
	 */
	final private void launchAuthorization(CloudTask currentTask){
		if(currentTask instanceof GetFolderTask ||
		   currentTask instanceof SearchAllMediaFileTask){
			if (service.intent == null){
				service.intent = new Intent(service.context, GoogleDriveAuthentication.class);
			}
			service.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.context.startActivity(service.intent);
		}
	}
	/**
	 * Returns the first task not yet executed; tasks that already ran may stay in the list but are
	 * skipped, and null means none is left.
	 */
	final CloudTask nextPendingTask() {
		if (pendingTasks != null) {
			Iterator<CloudTask> i = pendingTasks.iterator();
			CloudTask r;
			while (i.hasNext()) {
				r = i.next();
				if (r.getStatus() == AsyncTask.Status.PENDING)
					return r;
			}
		} 
		return null;
	}

	final void removeTask(CloudTask t){
		// Cancels with interruption only when the task was in the list and is still running; a
		// finished task is just dropped.
		if(pendingTasks.remove(t) &&
		   t.getStatus() == AsyncTask.Status.RUNNING) {
			t.cancel(true);
		}
	}
	
	final void runNextTask() {
		CloudTask r = nextPendingTask();
		if (r != null) {
			// The listener must be set before execution so that completion updates this queue; a
			// task can execute only once, hence the PENDING filter.
			r.setCompletionListener(new QueueTaskListener(this, r));
			running = true;
			r.executeOnExecutor(executor);
		}
	}

	public ArrayList<CloudTask> getTasks() {
		// Returns the live list, not a copy.
		return pendingTasks;
	}

	//it's asynchronous
	public void addTask(CloudTask newTask) {
		DebugLog.logVerboseIf("GoogleDriveService", "-------------ADD TASK----------------", true);
		DebugLog.logVerboseIf("GoogleDriveService", "account name: " + accountName, true);
		pendingTasks.add(newTask);
		// While consent is outstanding nothing starts; QueueTaskListener dispatches the waiting
		// tasks on a later success.
		if(awaitingAuthorization){
			DebugLog.logVerboseIf("GoogleDriveService", "will judge...", true);
			launchAuthorization(newTask);
		}
		else if(!running) {
			DebugLog.logVerboseIf("GoogleDriveService", "will new task...", true);
			runNextTask();
		}
		DebugLog.logVerboseIf("GoogleDriveService", "task num: " + pendingTasks.size(), true);
	}
	
	public void setAuthorized(boolean p) {
		authorized = p;
	}
	
	public boolean isAuthorized() {
		return authorized;
	}
}
