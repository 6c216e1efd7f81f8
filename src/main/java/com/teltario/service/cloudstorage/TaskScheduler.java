/*
 * Handler base class for storage handlers that runs CloudTasks in three tiers (primary, secondary
 * and tertiary), each with a static five-thread pool, a static list of TaskQueues and a static
 * count of free slots starting at five. Each instance adds one queue of its own to each tier list
 * when constructed and removes them when setState(6) runs. The submit methods enqueue into this
 * instance's queue and call the tier's dispatch method, which hands tasks from the queues of all
 * instances to the pool in round-robin order while slots remain. Each started task gets a tier
 * callback that returns its slot and dispatches again, so the five slots per tier are shared by
 * all instances.
 */
package com.teltario.service.cloudstorage;

import android.os.Handler;
import android.os.Looper;

import com.microsoft.live.LiveOperation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskScheduler extends Handler {
	protected static ExecutorService primaryExecutor;
	protected static ArrayList<TaskQueue> primaryTaskQueues;
	/**
	 * Drops by one for each task started and rises by one in the completion callback, so it counts
	 * tasks running in this tier out of five.
	 */
	protected static int primaryAvailableSlots;
	/**
	 * Index of the queue served last; -1 means no queue has been served yet.
	 */
	protected static int primaryRoundRobinIndex;
	protected static ExecutorService secondaryExecutor;
	protected static ArrayList<TaskQueue> secondaryTaskQueues;
	protected static int secondaryAvailableSlots;
	protected static int secondaryRoundRobinIndex;
	protected static ExecutorService tertiaryExecutor;
	protected static ArrayList<TaskQueue> tertiaryTaskQueues;
	protected static int tertiaryAvailableSlots;
	protected static int tertiaryRoundRobinIndex;
	public static boolean isRefreshing = false;
	public static InputStream currentStream = null;
    public static LiveOperation activeRequest = null;
	static {
		TaskScheduler.primaryExecutor = Executors.newFixedThreadPool(5);
		TaskScheduler.primaryTaskQueues = new ArrayList<TaskQueue>();
		TaskScheduler.primaryAvailableSlots = 5;
		TaskScheduler.primaryRoundRobinIndex = -1;
		TaskScheduler.secondaryExecutor = Executors.newFixedThreadPool(5);
		TaskScheduler.secondaryTaskQueues = new ArrayList<TaskQueue>();
		TaskScheduler.secondaryAvailableSlots = 5;
		TaskScheduler.secondaryRoundRobinIndex = -1;
		TaskScheduler.tertiaryExecutor = Executors.newFixedThreadPool(5);
		TaskScheduler.tertiaryTaskQueues = new ArrayList<TaskQueue>();
		TaskScheduler.tertiaryAvailableSlots = 5;
		TaskScheduler.tertiaryRoundRobinIndex = -1;
	}
	
	/**
	 * Stored as given; only the value 6 has an effect here.
	 */
	private int state;
	private TaskQueue primaryQueue;
	private TaskQueue secondaryQueue;
	private TaskQueue tertiaryQueue;
	public TaskScheduler(final Looper looper) {
		super(looper);
		this.primaryQueue = null;
		this.secondaryQueue = null;
		this.tertiaryQueue = null;
		// Each queue is tied to this handler and to the tier's shared executor; the static add
		// methods below make it visible to dispatch.
		this.primaryQueue = new TaskQueue(this, TaskScheduler.primaryExecutor);
		this.secondaryQueue = new TaskQueue(this, TaskScheduler.secondaryExecutor);
		this.tertiaryQueue = new TaskQueue(this, TaskScheduler.tertiaryExecutor);
		addPrimaryQueue(this.primaryQueue);
		addSecondaryQueue(this.secondaryQueue);
		addTertiaryQueue(this.tertiaryQueue);
	}
	
	// Walks the registered queues round-robin, starting tasks while slots are free.
	protected static void dispatchPrimary() {
		if (TaskScheduler.primaryTaskQueues.size() > 0) {
			if (TaskScheduler.primaryRoundRobinIndex == -1 || TaskScheduler.primaryRoundRobinIndex >= TaskScheduler.primaryTaskQueues.size()) {
				TaskScheduler.primaryRoundRobinIndex = TaskScheduler.primaryTaskQueues.size() - 1;
			}
			int n = TaskScheduler.primaryRoundRobinIndex;
			while (TaskScheduler.primaryAvailableSlots > 0) {
				++n;
				n %= TaskScheduler.primaryTaskQueues.size();
				final TaskQueue taskQueue = TaskScheduler.primaryTaskQueues.get(n);
				final CloudTask dequeue = taskQueue.poll();
				if (dequeue != null) {
					TaskScheduler.primaryRoundRobinIndex = n;
					dequeue.setCompletionListener(new FirstQueueCallback(taskQueue, dequeue));
					--TaskScheduler.primaryAvailableSlots;
					dequeue.executeOnExecutor(TaskScheduler.primaryExecutor);
				}
				if (n == TaskScheduler.primaryRoundRobinIndex && dequeue == null) {
					break;
				}
			}
			if (n != TaskScheduler.primaryRoundRobinIndex) {
				TaskScheduler.primaryRoundRobinIndex = n;
			}
		}
	}
	
	protected static void addPrimaryQueue(final TaskQueue taskQueue) {
		TaskScheduler.primaryTaskQueues.add(taskQueue);
	}
	
	/**
	 * Same round-robin scheme as dispatchPrimary, for the secondary lists and pool, with
	 * SecondQueueCallback returning each slot.
	 */
	protected static void dispatchSecondary() {
		if (TaskScheduler.secondaryTaskQueues.size() > 0) {
			if (TaskScheduler.secondaryRoundRobinIndex == -1 || TaskScheduler.secondaryRoundRobinIndex >= TaskScheduler.secondaryTaskQueues.size()) {
				TaskScheduler.secondaryRoundRobinIndex = TaskScheduler.secondaryTaskQueues.size() - 1;
			}
			int n = TaskScheduler.secondaryRoundRobinIndex;
			while (TaskScheduler.secondaryAvailableSlots > 0) {
				++n;
				n %= TaskScheduler.secondaryTaskQueues.size();
				final TaskQueue taskQueue = TaskScheduler.secondaryTaskQueues.get(n);
				final CloudTask dequeue = taskQueue.poll();
				if (dequeue != null) {
					TaskScheduler.secondaryRoundRobinIndex = n;
					dequeue.setCompletionListener(new SecondQueueCallback(taskQueue, dequeue));
					--TaskScheduler.secondaryAvailableSlots;
					dequeue.executeOnExecutor(TaskScheduler.secondaryExecutor);
				}
				if (n == TaskScheduler.secondaryRoundRobinIndex && dequeue == null) {
					break;
				}
			}
			if (n != TaskScheduler.secondaryRoundRobinIndex) {
				TaskScheduler.secondaryRoundRobinIndex = n;
			}
		}
	}
	
	protected static void removePrimaryQueue(final TaskQueue taskQueue) {
		TaskScheduler.primaryTaskQueues.remove(taskQueue);
	}
	
	/**
	 * Same round-robin scheme as dispatchPrimary, for the tertiary lists and pool, with
	 * ThirdQueueCallback returning each slot.
	 */
	protected static void dispatchTertiary() {
		if (TaskScheduler.tertiaryTaskQueues.size() > 0) {
			if (TaskScheduler.tertiaryRoundRobinIndex == -1 || TaskScheduler.tertiaryRoundRobinIndex >= TaskScheduler.tertiaryTaskQueues.size()) {
				TaskScheduler.tertiaryRoundRobinIndex = TaskScheduler.tertiaryTaskQueues.size() - 1;
			}
			int n = TaskScheduler.tertiaryRoundRobinIndex;
			while (TaskScheduler.tertiaryAvailableSlots > 0) {
				++n;
				n %= TaskScheduler.tertiaryTaskQueues.size();
				final TaskQueue taskQueue = TaskScheduler.tertiaryTaskQueues.get(n);
				final CloudTask dequeue = taskQueue.poll();
				if (dequeue != null) {
					TaskScheduler.tertiaryRoundRobinIndex = n;
					dequeue.setCompletionListener(new ThirdQueueCallback(taskQueue, dequeue));
					--TaskScheduler.tertiaryAvailableSlots;
					dequeue.executeOnExecutor(TaskScheduler.tertiaryExecutor);
				}
				if (n == TaskScheduler.tertiaryRoundRobinIndex && dequeue == null) {
					break;
				}
			}
			if (n != TaskScheduler.tertiaryRoundRobinIndex) {
				TaskScheduler.tertiaryRoundRobinIndex = n;
			}
		}
	}
	
	protected static void addSecondaryQueue(final TaskQueue taskQueue) {
		TaskScheduler.secondaryTaskQueues.add(taskQueue);
	}
	
	/**
	 * Once removed, dispatch no longer visits this instance's queues, so tasks still waiting in
	 * them never start; the submit methods must not be called afterwards because the queue fields
	 * are null.
	 */
	private void releaseQueues() {
		removePrimaryQueue(this.primaryQueue);
		removeSecondaryQueue(this.secondaryQueue);
		removeTertiaryQueue(this.tertiaryQueue);
		this.primaryQueue = null;
		this.secondaryQueue = null;
		this.tertiaryQueue = null;
	}
	
	protected static void removeSecondaryQueue(final TaskQueue taskQueue) {
		TaskScheduler.secondaryTaskQueues.remove(taskQueue);
	}
	
	protected static void addTertiaryQueue(final TaskQueue taskQueue) {
		TaskScheduler.tertiaryTaskQueues.add(taskQueue);
	}
	
	protected static void removeTertiaryQueue(final TaskQueue taskQueue) {
		TaskScheduler.tertiaryTaskQueues.remove(taskQueue);
	}
	
	public void setState(final int n) {
		this.state = n;
		if (this.state == 6) {
			this.releaseQueues();
		}
	}
	
	/**
	 * Dispatch runs right after the add, so the task can start before this method returns when a
	 * primary slot is free.
	 */
	public void submitPrimaryTask(final CloudTask cloudTask) {
		this.primaryQueue.add(cloudTask);
		dispatchPrimary();
	}
	
	/**
	 * The whole list is queued before one dispatch pass, which can start up to the number of free
	 * secondary slots.
	 */
	public void submitSecondaryTasks(final List<CloudTask> list) {
		this.secondaryQueue.addAll(list);
		dispatchSecondary();
	}
	
	public void submitSecondaryTask(final CloudTask cloudTask) {
		this.secondaryQueue.insert(cloudTask);
		dispatchSecondary();
	}
	
	/**
	 * Like the primary submit, but it competes only for the five tertiary slots.
	 */
	public void submitTertiaryTask(final CloudTask cloudTask) {
		this.tertiaryQueue.add(cloudTask);
		dispatchTertiary();
	}
}
