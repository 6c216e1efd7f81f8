/*
 * Receives client requests as Android messages on a looper, checks the MsgObj each one carries,
 * and either replies at once or builds a task for the remote device. handleMessage dispatches on
 * msg.what to one private method per request. Most file operations share one path: check the
 * storage fields, call initSession with the account name and auth token, look up the HcConnection
 * for the device id, build the matching task with the request's retry count, and pass it to
 * getTaskCountFor on the user context's session manager. Replies built here are posted to a
 * Handler with the client's replyTo attached, not sent to replyTo directly. The HomeCloudManager
 * user context is the shared state: the request methods read it, and the exit request shuts it
 * down and clears it.
 */
package com.teltario.service.cloudstorage.client;

import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CONNECTION_COUNT;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_GET_DEVICE_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_CLOSE_CONNECTION;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_CONNECTION_COUNT;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_FROM_REMOTE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_TO_REMOTE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_UPDATE_REMOTE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_CREATE_FOLDER;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_DELETE_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_EXIT;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_INFO;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_THUMBNAIL;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_URI;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_FOLDER_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_GET_DEVICE_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_RENAME_FILE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_SEARCH_ALL_MEDIA_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.RemoteClientServiceHandlerMsg.MSG_REQUEST_SEARCH_FILES;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;
import com.teltario.service.cloudstorage.task.CopyFilesTask;
import com.teltario.service.cloudstorage.task.CreateFolderTask;
import com.teltario.service.cloudstorage.task.DeleteFileTask;
import com.teltario.service.cloudstorage.task.EntityTask;
import com.teltario.service.cloudstorage.task.FileSourceUriTask;
import com.teltario.service.cloudstorage.task.FolderListTask;
import com.teltario.service.cloudstorage.task.GetDeviceListTask;
import com.teltario.service.cloudstorage.task.GetFileInfoTask;
import com.teltario.service.cloudstorage.task.RenameFileTask;
import com.teltario.service.cloudstorage.task.ThumbnailTask;
import com.teltario.service.cloudstorage.common.MsgObj;

/**
 * Extends TaskScheduler, so any message code that handleMessage does not match is passed to the
 * scheduler's own handling.
 */
public class RemoteRequestHandler extends TaskScheduler {

    /**
     * Clients hold this Messenger to send requests. It wraps this handler, so each message arrives
     * in handleMessage on the looper passed to the constructor.
     */
    public Messenger messenger = new Messenger(this);

    /**
     * Gates the entry debug log of each request method and the retry log in getFileUri. The
     * per-case logs in handleMessage, the UserID and ssoflag logs and the error logs ignore it.
     */
    private boolean logEnabled = true;
    /**
     * Receives every reply built in this class except the AUTHENTICATION_FAIL reply of
     * getDeviceList. Each reply carries the client's replyTo.
     */
    private Handler handler = null;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static RemoteRequestHandler instance = null;
    /**
     * Set once in the constructor from HomeCloudManager.getInstance(). Every request method reads
     * the user context through it.
     */
    private HomeCloudManager sessionManager = null;
    /**
     * Overwritten with msg.obj on each handled request, so it holds only the most recent request,
     * not one per message in progress.
     */
    private MsgObj currentMsg;

    /**
     * Creates the instance on the first call only. Later calls return that instance and ignore
     * both arguments, so the handler and looper of the first caller stay in force.
     */
    public static RemoteRequestHandler getInstance(Handler theHandler, Looper looper) {

        if (instance == null) {
            instance = new RemoteRequestHandler(theHandler, looper);
        }
        return instance;

    }

    private RemoteRequestHandler(Handler theHandler, Looper looper) {
        super(looper);
        this.handler = theHandler;
        setState(6);
        sessionManager = HomeCloudManager.getInstance();
    }

    /**
     * Removes the device from the current user context's event manager. No reply is sent in any
     * case. A null message, a missing storage object, a null or empty device id, or no user
     * context leaves everything unchanged.
     */
    private void closeConnection(MsgObj theMsg) {
        if (logEnabled)
            Log.d("HomeCloudService", "closeConnection ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() <= 0) {
        } else {
            if (sessionManager.getUserContext() != null) {
                sessionManager.getUserContext().getEventManager().removeDevice(theMsg.getStorageObj().getDeviceId());
            }
        }

    }

