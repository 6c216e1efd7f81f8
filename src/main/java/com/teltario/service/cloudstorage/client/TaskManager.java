/*
 * Routes every submitted task: cloud tasks go to a ConnectionMonitor kept for each session
 * connection, and the rest go to one default monitor with no connection. After every submission,
 * removal, task completion and connect result, the manager re-examines the affected monitor and
 * starts the head of each non-empty list. A head starts only while its connection is connected and
 * forceConnect is clear; otherwise the manager asks the connection to connect. The manager listens
 * to each connection it tracks, dropping that monitor when the connection closes and failing every
 * queued task when a connect attempt fails.
 */
package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.task.DownloadTask;
import com.teltario.service.cloudstorage.task.EntityTask;
import com.teltario.service.cloudstorage.task.MessengerTask;
import com.teltario.service.cloudstorage.task.ThumbnailTask;
import com.teltario.service.cloudstorage.task.UploadTask;
import com.teltario.service.cloudstorage.task.UserTask;

import java.util.HashMap;
import java.util.Iterator;

public class TaskManager implements HcConnectionListener, TaskCounter {
	/**
	 * Serves tasks whose isCloudTask is false; its connection is null, so it is run through
	 * executeGeneralTask, which never reads the connection, and not through executeTunnelTasks.
	 */
	public ConnectionMonitor defaultMonitor = new ConnectionMonitor(this, null);
	/**
	 * One monitor per connection, created by the first cloud task for that session and removed
	 * when the connection closes or getTaskCount runs.
	 */
	private HashMap<HcConnection, ConnectionMonitor> monitors = new HashMap<HcConnection, ConnectionMonitor>();
	public CloudClient taskHost;
	static final boolean DEBUG = HcConstants.enabled;

	public TaskManager(CloudClient taskHost) {
		this.taskHost = taskHost;
	}

	/**
	 * Precondition: a monitor must be registered for connection, and onClosed checks this first.
	 * Removing the listener and the entry means later events from this connection are ignored and
	 * the next task for it builds a fresh monitor.
	 */
	private void cancelConnectionTasks(HcConnection connection, int errorCode) {
		if (connection != null) {
			(monitors.get(connection)).cancelAllTasks(errorCode);
			(monitors.get(connection)).getConnection().removeListener(this);
			monitors.remove(connection);
		}
	}

	/**
	 * Upload and download tasks; addTask puts these in the entityTasks list.
	 */
	boolean isSearchFileTask(UserTask task) {
		return task instanceof UploadTask || task instanceof DownloadTask;
	}

	private void executeSearchFileTask(ConnectionMonitor connMonitor) {
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"--- TaskManager excuteSearchFileTask start ----");
		if (DEBUG)
			Log.d("UserTaskManager.java", "  size="
					+ connMonitor.getSearchFileTaskCount());

