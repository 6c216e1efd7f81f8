/*
 * Queues user tasks, which are AsyncTask subclasses, and runs them one at a time per queue. Tasks
 * that use a tunnel connection go into a UserTaskList kept for their HcConnection. That list has
 * four queues: general, thumbnail, search and upload/download. Each queue has its own
 * single-thread executor, so up to four tasks per connection can run at once. Other tasks go into
 * one shared common list. A queue's head starts only while its connection is connected and the
 * list's bForceConnect flag is clear; otherwise a connect is requested. Each head's completion
 * listener removes it and rescans through excuteTunnelTaskList, and connection callbacks either
 * resume the lists or fail them.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileThumnail;
import com.teltario.service.cloudstorage.homecloud.usertask.SearchFile;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserConnectionTask;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as a callback on each connection the first time that connection is seen in
 * addTask. It unregisters in exit and closeTaskByConnection, and until then onConnectResult and
 * onConnectClose reach it.
 */
public class UserTaskManager implements HcConnection.IConnectionCallback, ITaskMananger {
    private static final boolean DBG = HcConstants.DBG;
    public UserContext            userContext;

    public UserTaskManager(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Holds every task whose isTunnelConnectionTask is false. Its connection is null, exit leaves
     * it untouched, and excuteCommonTask reads only the head of its general queue.
     */
    public UserTaskList commonTaskList = new UserTaskList(null);
    /**
     * One task list per connection, keyed by the HcConnection object itself. An entry is created
     * lazily in addTask, dropped in closeTaskByConnection and emptied in exit, so a connection
     * seen again after a close gets a fresh list.
     */
    private HashMap<HcConnection, UserTaskList> connList = new HashMap<HcConnection, UserTaskList>();

    /**
     * Upload and Download go to the entity queue, which has its own executor, so a long transfer
     * does not hold back the other three queues of the same connection.
     */
    private boolean isEntityTask(UserTasks userTask) {
        return userTask instanceof Upload || userTask instanceof Download;
    }

    private boolean isThumbnailTask(UserTasks userTask) {
        return userTask instanceof GetFileThumnail;
    }

    private boolean isSearchFileTask(UserTasks userTask) {
        return userTask instanceof SearchFile;
    }

    /**
     * True only for a GetFileThumnail whose isInsert field is set; any other task type gives
     * false.
     */
    private boolean isInsertThumbnailTaskList(UserTasks userTask) {
        boolean isInserThumbnailTaskList = false;
        if (userTask instanceof GetFileThumnail) {
            GetFileThumnail getFileTask = (GetFileThumnail) userTask;
            isInserThumbnailTaskList = getFileTask.isInsert;
        }
        return isInserThumbnailTaskList;
    }

    @Override
    public int addTask(UserTasks userTask) {
        if (userTask.isTunnelConnectionTask()) {
            UserConnectionTask userConnectionTask = (UserConnectionTask) userTask;
            // A connection that has not started yet is asked to connect here. The task stays
            // queued until onConnectResult reports success and rescans the list.
            if (userConnectionTask.getHcConnection().isPending()) {
                userConnectionTask.getHcConnection().connect(true);
            }
            UserTaskList connMonitor = connList.get(userConnectionTask
                    .getHcConnection());
            // The first task for a connection creates its list and registers this manager as its
            // callback. Since a list is created only when the map has no entry, registration
            // happens once per entry.
            if (connMonitor == null) {
                connMonitor = new UserTaskList(
                        userConnectionTask.getHcConnection());
                connList.put(connMonitor.getHcConnection(), connMonitor);
                connMonitor.getHcConnection().addCallback(this);
                if (DBG)
                    Log.d("UserTaskManager.java", "new Connection!Init ConnMointor.");
            }
            // The rescan starts only PENDING heads, so a task added behind a running head just
            // waits in its queue.
            connMonitor.addTask(userTask);
            excuteTunnelTaskList(connMonitor);
        } else {
            commonTaskList.addTask(userTask);
            excuteCommonTask(commonTaskList);
        }
        return 0;
    }

    /**
     * Precondition for tunnel tasks: the task's connection must still have an entry in connList,
     * because the looked-up list is used without a null check. A removed head that is running is
     * cancelled, and the rescan then starts the next head. The method always returns 0.
     */
    public int removeTask(UserTasks userTask) {
        if (userTask.isTunnelConnectionTask()) {
            UserConnectionTask userConnectionTask = (UserConnectionTask) userTask;
            UserTaskList connMonitor = connList.get(userConnectionTask
                    .getHcConnection());
            connMonitor.removeTask(userTask);
            excuteTunnelTaskList(connList.get(userConnectionTask
                    .getHcConnection()));
        } else {
            commonTaskList.removeTask(userTask);
            excuteCommonTask(commonTaskList);
        }
        return 0;
    }

    @Override
    public int exit() {
        if (connList != null) {
            for (UserTaskList monitor : connList.values()) {
                monitor.clearAllTask(6004);
                monitor.getHcConnection().removeCallback(this);
                // shutdown lets tasks already handed to an executor run on, but any later
                // executeOnExecutor on that executor is rejected.
                monitor.shutdownExecutors();
            }
            connList.clear();
        }
        return 0;
    }

    /**
     * Central rescan, called after an add or remove, after each tunnel task completes and after a
     * successful connect. A null list is tolerated and does nothing. The four queues are checked
     * independently, so heads of different queues can run at the same time on their separate
     * executors.
     */
    public void excuteTunnelTaskList(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteTunnelTaskList start ----");
            Log.d("UserTaskManager.java", "  connMonitor =" + connMonitor);
            if (connMonitor != null) {
            	Log.d("UserTaskManager.java", "  connMonitor getTaskListSize="
                        + connMonitor.getTaskListSize());
	            Log.d("UserTaskManager.java", "  connMonitor getThumbnailTaskListSize="
	                    + connMonitor.getThumbnailTaskListSize());
	            
	            Log.d("UserTaskManager.java", "  connMonitor getSearchFileTaskListSize="
                        + connMonitor.getSearchFileTaskListSize());
	            Log.d("UserTaskManager.java", "  connMonitor getEntityTaskListSize="
	                    + connMonitor.getEntityTaskListSize());
            }
            Log.d("UserTaskManager.java", "--- TaskManager excuteTunnelTaskList end ----");
        }
        if (connMonitor != null) {
            if (connMonitor.getTaskListSize() > 0) {
                excuteTask(connMonitor);
            }
            if (connMonitor.getThumbnailTaskListSize() > 0) {
                excuteThumbnailTask(connMonitor);
            }
            if (connMonitor.getSearchFileTaskListSize() > 0) {
            	excuteSearchFileTask(connMonitor);
            }
            if (connMonitor.getEntityTaskListSize() > 0) {
                excuteEntityTask(connMonitor);
            }
        }
    }

