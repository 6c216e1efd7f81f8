/*
 * Fetches thumbnails for one or more files. doInBackground reads the API config and the file list,
 * then submits one job per file to a shared pool until the task is cancelled. Each job queries the
 * file's info as XML to learn its MIME type, builds an image or video snapshot URL from it, and
 * downloads and decodes the bitmap. Success goes through sendCallbackMessage and failure through
 * sendMsgCheckCancel; both count the file in mTaskCounter and notify mTaskFinishObject. The
 * calling thread waits on that monitor until every file is counted, the task is cancelled, or a
 * connection-level error (206 or 6005) is recorded in mErrCode.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;
import com.teltario.service.cloudstorage.homecloud.request.getAwsThumnail;
import com.teltario.service.cloudstorage.homecloud.utils.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFileThumnail extends UserConnectionTask {
    private static final String TAG = "GetFileThumnail.java";
    private static final boolean DBG = HcConstants.DBG;
    /**
     * Static, so all instances share it: at most five thumbnail jobs run at once across every
     * task, and the rest queue.
     */
    private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(5);

    /**
     * Holds the first connection-level error any job hits. It is set only by compareAndSet from 0,
     * so later errors never overwrite it, and it becomes the task's result when the task is not
     * cancelled.
     */
    private AtomicInteger mErrCode = new AtomicInteger(0);
    /**
     * Files finished either way, successful or failed; the wait loop compares it with
     * files.length.
     */
    private AtomicInteger mTaskCounter = new AtomicInteger(0);
    /**
     * One-shot flags, so the cancel error and the connection error are each sent once per run,
     * while other errors are sent once per file.
     */
    private AtomicBoolean mIsFirstCanceled = new AtomicBoolean(true);
    private AtomicBoolean mIsFirstIOException = new AtomicBoolean(true);

    /**
     * Used only as the wait/notify monitor between the pool jobs and the thread running
     * doInBackground.
     */
    private Object mTaskFinishObject = new Object();

    public GetFileThumnail(UserContext userContext, MsgObj msgObj, Messenger replyTo, HcConnection conn) {
        super(userContext, msgObj, replyTo, conn);
    }

    @Override
    int getResponseType() {
        return 107;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        if (DBG) Log.d(TAG, "run " + this.getClass().getName());

        int errCode = 0;

        // Resets the shared state before any job is submitted, so counters, the recorded error and
        // the one-shot flags start fresh for this run.
        mErrCode.set(errCode);
        mTaskCounter.set(0);
        mIsFirstCanceled.set(true);
        mIsFirstIOException.set(true);

        ApiConfig apiCfg;
        String size;
        FileObj[] files;

        try {
            apiCfg = getHcConnection().getApiConfig(false);
            if (apiCfg == null) {
                errCode = 6005;
                // Setup failures still go through sendMsgCheckCancel so cancellation is honoured,
                // then return at once without waiting for any job.
                sendMsgCheckCancel(errCode);
                return errCode;
            }

            size = getMsgObj().getArgument();
            // A missing size argument defaults to "1"; the jobs later parse it with
            // Integer.parseInt.
            if (size == null) {
                size = "1";
            }
            FileObj file = getMsgObj().getFileObjPath();
            // A single path object takes precedence over the file list.
            if (file != null) {
                files = new FileObj[] { file };
            } else {
                files = getMsgObj().getFileObjFiles();
            }

            if (files == null || files.length == 0) {
                errCode = 5;
                sendMsgCheckCancel(errCode);
                return errCode;
            }

        } catch (HcOperationException e) {
            // 206 from the config lookup becomes 6005; isIoException treats both as
            // connection-level.
            if (206 == e.getErrCode()) {
                errCode = 6005;
            } else {
                errCode = 5;
            }

            sendMsgCheckCancel(errCode);
            return errCode;
        } catch (NullPointerException e) {
            errCode = 5;

            sendMsgCheckCancel(errCode);
            return errCode;
        }

        // Effectively final copies, so the anonymous Runnable below can capture them.
        final ApiConfig finalApiCfg = apiCfg;
        final String finalSize = size;
        final FileObj[] finalFiles = files;


        if (DBG) Log.d(TAG, "files.length=" + files.length + " finalSize= " + finalSize);


        // Submission stops once cancelled. Files never submitted never bump mTaskCounter, but the
        // wait loop still ends because it also checks isCancelled().
        for (int i = 0; i < files.length && !isCancelled() ; i++) {
            final int index = i;

            sExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    String mimeType = null;

                    String entryId = finalFiles[index].getFileId();

                    try {
                        if (DBG) Log.d(TAG, "doInBackground ganxin getFileId index " + index + " start subTask entryId:" + entryId);

                        // Each job checks cancellation and any recorded connection error before
                        // touching the network. Once one file hits a connection error, the
                        // remaining files fail fast, and sendMsgCheckCancel sends that error only
                        // once.
                        if (isCancelled()) {
                            if (DBG) Log.d(TAG, "index " + index + " " + "isCancelled ");

                            sendMsgCheckCancel(6004);

                            return;
                        }

                        if (isIoException(mErrCode.get())) {
                            if (DBG) Log.d(TAG, "index " + index + " " + "isIoException ");

                            sendMsgCheckCancel(mErrCode.get());

                            return;
                        }

                        // First request: the file's info, needed to tell image from video.
                        HttpResponse response = new getAwsFileInfo(getUserContext(), finalApiCfg.infoRelay, finalApiCfg.token, "0", entryId)
                                .execute();

                        int statusCode = response.getStatusLine().getStatusCode();

                        // Any HTTP status other than 200 is reported as the generic error 999.
                        if (statusCode != 200) {
                            if (DBG) Log.d(TAG, "index " + index + "getStatusCode is not 200");

                            sendMsgCheckCancel(999);

                            return;
                        }

                        // Each job creates its own factory and builder, since a DocumentBuilder is
                        // not safe to share between the pool threads.
                        DocumentBuilderFactory mDocBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder mDocBuilder = mDocBuilderFactory.newDocumentBuilder();

                        Document doc = mDocBuilder.parse(response.getEntity()
                                .getContent());

                        Element root = doc.getDocumentElement();

                        if (DBG) Log.d(TAG, "index " + index + " doc: " + root.getTextContent());

                        NodeList statuses = root.getElementsByTagName("status");

                        // The reply must carry exactly one status element; zero or several are
                        // reported as 999.
                        if (statuses.getLength() != 1) {
                            if (DBG) Log.d(TAG, "index " + index + " statuses.getLength() != 1, errCode=" + 999);

                            sendMsgCheckCancel(999);

                            return;
                        }

                        // Status "0" is success. Only a non-folder gets a MIME type, so a folder
                        // leaves mimeType null and is later reported as 999.
                        if (statuses.item(0).getTextContent().equals("0")) {

                            String isfolder = root.getElementsByTagName("isfolder").item(0).getTextContent();

                            if (isfolder.equals("0")) {
                                NodeList mTypeNode = root.getElementsByTagName("mimetype");
                                mimeType = mTypeNode.item(0).getTextContent();
                            }

                            if (DBG) {
                                // The display name arrives Base64-encoded UTF-8 and is decoded
                                // only for the debug log.
                                String name = root.getElementsByTagName("display").item(0).getTextContent();
                                name = new String(Base64.decodeFast(name), "UTF8");
                                Log.d(TAG, "index " + index + " GetFileThumnail : name = " + name
                                        + " isfolder = " + isfolder + " mimeType = " + mimeType);
                            }
                        } else {
                            // A non-zero status is mapped by HcAwsErrorCoverter. A non-numeric
                            // status makes Integer.valueOf throw, which the catch below turns into
                            // 999.
                            int errCode = Integer.valueOf(statuses.item(0).getTextContent());
                            errCode = HcAwsErrorCoverter.converter(errCode);

                            if (DBG) Log.d(TAG, "index " + index + " statuses.getLength() == 1, errCode=" + errCode);

                            // A mapped connection-level error is recorded so other jobs stop;
                            // other mapped errors affect only this file.
                            if (isIoException(errCode)) {
                                mErrCode.compareAndSet(0, errCode);
                            }

                            sendMsgCheckCancel(errCode);

                            return;
                        }
                    } catch(Exception e) {
                        if (DBG) Log.d(TAG, "index " + index + " HttpOperation error, " + e.toString());

                        sendMsgCheckCancel(999);

                        return;
                    }

                    // Checked again because the info request may take long, and the task may have
                    // been cancelled or another job may have failed meanwhile.
                    if (isCancelled()) {
                        if (DBG) Log.d(TAG, "index " + index + " " + "isCancelled ");

                        sendMsgCheckCancel(6004);

                        return;
                    }

                    if (isIoException(mErrCode.get())) {
                        if (DBG) Log.d(TAG, "index " + index + " " + "isIoException ");

                        sendMsgCheckCancel(mErrCode.get());

                        return;
                    }

                    InputStream in = null;
                    String url = null;

                    try {
                        if (mimeType == null) {
                            if (DBG) Log.d(TAG, "index " + index + " mimeType is null");

                            sendMsgCheckCancel(999);

                            return;
                        }

                        String para;

                        // indexOf(...) == 0 is a prefix test. For example, "image/jpeg" takes the
                        // resized-photo URL, "video/mp4" takes the snapshot URL, and anything else
                        // is reported as 999.
                        if (mimeType.indexOf("image") == 0) {
                            // For entryId "abc" and size "2" this gives "pfd=abc,st=2,pv=1", which
                            // is Base64-encoded into the URL path.
                            para = "pfd=" + entryId + ",st=" + Integer.parseInt(finalSize) + ",pv=1";

                            url = String.format("https://%s/webrelay/getresizedphoto/%s/%s.jpg?dis=%s&ecd=1",
                                    finalApiCfg.webRelay,
                                    finalApiCfg.token,
                                    Base64.encodeToBase64String(para, "UTF-8"), ApiCookies.sid);

                        } else if (mimeType.indexOf("video") == 0) {
                            // The video snapshot parameters carry no size, so finalSize affects
                            // images only.
                            para = String.format("fi=%s,pv=1", entryId);

                            url = String.format("https://%s/webrelay/getvideosnapshot/%s/%s.jpg?dis=%s&ecd=1",
                                    finalApiCfg.webRelay, finalApiCfg.token,
                                    Base64.encodeToBase64String(para, "UTF-8"),ApiCookies.sid);
                        } else {
                            if (DBG) Log.d(TAG, "index " + index + " mimeType is invaild");

                            sendMsgCheckCancel(999);

                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        if (DBG) Log.d(TAG, "index " + index + " UnsupportedEncodingException");

                        // Failure to encode the parameters as UTF-8 is reported as 6002.
                        sendMsgCheckCancel(6002);

                        return;
                    }

                    if (DBG) Log.d(TAG, "index " + index + " url=" + url);

                    try {
                        // Second request: the thumbnail bytes themselves.
                        HttpResponse response = new getAwsThumnail(getUserContext(), url).execute();

                        in = response.getEntity().getContent();

                        // BitmapFactory.decodeStream returns null for data it cannot decode, such
                        // as an error reply; that is sent as a failure.
                        Bitmap bmp = BitmapFactory.decodeStream(in);

                        if (DBG) Log.d(TAG, "index " + index + " bmp=" + bmp);

                        if (bmp == null) {
                            sendMsgCheckCancel(999);
                            return;
                        }

                        // The bitmap is set on the result of FileObj.clone rather than on
                        // finalFiles[index].
                        FileObj file = FileObj.clone(finalFiles[index]);
                        file.setThumbnail(bmp);

                        // Setting the path and sending the callback share the task lock. Another
                        // job cannot replace the path between the two steps, since
                        // sendCallbackMessage and sendMsgCheckCancel take the same lock; it is
                        // reentrant, so the nested lock is fine.
                        synchronized (GetFileThumnail.this) {
                            getMsgObj().setFileObjPath(file);
                            sendCallbackMessage(1);
                        }

                    } catch (IllegalStateException e) {

                        if (DBG) Log.d(TAG, "index " + index + " IllegalStateException " + e.toString());

                        sendMsgCheckCancel(999);

                    } catch (IOException e) {

                        if (DBG) Log.d(TAG, "index " + index + " IOException " + e.toString());

                        // A read failure counts as connection-level (206) and is recorded so the
                        // remaining jobs stop.
                        int errCode = 206;
                        mErrCode.compareAndSet(0, errCode);

                        sendMsgCheckCancel(errCode);

                    } catch (HcOperationException e) {
                        if (DBG) Log.d(TAG, "index " + index + " HttpOperation error, " + e.toString());
                        int errCode;

                        // 206 here is recorded as 6005. Other codes are passed through to the
                        // caller without stopping the other jobs.
                        if (206 == e.getErrCode()) {
                            errCode = 6005;
                            mErrCode.compareAndSet(0, errCode);
                        } else {
                            errCode = e.getErrCode();
                        }

                        sendMsgCheckCancel(errCode);
                    } catch (Exception e) {
                        if (DBG) Log.d(TAG, "index " + index + " " + "Exception, " + e.toString());
                        int errCode = 999;
                        sendMsgCheckCancel(errCode);
                    } finally {
                        // The stream is closed on every path after it was opened; failures while
                        // closing are ignored.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {}
                        }
                    }
                }
            });
        }

        // The condition is checked again inside the monitor before waiting. Jobs notify while
        // holding the same monitor, so a notify that lands between the outer check and wait()
        // cannot be lost.
        while (!isCancelled() && !(files.length == mTaskCounter.get())
                && !isIoException(mErrCode.get())) {
            synchronized (mTaskFinishObject) {
                if (isCancelled() || files.length == mTaskCounter.get() || isIoException(mErrCode.get())) break;
                try {
                    if (DBG) Log.d(TAG, "mTaskFinishObject.wait()...");
                    // Woken by each finished job's notify; the loop then rechecks all three exit
                    // conditions.
                    mTaskFinishObject.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                    // An interrupt stops the wait, and the result is taken from whatever state
                    // exists at that moment.
                    break;
                }
            }
        }

        if (DBG) Log.d(TAG, "finish errCode = " + mErrCode.get() + " isCancelled()=" + isCancelled());
        if (DBG) Log.d(TAG, "finish taskCounter = " + mTaskCounter.get() + " files.length=" +files.length);

        // Cancellation takes precedence; otherwise the result is the recorded connection error or
        // 0. Other per-file errors never reach the result: with three files where one fails with
        // 999, the task returns 0.
        errCode = isCancelled() ? 6004 : mErrCode.get();

        return errCode;
    }


    //每个任务执行完后都必须调用，累加完成数量并唤醒等待的线程，否则完成的数量达不到
    @Override
    protected void sendCallbackMessage(int msgId) {
        // Only the success path in the jobs calls this. The counter is bumped after the message is
        // sent and under the task lock, so the waiting thread sees the count only once the message
        // is out.
        if (DBG) Log.d(TAG, "sendCallbackMessage...");

        synchronized (GetFileThumnail.this) {
            super.sendCallbackMessage(msgId);
            mTaskCounter.incrementAndGet();

            synchronized (mTaskFinishObject) {
                mTaskFinishObject.notify();
            }
        }
    }

    private boolean isIoException(int errCode) {
        // Codes 206 and 6005 are the connection-level errors that make later jobs stop and end the
        // wait early.
        return  errCode == 206
                || errCode == 6005;
    }

    private void sendMsgCheckCancel(int errCode) {
        // Holding the task lock serializes error messages from all pool threads with the success
        // callbacks.
        synchronized (GetFileThumnail.this) {
            if (DBG) Log.d(TAG, "---sendMsgCheckCancel start, errCode=" + errCode + " isCancelled()=" + isCancelled());

            // After cancellation, whatever errCode a job passes, only a single 6004 goes out for
            // the whole run.
            if (isCancelled()) {
                if (mIsFirstCanceled.compareAndSet(true, false)) {
                    if (DBG) Log.w(TAG, "sendMsgCheckCancel send cancel");
                    // 当被停止后只发一次取消的错误信息
                    sendErrorMessage(6004);
                }

            } else if (isIoException(errCode)) {
                if (mIsFirstIOException.compareAndSet(true, false)) {
                    if (DBG) Log.w(TAG, "sendMsgCheckCancel send isIoException");

                    sendErrorMessage(errCode);
                }
            } else {
                if (DBG) Log.d(TAG, "sendMsgCheckCancel send errCode");

                // Errors that are not connection-level are sent every time, one message per
                // failing file.
                sendErrorMessage(errCode);
            }

            // The file is counted whether or not a message went out, so suppressed duplicate
            // errors still bring mTaskCounter up to files.length.
            mTaskCounter.incrementAndGet();

            synchronized (mTaskFinishObject) {
                mTaskFinishObject.notify();
            }

            if (DBG) Log.d(TAG, "---sendMsgCheckCancel end ");
        }
    }
}
