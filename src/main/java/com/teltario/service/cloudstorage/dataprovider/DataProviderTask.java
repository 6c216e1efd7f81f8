/*
 * Runs on the shared executor only to set up a HandlerThread and a DataProviderHandler, publish
 * the handler's messenger and release a latch. The manager waits on that latch in awaitMessenger,
 * then sends the request to the handler. When the background step completes, onPostExecute turns
 * its result into a code and reports it through the ResultCallback the manager attached.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Messenger;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DataProviderTask extends AsyncTask<Object, Integer, Object>{
    private Context context;
    private ContentResolver contentResolver;
    private Messenger clientMessenger;
    private Messenger serviceMessenger;
    private Messenger handlerMessenger;
    /**
     * Has a count of 1 and is counted down once, only after handlerMessenger has been assigned.
     */
    private CountDownLatch readyLatch = new CountDownLatch(1);
    private Bundle arguments;
    private int taskId;
    private HandlerThread workerThread;
    private DataProviderHandler handler;
    public ResultCallback callback;

    public DataProviderTask(
                            Messenger client,
                            Messenger service,
                            ContentResolver contentResolver,
                            Context context,
                            int taskId,
                            Bundle arguments) {
        this.clientMessenger = client;
        this.serviceMessenger = service;
        this.contentResolver = contentResolver;
        this.context = context;
        this.arguments = arguments;
        this.taskId = taskId;
    }

    /**
     * Blocks the calling thread until the handler messenger has been created.
     */
    public Messenger awaitMessenger() throws InterruptedException {
        // Once the latch is released, await returns immediately, so the loop ends as soon as the
        // messenger is visible.
        while ((handlerMessenger == null)) {
            readyLatch.await();
        }
        return handlerMessenger;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }


    public int getTaskId() {
        return taskId;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public HandlerThread getWorkerThread() {
        return workerThread;
    }

    @Override
    protected Object doInBackground(Object... params) {
        Log.d("DataProviderTask", "new task name:" + Thread.currentThread().getName() +
                "; id :" + Thread.currentThread().getId());
        workerThread = new HandlerThread("DataProviderTask");
        workerThread.start();
        handler = new DataProviderHandler(
                serviceMessenger,
                contentResolver,
                context,
                this);
        handlerMessenger = new Messenger(handler);
        // The handler receives the client messenger for replies as well as its own messenger.
        handler.setMessengers(clientMessenger, handlerMessenger);
        // Counted down last, so any waiter released by the latch sees a non-null handlerMessenger.
        readyLatch.countDown();
        return null;
    }

    public void performCleanup() {
        if (callback != null) {
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // Maps the result to a code: UserRecoverableAuthIOException gives -1, Boolean true gives
        // 1, and false, null or any other object gives 0. doInBackground here returns null, so a
        // completed run reports 0.
        if (callback != null) {
            if (o != null && o instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
                callback.onTaskFinished(-1);
            } else if (o != null && o instanceof Boolean) {
                if ((Boolean) o) {
                    callback.onTaskFinished(1);
                } else {
                    callback.onTaskFinished(0);
                }
            } else {
                callback.onTaskFinished(0);
            }
        }
    }
}