    /**
     * Starts or advances the head of the search queue. A RUNNING head is left alone, since its
     * listener rescans when it ends. When the connection is down or a reconnect is forced, a
     * connect is requested unless one is already in progress.
     */
    private void excuteSearchFileTask(final UserTaskList connMonitor) {
    	if (DBG) {
    		Log.d("UserTaskManager.java", "--- TaskManager excuteSearchFileTask start ----");
    		Log.d("UserTaskManager.java", "  size="
                    + connMonitor.getSearchFileTaskListSize());
    	}
    	final UserConnectionTask firstTask = (UserConnectionTask) connMonitor
                .getFirstSearchFileTask();
    	if (firstTask != null) {
    		HcConnection curConnection = connMonitor.getHcConnection();
            if (DBG)
                Log.d("UserTaskManager.java", "  connection isConnected()=" + curConnection.isConnected());
            if (DBG)
                Log.d("UserTaskManager.java", "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            if (DBG)
                Log.d("UserTaskManager.java", "  firstTask.getStatus()=" + firstTask.getStatus());
            if (DBG)
                Log.d("UserTaskManager.java", "  firstTask.retry=" + firstTask.retry);
            if (curConnection.isConnected() && !connMonitor.bForceConnect) {
                // Only a PENDING head is started, since an AsyncTask can be executed once; a
                // finished head that its callback kept goes, and the next one starts.
                if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
                    // The listener is attached before executeOnExecutor, so the completion of the
                    // task cannot happen before the listener exists.
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean bSuccess) {
                            // A failed task whose retry flag is set stays at the head, with the
                            // flag cleared, until the next rescan drops it. Any other result
                            // removes it.
                            if (!bSuccess && firstTask.retry) {
                                firstTask.retry = false;
                            } else {
                                connMonitor.removeTask(firstTask);
                            }
                            // One failure sets the flag for the whole list, which blocks all four
                            // queues of this connection. Each rescan then takes the connect branch
                            // until onConnectResult succeeds and clears the flag.
                            connMonitor.bForceConnect = !bSuccess;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor
                            .getSearchFileExecutor());
                } else if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
                    connMonitor.removeTask(firstTask);
                    // Recursion drops each consecutive FINISHED head until it reaches a PENDING or
                    // RUNNING head or the queue is empty.
                    excuteSearchFileTask(connMonitor);
                }
            } else if (!curConnection.isConnecting()) {
                curConnection.connect(true);
            }
    	}
    	if (DBG)
    		Log.d("UserTaskManager.java", "--- TaskManager excuteSearchFileTask end ----");
    }
    
    /**
     * Same head-only scheme as the search queue, run on the thumbnail executor. Ordering comes
     * from UserTaskList.addTask, where an insert-flagged request is placed right behind the head.
     */
    private void excuteThumbnailTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteThumbnailTask start ----");
            Log.d("UserTaskManager.java", "  size="
                    + connMonitor.getThumbnailTaskListSize());
        }
        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor
                .getFirstThumbnailTask();
        if (firstTask != null) {
            HcConnection curConnection = connMonitor.getHcConnection();
            if (DBG)
                Log.d("UserTaskManager.java", "  connection isConnected()="
                        + curConnection.isConnected());
            if (DBG)
                Log.d("UserTaskManager.java", "  connMonitor.bForceConnect="
                        + connMonitor.bForceConnect);
            if (DBG)
                Log.d("UserTaskManager.java", "  firstTask.getStatus()="
                        + firstTask.getStatus());
            if (DBG)
                Log.d("UserTaskManager.java", "  firstTask.retry="
                        + firstTask.retry);
            // Example of a retry: head T has retry set and fails. T stays at the head with retry
            // now false, and bForceConnect becomes true, so the rescan requests a connect. On
            // success the flag is cleared, T is found FINISHED and is removed, and the next
            // thumbnail starts.
            if (curConnection.isConnected() && !connMonitor.bForceConnect) {
                if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean bSuccess) {
                            if (!bSuccess && firstTask.retry) {
                                firstTask.retry = false;
                            } else {
                                connMonitor.removeTask(firstTask);
                            }
                            connMonitor.bForceConnect = !bSuccess;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor
                            .getThumbnailExecutor());
                } else if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
                    connMonitor.removeTask(firstTask);
                    excuteThumbnailTask(connMonitor);
                }
            } else if (!curConnection.isConnecting()) {
                curConnection.connect(true);
            }
        }
        if (DBG)
            Log.d("UserTaskManager.java", "--- TaskManager excuteThumbnailTask end ----");
    }

    /**
     * Uploads and downloads have no retry. The listener removes the head on any result, so a
     * failed transfer is dropped but still forces a reconnect before the next one starts. Only a
     * PENDING head is acted on here.
     */
    private void excuteEntityTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteEntityTask start ----");
            Log.d("UserTaskManager.java", "  size="
                    + connMonitor.getEntityTaskListSize());
        }
        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor
                .getFirstEntityTask();
        if (firstTask != null) {
            HcConnection curConnection = connMonitor.getHcConnection();
            if (DBG)
                Log.d("UserTaskManager.java", "  connection isConnected()="
                        + curConnection.isConnected());
            if (DBG)
                Log.d("UserTaskManager.java", "  connMonitor.bForceConnect="
                        + connMonitor.bForceConnect);
            if (DBG)
                Log.d("UserTaskManager.java", "  firstTask.getStatus()="
                        + firstTask.getStatus());

            if (curConnection.isConnected() && !connMonitor.bForceConnect) {
                if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean bSuccess) {
                            connMonitor.removeTask(firstTask);
                            connMonitor.bForceConnect = !bSuccess;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor.getEntityExecutor());
                }
            } else if (!curConnection.isConnecting()) {
                curConnection.connect(true);
            }
        }
        if (DBG)
            Log.d("UserTaskManager.java", "--- TaskManager excuteEntityTask end ----");
    }

    /**
     * Head-only runner for the general queue, on the list's main executor. It uses the same retry
     * and forced-reconnect rules as the thumbnail and search queues.
     */
    @SuppressWarnings("unchecked")
    private void excuteTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteTask start ----");
            Log.d("UserTaskManager.java", "  size=" + connMonitor.getTaskListSize());
        }
        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor
                .getFirstTask();
        if (firstTask != null) {
            HcConnection curConnection = connMonitor.getHcConnection();
            if (DBG)
                Log.d("UserTaskManager.java", "  connection isConnected()="
                        + curConnection.isConnected());
            if (DBG)
                Log.d("UserTaskManager.java", "  connMonitor.bForceConnect="
                        + connMonitor.bForceConnect);
            if (DBG)
                Log.d("UserTaskManager.java", "  firstTask.getStatus()="
                        + firstTask.getStatus());
            if (DBG)
                Log.d("UserTaskManager.java", "  firstTask.retry="
                        + firstTask.retry);
            // Example: the connection is connected but the previous task failed, so bForceConnect
            // is true. The check fails, and connect(true) is called unless isConnecting() reports
            // a connect already underway.
            if (curConnection.isConnected() && !connMonitor.bForceConnect) {
                if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean bSuccess) {
                            if (!bSuccess && firstTask.retry) {
                                firstTask.retry = false;
                            } else {
                                connMonitor.removeTask(firstTask);
                            }
                            connMonitor.bForceConnect = !bSuccess;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor.getExecutor());
                } else if (firstTask.getStatus() == AsyncTask.Status.FINISHED) {
                    connMonitor.removeTask(firstTask);
                    excuteTask(connMonitor);
                }
            } else if (!curConnection.isConnecting()) {
                curConnection.connect(true);
            }
        }
        if (DBG)
            Log.d("UserTaskManager.java", "--- TaskManager excuteTask end ----");
    }

    @SuppressWarnings("unchecked")
    public void excuteCommonTask(final UserTaskList commTaskList) {
        final UserTasks firstTask = commTaskList.getFirstTask();
        if (firstTask != null) {
            if (firstTask.getStatus() == AsyncTask.Status.RUNNING) {
                // do nothing.
            } else {
                firstTask.executeOnExecutor(commonTaskList.getExecutor());
            }
            firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                @Override
                public void onTaskFinsh(boolean bSuccess) {
                    commonTaskList.removeTask(firstTask);
                    commonTaskList.bForceConnect = !bSuccess;
                    excuteCommonTask(commonTaskList);
                }
            });
        }
    }

    /**
     * Precondition: conn must have an entry in connList; onConnectClose checks this before
     * calling. Running tasks are cancelled, pending ones get onError(errCode), and then the entry
     * is dropped.
     */
    private void closeTaskByConnection(HcConnection conn, int errCode) {
        if (conn != null) {
            connList.get(conn).clearAllTask(errCode);
            connList.get(conn).getHcConnection().removeCallback(this);
            connList.get(conn).shutdownExecutors();
            connList.remove(conn);
        }
    }

    @Override
    public void onConnectResult(HcConnection connection, boolean bSuccess,
            HcOperationException exception) {
        if (DBG)
            Log.d("UserTaskManager.java", "onConnectResult deviceid=" + connection.getRemoteDeviceId());
        if (DBG)
            Log.d("UserTaskManager.java", "onConnectResult bSuccess=" + bSuccess);
        // Events for connections with no list, such as one already closed, are ignored.
        UserTaskList curconnMonitor = connList.get(connection);
        if (curconnMonitor != null) {
            if (bSuccess) {
                // Clearing the force flag lets the rescan start PENDING heads and drop any
                // FINISHED heads that were kept for retry.
                curconnMonitor.bForceConnect = false;
                excuteTunnelTaskList(curconnMonitor);
            } else {
                // On failure every queued task is cancelled or failed with the exception's code,
                // so exception must not be null here. The list and its callback stay registered,
                // so a later addTask for this connection reuses them.
                curconnMonitor.clearAllTask(exception.getErrCode());
            }
        }
    }

    @Override
    public void onConnectClose(HcConnection connection) {
        // Unlike a failed connect, a close removes the list entirely, and a later addTask for the
        // same connection builds a new list and registers again.
        UserTaskList curconnMonitor = connList.get(connection);
        if (curconnMonitor != null) {
            closeTaskByConnection(connection, 6004);
        }
    }

    /**
     * Four FIFO queues for one connection, or for none in the common list. The manager starts only
     * the head of each queue. All four executors are single-threaded and created with each
     * instance, and bForceConnect is shared by all four queues.
     */
    private class UserTaskList {
        HcConnection            hcConnection;
        List<UserTasks>         taskList                 = new ArrayList<UserTasks>();
        List<UserTasks>                    thumbnailTaskList        = new ArrayList<UserTasks>();
        List<UserTasks>        searchFileTaskList        = new ArrayList<UserTasks>();
        List<UserTasks>			entityTaskList = new ArrayList<UserTasks>();
        ExecutorService           executor                 = Executors
                                                                   .newSingleThreadExecutor();
        ExecutorService           thumbnailExecutor        = Executors
                                                                   .newSingleThreadExecutor();
        ExecutorService           searchFileExecutor        = Executors
                .newSingleThreadExecutor();
        ExecutorService           entityExecutor = Executors.newSingleThreadExecutor();
        /**
         * Set after any task failure and cleared only by a successful connect result. While it is
         * set, no new head starts on this list.
         */
        boolean                 bForceConnect            = false;                                           
                                                    
        UserTaskList(HcConnection hcConnection) {
            this.hcConnection = hcConnection;
        }

        public HcConnection getHcConnection() {
            return hcConnection;
        }

        public ExecutorService getExecutor() {
            return executor;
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

        private void shutdownExecutors() {
            executor.shutdown();
            thumbnailExecutor.shutdown();
            searchFileExecutor.shutdown();
            entityExecutor.shutdown();
        }

        public UserTasks getFirstTask() {
            if (taskList != null && taskList.size() > 0) {
                return taskList.get(0);
            }
            return null;
        }
        
        public UserTasks getFirstThumbnailTask() {
            if (thumbnailTaskList != null && thumbnailTaskList.size() > 0) {
                return thumbnailTaskList.get(0);
            }
            return null;
        }
        
        public UserTasks getFirstSearchFileTask() {
            if (searchFileTaskList != null && searchFileTaskList.size() > 0) {
                return searchFileTaskList.get(0);
            }
            return null;
        }
        
        public UserTasks getFirstEntityTask() {
            if (entityTaskList != null && entityTaskList.size() > 0) {
                return entityTaskList.get(0);
            }
            return null;
        }

        /**
         * Only a head can be running, because the manager starts heads alone. So the running check
         * is limited to the four heads, and cancel(true) may interrupt the worker thread. The task
         * is then removed from all four queues; a queue that does not hold it is left unchanged.
         */
        public void removeTask(UserTasks userTask) {
            if (getFirstTask() == userTask 
            		|| getFirstEntityTask() == userTask
            		|| getFirstThumbnailTask() == userTask
            		|| getFirstSearchFileTask() == userTask) {
                if (userTask.getStatus() == AsyncTask.Status.RUNNING) {
                    userTask.cancel(true);
                }
            }
            taskList.remove(userTask);
            thumbnailTaskList.remove(userTask);
            searchFileTaskList.remove(userTask);
            entityTaskList.remove(userTask);
        }

        /**
         * A null task is ignored. The queue is chosen by the task's type: upload or download,
         * thumbnail, search, or general.
         */
        public void addTask(UserTasks userTask) {
            if (DBG)
                Log.d("UserTaskManager.java", "before addTask clearAllTask size=" + taskList.size() +", this.entityTaskList.size:" +
                        entityTaskList.size());
            if (userTask != null) {
                if (isEntityTask(userTask)) {
                    entityTaskList.add(userTask);
                } else if (isThumbnailTask(userTask)) {
                    if (DBG)
                        Log.d("UserTaskManager.java", "before this.thumbnailTaskList.size():"
                                + thumbnailTaskList.size());
                    // Index 1 places an insert-flagged thumbnail right behind the head, which may
                    // already be running. Example: [A running, B, C] plus insert-flagged D gives
                    // [A, D, B, C]. An empty queue takes it at index 0, because add(1, …) would be
                    // out of range.
                    if (thumbnailTaskList.size() == 0) {
                        thumbnailTaskList.add(userTask);
                    } else if (isInsertThumbnailTaskList(userTask)) {
                        thumbnailTaskList.add(1, userTask);
                    } else {
                        thumbnailTaskList.add(userTask);
                    }
                    if (DBG)
                        Log.d("UserTaskManager.java", "after this.thumbnailTaskList.size():"
                                + thumbnailTaskList.size());
                } else if (isSearchFileTask(userTask)) {
                	if(DBG)
                		Log.d("UserTaskManager.java", "before this.searchFileTaskList.size():"
                                + searchFileTaskList.size());
                	searchFileTaskList.add(userTask);
                	if(DBG)
                		Log.d("UserTaskManager.java", "after this.searchFileTaskList.size():"
                                + searchFileTaskList.size());
                } else {
                    taskList.add(userTask);
                }
            }
            if (DBG)
                Log.d("UserTaskManager.java", "after addTask clearAllTask size=" + taskList.size() +", this.entityTaskList.size:" +
                		entityTaskList.size());
        }

        public int getTaskListSize() {
            return taskList.size();
        }

        public int getEntityTaskListSize() {
            return entityTaskList.size();
        }
        
        public int getThumbnailTaskListSize() {
            return thumbnailTaskList.size();
        }
        
        public int getSearchFileTaskListSize() {
            return searchFileTaskList.size();
        }
        
        /**
         * Empties all four queues. A RUNNING task is cancelled and gets no onError call, a
         * FINISHED task is dropped silently, and any other task gets onError(errCode). Example:
         * general [A running, B pending] and entity [C finished] leave A cancelled, B with onError
         * and C dropped.
         */
        public void clearAllTask(int errCode) {
            if (DBG)
                Log.d("UserTaskManager.java", "before UserTaskList clearAllTask size="
                        + taskList.size()
                        +", this.entityTaskList.size:" + this.entityTaskList.size()
                        + ",errorCode:" + errCode);
            List<UserTasks> notFinishedTaskList = new ArrayList<UserTasks>();
            for (UserTasks task : taskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    notFinishedTaskList.add(task);
                }
            }
            for (UserTasks task : thumbnailTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    notFinishedTaskList.add(task);
                }
            }
            for (UserTasks task : searchFileTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    notFinishedTaskList.add(task);
                }
            }
            for (UserTasks task : entityTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    notFinishedTaskList.add(task);
                }
            }
            taskList.clear();
            thumbnailTaskList.clear();
            searchFileTaskList.clear();
            entityTaskList.clear();
            if (DBG)
                Log.d("UserTaskManager.java", "in UserTaskList clearAllTask size="
                        + taskList.size() +", this.entityTaskList.size:" +
                        entityTaskList.size() + ",errorCode:" +errCode);
            // onError runs only after all four queues are cleared, and it iterates a separate
            // list, so any change it makes to the queues does not disturb this loop.
            for (UserTasks task : notFinishedTaskList) {
                task.onError(errCode);
            }
            notFinishedTaskList.clear();
            if (DBG)
                Log.d("UserTaskManager.java", " after UserTaskList clearAllTask size="
                        + taskList.size() +", this.entityTaskList.size:" +
                        entityTaskList.size() + ",errorCode:" +errCode);
        }
    }

}