		MessengerTask firstTask = (MessengerTask) connMonitor
				.getFirstSearchFileTask();
		if (firstTask != null) {
			HcConnection connection = connMonitor.getConnection();
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connection isConnected()="
						+ connection.isConnected());
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connMonitor.bForceConnect="
						+ connMonitor.forceConnect);
			if (DEBUG)
				Log.d("UserTaskManager.java",
						"  firstTask.getStatus()=" + firstTask.getStatus());
			if (DEBUG)
				Log.d("UserTaskManager.java", "  firstTask.retry="
						+ firstTask.isLocal);
			if (connection.isConnected() && !connMonitor.forceConnect) {
				// Only a PENDING head is started, since an AsyncTask can be executed once; a finished
				// head that its callback kept for one more run goes, and the next one starts. This
				// method is re-entered after every add, remove, task completion and connect result.
				if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
					firstTask.setListener(new SearchFileTaskCallback(this,
							firstTask, connMonitor));
					firstTask.executeOnExecutor(connMonitor
							.getSearchFileExecutor());
				} else if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
					// Recursion steps past each finished head; e.g. [finished A, finished B,
					// pending C] removes A, then B, and starts C.
					connMonitor.removeTask(firstTask);
					executeSearchFileTask(connMonitor);
				}
			} else if (!connection.isConnecting2()) {
				// Requested only when isConnecting2 reports no attempt under way, so repeated
				// calls while waiting ask once; onConnectResult then resumes or fails the queues.
				connection.connect2(true);
			}
		}
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"--- TaskManager excuteSearchFileTask end ----");
	}

	boolean isThumbnailTask(UserTask task) {
		if (task instanceof ThumbnailTask) {
			return true;
		}
		return false;
	}

	/**
	 * Same gating as executeSearchFileTask, applied to the thumbnail list and its executor; a
	 * priority task placed at index 1 starts once the current head has been removed.
	 */
	private void executeThumbnailTask(ConnectionMonitor connMonitor) {
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"--- TaskManager excuteThumbnailTask start ----");
		if (DEBUG)
			Log.d("UserTaskManager.java", "  size="
					+ connMonitor.getThumbnailTaskCount());

		MessengerTask firstTask = (MessengerTask) connMonitor
				.getFirstThumbnailTask();
		if (firstTask != null) {
			HcConnection connection = connMonitor.getConnection();
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connection isConnected()="
						+ connection.isConnected());
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connMonitor.bForceConnect="
						+ connMonitor.forceConnect);
			if (DEBUG)
				Log.d("UserTaskManager.java",
						"  firstTask.getStatus()=" + firstTask.getStatus());
			if (DEBUG)
				Log.d("UserTaskManager.java", "  firstTask.retry="
						+ firstTask.isLocal);
			if (connection.isConnected() && !connMonitor.forceConnect) {
				if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
					firstTask.setListener(new ThumbnailTaskCallback(this,
							firstTask, connMonitor));
					firstTask.executeOnExecutor(connMonitor
							.getThumbnailExecutor());
				} else if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
					connMonitor.removeTask(firstTask);
					executeThumbnailTask(connMonitor);
				}

			} else if (!connection.isConnecting2()) {
				connection.connect2(true);
			}
		}
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"--- TaskManager excuteThumbnailTask end ----");
	}

	boolean isEntityTask(UserTask task) {
		if (task instanceof EntityTask) {
			return true;
		}
		return false;
	}

	/**
	 * Only a PENDING head is started here; a running or finished head stays until
	 * EntityTaskCallback, which always removes its task, clears it.
	 */
	private void executeEntityTask(ConnectionMonitor connMonitor) {
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"--- TaskManager excuteEntityTask start ----");
		if (DEBUG)
			Log.d("UserTaskManager.java", "  size="
					+ connMonitor.getEntityTaskCount());

		MessengerTask firstTask = (MessengerTask) connMonitor
				.getFirstEntityTask();
		if (firstTask != null) {
			HcConnection connection = connMonitor.getConnection();
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connection isConnected()="
						+ connection.isConnected());
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connMonitor.bForceConnect="
						+ connMonitor.forceConnect);
			if (DEBUG)
				Log.d("UserTaskManager.java",
						"  firstTask.getStatus()=" + firstTask.getStatus());
			if (connection.isConnected() && !connMonitor.forceConnect) {
				if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
					firstTask.setListener(new EntityTaskCallback(this,
							connMonitor, firstTask));
					firstTask.executeOnExecutor(connMonitor.getEntityExecutor());
				}
			} else if (!connection.isConnecting2()) {
				connection.connect2(true);
			}
		}
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"--- TaskManager excuteEntityTask end ----");
	}

	/**
	 * Only thumbnail tasks can be priority; addTask uses this to place them at index 1.
	 */
	boolean isPriorityTask(UserTask task) {
		if (task instanceof ThumbnailTask) {
			return ((ThumbnailTask) task).priority;
		}
		return false;
	}

	/**
	 * Same gating and finished-head handling as executeSearchFileTask for the general list; the
	 * GeneralTaskCallback is attached before execution so it is in place when the task completes.
	 */
	private void executeTask(ConnectionMonitor connMonitor) {
		if (DEBUG)
			Log.d("UserTaskManager.java", "--- TaskManager excuteTask start ----");
		if (DEBUG)
			Log.d("UserTaskManager.java", "  size="
					+ connMonitor.getGeneralTaskCount());
	
		MessengerTask firstTask = (MessengerTask) connMonitor.getFirstGeneralTask();
		if (firstTask != null) {
			HcConnection connection = connMonitor.getConnection();
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connection isConnected()="
						+ connection.isConnected());
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connMonitor.bForceConnect="
						+ connMonitor.forceConnect);
			if (DEBUG)
				Log.d("UserTaskManager.java",
						"  firstTask.getStatus()=" + firstTask.getStatus());
			if (DEBUG)
				Log.d("UserTaskManager.java", "  firstTask.retry="
						+ firstTask.isLocal);
			if (connection.isConnected() && !connMonitor.forceConnect) {
				if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
					firstTask.setListener(new GeneralTaskCallback(this,
							firstTask, connMonitor));
					firstTask.executeOnExecutor(connMonitor.getGeneralExecutor());
				} else if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
					connMonitor.removeTask(firstTask);
					executeTask(connMonitor);
				}
			} else if (!connection.isConnecting2()) {
				connection.connect2(true);
			}
		}
		if (DEBUG)
			Log.d("UserTaskManager.java", "--- TaskManager excuteTask end ----");
	}

	/**
	 * Returns 0 after cancelling the tasks of every per-connection monitor with code 6004 and
	 * forgetting all monitors; the default monitor's tasks are untouched.
	 */
	@Override
	public int getTaskCount() {
		if (monitors != null) {
			Iterator<ConnectionMonitor> itor = monitors.values().iterator();
			while (itor.hasNext()) {
				ConnectionMonitor monitor = itor.next();
				// cancel all tasks in all connections
				monitor.cancelAllTasks(6004);
			}
			monitors.clear();
		}

		return 0;
	}

	/**
	 * Submits the task and always returns 0. A cloud task must be a MessengerTask; an idle session
	 * is asked to connect before queuing, and the session's first task creates and registers its
	 * monitor, whose listener events then drive later starts.
	 */
	@Override
	public int getTaskCountFor(UserTask task) {
		if (task.isCloudTask()) {
			MessengerTask tunnelTask = (MessengerTask) task;
			if (tunnelTask.getSession().isIdle()) {
				tunnelTask.getSession().connect2(true);
			}
			ConnectionMonitor connMonitor = monitors.get(tunnelTask.getSession());
			if (connMonitor == null) {
				connMonitor = new ConnectionMonitor(this, tunnelTask.getSession());
				monitors.put(connMonitor.getConnection(), connMonitor);
				connMonitor.getConnection().addListener(this); // be informed
																// whether it is
																// connected.
				if (DEBUG)
					Log.d("UserTaskManager.java", "new Connection!Init ConnMointor.");
			}
			connMonitor.addTask(task);
			executeTunnelTasks(connMonitor);
		} else {
			defaultMonitor.addTask(task);
			executeGeneralTask(defaultMonitor);
		}
		return 0;
	}

	/**
	 * Visits the lists in the fixed order general, thumbnail, search-file, entity, skipping empty
	 * ones, and does nothing for a null monitor. Each visit starts at most one task, on that
	 * list's own executor.
	 */
	public void executeTunnelTasks(ConnectionMonitor connMonitor) {
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"--- TaskManager excuteTunnelTaskList start ----");
		if (DEBUG)
			Log.d("UserTaskManager.java", "  connMonitor =" + connMonitor);
		if (connMonitor != null) {
			if (DEBUG)
				Log.d("UserTaskManager.java", "  connMonitor getTaskListSize="
						+ connMonitor.getGeneralTaskCount());
			if (DEBUG)
				Log.d("UserTaskManager.java",
						"  connMonitor getThumbnailTaskListSize="
								+ connMonitor.getThumbnailTaskCount());
			if (DEBUG)
				Log.d("UserTaskManager.java",
						"  connMonitor getSearchFileTaskListSize="
								+ connMonitor.getSearchFileTaskCount());
			if (DEBUG)
				Log.d("UserTaskManager.java",
						"  connMonitor getEntityTaskListSize="
								+ connMonitor.getEntityTaskCount());
		}
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"--- TaskManager excuteTunnelTaskList end ----");
		if (connMonitor != null) {
			if (connMonitor.getGeneralTaskCount() > 0) {
				executeTask(connMonitor);
			}
			if (connMonitor.getThumbnailTaskCount() > 0) {
				executeThumbnailTask(connMonitor);
			}
			if (connMonitor.getSearchFileTaskCount() > 0) {
				executeSearchFileTask(connMonitor);
			}
			if (connMonitor.getEntityTaskCount() > 0) {
				executeEntityTask(connMonitor);
			}
		}
	}

	/**
	 * Connections without a monitor are ignored, which also keeps the precondition of
	 * cancelConnectionTasks.
	 */
	@Override
	public void onClosed(HcConnection connection) {
		ConnectionMonitor monitor = monitors.get(connection);
		if (monitor != null) {
			cancelConnectionTasks(connection, 6004);
		}

	}

	@Override
	public void onConnectResult(HcConnection connection, boolean bSuccess,
			HcOperationException error) {
		if (DEBUG)
			Log.d("UserTaskManager.java",
					"onConnectResult deviceid=" + connection.getDeviceId());
		if (DEBUG)
			Log.d("UserTaskManager.java", "onConnectResult bSuccess="
					+ bSuccess);
		// A failure fails every queued task with the error's code but keeps the monitor
		// registered; a success clears forceConnect and resumes all four lists.
		ConnectionMonitor monitor = monitors.get(connection);
		if (monitor != null) {
			if (!bSuccess) {
				monitor.cancelAllTasks(error.getErrorCode());
			} else {
				monitor.forceConnect = false;
				executeTunnelTasks(monitor);
			}
		}
	}

	/**
	 * A cloud task needs a monitor for its session, which exists from submission until the
	 * connection closes. Removal cancels the task if it is a running head, and the queues are then
	 * re-run so the next head can start.
	 */
	public int removeTask(UserTask userTask) {
		if (userTask.isCloudTask()) {
			MessengerTask tunnelTask = (MessengerTask) userTask;
			monitors.get(tunnelTask.getSession()).removeTask(userTask);
			executeTunnelTasks(monitors.get(tunnelTask.getSession()));
		} else {
			defaultMonitor.removeTask(userTask);
			executeGeneralTask(defaultMonitor);
		}
		return 0;
	}

	/**
	 * Starts the head of the passed monitor's general list on the default monitor's executor, and
	 * every caller shown passes defaultMonitor. No connection is consulted. The attached
	 * RetryTaskCallback removes the head when it is done and calls back here, chaining the list.
	 */
	public void executeGeneralTask(ConnectionMonitor connMonitor) {
		UserTask firstTask = connMonitor.getFirstGeneralTask();
		if (firstTask != null) {
			// A running head is left alone, so a call made while it runs only replaces its
			// listener with an equivalent one.
			if (firstTask.getStatus() != AsyncTask.Status.RUNNING) {
				firstTask.executeOnExecutor(defaultMonitor.getGeneralExecutor());
			}
			firstTask.setListener(new RetryTaskCallback(this, firstTask));
		}
	}
}
