/*
 * Base AsyncTask for cloud requests that keeps the client, the request MsgObj and the reply
 * Messenger. It turns results into messages posted to the client's handler. Subclasses compute in
 * the background and call sendCallbackMessage or sendErrorMessage. They also supply
 * getMessageType, which becomes the message's what field. When the task ends, the Integer result
 * reaches handlePostResult, or handleCancelled if cancelled, and either may notify the single
 * TaskCallback listener.
 */
package com.teltario.service.cloudstorage.task;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Time;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;

public abstract class UserTask extends AsyncTask {
    public TaskCallback listener;
    protected final CloudClient client;
    protected final MsgObj request;
    protected final Messenger replyTo;
    /**
     * Set to the current time when the task is constructed.
     */
    public Time startTime;

    public UserTask(CloudClient cloudclient, MsgObj msgobj, Messenger messenger) {
        client = cloudclient;
        request = msgobj;
        replyTo = messenger;
        startTime = new Time();
        startTime.setToNow();
    }

    public CloudClient getClient() {
        return client;
    }

    abstract int getMessageType();

    public MsgObj getMsgObj() {
        return request;
    }

    public Messenger getReplyTo() {
        return replyTo;
    }

    protected void handleCancelled(Integer integer) {
        Log.d("UserTasks.java", (new StringBuilder()).append(getClass().getName()).append("onCancelled() result=").append(integer).toString());
        if (listener != null) {
            listener.onTaskDone(true);
        }
        // This calls AsyncTask's no-argument onCancelled, not the override below, so the listener
        // is notified only once per cancellation.
        super.onCancelled();
    }

    protected void handlePostResult(Integer integer) {
        Log.d("UserTasks.java", (new StringBuilder()).append(getClass().getName()).append("onPostExecute() result=").append(integer).toString());
        // The result is unboxed below, so it must be a non-null Integer. Only 6005 is reported as
        // a failure; any other code, including other errors, is passed on as done with true.
        super.onPostExecute(integer);
        if (listener != null) {
            if (integer.intValue() == 6005) {
                listener.onTaskDone(false);
            } else {
                listener.onTaskDone(true);
            }
        }
    }

    public boolean isCloudTask() {
        // A task counts as a cloud task only when it is a MessengerTask.
        return this instanceof MessengerTask;
    }

    protected void onCancelled() {
        Log.d("UserTasks.java", (new StringBuilder()).append(getClass().getName()).append("onCancelled()").toString());
        if (listener != null) {
            listener.onTaskDone(true);
        }
        super.onCancelled();
    }

    protected void onCancelled(Object result) {
        // AsyncTask calls this variant with the background result when the task is cancelled, so
        // the no-argument override only runs when reached by another path.
        handleCancelled((Integer)result);
    }

    protected void onPostExecute(Object result) {
        handlePostResult((Integer)result);
    }

    public void reportError(int i) {
        sendErrorMessage(i);
    }

    protected void sendCallbackMessage(int i) {
        // With no request object the result is only logged and no message is sent.
        if (getMsgObj() == null) {
            Log.d("UserTasks.java", "in sendCallbackMessage,msgObj is null!");
        } else {
            getMsgObj().setResultCode(i);
            // Success always clears the error code, and the request itself is sent as the message
            // object with replyTo set, so the handler can answer the caller.
            getMsgObj().setErrorCode(0);
            Message message = Message.obtain(null, getMessageType(), getMsgObj());
            message.replyTo = getReplyTo();
            getClient().getHandler().sendMessage(message);
        }
    }

    protected void sendErrorMessage(int i) {
        if (getMsgObj() == null) {
            Log.d("UserTasks.java", "in sendErrorMessage,msgObj is null!");
        } else {
            // The result code is set to ERROR and i is stored as the error code, for example 6004
            // when the task was cancelled.
            getMsgObj().setResultCode(ResultCode.ERROR);
            getMsgObj().setErrorCode(i);
            Message message = Message.obtain(null, getMessageType(), getMsgObj());
            message.replyTo = getReplyTo();
            getClient().getHandler().sendMessage(message);
        }
    }

    public void setListener(TaskCallback taskcallback) {
        listener = taskcallback;
    }
}
