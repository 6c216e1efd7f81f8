/*
 * Gets thumbnails for one or several files. It submits one ThumbnailSubTask per file to a shared
 * pool of five threads, then blocks until they have reported. Sub tasks report through
 * sendResultCheckCancel or sendCallbackMessage; both hold this task's lock, increment
 * finishedCount and notify finishLock, which wakes the wait loop in runInBackground. errorCode is
 * shared with the sub tasks: once it holds 206 or 6005, the remaining sub tasks stop and the wait
 * ends. cancelSent and ioErrorSent make cancellation and the I/O error each send at most one
 * message per run, no matter how many sub tasks run into them.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.net.api.ApiConfig;

public class ThumbnailTask extends MessengerTask {

    static final boolean DEBUG = HcConstants.enabled;

    /**
     * Static, so every ThumbnailTask instance shares it, and at most five sub tasks run at once
     * across all of them.
     */
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(5);
    /**
     * 0 means no error so far; sub tasks store the first I/O error here with compareAndSet(0,
     * code).
     */
    AtomicInteger errorCode = new AtomicInteger(0);
    private AtomicInteger finishedCount = new AtomicInteger(0);
    /**
     * true means the message has not been sent yet; compareAndSet(true, false) lets exactly one
     * caller send it.
     */
    private AtomicBoolean cancelSent = new AtomicBoolean(true);
    private AtomicBoolean ioErrorSent = new AtomicBoolean(true);
    /**
     * Used only for the wait and notify between the sub tasks and runInBackground.
     */
    private Object finishLock = new Object();
    /** A thumbnail the user waits for alone: queued right behind the running one. */
    public boolean priority;


    public ThumbnailTask(CloudClient client, MsgObj msgObj, Messenger outgoing, HcConnection session) {
        super(client, msgObj, outgoing, session);
    }

    /**
     * Either of these codes stops the whole batch, not just one file.
     */
    final boolean isIoError(int errCode){
        return (errCode == 206) || (errCode == 6005);
    }

    /**
     * Locking on this serializes error reports with sendCallbackMessage and with the sub tasks'
     * synchronized(owner) block.
     */
    final void sendResultCheckCancel(int errCode){
        synchronized(this){
            if(DEBUG){
                Log.d("GetFileThumnail.java", "---sendMsgCheckCancel start, errCode="+errCode
                        +" isCancelled()="+isCancelled());
            }
            if(isCancelled()){
                if(cancelSent.compareAndSet(true, false)) {
                    if(DEBUG) Log.w("GetFileThumnail.java", "sendMsgCheckCancel send cancel");
                    sendErrorMessage(6004);
                }
            }else if(isIoError(errCode)){
                if(ioErrorSent.compareAndSet(true, false)) {
                    if(DEBUG) Log.w("GetFileThumnail.java", "sendMsgCheckCancel send isIoException");
                    sendErrorMessage(errCode);
                }
            }else{
                // Other errors are sent every time, so the receiver gets one message for each
                // failing sub task.
                if(DEBUG) Log.d("GetFileThumnail.java", "sendMsgCheckCancel send errCode");
                sendErrorMessage(errCode);
            }

            // Counted even when no message was sent, so that each report moves the wait loop
            // forward.
            finishedCount.incrementAndGet();
            synchronized(finishLock){
                finishLock.notify();
            }
            if(DEBUG) Log.d("GetFileThumnail.java", "---sendMsgCheckCancel end ");
        }
    }

    @Override
    int getMessageType() {
        return 107;
    }

    @Override
    protected Integer runInBackground(Object... params) {
        MsgObj.FileObj[] files = null;

        if(DEBUG) Log.d("GetFileThumnail.java", "run " + this.getClass().getName());

        // These are fields, so they are reset at the start of each run to keep counts from a
        // previous run from carrying over.
        errorCode.set(0);
        finishedCount.set(0);
        cancelSent.set(true);
        ioErrorSent.set(true);

        ApiConfig apiCfg = null;
        String finalSize = "";

        try {
            apiCfg = getSession().getApiConfig2(false);
            if(apiCfg == null){
                sendResultCheckCancel(6005);
                return 6005;
            }

            finalSize = getMsgObj().getThumbSize();
            if (finalSize == null) {
                // An unset size defaults to "1".
                finalSize = "1";
            }
            MsgObj.FileObj file = getMsgObj().getFileObj();

            if (file != null) {
                // A single file object takes precedence over the array.
                files = new MsgObj.FileObj[]{file};
            } else {
                files = getMsgObj().getFileObjs();
            }
            if(files == null || files.length == 0){
                errorCode.set(5);
                sendResultCheckCancel(errorCode.get());
                return errorCode.get();
            }

        } catch(HcOperationException e) {
            // 206 becomes 6005, which is an I/O error code; any other failure here becomes 5.
            if(e.getErrorCode() == 206){
                errorCode.set(6005);
            }else{
                errorCode.set(5);
            }
            sendResultCheckCancel(errorCode.get());
            return errorCode.get();
        } catch (NullPointerException e){
            errorCode.set(5);
            sendResultCheckCancel(errorCode.get());
            return errorCode.get();
        }

        if(DEBUG) Log.d("GetFileThumnail.java", "files.length=" +files.length + " finalSize= " +
                finalSize);

        // Submission stops as soon as the task is cancelled, so fewer sub tasks than files can
        // run; the wait then ends through isCancelled.
        for (int i = 0; (i < files.length) && !isCancelled(); i++) {
            THREAD_POOL.submit(new ThumbnailSubTask(this, files, i, apiCfg, finalSize));
        }

        // wait until every sub task has reported, the task is cancelled or an I/O error occurred
        while(!isCancelled() && files.length != finishedCount.get()
                && !isIoError(errorCode.get())){
            synchronized(finishLock){
                try {
                    if(DEBUG) Log.d("GetFileThumnail.java", "mTaskFinishObject.wait()...");
                    // The count is checked again inside the lock because a sub task increments the
                    // count before it takes finishLock. Any notify that came before this check is
                    // therefore already counted, and a later notify has to wait for this thread to
                    // release the lock in wait.
                    if(files.length != finishedCount.get()){
                        finishLock.wait();
                    }
                } catch (InterruptedException e) {
                    Log.e("GetFileThumnail.java", e.toString());
                    // An interrupt stops the waiting, and the result is taken from whatever state
                    // the sub tasks have reached.
                    break;
                }
            }
        }

        if(DEBUG){
            Log.d("GetFileThumnail.java", "finish errCode = "+errorCode.get()
                    +" isCancelled()="+isCancelled());
            Log.d("GetFileThumnail.java", "finish taskCounter = "+finishedCount.get()
                    +" files.length="+files.length);
        }

        // Cancellation takes precedence over errorCode, which is 0 when all sub tasks succeeded or
        // reported only errors other than I/O errors.
        return isCancelled() ? 6004 : errorCode.get();
    }

    @Override
    protected void sendCallbackMessage(int resultCode){
        if(DEBUG) Log.d("GetFileThumnail.java", "sendCallbackMessage...");
        synchronized(this){
            super.sendCallbackMessage(resultCode);
            finishedCount.incrementAndGet();
            synchronized(finishLock){
                finishLock.notify();
            }
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return runInBackground(params);
    }

}
