/*
 * Queues DataProviderTask objects and runs at most five at a time on a fixed thread pool, with
 * threadCounter counting the free slots. Starting a task means executing it, blocking until its
 * handler messenger exists, then sending it a Message whose what is the task id and whose data is
 * the task's arguments. A TaskResultHandler attached to each task gives the slot back and removes
 * the task when it finishes. The class also keeps a static tag-to-messenger registry and binds the
 * token service through TokenServiceConnection, which updates the connecting and connected flags.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataProviderManager {
    /**
     * Static map shared by all instances; the three static synchronized methods guard it with the
     * class lock.
     */
    public static HashMap<String, List<Messenger>> tagMessengers = new HashMap<>();
    String logTag = "DataProviderManager";
    boolean connecting = false;
    boolean connected = false;
    protected Messenger serviceMessenger;
    protected ContentResolver contentResolver = null;
    protected Context context = null;
    /**
     * The pool size matches the initial threadCounter of 5, so each decrement in runPendingTasks
     * corresponds to one pool thread in use.
     */
    protected ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * tasks and taskIds are kept parallel, so the same index refers to the same task. Both insert
     * at index 0, which puts the newest task first.
     */
    protected List<DataProviderTask> tasks = new CopyOnWriteArrayList<>();
    protected List<Integer> taskIds = new CopyOnWriteArrayList<>();
    protected int threadCounter = 5;
    protected int idleMarker = -1;
    private ServiceConnection serviceConnection;

    public DataProviderManager(Messenger messenger,
                               ContentResolver contentResolver,
                               Context context) {
        this.serviceConnection = new TokenServiceConnection(this);
        this.serviceMessenger = messenger;
        this.contentResolver = contentResolver;
        this.context = context;
    }

    /**
     * Returns an explicit intent only when exactly one service matches. Zero matches, several
     * matches or a null result all return null.
     */
    public static Intent resolveServiceIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Returns the stored list itself, not a copy, or null when the tag is unknown.
     */
    public static synchronized List<Messenger> getMessengers(String tag) {
        if (tagMessengers.containsKey(tag)) {
            return tagMessengers.get(tag);
        }
        return null;
    }

    /**
     * Returns true when the tag already existed and the messenger was appended, and false when a
     * new list was created. The same messenger can be added more than once.
     */
    public static synchronized boolean addMessenger(String tag, Messenger messenger) {
        List<Messenger> messengers;
        if (tagMessengers.containsKey(tag)) {
            messengers = tagMessengers.get(tag);
            messengers.add(messenger);
            tagMessengers.put(tag, messengers);
            Log.d("cccc", tag + "messengers length:" + tagMessengers.get(tag).size());
            return true;
        }

        messengers = new ArrayList<>();
        messengers.add(messenger);
        tagMessengers.put(tag, messengers);
        return false;
    }

    public static synchronized void removeTag(String tag) {
        tagMessengers.remove(tag);
        Log.d("cccc", "remove tag: mCmdTagHashMap size:" + tagMessengers.size());
    }

    /**
     * Scans newest-first, so the most recently enqueued pending task is the one started next.
     */
    public DataProviderTask nextPendingTask() {
        if (tasks != null) {
            for (DataProviderTask t : tasks) {
                if (t.getStatus() == AsyncTask.Status.PENDING) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Create a DataProviderTask and add it to the queue.
     */
    public DataProviderTask createTask(Messenger clientMessenger, int taskId,
                                    Bundle arguments) {
        DataProviderTask t = new DataProviderTask(
                clientMessenger,
                serviceMessenger,
                contentResolver,
                context,
                taskId,
                arguments);
        enqueueTask(t);
        return t;
    }

    public void enqueueTask(DataProviderTask task) {
        // Only the first 10006 entry is removed, and a slot is handed back only if that task was
        // running.
        if(taskIds.indexOf(Integer.valueOf(10006)) != -1) {
            // The search starts at index 0, so this finds the most recently queued 10006 task.
            int deprecatedIndex = taskIds.indexOf(10006);
            DataProviderTask deprecatedTask = tasks.get(deprecatedIndex);
            boolean tookSlot = deprecatedTask.getStatus() == AsyncTask.Status.RUNNING;
            removeTask(deprecatedTask);

            if (tookSlot) {
                threadCounter++;
            }
        }

        // Both lists are inserted at index 0 together to keep their indices aligned before pending
        // tasks are started.
        taskIds.add(0, task.getTaskId());
        tasks.add(0, task);

        runPendingTasks();
    }

    /**
     * Starts pending tasks until no slot is free or none is pending. For example, with 5 free
     * slots and 7 pending tasks, five start, the counter reaches 0 and the method returns; the
     * other two wait until a finished task increments the counter and calls this method again.
     */
    protected void runPendingTasks() {
        if (tasks.size() > 0) {
            DataProviderTask task = null;
            Messenger messenger = null;
            Message message = null;
            do {
                if (threadCounter <= 0) {
                    return;
                }

                // Start the task
                task = nextPendingTask();
                if (task != null) {
                    // The callback is set before execution, so onPostExecute always finds a
                    // handler to free the slot.
                    task.setCallback(new TaskResultHandler(this, task));
                    threadCounter--;
                    if (task.getStatus() != AsyncTask.Status.RUNNING) {
                        task.executeOnExecutor(executor);
                    }

                    messenger = null;
                    try {
                        // Blocks this thread until doInBackground has run on the executor. If
                        // interrupted, messenger stays null and the request is only logged, not
                        // sent.
                        messenger = task.awaitMessenger();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // If an internalMessenger for the task can get, send the actual request to the task.
                    if (messenger != null) {
                        message = Message.obtain(null, task.getTaskId(), null);
                        message.setData(task.getArguments());
                        try {
                            messenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.w("Kim", "DataProvider: can't get the Messenger");
                    }
                }
            } while (task != null);
        }
    }

    /**
     * The id at the task's index is removed before the task itself, so both lists stay aligned. A
     * running task is cancelled with interruption. This method does not give back a slot; callers
     * adjust threadCounter themselves.
     */
    public void removeTask(DataProviderTask task) {
        int idx = tasks.indexOf(task);
        List<Integer> dataproviderTaskIDs = taskIds;

        if (idx != -1 && dataproviderTaskIDs.size() > idx) {
            dataproviderTaskIDs.remove(idx);
        }
        Log.d("removeDataProviderTaskList", "DataproviderTaskIDs  size = " + dataproviderTaskIDs.size());
        if (tasks.remove(task) &&
                task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        runPendingTasks();
    }

    /**
     * The connecting flag stops repeated bind requests until onServiceConnected or
     * unbindTokenService resets it. The intent targets TokenHelperService in this app's own
     * package.
     */
    public void bindTokenService() {

        if (connecting) {
            return;
        }

        connecting = true;
        Intent service = new Intent();
        service.setClassName(context.getPackageName(),
                "com.teltario.service.AccountAuthenticator.helper.TokenHelperService");
        Intent eintent = resolveServiceIntent(context, service);
        Boolean bindService = context.bindService(eintent, serviceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        Log.d(logTag, "bindService:" + bindService);
    }

    public void unbindTokenService() {
        if (serviceConnection != null) {
            Log.d(logTag, "onDestroy:unbindService...");
            boolean bound = connected || connecting;
            // Resetting connecting allows a later bindTokenService call to bind again.
            connecting = false;
            // Unbinds once a bind was requested or onServiceConnected has set connected. Unbinding
            // a connection that was never bound throws IllegalArgumentException.
            if(bound){
                context.unbindService(serviceConnection);
                connected = false;
            }
        } else {
            Log.d(logTag, "onDestroymConnection is null...");
        }
    }
}
