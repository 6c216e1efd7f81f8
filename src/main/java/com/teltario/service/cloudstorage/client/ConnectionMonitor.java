/*
 * Holds the work queued for one connection, or in the manager's default instance for tasks with no
 * connection, in four ordered lists, each with its own single-thread executor, so each list runs
 * at most one task at a time while the lists proceed independently. TaskManager fills the lists
 * through addTask, starts only their heads and calls removeTask when a task ends, and the
 * completion callbacks set forceConnect after a failure. cancelAllTasks empties everything when
 * the connection closes or a connect attempt fails.
 */
package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.task.UserTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ConnectionMonitor {
	/**
	 * Consulted only by addTask, to classify a task by type and priority.
	 */
	final TaskManager manager;
	List<UserTask> generalTasks;
	List<UserTask> thumbnailTasks;
	List<UserTask> searchFileTasks;
	List<UserTask> entityTasks;
	ExecutorService generalExecutor;
	ExecutorService thumbnailExecutor;
	ExecutorService searchFileExecutor;
	ExecutorService entityExecutor;
	/**
	 * Written by the completion callbacks after each task and cleared by a successful connect
	 * result; while true, TaskManager's execute methods for connected monitors start nothing and
	 * ask the connection to connect instead.
	 */
	boolean forceConnect;
	/**
	 * Null for the manager's default monitor; otherwise the key under which TaskManager stores
	 * this monitor.
	 */
	HcConnection connection;
	
	ConnectionMonitor(TaskManager taskManager, HcConnection c) {
		manager = taskManager;
		generalTasks = new ArrayList<UserTask>();
		thumbnailTasks = new ArrayList<UserTask>();
		searchFileTasks = new ArrayList<UserTask>();
		entityTasks = new ArrayList<UserTask>();
		generalExecutor = Executors.newSingleThreadExecutor();
		thumbnailExecutor = Executors.newSingleThreadExecutor();
		searchFileExecutor = Executors.newSingleThreadExecutor();
		entityExecutor = Executors.newSingleThreadExecutor();
		forceConnect = false;
		connection = c;
	}

	public HcConnection getConnection() {
		return connection;
	}

	/**
	 * Running tasks are cancelled with interruption and not reported, tasks not yet run get
	 * reportError(errorCode), and finished ones are dropped silently; e.g. [running A, pending B,
	 * finished C] cancels A, reports B and leaves the list empty.
	 */
	public void cancelAllTasks(int errorCode) {
		if (TaskManager.DEBUG)
			Log.d("UserTaskManager.java", "before UserTaskList clearAllTask size=" + generalTasks.size()
					+ ", this.entityTaskList.size:" + entityTasks.size() + ",errorCode:" + errorCode);

		List<UserTask> reportedTaskList = new ArrayList<UserTask>();
		Iterator<UserTask> itor = generalTasks.iterator();

		while (itor.hasNext()) {
			UserTask task = itor.next();
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			} else if (task.getStatus() != AsyncTask.Status.FINISHED) {
				reportedTaskList.add(task);
			}
		}

		itor = thumbnailTasks.iterator();
		while (itor.hasNext()) {
			UserTask task = itor.next();
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			} else if (task.getStatus() != AsyncTask.Status.FINISHED) {
				reportedTaskList.add(task);
			}
		}
		itor = searchFileTasks.iterator();
		while (itor.hasNext()) {
			UserTask task = itor.next();
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			} else if (task.getStatus() != AsyncTask.Status.FINISHED) {
				reportedTaskList.add(task);
			}
		}
		itor = entityTasks.iterator();
		while (itor.hasNext()) {
			UserTask task = itor.next();
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			} else if (task.getStatus() != AsyncTask.Status.FINISHED) {
				reportedTaskList.add(task);
			}
		}

		// Emptying before reporting means each reported task is already out of every list when its
		// reportError runs.
		generalTasks.clear();
		thumbnailTasks.clear();
		searchFileTasks.clear();
		entityTasks.clear();

		if (TaskManager.DEBUG)
			Log.d("UserTaskManager.java", "in UserTaskList clearAllTask size=" + generalTasks.size()
					+ ", this.entityTaskList.size:" + entityTasks.size() + ",errorCode:" + errorCode);

		itor = reportedTaskList.iterator();
		while (itor.hasNext()) {
			(itor.next()).reportError(errorCode);
		}

		reportedTaskList.clear();

		if (TaskManager.DEBUG)
			Log.d("UserTaskManager.java", " after UserTaskList clearAllTask size=" + generalTasks.size()
					+ ", this.entityTaskList.size:" + entityTasks.size() + ",errorCode:" + errorCode);
	}

	/**
	 * TaskManager only ever starts heads, so only a head can be running and need cancelling. The
	 * task is then removed from every list it is in, and a task in no list changes nothing.
	 */
	public void removeTask(UserTask userTask) {
		if ((getFirstGeneralTask() == userTask) || (getFirstThumbnailTask() == userTask)
				|| (getFirstSearchFileTask() == userTask) || (getFirstEntityTask() == userTask)) {
			if (userTask.getStatus() == AsyncTask.Status.RUNNING) {
				userTask.cancel(true);
			}
		}
		generalTasks.remove(userTask);
		thumbnailTasks.remove(userTask);
		searchFileTasks.remove(userTask);
		entityTasks.remove(userTask);
	}

	public ExecutorService getGeneralExecutor() {
		return generalExecutor;
	}

	/**
	 * Null is ignored. Routing follows the manager's type checks, not the list names: upload and
	 * download tasks go to entityTasks, EntityTask instances to searchFileTasks, ThumbnailTask
	 * instances to thumbnailTasks, and all others to generalTasks.
	 */
	public void addTask(UserTask userTask) {
		if (TaskManager.DEBUG)
			Log.d("UserTaskManager.java", "before addTask clearAllTask size=" + generalTasks.size()
					+ ", this.entityTaskList.size:" + entityTasks.size());
		if (userTask != null) {
			if (manager.isSearchFileTask(userTask)) {
				entityTasks.add(userTask);
			} else if (manager.isThumbnailTask(userTask)) {
				if (TaskManager.DEBUG)
					Log.d("UserTaskManager.java", "before this.thumbnailTaskList.size():" + thumbnailTasks.size());

				// a priority thumbnail goes right behind the head of the queue
				if (thumbnailTasks.size() == 0) {
					thumbnailTasks.add(userTask);
				} else if (manager.isPriorityTask(userTask)) {
					// Priority tasks stack newest first behind the head: [A, B] plus priority P1
					// gives [A, P1, B], and then P2 gives [A, P2, P1, B].
					thumbnailTasks.add(1, userTask);
				} else {
					thumbnailTasks.add(userTask);
				}

				if (TaskManager.DEBUG)
					Log.d("UserTaskManager.java", "after this.thumbnailTaskList.size():" + thumbnailTasks.size());
			} else if (manager.isEntityTask(userTask)) {
				if (TaskManager.DEBUG)
					Log.d("UserTaskManager.java", "before this.searchFileTaskList.size():" + searchFileTasks.size());

				searchFileTasks.add(userTask);

				if (TaskManager.DEBUG)
					Log.d("UserTaskManager.java", "after this.searchFileTaskList.size():" + searchFileTasks.size());
			} else {
				generalTasks.add(userTask);

			}
		}
		if (TaskManager.DEBUG)
			Log.d("UserTaskManager.java", "after addTask clearAllTask size=" + generalTasks.size()
					+ ", this.entityTaskList.size:" + entityTasks.size());

	}

	public ExecutorService getThumbnailExecutor() {
		return thumbnailExecutor;
	}

	public ExecutorService getSearchFileExecutor() {
		return searchFileExecutor;
	}

	public ExecutorService getEntityExecutor() {
		return entityExecutor;
	}

	/**
	 * These return null on an empty list, which TaskManager treats as nothing to start.
	 */
	public UserTask getFirstGeneralTask() {
		return generalTasks != null && generalTasks.size() > 0 ? generalTasks.get(0) : null;
	}

	public UserTask getFirstThumbnailTask() {
		return thumbnailTasks != null && thumbnailTasks.size() > 0 ? thumbnailTasks.get(0) : null;
	}

	public UserTask getFirstSearchFileTask() {
		return searchFileTasks != null && searchFileTasks.size() > 0 ? searchFileTasks.get(0) : null;
	}

	public UserTask getFirstEntityTask() {
		return entityTasks != null && entityTasks.size() > 0 ? entityTasks.get(0) : null;
	}

	public int getGeneralTaskCount() {
		return generalTasks.size();
	}

	public int getEntityTaskCount() {
		return entityTasks.size();
	}

	public int getThumbnailTaskCount() {
		return thumbnailTasks.size();
	}

	public int getSearchFileTaskCount() {
		return searchFileTasks.size();
	}
}
