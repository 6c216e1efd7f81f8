package com.teltario.service.cloudstorage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * One scheduler's tasks in one tier. poll hands out the waiting tasks in order and keeps them as
 * running until finish.
 */
public class TaskQueue {
	final TaskScheduler scheduler;
	final ExecutorService executor;
	private final LinkedList<CloudTask> waitingTasks = new LinkedList<CloudTask>();
	private final ArrayList<CloudTask> runningTasks = new ArrayList<CloudTask>();

	public TaskQueue(final TaskScheduler scheduler, final ExecutorService executor) {
		this.scheduler = scheduler;
		this.executor = executor;
	}

	public synchronized void add(final CloudTask task) {
		waitingTasks.addLast(task);
	}

	public synchronized void addAll(final List<CloudTask> tasks) {
		waitingTasks.addAll(tasks);
	}

	/** Puts the task before all waiting ones, so it runs next. */
	public synchronized void insert(final CloudTask task) {
		waitingTasks.addFirst(task);
	}

	/** The next waiting task, now running, or null when none waits. */
	public synchronized CloudTask poll() {
		final CloudTask task = waitingTasks.poll();
		if (task != null) {
			runningTasks.add(task);
		}
		return task;
	}

	public synchronized void finish(final CloudTask task) {
		runningTasks.remove(task);
	}
}