    /**
     * Replies with the tunnel connection count and the event manager's device count for the
     * signed-in user. The result is SUCCESS even when there is no user context or the account name
     * differs from the context's user id, and both counts are then 0. Example: account name "a"
     * while the context user is "b" gives connectionCount 0 and deviceCount 0.
     */
    private void getDeviceConnectionCount(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "getDeviceConnectionCount...");

        // Only a missing account name counts as a bad request here. The auth token and device id
        // are not checked.
        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAccountName() == null) {
            sendErrorReply(theMsg, replyTo, MSG_CLOUD_RESPONE_CONNECTION_COUNT, ErrMsg.BAD_REQUEST);
        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            int connCnt = 0, deviceCnt = 0;
            if (sessionManager.getUserContext() != null) {
                if (userId.equals(sessionManager.getUserContext().getUserId())) {
                    // These are static stats, and exitDevice resets them.
                    connCnt = TunnelConnectionManager.ConnectionStats.getConnectionCount();
                    deviceCnt = sessionManager.getUserContext().getEventManager().getConnectionCount();

                }
            }

            theMsg.setResultCode(ResultCode.SUCCESS);
            theMsg.getStorageObj().setConnectionCount(connCnt);
            theMsg.getStorageObj().setDeviceCount(deviceCnt);
            // The same MsgObj goes back with the counts filled in, under the connection-count
            // response code.
            Message msg = Message.obtain(null, MSG_CLOUD_RESPONE_CONNECTION_COUNT, theMsg);
            msg.replyTo = replyTo;
            handler.sendMessage(msg);

        }

    }

    /**
     * Marks the message as ERROR with the given error code and posts it under msgId to handler. A
     * null theMsg is still posted as a message whose obj is null, so the receiver gets msgId and
     * replyTo but no request data.
     */
    private void sendErrorReply(MsgObj theMsg, Messenger replyTo, int msgId, int errType) {

        if (theMsg != null) {
            theMsg.setResultCode(ResultCode.ERROR);
            theMsg.setErrorCode(errType);
        }
        Message msg = Message.obtain(null, msgId, theMsg);
        msg.replyTo = replyTo;
        handler.sendMessage(msg);
    }

    /**
     * Shuts down the user context and resets the tunnel stats, but only when the account name
     * equals the context's user id. Every other case, including a missing account name or no user
     * context, does nothing. No reply is sent either way.
     */
    private void exitDevice(MsgObj theMsg) {
        if (logEnabled)
            Log.d("HomeCloudService", "exit ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAccountName() == null) {

        } else {

            String userId = theMsg.getStorageObj().getAccountName();

            if (sessionManager.getUserContext() != null) {
                if (userId.equals(sessionManager.getUserContext().getUserId())) {

                    // Order matters: shutdown runs while the context is still reachable, the stats
                    // are reset next, and setUserContext(null) comes last.
                    sessionManager.getUserContext().shutdown();

                    // Clear Tunnel connection manager
                    TunnelConnectionManager.ConnectionStats.reset();
                    sessionManager.setUserContext(null);
                }
            }
        }
    }

    /**
     * Needs an account name and an auth token, and a device id is not required. After initSession
     * succeeds, an ssoFlag of "0" produces an AUTHENTICATION_FAIL reply. Any other value, null
     * included, builds a GetDeviceListTask. If initSession returns false, this method sends no
     * reply itself.
     */
    private void getDeviceList(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "getDeviceList ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null) {
            sendErrorReply(theMsg, replyTo, MSG_CLOUD_RESPONE_GET_DEVICE_LIST, ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            // The auth token's toString() form becomes the key passed to initSession.
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            // The reply handler is passed along with the credentials, and a true result is the
            // condition for reading getUserContext() below.
            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                Log.d("HomeCloudService", "getDeviceList UserID=" + sessionManager.getUserContext().getUserId());

                String ssoFlag = sessionManager.getUserContext().getAuthInfo().getSsoFlag();

                Log.d("HomeCloudService", "getDeviceList ssoflag=" + ssoFlag);

                if ("0".equals(ssoFlag)) {
                    //need to refresh token
                    Log.e("HomeCloudService", "getDeviceList ssoflag=0, and need to refresh token!");
                    theMsg.setResultCode(ResultCode.ERROR);
                    theMsg.setErrorCode(ErrMsg.AUTHENTICATION_FAIL);
                    Message msg = Message.obtain(null,
                            MSG_CLOUD_RESPONE_GET_DEVICE_LIST, theMsg);
                    msg.replyTo = replyTo;
                    // This reply is posted through the user context's handler, reached via
                    // releaseQueues(), rather than through the handler field.
                    releaseQueues().getHandler().sendMessage(msg);
                }
                else {
                    // Unlike the other tasks built here, this one gets no retryCount from the
                    // request. It is only passed to getTaskCountFor, and the returned count is
                    // ignored.
                    GetDeviceListTask task = new GetDeviceListTask(sessionManager.getUserContext(),
                            theMsg, replyTo);
                    sessionManager.getUserContext().getSessionManager()
                            .getTaskCountFor(task);
                }
            }

        }
    }

    /**
     * Serves both search message codes. A request needs an account name, an auth token and a
     * non-empty device id, and any gap is answered with BAD_REQUEST under
     * MSG_CLOUD_RESPONE_SEARCH_FILES.
     */
    private void searchFile(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "searchFile ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_SEARCH_FILES,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                // The device is looked up only after initSession succeeds, so the event manager
                // read here belongs to the session just checked. A null result is passed to the
                // task unchanged.
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                EntityTask task = new EntityTask(sessionManager.getUserContext(), theMsg,
                        replyTo, connection);

                // retryCount is a public task field set after construction from the request's
                // retry count.
                task.retryCount = theMsg.getRetryCount();

                // Handing the task to getTaskCountFor is the last step. Its return value is
                // ignored, and nothing is sent from here on this path.
                sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
            }

        }
    }

    /**
     * Same validation and session path as searchFile. Bad input is answered under
     * MSG_CLOUD_RESPONE_RENAME_FILE, and otherwise a RenameFileTask receives the whole message.
     */
    private void renameFile(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "renameFile ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_RENAME_FILE,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                RenameFileTask task = new RenameFileTask(sessionManager.getUserContext(), theMsg,
                        replyTo, connection);

                task.retryCount = theMsg.getRetryCount();

                sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
            }

        }
    }

    /**
     * Same path as renameFile. Bad input is answered under MSG_CLOUD_RESPONE_DELETE_FILES, and
     * otherwise a DeleteFileTask receives the whole message and its retry count.
     */
    private void deleteFiles(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "deleteFiles ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_DELETE_FILES,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                DeleteFileTask task = new DeleteFileTask(sessionManager.getUserContext(), theMsg,
                        replyTo, connection);

                task.retryCount = theMsg.getRetryCount();

                sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
            }

        }
    }

    /**
     * Same path as renameFile. Bad input is answered under MSG_CLOUD_RESPONE_CREATE_FOLDER, and
     * otherwise a CreateFolderTask receives the message.
     */
    private void createFolder(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "createFolder ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_CREATE_FOLDER,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                CreateFolderTask task = new CreateFolderTask(sessionManager.getUserContext(),
                        theMsg, replyTo, connection);

                task.retryCount = theMsg.getRetryCount();

                sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
            }

        }
    }

    /**
     * Handles MSG_REQUEST_COPY_FILE_UPDATE_REMOTE. Bad input is answered under
     * MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, and otherwise a CopyFilesTask receives the
     * message.
     */
    private void copyFilesUpdateRemote(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "copyFilesUpdateRemote ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                CopyFilesTask task = new CopyFilesTask(sessionManager.getUserContext(), theMsg,
                        replyTo, connection);

                task.retryCount = theMsg.getRetryCount();

                sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
            }

        }
    }

    /**
     * Checks the request in two stages: first the storage fields, then, after initSession, the set
     * of files. An empty set is still answered with BAD_REQUEST even though the session was
     * already set up. One file gives a single priority task on the original message, and several
     * files give one task per file.
     */
    private void getFileThumbnail(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "getFileThumbnail ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                // A single file takes precedence over the file list
                MsgObj.FileObj file = theMsg.getFileObj();
                // Example: with fileObj set and fileObjs of length 3, files has length 1 and the
                // list is ignored.
                MsgObj.FileObj[] files;
                if (file != null) {
                    files = new MsgObj.FileObj[]{file};
                } else {
                    files = theMsg.getFileObjs();
                }
                // This covers a null fileObj together with null fileObjs, as well as a zero-length
                // array.
                if (files == null || files.length == 0) {
                    Log.e("HomeCloudService", "getFileThumbnail null == files || 0 == files.length");
                    sendErrorReply(theMsg, replyTo,
                            MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
                            ErrMsg.BAD_REQUEST);
                    return;
                }

                // Only the single-file path reuses the original message and sets priority to true.
                if (1 == files.length) {
                    ThumbnailTask task = new ThumbnailTask(sessionManager.getUserContext(), theMsg,
                            replyTo, connection);

                    task.retryCount = theMsg.getRetryCount();

                    task.priority = true;

                    sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);

                } else {
                    // One request per file, each on its own copy of the message
                    for (int index = 0; index < files.length; index++) {
                        // Each copy shares the storage object and takes the request id, caller id
                        // and extras, so only the FileObj differs between tasks. Example: fileObjs
                        // of length 3 gives 3 ThumbnailTasks, each with one file and the original
                        // retry count.
                        MsgObj mh = new MsgObj(theMsg.getStorageObj());
                        mh.setRequestId(theMsg.getRequestId());
                        // getFileObjs()[index] equals files[index] here, because this branch runs
                        // only when getFileObj() returned null.
                        mh.setFileObj(theMsg.getFileObjs()[index]);
                        mh.setCallerId(theMsg.getCallerId());
                        mh.setExtras(theMsg.getExtras());

                        ThumbnailTask task = new ThumbnailTask(sessionManager.getUserContext(), mh,
                                replyTo, connection);

                        task.retryCount = theMsg.getRetryCount();

                        sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
                    }
                }
            }

        }
    }

    /**
     * Same path as renameFile. Bad input is answered under MSG_CLOUD_RESPONE_FOLDER_LIST, and
     * otherwise a FolderListTask receives the message.
     */
    private void getFolderList(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "getFolderList ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_FOLDER_LIST,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                FolderListTask task = new FolderListTask(sessionManager.getUserContext(), theMsg,
                        replyTo, connection);

                task.retryCount = theMsg.getRetryCount();

                sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
            }

        }
    }

    /**
     * Unlike the other file methods, this one also rejects a missing FileObj. It passes only that
     * FileObj, not the message, to GetFileInfoTask, along with replyTo and the connection.
     */
    private void getFileInfo(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled)
            Log.d("HomeCloudService", "getFileInfo ...");

        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getFileObj() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_FILE_INFO,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();
            MsgObj.FileObj file = theMsg.getFileObj();
            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                GetFileInfoTask task = new GetFileInfoTask(sessionManager.getUserContext(), file,
                        replyTo, connection);

                task.retryCount = theMsg.getRetryCount();

                sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
            }

        }
    }

    /**
     * Same path as renameFile, answered under MSG_CLOUD_RESPONE_FILE_URI on bad input. When
     * logging is on, it also logs the request's retry count before copying it to the
     * FileSourceUriTask.
     */
    private void getFileUri(MsgObj theMsg, Messenger replyTo) {
        if (logEnabled) {
            Log.d("HomeCloudService", "getFileUri ...");
        }
        if (theMsg == null || theMsg.getStorageObj() == null || theMsg.getStorageObj().getAuthToken() == null
                || theMsg.getStorageObj().getAccountName() == null || theMsg.getStorageObj().getDeviceId() == null
                || theMsg.getStorageObj().getDeviceId().length() == 0) {
            sendErrorReply(theMsg, replyTo,
                    MSG_CLOUD_RESPONE_FILE_URI,
                    ErrMsg.BAD_REQUEST);

        } else {
            String userId = theMsg.getStorageObj().getAccountName();
            String deviceId = theMsg.getStorageObj().getDeviceId();
            String secretKey = theMsg.getStorageObj().getAuthToken().toString();

            boolean result = sessionManager.initSession(userId, secretKey, handler);

            if (result) {
                HcConnection connection = sessionManager.getUserContext().getEventManager().findDevice(
                        deviceId);

                FileSourceUriTask task = new FileSourceUriTask(sessionManager.getUserContext(), theMsg,
                        replyTo, connection);

                if (logEnabled) {
                    Log.d("HomeCloudService", "getFileUri ... retry = " + theMsg.getRetryCount());
                }

                task.retryCount = theMsg.getRetryCount();

                sessionManager.getUserContext().getSessionManager().getTaskCountFor(task);
            }

        }
    }

    /**
     * Only returns the session manager's current user context and changes nothing. getDeviceList
     * calls it after initSession succeeds and uses the result's handler.
     */
    public CloudClient releaseQueues() {
        return sessionManager.getUserContext();
    }

    /**
     * Runs on the constructor's looper. Each handled case stores msg.obj as a MsgObj in currentMsg
     * and passes it, with msg.replyTo where the method takes one, to the matching request method.
     */
    @Override
    public void handleMessage(Message msg) {

        // Requests are only handled while this state check passes
        if (!HcConstants.isStopState()) {
            // Messages dropped here get no reply, including codes that would otherwise reach the
            // superclass.
            return;
        }

        switch (msg.what) {

            case MSG_REQUEST_CLOSE_CONNECTION:
                currentMsg = (MsgObj) msg.obj;
                closeConnection(currentMsg);
                break;

            case MSG_REQUEST_GET_DEVICE_LIST:
                currentMsg = (MsgObj) msg.obj;
                getDeviceList(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_CONNECTION_COUNT:
                currentMsg = (MsgObj) msg.obj;
                getDeviceConnectionCount(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_EXIT:
                currentMsg = (MsgObj) msg.obj;
                exitDevice(currentMsg);
                break;

            case MSG_REQUEST_FOLDER_LIST:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FOLDER_LIST");
                currentMsg = (MsgObj) msg.obj;
                getFolderList(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_FILE_INFO:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_INFO");
                currentMsg = (MsgObj) msg.obj;
                getFileInfo(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_FILE_THUMBNAIL:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_THUMBNAIL");
                currentMsg = (MsgObj) msg.obj;
                getFileThumbnail(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_FILE_URI:
                currentMsg = (MsgObj) msg.obj;
                getFileUri(currentMsg, msg.replyTo);
                break;

            // Copy-to-remote and copy-from-remote requests are only logged. No task runs, no reply
            // is sent and currentMsg is not updated.
            case MSG_REQUEST_COPY_FILE_TO_REMOTE:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_TO_REMOTE");
                break;

            case MSG_REQUEST_COPY_FILE_FROM_REMOTE:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_FROM_REMOTE");
                break;

            case MSG_REQUEST_COPY_FILE_UPDATE_REMOTE:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_UPDATE_REMOTE");
                currentMsg = (MsgObj) msg.obj;
                copyFilesUpdateRemote(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_CREATE_FOLDER:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_CREATE_FOLDER");
                currentMsg = (MsgObj) msg.obj;
                createFolder(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_DELETE_FILES:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_DELETE_FILES");
                currentMsg = (MsgObj) msg.obj;
                deleteFiles(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_RENAME_FILE:
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_RENAME_FILE");
                currentMsg = (MsgObj) msg.obj;
                renameFile(currentMsg, msg.replyTo);
                break;

            case MSG_REQUEST_SEARCH_FILES:
                // Fall through.
            case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
                // Both search codes reach searchFile, and the log names the media search in either
                // case.
                Log.d("HomeCloudService", "handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_SEARCH_ALL_MEDIA_FILES");
                currentMsg = (MsgObj) msg.obj;
                searchFile(currentMsg, msg.replyTo);
                break;

            default:
                // Any other code goes to TaskScheduler, but only after passing the same state
                // check above.
                super.handleMessage(msg);
                break;
        }
    }

}
