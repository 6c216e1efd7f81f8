/*
 * Runs one data-provider request on the task's worker thread. App request codes are decoded into
 * credential fields, and an account login is started. Once a token bundle reaches
 * checkAutoAuthToken, executeCommand uses triggerType to send the matching request to the remote
 * storage messenger. That service's replies come back as MSG_CLOUD_RESPONE_* codes, and their
 * handlers write folders, files, thumbnails, URIs or sizes through DataProviderHelper. They then
 * answer through sendResponseMessenger or, for searches, through sendListResponseMessage to every
 * messenger registered under cmdTag. Request and result fields are instance state that each
 * request overwrites, the static refreshCount and filesCurrentCount are shared by all instances,
 * and setMessengers must run before a request because it creates accountManager.
 */
package com.teltario.service.cloudstorage.dataprovider;

import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_ALL_ALBUM;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_INFO;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_THUMBNAIL;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_URI;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FOLDER_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_GET_DEVICE_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_ALL_ALBUM;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_GET_DEVICE_LIST;
import static com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.FileObjHelper;
import com.teltario.service.cloudstorage.common.HandlerCommand.ErrMsg;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.database.DatabaseAutoTester;
import com.teltario.service.cloudstorage.dataprovider.database.SyncState;
import com.teltario.service.cloudstorage.dataprovider.model.CloudFolder;
import com.teltario.service.cloudstorage.dataprovider.model.FileMetadata;
import com.teltario.service.cloudstorage.dataprovider.model.MessageCodes;
import com.teltario.service.cloudstorage.dataprovider.model.PairInfo;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;
import com.teltario.service.cloudstorage.dataprovider.model.StatusMessages;
import com.teltario.service.cloudstorage.dataprovider.util.AsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.util.DataProviderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A Handler bound to the looper of the task's worker thread, so the messages it receives are
 * handled one at a time on that thread. A response sent with needDestroy true ends the request by
 * calling task.performCleanup.
 */
public class DataProviderHandler extends Handler {
    
    /**
     * Static, so every handler instance shares one counter. setMessengers sets it to 0,
     * requestSearch raises it for code 10002, and each authentication failure adds one. A token
     * refresh is tried only while it is below 1, so a 10002 search never refreshes and any other
     * request refreshes at most once.
     */
    private static int refreshCount = 0;
    /**
     * Number of outstanding page responses before the list response is sent.
     */
    public static int filesCurrentCount = 1;
    /**
     * Created in setMessengers as a RequestTaskAdapter; login and isLogin go through it. Login
     * results other than 1 are reported through sendErrorMessage, which maps 2 and 3 to status
     * codes.
     */
    private AsusAccountHelper accountManager;
    private RequestModel requestModel;
    private ResponseModel responseModel;
    private String logTag = "DataProviderHandler";
    /**
     * Target of every outgoing message, both the cloud requests and the app responses. While it is
     * null nothing is sent.
     */
    private Messenger remoteStorageServiceMessenger = null;
    /**
     * Set as replyTo on the responses built by sendResponseMessenger, and registered under cmdTag
     * for search commands.
     */
    private Messenger replyTo = null;
    /**
     * Set as replyTo on requests to the remote storage service, so that service's answers are
     * addressed to it.
     */
    private Messenger senderTo = null;
    /**
     * Taken from the request model first. executeCommand then replaces it with the "authtoken"
     * string of the token bundle before any cloud request is built.
     */
    private Object authToken = null;
    /**
     * Derived from clientId and clientSecret by getAccountTypeId in most request handlers. Many
     * branches test it against 2, 6 and 8, and it stays -1 until a request sets it.
     */
    private int cloudtype = -1;
    private String accountName = null;
    private String clientId = null;
    private String clientSecret = null;
    /**
     * Copied from "key_fresh_token" of the last token bundle and left empty when that key is
     * absent. A token refresh after an authentication failure needs it to equal "false", ignoring
     * case.
     */
    private String tokenExpireState = "";
    /**
     * Passed to setDeviceFilter on every device-list request; nothing in this class changes it.
     */
    private String deviceListFilter = "1";
    /**
     * Stays -1 until an auto sync action reads or stores it. Every sendResponseMessenger response
     * carries it as autosyncState.
     */
    private int autoSyncState = -1;
    /**
     * Serves both as the preferences file name and as the int key under which the auto sync state
     * is stored.
     */
    final private String autoSyncStatePrefs = "auto sync state perference";
    /**
     * Preferences file that receives the JSON form of the token for cloud type 8 in
     * executeCommand.
     */
    final private String autoSyncTokenPrefs = "auto sync token perference";
    /**
     * Counts thumbnail or URI replies. It is reset to 0 when a batch is requested, and the batch
     * is finished when it reaches the size of sendFileToCFSList.
     */
    private int fileIndex = 0;
    /**
     * Files of the search page being handled; it is cleared at the start of every search reply.
     */
    private List<MsgObj.FileObj> fileObjList = new ArrayList<MsgObj.FileObj>();
    /**
     * Rows changed by replies that are waiting for updateHomePageToDatabase. It is cleared after
     * each database write.
     */
    private List<FileMetadata> updateRecordList = new ArrayList<FileMetadata>();
    private List<FileMetadata> fileRecordList = new ArrayList<FileMetadata>();
    /**
     * Files of the current thumbnail, URI or size request. findFrom matches replies against it by
     * cloudId, and its size is the number of replies the thumbnail and URI handlers wait for.
     */
    private List<FileMetadata> sendFileToCFSList = new ArrayList<FileMetadata>();
    /**
     * Flag from mapToFlag for the request code. It is stored as the level of every PairInfo and,
     * except for cloud type 8, as the folderId of saved files.
     */
    private int requestType = -1;
    /**
     * waitForBindResult tries at most this many rebinds. bindCount is never reset, so the limit
     * counts over the whole life of the handler.
     */
    private final int MAX_BIND_COUNT = 3;
    private int bindCount = 0;
    /**
     * The app request code. Both response senders map it to the reply code, and for 10006
     * sendResponseMessenger does not overwrite the account fields of the response.
     */
    private int processType = -1;
    /**
     * Chooses what executeCommand does once the token arrives: 0 album plus media search, 1 media
     * search, 2 thumbnails, 3 device list, 4 file URIs, 5 raw file copy, 6 file size, 7 return the
     * token.
     */
    private int triggerType = -1;
    private String rootPath = "";
    /**
     * Result code sent to the app. The reply handlers take their success path on 1 and their error
     * path on -1, and this class also sets 5, 801, 802 and 803. statusCode holds the error code,
     * which also selects resultText.
     */
    private int responseStatus = 0;
    private int statusCode = 0;
    /**
     * Is it the first time to start sync.
     */
    private boolean isFirstTimeFetch = false;
    /**
     * True only during a 10006 login. In that case checkAutoAuthToken answers with the signed-in
     * account instead of running executeCommand.
     */
    private boolean isLoginAction = false;
    private ContentResolver cr = null;
    private Context context = null;
    /**
     * Files for the raw copy request, kept apart from sendFileToCFSList, which the reply handlers
     * search.
     */
    private List<FileMetadata> sendFileObjList = new ArrayList<FileMetadata>();
    /**
     * These two values are copied from the request and passed unchanged into the copy-from-cloud
     * message.
     */
    private String syncFileMarker = "";
    private String syncFileOffset = "";
    /**
     * Key "code*cloudtype*accountName" built in requestSearch, for example "10001*6*ab".
     * Messengers waiting for the same search are grouped under it.
     */
    private String cmdTag = "";
    /**
     * True when DataProviderManager.addMessenger found the tag already present; the duplicate task
     * is then destroyed without starting a second search.
     */
    private boolean isCommandDuplicate = false;
    private long startTime = 0;
    private long lastLoginTime = 0;
    /**
     * Owner whose worker thread runs this handler; destroyTask calls its performCleanup.
     */
    private DataProviderTask task;

    public DataProviderHandler(Messenger service, ContentResolver cr, Context context, DataProviderTask task) {       
        // Hands the worker thread's looper to Handler, so messages are handled on that thread.
        // accountManager is still null here, because setMessengers creates it.
        super(task.getWorkerThread().getLooper());
        this.remoteStorageServiceMessenger = service;
        this.cr = cr;
        this.context = context;
        this.task = task;
    }
    
    /**
     * Get file type.
     */
    private int getMediaType(String contentType) {
        // Matches substrings: text containing "image" gives 1, otherwise text containing "video"
        // gives 2, and anything else gives 0. For example "a/image/b.mp4" gives 1 because image is
        // tested first.
        if (contentType.contains("image")) {
            return 1;
        } else if (contentType.contains("video")) {
            return 2;
        } else {
            return 0;
        }
    }
    
    private FileMetadata findFrom(MsgObj.FileObj obj) {
        // Linear, case-insensitive match of the reply's cloudId against sendFileToCFSList, where
        // the first match wins. A null result, from no match or a null reply, makes the addTo
        // methods skip the reply.
        if (obj != null) {
            Log.d(logTag, "mFileId:" + obj.getCloudId());
            int size = sendFileToCFSList.size();
            for (int i = 0; i < size; i++) {
                FileMetadata metadata = sendFileToCFSList.get(i);
                if (metadata.cloudId.equalsIgnoreCase(obj.getCloudId())) {
                    return metadata;
                }
            }
        }
        return null;
    }
    
    private void destroyTask() {
        // Reached when a response is sent with needDestroy true and for code 103. With a null task
        // nothing is cleaned up.
        if (this.task != null) {
            Log.d(logTag, "Task destroy...");
            task.performCleanup();
        }
    }
    
    private void setAutoSyncStatePreference(int State) {
        autoSyncState = State;
        SharedPreferences prefs = context.getSharedPreferences(autoSyncStatePrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(autoSyncStatePrefs, State);
        // commit writes synchronously, so the state is stored before the timer is changed.
        ed.commit();
        // Only state 1 runs the daily timer; any other value cancels it.
        if (State == 1) {
            startAutoSyncTimer(this.context);
        } else {
            stopAutoSyncTimer(this.context);
        }
    }
    
    /*
     * for timer
     */
    public void startAutoSyncTimer(Context context) {
        // The PendingIntent must be built exactly as in stopAutoSyncTimer, with the same receiver
        // class and request code 0, so that cancel there matches this alarm. Setting the alarm
        // again with the same intent replaces the earlier one.
        Log.d("Robin","start auto sync timer");
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, new Intent(context, AUAutoSyncReceiver.class), 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Start at 1 a.m. The interval is 24 hours.
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set, so the first trigger is 1:00 today, keeping the current
        // seconds. If that time has passed, AlarmManager fires at once and then every 24 hours; an
        // RTC alarm does not wake a sleeping device.
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        alarm.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pintent);
    }
    
    public void setMessengers(Messenger replyTo, Messenger senderTo) {
        // Must run before any request. It creates accountManager and clears the shared
        // refreshCount, which gives the next request one token refresh again.
        this.replyTo = replyTo;
        this.senderTo = senderTo;
        accountManager = new RequestTaskAdapter(this, context);
        refreshCount = 0;
    }
    
    public void stopAutoSyncTimer(Context context) {
        Log.d("Robin","stop auto sync timer");
        // Builds the same PendingIntent as startAutoSyncTimer, so cancel removes that alarm.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, new Intent(context, AUAutoSyncReceiver.class), 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
    }
    
    void checkAutoAuthToken(Bundle data) {
        // Handles the bundle of a token action. A "token_action_get" without a result either
        // completes a 10006 login or, after the cloud type 2 account check, runs executeCommand. A
        // cancel result answers with 803, and any other result sends nothing.
        String action = data.getString("TOKEN_ACTION_COMMAND");
        String result = data.getString("KEY_TOKEN_ACTION_RESULT");
        String AuthAccount = data.getString("authAccount");
        // Stored for the refresh checks in the reply handlers. null becomes empty, so it never
        // equals "false".
        tokenExpireState = data.getString("key_fresh_token");
        if (tokenExpireState == null) {
            tokenExpireState = "";
        }
        if ("token_action_get".equalsIgnoreCase(action)){
            if (result == null) {
                // During a login the signed-in account is returned. Since processType is 10006,
                // sendResponseMessenger keeps these fields instead of overwriting them with the
                // request's values.
                if (isLoginAction == true) {
                    Log.d(logTag, "login success...");
                    responseStatus = 1;
                    responseModel = new ResponseModel();
                    responseModel.accountType = clientId;
                    responseModel.authTokenType = clientSecret;
                    responseModel.accountName = AuthAccount;
                    sendResponseMessenger(true);
                } else {
                    lastLoginTime = Calendar.getInstance().getTimeInMillis();
                    if (cloudtype == 2) {
                        // For cloud type 2 the signed-in account must equal the requested one,
                        // ignoring case, so "ab" matches "AB". Otherwise status 801 ends the task
                        // without running the command.
                        if (AuthAccount == null || !AuthAccount.equalsIgnoreCase(accountName)) {
                            Log.d(logTag, "account name is not matching: "+AuthAccount + "(login) " + " " + accountName + "(needed)");
                            responseModel = new ResponseModel();
                            responseStatus = 801;
                            sendResponseMessenger(true);
                            return;
                        } else {
                            executeCommand(data);
                        }
                    } else {
                        executeCommand(data);
                    }
                }
            } else {
                if (result.equalsIgnoreCase("token_action_result_cancel")) {
                    Log.d(logTag, "login canceled");
                    responseStatus = 803;
                    responseModel = new ResponseModel();
                    sendResponseMessenger(true);
                }
            }  
        } else if ("token_action_is_login".equalsIgnoreCase(action)) { 
            // Answers with the login state as 1 or 0. responseStatus is not set here, so it keeps
            // whatever the previous step left.
            boolean isLogined = data.getBoolean("token_action_is_login");
            responseModel = new ResponseModel();
            responseModel.isLogin = isLogined?1:0;
            sendResponseMessenger(true);
        }
    }
    
    /**
     * Dispatches both app request codes (10001 to 10018 and 11001) and the remote service's
     * replies. Before any case it waits up to five seconds on the shared serviceLatch; an
     * interrupt is only logged, and dispatch goes on after the wait.
     */
    @Override
    public void handleMessage(Message msg) {
        Log.d(logTag, "handleMessage " + msg.what+" "+MessageCodes.messageNames.get(msg.what));
        try {
            AsusAccountHelper.serviceLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.d(logTag, "AsusAccountHelper.serviceLatch.await InterruptedException:" + e.getMessage());
            e.printStackTrace();
        }
        switch (msg.what) {
            // 101 is accepted and ignored, and 103 only ends the task.
            case 101:
                break;
            case 103:
                destroyTask();
                break;
            case MSG_CLOUD_RESPONE_FOLDER_LIST:
                handleSearchResponseMessage(msg);
                break;
            case MSG_CLOUD_RESPONE_FILE_INFO:
                handleFilesizeResponseMessage(msg);
                break;
            case MSG_CLOUD_RESPONE_FILE_THUMBNAIL:
                handleThumbnailResponseMessage(msg);
                break;
            case MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD:
                handleSimpleResponseMessage(msg);
                break;
            case MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES:
                // Uses the same handler as the folder-list reply; both feed the filesCurrentCount
                // countdown.
                lastLoginTime = Calendar.getInstance().getTimeInMillis();
                handleSearchResponseMessage(msg);
                break;
            case MSG_CLOUD_RESPONE_GET_DEVICE_LIST:
                handleDeviceListResponeMessage(msg);
                break;
            case MSG_CLOUD_RESPONE_FILE_URI:
                handleUriResponseMessage(msg);
                break;
            case MSG_CLOUD_RESPONE_ALL_ALBUM:
                // The album reply saves nothing itself; it sends one folder-list request per
                // album.
                handleSearchPageResponeMessage(msg);
                break;
            // Search family: 10007 asks for the device list, 10002 with cloud type 8 starts the
            // album path, and the others start a media search; requestSearch makes this choice.
            case 10001:
            case 10002:
            case 10003:
            case 10007:
                requestSearch(msg);
                break;
            case 10005:
            case 10006:
                requestLogin(msg);
                break;
            // 10014 requests file URIs; the other three request thumbnails of files missing
            // locally.
            case 10008:
            case 10009:
            case 10010:
            case 10014:
                doDownLoadMediaViaFileID(msg);
                break;
            case 10011:
            case 10012:
            case 10013:
                doDownLoadMediaViaFolderID(msg);
                break;
            case 10015:
                doDownLoadRawFileViaFileID(msg);
                break;
            case 10016:
                doGetFileSize(msg);
                break;
            case 10017:
                handleAutoSyncAction(msg);
                break;
            case 10018:
                getToken(msg);
                break;
            // Runs the database self-tests on this thread. Any exception is printed and the
            // handler keeps going.
            case 11001:
                try {
                    DatabaseAutoTester adt = new DatabaseAutoTester(this.context);
                    adt.runAllTests();
                } catch (Exception e) {                
                    e.printStackTrace();
                }
                break;
            default:
                // Handler's own handleMessage does nothing, so unknown codes are dropped.
                super.handleMessage(msg);
                break;
        }
    }
    
    private void getToken(Message msg) {
        // Starts a login whose token executeCommand returns as is under triggerType 7. Unlike the
        // other request handlers, this one does not recompute cloudtype.
        requestModel = convert2RequestModel(msg);
        processType = msg.what;
        triggerType = 7;
        accountName = requestModel.accountName;
        clientId = requestModel.clientId;
        clientSecret = requestModel.clientSecret;            
        InvokeAccountManager(clientId, accountName, clientSecret);
    }
    
    private void handleFilesizeResponseMessage(Message msg) {
        // Handles the single file-info reply of requestFileSize. On success the size goes into the
        // matching row's latitude field, updateFileSizes writes it, and status 5 ends the task.
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj response = bundle.getParcelable("bundle_key_msgobj");
        responseStatus = (short) response.getResultCode();
        if (responseStatus == 1) {
            MsgObj.FileObj fileObj = FileObjHelper.getFirstFile(response);
            fileObj.getFileSize();
            FileMetadata homepage = findFrom(fileObj);
            addFileSizeToProviderList(homepage, fileObj);
            // msg.what selects updateFileSizes inside updateHomePageToDatabase.
            updateHomePageToDatabase(updateRecordList,msg.what);
            
            updateRecordList.clear();
            responseModel = new ResponseModel();           
            responseStatus = 5;
            sendResponseMessenger(true);
            
        } else if (responseStatus == -1) {
            statusCode = response.getErrorCode();
            Log.d(logTag, "update file size response ERROR:" + statusCode);
            // Some errors end the task with status 5, as a success would. For cloud type 6 these
            // are the tunnel, bad request and IO errors; for other types they are token-invalid
            // and bad request.
            if(cloudtype == 6){
                if (statusCode == ErrMsg.TUNNEL_CONNECTION_ERROR
                        || statusCode == ErrMsg.BAD_REQUEST
                        || statusCode == ErrMsg.IO_EXCEPTION){
                        Log.d(logTag, "occur error:" + statusCode + "and stop updating file size...");
                        responseModel = new ResponseModel();    
                        responseStatus = 5;
                        sendResponseMessenger(true);
                        return;
                }
            }else {
                if (statusCode == ErrMsg.TOKEN_IS_INVALIDATE
                        || statusCode == ErrMsg.BAD_REQUEST){
                        Log.d("cccc", "occur error:" + statusCode + "and stop updating file size......");
                        Log.d(logTag, "occur error:" + statusCode + "and updating file size......");
                        responseModel = new ResponseModel(); 
                        responseStatus = 5;
                        sendResponseMessenger(true);
                        return;
                }
            }
            // On an authentication failure, cloud type 2 answers at once and other types try one
            // token refresh. If that token reaches checkAutoAuthToken, executeCommand runs again
            // with the same triggerType.
            if (statusCode == ErrMsg.AUTHENTICATION_FAIL) {
                if (cloudtype == 2) {
                    responseModel = new ResponseModel();
                    sendResponseMessenger(true);
                } else {
                    // Example: after setMessengers refreshCount is 0, so the first failure with
                    // tokenExpireState "false" refreshes and raises the count to 1. A second
                    // failure finds 1 and answers the app instead.
                    if (refreshCount < 1 && tokenExpireState!=null && tokenExpireState.equalsIgnoreCase("false")) {
                        Log.d(logTag, "refreshAuthToken:" + refreshCount);
                        if (AsusAccountHelper.service == null) {
                            waitForBindResult();
                        }
                        int refreshCode = accountManager.login(clientId, clientSecret);
                        // A refresh that could not start is reported with status -1 and ends the
                        // task.
                        if (refreshCode != 1) {
                            sendErrorMessage(refreshCode);
                        } 
                    } else {
                        responseModel = new ResponseModel();
                        sendResponseMessenger(true);
                    }
                    refreshCount++;
                }
            } else {
                responseModel = new ResponseModel();              
                sendResponseMessenger(true);
            }
            
        } else {
            // Any result other than 1 or -1 is reported as 802 with the reply's error code, and
            // this path leaves the task alive.
            responseStatus = 802;
            statusCode = response.getErrorCode();
            Log.d(logTag, "update file size response FAIL:ResultCode--" + response.getResultCode() + "ErrMsg--" + response.getErrorCode());
            responseModel = new ResponseModel();
            sendResponseMessenger(false);
        }
    }

    private void handleSimpleResponseMessage(Message msg) {
        // Handles the reply to the raw copy request. Both 1 and -1 are forwarded and end the task,
        // while other codes send nothing. statusCode is not read from the reply, so it keeps its
        // earlier value.
        Bundle bundle = msg.getData();
        responseModel = new ResponseModel();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj response = bundle.getParcelable("bundle_key_msgobj");
        responseStatus = (short) response.getResultCode();
        if (responseStatus == 1) {
            sendResponseMessenger(true);
        } else if(responseStatus == -1){
            sendResponseMessenger(true);
        }
    }

    private void handleDeviceListResponeMessage(Message msg) {
        // Handles the device-list reply. Each outcome answers the app once and ends the task,
        // except an authentication failure whose refresh has started.
        Bundle bundle = msg.getData();
        responseModel = new ResponseModel();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj response = bundle.getParcelable("bundle_key_msgobj");
        responseStatus = (short) response.getResultCode();
        // The three lists stay aligned by index: entry i of deviceIds, deviceNames and
        // deviceStates comes from the same storage object. A null storage array still answers with
        // empty lists.
        ArrayList<String> deviceIDList = new ArrayList<String>();
        ArrayList<String> deviceNameList = new ArrayList<String>();
        ArrayList<Integer> taskList = new ArrayList<Integer>();
        if (responseStatus == 1) {
            MsgObj.StorageObj[] DevicesObj = response.getStorageObjs();
            if (DevicesObj != null) {
                for (int i = 0; i < DevicesObj.length; i++) {
                    deviceIDList.add(DevicesObj[i].getDeviceId());
                    deviceNameList.add(DevicesObj[i].getDeviceName());
                    taskList.add(Integer.valueOf(DevicesObj[i].getTaskType()));
                }
            }
            responseModel.deviceIds = deviceIDList;
            responseModel.deviceNames = deviceNameList;
            responseModel.deviceStates = taskList;
            sendResponseMessenger(true);
        } else if (responseStatus == -1) {
            statusCode = response.getErrorCode();
            Log.d(logTag, "get device ids response ERROR:" +  statusCode);
            // Unlike the file handlers, there is no cloud type 2 branch here, so every cloud type
            // may refresh once.
            if(statusCode == ErrMsg.AUTHENTICATION_FAIL) {
                if (refreshCount < 1 && tokenExpireState!=null && tokenExpireState.equalsIgnoreCase("false")) {
                    Log.d(logTag, "refreshAuthToken:" + refreshCount);
                    if (AsusAccountHelper.service == null) {
                        waitForBindResult();
                    }
                    int refreshCode = accountManager.login(clientId, clientSecret);
                    if (refreshCode != 1) {
                        sendErrorMessage(refreshCode);
                    }
                } else {
                    responseModel = new ResponseModel();
                    sendResponseMessenger(true);
                }   
                refreshCount++;
            } else {
                responseModel = new ResponseModel();
                sendResponseMessenger(true);
            }
        } else {
            responseStatus = 802;
            statusCode = response.getErrorCode();
            Log.d(logTag, "get Uri response FAIL:ResultCode--" + response.getResultCode() + "ErrMsg--" + response.getErrorCode());
            responseModel = new ResponseModel();
            sendResponseMessenger(true);
        }
    }

    private void handleUriResponseMessage(Message msg) {        
        // Counts each reply before looking at it, so error replies also move the batch toward
        // completion. Successful replies add raw path, link and modify time to the matching row,
        // and updateRawfileUris writes all rows together once fileIndex reaches the list size.
        fileIndex++;
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj response = bundle.getParcelable("bundle_key_msgobj");
        responseStatus = response.getResultCode();
        Log.d(logTag, "fileIndex:***" + fileIndex+"***");
        if (responseStatus == 1) {
            MsgObj.FileObj fileObj = response.getFileObj();
            String downloadUrl = fileObj.getSourceUri();
            Log.d(logTag, "reposed uri:"+downloadUrl);
            FileMetadata homepage = findFrom(fileObj);
            addToBatchListFromUri(homepage, fileObj);
        } else if (responseStatus == -1) {
            statusCode = response.getErrorCode();
            Log.d(logTag, "get Uri response ERROR:" + statusCode);
            // For cloud type 6 any error writes what has arrived so far and ends with status 5,
            // skipping the count check below.
            if(cloudtype == 6){
                Log.d(logTag, "homecloud get uri error,stop and sendResponseMessage...");
                updateHomePageToDatabase(updateRecordList,msg.what);
                updateRecordList.clear();
                responseModel = new ResponseModel();
                responseStatus = 5;
                sendResponseMessenger(true);
                return;
            }
            // Error answers here are sent with needDestroy false, so the task stays open and later
            // replies are still counted.
            if (statusCode == ErrMsg.AUTHENTICATION_FAIL) {
                if (cloudtype == 2) {
                    responseModel = new ResponseModel();
                    sendResponseMessenger(false);
                } else {
                    if (refreshCount < 1 && tokenExpireState!=null && tokenExpireState.equalsIgnoreCase("false")) {
                        Log.d(logTag, "refreshAuthToken:" + refreshCount);
                        int refreshCode = accountManager.login(clientId, clientSecret);
                        if (refreshCode != 1) {
                            sendErrorMessage(refreshCode);
                        } 
                    } else {
                        responseModel = new ResponseModel();
                        sendResponseMessenger(false);
                    }
                    refreshCount++;
                }
            } else {
                responseModel = new ResponseModel();              
                sendResponseMessenger(false);
            }
            
        } else {
            responseStatus = 802;
            statusCode = response.getErrorCode();
            Log.d(logTag, "get Uri response FAIL:ResultCode--" + response.getResultCode() + "ErrMsg--" + response.getErrorCode());
            responseModel = new ResponseModel();
            sendResponseMessenger(false);
        }
        // Example: with three files, the replies raise fileIndex to 1, 2 and 3. Only the third
        // reply writes the collected rows and sends status 5, which also ends the task.
        if(fileIndex==sendFileToCFSList.size()){
            Log.d(logTag, "response uri done...");
            updateHomePageToDatabase(updateRecordList,msg.what);
            updateRecordList.clear();
            responseModel = new ResponseModel();
            responseStatus = 5;
            sendResponseMessenger(true);
        }
    }   

    private void handleThumbnailResponseMessage(Message msg) {        
        // Unlike the URI handler, this one writes each successful reply at once through
        // updateThumbnails. The count check at the end only sends the final status 5.
        Log.d(logTag, "DataProviderHandler: MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj response = bundle.getParcelable("bundle_key_msgobj");
        responseStatus = response.getResultCode();
        fileIndex++;
        Log.d(logTag, "fileIndex:***" + fileIndex+"***");
        if (responseStatus == 1) {
            MsgObj.FileObj fileObj = response.getFileObj();
            Bitmap related = fileObj.getThumbnail();
            FileMetadata homepage = findFrom(fileObj);
           
            File cacheDir = null;
            File cacheFile = null;
            if (related != null) {
                Log.d(logTag, "responsed bitmap size:"+related.getWidth()+"x"+related.getHeight());
                try {
                    // Thumbnails are saved in the clouds folder under cacheDir, named by
                    // getThumbnailFileName from account, cloud id and cloud type. mkdirs creates
                    // any missing parent folders.
                    cacheDir = new File(DataProviderConstants.cacheDir + "/clouds");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    cacheFile = new File(cacheDir, DataProviderUtils.getThumbnailFileName(accountName, fileObj.getCloudId(), cloudtype));
                    DataProviderUtils.saveBitmapToFile(related, cacheFile);

                } catch (Exception e) {
                    Log.w(logTag, e.getMessage());
                    cacheFile = null;
                }
            }
            // With no bitmap, cacheFile stays null and the empty name makes addToBatchList skip
            // the row. If saveBitmapToFile throws, cacheFile is set back to null, so the row is
            // skipped as well.
            addToBatchList(homepage, (cacheFile == null)?"":cacheFile.getName());
            updateHomePageToDatabase(updateRecordList,msg.what);
            updateRecordList.clear();
        } else if (responseStatus == -1) {
            statusCode = response.getErrorCode();
            Log.d(logTag, "get Thumbnail response ERROR:" + statusCode);
            // Same early stop as the file-size reply: these errors end the task with status 5.
            if(cloudtype == 6){
                    if (statusCode == ErrMsg.TUNNEL_CONNECTION_ERROR
                            || statusCode == ErrMsg.BAD_REQUEST
                            || statusCode == ErrMsg.IO_EXCEPTION){
                            Log.d(logTag, "occur error:" + statusCode + "and stop receive thumbnail...");
                            responseModel = new ResponseModel();
                            responseStatus = 5;
                            sendResponseMessenger(true);
                            return;
                    }
            }else {
                if (statusCode == ErrMsg.TOKEN_IS_INVALIDATE
                        || statusCode == ErrMsg.BAD_REQUEST){
                        Log.d("cccc", "occur error:" + statusCode + "and stop receive thumbnail...");
                        Log.d(logTag, "occur error:" + statusCode + "and stop receive thumbnail...");
                        responseModel = new ResponseModel();
                        responseStatus = 5;
                        sendResponseMessenger(true);
                        return;
                }
            }
            // Same refresh rule as the other handlers: one refresh while refreshCount is below 1,
            // and none for cloud type 2.
            if (statusCode == ErrMsg.AUTHENTICATION_FAIL) {
                if (cloudtype == 2) {
                    responseModel = new ResponseModel();
                    sendResponseMessenger(false);
                } else {
                    if (refreshCount < 1 && tokenExpireState!=null && tokenExpireState.equalsIgnoreCase("false")) {
                        Log.d(logTag, "refreshAuthToken:" + refreshCount);
                        if (AsusAccountHelper.service == null) {
                            waitForBindResult();
                        }
                        int refreshCode = accountManager.login(clientId, clientSecret);
                        if (refreshCode != 1) {
                            sendErrorMessage(refreshCode);
                        } 
                    } else {
                        responseModel = new ResponseModel();
                        sendResponseMessenger(false);
                    }
                    refreshCount++;
                }
            } else {
                responseModel = new ResponseModel();              
                sendResponseMessenger(false);
            }
            
        } else {
            responseStatus = 802;
            statusCode = response.getErrorCode();
            Log.d(logTag, "get Thumbnail response FAIL:ResultCode--" + response.getResultCode() + "ErrMsg--" + response.getErrorCode());
            responseModel = new ResponseModel();
            sendResponseMessenger(false);
        }
        // Runs after every branch except the early stops, so error replies count toward the total.
        // For example, two files with one failed reply still finish after the second reply.
        if(fileIndex==sendFileToCFSList.size()){
            responseModel = new ResponseModel();
            responseStatus = 5;
            sendResponseMessenger(true);
        }
    }   
    
    /**
     * Builds one folder entry per distinct parent of the given files.
     */
    private List<MsgObj.FileObj> groupFileObject(List<MsgObj.FileObj> list, int cloudType) {
        // Returns null for a null or empty list. For cloud type 8, a file without a parent gets
        // parent id "-100" and name "all photos". This changes the caller's objects, which
        // saveFirstPageFileToHomePage reads next.
        List<MsgObj.FileObj> results = null;
        if (list != null && list.size() != 0) {
            results = new ArrayList<MsgObj.FileObj>();
            HashMap<String, String> map = new HashMap<String, String>();
            for (MsgObj.FileObj obj : list) {
                Log.d("HASHMAP", obj.getParentId() + ":" + obj.getParentName());
                if(cloudType == 8 && obj.getParentId() == null) obj.setParentId("-100");
                if(cloudType == 8 && obj.getParentName() == null) obj.setParentName("all photos");
                // Keeps the first parent name seen for an id; later files with the same id but
                // another name do not change it.
                if (!map.containsKey(obj.getParentId())) {
                    map.put(obj.getParentId(), obj.getParentName());
                }
            }
            // Result order follows HashMap iteration, not input order.
            Iterator<String> itr = map.keySet().iterator();
            long plm = 0L;
            long pcm = 0L;
            while (itr.hasNext()) {
                // A new folder entry; only cloudId, name and the parent times are filled below.
                MsgObj.FileObj itemTo = new MsgObj.FileObj("", "", true, 0.0d, 0L, "", true);
                Object json = itr.next();
                // Parent times come from the first file with that parent id, compared ignoring
                // case. For example, files under "p1", "p1" and "p2" give two entries, and p1
                // takes the first file's times.
                for (MsgObj.FileObj results2 : list) {
                    if (json.toString().equalsIgnoreCase(results2.getParentId())) {
                        pcm = results2.getParentCreateTime();
                        plm = results2.getParentLastModifyTime();
                        break;
                    }
                }
                itemTo.setCloudId(json.toString());
                itemTo.setFileName(map.get(json.toString()));
                itemTo.setParentCreateTime(pcm);
                itemTo.setParentLastModifyTime(plm);

                results.add(itemTo);
            }
        }
        return results;
    }

    private void saveToDatabaseForPageUpdate(List<MsgObj.FileObj> list, boolean isFirstTimeFetch, SyncState pageFlag) {
        // Writes one page's grouped folders for the account described by PairInfo. A first fetch
        // inserts through insertFoldersFirstFetch; otherwise syncFoldersWithState receives the
        // page flag. An empty page still calls them, with a null list and the same flag.
        if (list != null && list.size() != 0) {
            
            List<CloudFolder> cfList = new ArrayList<CloudFolder>();
            for (MsgObj.FileObj obj : list) {
                CloudFolder cf = new CloudFolder();                
                cf.cloudId = obj.getCloudId();
                cf.name = obj.getFileName();
                // Every folder gets the same cache path, the clouds folder where thumbnails are
                // saved.
                cf.cachePath = DataProviderConstants.cacheDir + "/clouds";                
                cf.cloudType = cloudtype;
                cf.createTime = obj.getParentCreateTime();
                cf.lastModifyTime = obj.getParentLastModifyTime();
                cf.folderPath = obj.getParentPath();
                cfList.add(cf);
            }
            
            PairInfo pairInfo = new PairInfo();                
            pairInfo.code = cloudtype;
            pairInfo.text = accountName;
            pairInfo.label = accountName;
            pairInfo.level = requestType;
            try {
                if (isFirstTimeFetch) {
                    DataProviderHelper.insertFoldersFirstFetch(cr, cfList, pairInfo);
                } else {
                    DataProviderHelper.syncFoldersWithState(cr, cfList, pairInfo, pageFlag);
                }
            } catch (Exception e) {               
                Log.e(logTag, e.getMessage());
            }
       } else {
            PairInfo pairInfo = new PairInfo();                
            pairInfo.code = cloudtype;
            pairInfo.text = accountName;
            pairInfo.label = accountName;
            pairInfo.level = requestType;
            try {
                if (isFirstTimeFetch) {
                    DataProviderHelper.insertFoldersFirstFetch(cr, null, pairInfo);
                } else {
                    DataProviderHelper.syncFoldersWithState(cr, null, pairInfo, pageFlag);
                }
            } catch (Exception e) {               
                Log.e(logTag, e.getMessage());
            }
       }
    }
    
    private void sendResponseMessenger(boolean needDestroy) {
      
        Log.d(logTag, "sendResponseMessage...");
        Messenger repmt;
        Bundle bundle = new Bundle();      
        if (processType != 10006) {
            responseModel.accountName = accountName;
            responseModel.accountType = clientId;
            responseModel.authTokenType = clientSecret;
        }
        responseModel.resultCode = responseStatus;
        responseModel.statusCode = statusCode;
        responseModel.autosyncState = autoSyncState;
        // resultText is the message for statusCode, or the code as text when it has no message,
        // for example "0" when no status was set.
        String errMessage = StatusMessages.statusMessages.get(statusCode);
        if (errMessage == null) errMessage = String.valueOf(statusCode);
        responseModel.resultText = errMessage;
        bundle.putParcelable("responsemodel", responseModel);
        Message msg = Message.obtain(null, DataProviderCloudHelper.mapToServiceCode(processType));
        repmt = remoteStorageServiceMessenger;
        // With no remote messenger the response is dropped, but needDestroy still ends the task.
        if (repmt != null) {
            msg.replyTo = replyTo;
            msg.setData(bundle);
            try {
                repmt.send(msg);
            } catch (RemoteException e) {
                Log.d(logTag, "sendResponseMessage RemoteException: " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (needDestroy) {
            destroyTask();
        }

    }
    
    private void requestLogin(Message msg){
        // 10006 starts a login whose result arrives through checkAutoAuthToken. 10005 calls
        // isLogin directly and answers at once.
        processType = msg.what;
        requestModel = convert2RequestModel(msg);
        accountName = requestModel.accountName;
        clientId = requestModel.clientId;
        clientSecret = requestModel.clientSecret; 
        cloudtype = DataProviderUtils.getAccountTypeId(clientId, clientSecret);
        isLoginAction = false;
        switch(processType){
            case 10006:
                if (AsusAccountHelper.service == null) {
                    waitForBindResult();
                }
                isLoginAction = true;
                int loginCode = accountManager.login(clientId, clientSecret);
                if(loginCode!=1){
                    sendErrorMessage(loginCode);                 
                }       
                break;
            case 10005:
                if (AsusAccountHelper.service == null) {
                    waitForBindResult();
                }
                int resultCode = accountManager.isLogin(clientId);               
                // isLogin's 1 or 0 is passed on as the login state; any other value is treated as
                // an error code for sendErrorMessage.
                if(resultCode == 1 || resultCode == 0){
                    responseStatus = 1;
                    responseModel = new ResponseModel();                   
                    responseModel.isLogin = resultCode;
                    sendResponseMessenger(true);
                }
                else{
                    sendErrorMessage(resultCode);
                }
                   
                break;
        }
    }
    
    private void sendErrorMessage(int errCode) {
        // Only codes 2 and 3 are translated, and for any other code statusCode keeps its previous
        // value. Status -1 and needDestroy true end the task.
        responseStatus = -1;
        responseModel = new ResponseModel();                     
       
        switch(errCode){
            case 2:{
                statusCode = ErrMsg.ASUSACCOUNTHELPER_MSERVICE_NULL; break;
            }
            case 3:
                statusCode = ErrMsg.ASUSACCOUNTHELPER_EXCEPTION; break;
        } 
        sendResponseMessenger(true);       
    }
    
    /**
     * Bind TokenService.
     */
    private void waitForBindResult() {
        // Allows at most MAX_BIND_COUNT attempts over the handler's life, each waiting up to one
        // second on serviceLatch. Once the limit is reached it returns at once, and the caller
        // goes on to log in anyway.
        if (bindCount < MAX_BIND_COUNT) {
            CloudStorageService.dataProvider.bindTokenService();                    
            Log.d(logTag, "AsusAccount may be killed, so we bind it another once");
            try {
                AsusAccountHelper.serviceLatch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(logTag, "AsusAccountHelper.serviceLatch.await InterruptedException:" + e.getMessage());
                e.printStackTrace();
            }
            bindCount++;
        }
    }
    
    private void sendToRemoteService(Message msg, MsgObj obj) {
        // Wraps the MsgObj under "bundle_key_msgobj", the key every reply handler reads back, and
        // sets senderTo as replyTo. With a null messenger the request is not sent and only a
        // warning is logged.
        Log.d(logTag,"SendMsgToCFS...");
        Messenger serviceMessenger = remoteStorageServiceMessenger;
        if (serviceMessenger != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_key_msgobj", obj);
            msg.replyTo = senderTo;
            msg.setData(bundle);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.d(logTag,"SendMsgToCFS RemoteException: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.w(logTag,"DataProvider: mRemoteStorageServiceMessenger is null");
        }
    }

    private void InvokeAccountManager(String clientId, String accountName, String clientSecret) {
        // Both branches log in the same way; the account name only changes the log line. A null
        // clientSecret skips the login, so this call sends nothing and leaves the task alive.
        Log.d(logTag, "CloudType:" + cloudtype + " InvokeAccountManager...");
        if (clientSecret != null) {
            if (accountName != null && !accountName.isEmpty()) {
                if (AsusAccountHelper.service == null) {
                    waitForBindResult();
                }
                int resultCode = accountManager.login(clientId, clientSecret);
                if (resultCode != 1) {
                    sendErrorMessage(resultCode);
                }
            } else {
                if (AsusAccountHelper.service == null) {
                    waitForBindResult();
                }
                int resultCode = accountManager.login(clientId, clientSecret);
                if (resultCode != 1) {
                    sendErrorMessage(resultCode);
                }
                Log.d(logTag, "account name null use getAuthToken...");
            }
        }
    }

    /**
     * Runs the pending command once an auth token has been obtained.
     */
    private void executeCommand(Bundle data) {
        // For cloud type 8 the token is also stored as JSON under "MyAUToken". Gson writes a
        // String token as a quoted JSON string.
        authToken = data.getString("authtoken");
        if (cloudtype == 8) {
            SharedPreferences.Editor ed = context.getSharedPreferences(autoSyncTokenPrefs, Context.MODE_PRIVATE).edit();
            ed.putString("MyAUToken", new com.google.gson.Gson().toJson(authToken));
            ed.commit();
        }
        switch (triggerType) {
            case 0:
                // addMessenger registers replyTo under cmdTag. A tag that is already present means
                // the same search is running, and its sendListResponseMessage answers every
                // messenger of the tag, so this task ends without sending anything.
                isCommandDuplicate = DataProviderManager.addMessenger(cmdTag, replyTo);
                if (isCommandDuplicate) {
                    Log.d(logTag, "hashmap has cmdtag,destroy...");
                    destroyTask();
                    break;
                }
                if (cloudtype == 8) {
                    // The album request goes out first and the media search right after. Their end
                    // pages are counted down through filesCurrentCount before the list answer is
                    // sent.
                    sendToRemoteService(Message.obtain(null, MSG_APP_REQUEST_ALL_ALBUM),
                            FileObjHelper.createMsgObj(new MsgObj.StorageObj(cloudtype, accountName, authToken)));
                    MsgObj.StorageObj storageObj = new MsgObj.StorageObj(cloudtype, accountName, authToken);
                    if (cloudtype == 6) {
                        storageObj.setRootPath(rootPath);
                    }
                    Message sendMessage = Message.obtain(null, MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES);
                    int searchType = DataProviderCloudHelper.mapRequestCode(processType);
                    MsgObj msgObj = DataProviderCloudHelper.createMsgObj(cloudtype, storageObj, searchType);
                    startTime = Calendar.getInstance().getTimeInMillis();
                    sendToRemoteService(sendMessage, msgObj);
                }
                break;
            case 1: {
                Log.d(logTag, "excute SEARCH command...");
                isCommandDuplicate = DataProviderManager.addMessenger(cmdTag, replyTo);
                if (isCommandDuplicate) {
                    Log.d(logTag, "hashmap has cmdtag,destroy...");
                    destroyTask();
                    break;
                }
                MsgObj.StorageObj storageObj = new MsgObj.StorageObj(cloudtype, accountName, authToken);
                if (cloudtype == 6) {
                    storageObj.setRootPath(rootPath);
                }
                Message sendMessage = Message.obtain(null, MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES);
                // mapRequestCode turns the app code into the search type of the request.
                int searchType = DataProviderCloudHelper.mapRequestCode(processType);
                MsgObj msgObj = DataProviderCloudHelper.createMsgObj(cloudtype, storageObj, searchType);
                startTime = Calendar.getInstance().getTimeInMillis();
                sendToRemoteService(sendMessage, msgObj);
                break;
            }
            case 2:
                Log.d(logTag, "excute DWONLOAD command...");
                // Uses the list loaded by the doDownLoad handlers; a null or empty list sends
                // nothing.
                requestThumbnails(sendFileToCFSList);
                break;
            case 3: {
                Log.d(logTag, "excute GETDEVICELIST command...");
                Message sendMessage = Message.obtain(null, MSG_APP_REQUEST_GET_DEVICE_LIST);
                MsgObj.StorageObj storageObj = new MsgObj.StorageObj(cloudtype, accountName, authToken);
                MsgObj msgObj = new MsgObj(storageObj);
                msgObj.setDeviceFilter(deviceListFilter);
                sendToRemoteService(sendMessage, msgObj);
                break;
            }
            case 4:
                Log.d(logTag, "excute GETURI command...");
                // Uses the brief rows loaded for code 10014; handleUriResponseMessage counts the
                // replies.
                requestFileUris(sendFileToCFSList);
                break;
            case 5:
                Log.d(logTag, "excute DOWNLOADRAWFILE command...");
                requestRawFileDownload();
                break;
            case 6:
                Log.d(logTag, "excute GETFILESIZE command...");
                // Runs only after doGetFileSize found at least one row.
                requestFileSize();
                break;
            case 7:
                Log.d(logTag, "excute GETTOKEN command...");
                responseModel = new ResponseModel();
                // The token is returned as a String; a null token gives status -1, and any other
                // gives 1.
                responseModel.token = (String) authToken;
                if (authToken == null) {
                    responseStatus = -1;
                } else {
                    responseStatus = 1;
                }
                sendResponseMessenger(true);
                break;
            // A triggerType that matches no case sends nothing and leaves the task open.
            default:
                break;
        }
    }

    private void requestSearch(Message msg) {
        // isFirstTimeFetch comes from areAllFoldersMatched and decides insert or sync for every
        // page of this search.
        processType = msg.what;
        requestType = DataProviderCloudHelper.mapToFlag(msg.what);
        requestModel = convert2RequestModel(msg);
        clientId = requestModel.clientId;
        clientSecret = requestModel.clientSecret;
        authToken = requestModel.authToken;
        accountName = requestModel.accountName;
        rootPath = requestModel.rootPath;
        isLoginAction = false;
        // Raises the shared refreshCount, so a 10002 search gets no token refresh after an
        // authentication failure: the 0 left by setMessengers becomes 1.
        if (msg.what == 10002) {
            refreshCount++;
        }
        cloudtype = DataProviderUtils.getAccountTypeId(clientId, clientSecret);
        PairInfo pairInfo = new PairInfo();
        pairInfo.label = accountName;
        pairInfo.text = accountName;
        pairInfo.code = cloudtype;
        pairInfo.level = requestType;
        isFirstTimeFetch = DataProviderHelper.areAllFoldersMatched(cr, pairInfo);
        // 10007 is tested first, so it asks for devices whatever the cloud type.
        if (msg.what == 10007) {
            triggerType = 3;
        } else if (cloudtype == 8 && msg.what == 10002) {
            triggerType = 0;
        } else {
            triggerType = 1;
        }
        startTime = Calendar.getInstance().getTimeInMillis();
        cmdTag = msg.what + "*" + cloudtype + "*" + accountName;
        InvokeAccountManager(clientId, accountName, clientSecret);
    }

    private void requestFileUris(List<FileMetadata> list) {
        // Sends every file in one message and resets fileIndex, which handleUriResponseMessage
        // counts up to the list size. For cloud type 6 the root path is attached.
        if (list != null && list.size() != 0) {
            fileIndex = 0;
            int size = list.size();
            Message sendMessage = Message.obtain(null, MSG_APP_REQUEST_FILE_URI);
            MsgObj.StorageObj storageObj = new MsgObj.StorageObj(cloudtype, accountName, authToken);
            if (cloudtype == 6) {
                storageObj.setRootPath(rootPath);
            }
            MsgObj.FileObj fileObjs[] = new MsgObj.FileObj[size];
            for (int i = 0; i < size; i++) {
                fileObjs[i] = DataProviderCloudHelper.createRawFileObj(cloudtype, list.get(i));
            }
            sendToRemoteService(sendMessage, DataProviderCloudHelper.createGetFileUriMsgObj(cloudtype, storageObj, fileObjs));
        }
    }

    private void requestThumbnails(List<FileMetadata> list) {
        // Sends one thumbnail request for all rows, built by createThumbnailFileObj. Resetting
        // fileIndex here lets handleThumbnailResponseMessage detect the last reply.
        if (list != null && list.size() != 0) {
            fileIndex = 0;
            int size = list.size();
            Message sendMessage = Message.obtain(null, MSG_APP_REQUEST_FILE_THUMBNAIL);
            MsgObj.StorageObj storageObj = new MsgObj.StorageObj(cloudtype, accountName, authToken);
            if (cloudtype == 6) {
                storageObj.setRootPath(rootPath);
            }
            MsgObj.FileObj fileObjs[] = new MsgObj.FileObj[size];
            for (int i = 0; i < size; i++) {
                fileObjs[i] = DataProviderCloudHelper.createThumbnailFileObj(cloudtype, list.get(i));
            }
            int length = fileObjs.length;
            for (int i = 0; i < length; i++) {
                Log.d("cccc", "request fileid: " + fileObjs[i].getCloudId());
            }
            sendToRemoteService(sendMessage, DataProviderCloudHelper.createThumbnailMsgObj(cloudtype, storageObj, fileObjs));
        }
    }

    private void requestFileSize() {
        // Only the first file's cloudId is sent, and handleFilesizeResponseMessage finishes after
        // that single reply.
        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(cloudtype, accountName, authToken);
        String fileId = sendFileToCFSList.size() > 0 ? sendFileToCFSList.get(0).cloudId : "";
        sendToRemoteService(Message.obtain(null, MSG_APP_REQUEST_FILE_INFO), FileObjHelper.withName(storageObj, fileId));
    }

    private void handleAutoSyncAction(Message msg){
        // Acts only for cloud type 8; other types send nothing and leave the task alive. State 0
        // reads the stored value, and any other state stores state - 1: 2 stores 1 and starts the
        // daily timer, while 1 stores 0 and stops it.
        requestModel = convert2RequestModel(msg);
        processType = msg.what;
        clientId = requestModel.clientId;
        clientSecret = requestModel.clientSecret;
        cloudtype = DataProviderUtils.getAccountTypeId(clientId, clientSecret);
        int state = requestModel.autoSyncState;
        if ( cloudtype == 8 ) {
            if(state == 0){
                autoSyncState = readAutoSyncStatePreference();
            }else{
                setAutoSyncStatePreference(state-1);
            }
            responseModel = new ResponseModel();
            responseStatus = 5;
            sendResponseMessenger(true);
        }
    }
    
    private int readAutoSyncStatePreference() {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncStatePrefs, Context.MODE_PRIVATE);
        // Gives 0 when nothing was stored.
        return prefs.getInt(autoSyncStatePrefs, 0);
    }
    
    private void doDownLoadRawFileViaFileID(Message msg) {
        // Loads the basic rows for the requested ids into sendFileObjList and logs in. Unlike the
        // other file requests, an empty list still goes through login, and requestRawFileDownload
        // then sends nothing.
        requestModel = convert2RequestModel(msg);
        processType = msg.what;
        rootPath = requestModel.rootPath;
        accountName = requestModel.accountName;
        clientId = requestModel.clientId;
        clientSecret = requestModel.clientSecret;
        authToken= requestModel.authToken;
        cloudtype = DataProviderUtils.getAccountTypeId(clientId, clientSecret);
        isLoginAction = false;
        Log.d(logTag, "AccountName:" + accountName);
        triggerType = 5;
        sendFileObjList = DataProviderHelper.getFilesByIdsBasic(cr, toIds(requestModel.fileIds));
        syncFileMarker = requestModel.syncFileMarker;
        syncFileOffset = requestModel.syncFileOffset;
        InvokeAccountManager(clientId, accountName, clientSecret);
    }

    private void doDownLoadMediaViaFileID(Message msg) {
        requestModel = convert2RequestModel(msg);
        processType = msg.what;
        rootPath = requestModel.rootPath;
        requestType = DataProviderCloudHelper.mapToFlag(msg.what);
        accountName = requestModel.accountName;
        clientId = requestModel.clientId;
        clientSecret = requestModel.clientSecret;
        authToken= requestModel.authToken;
        cloudtype = DataProviderUtils.getAccountTypeId(clientId, clientSecret);
        isLoginAction = false;
        Log.d(logTag, "AccountName:" + accountName);
        if (10014 == msg.what) {
            triggerType = 4;
        } else {
            triggerType = 2;
        }
        // 10014 loads brief rows for the URI lookup; the other codes load only files missing
        // locally, for thumbnails. An empty result answers status 5 at once, without logging in.
        if(10014 == msg.what)
            sendFileToCFSList = DataProviderHelper.getFilesBriefByIds(cr, toIds(requestModel.fileIds));
        else
            sendFileToCFSList = DataProviderHelper.getMissingLocalFiles(cr, toIds(requestModel.fileIds));
        Log.d(logTag, "doDownLoadMediaViaFileID files size " + requestModel.fileIds.size());
        
        if(sendFileToCFSList==null||sendFileToCFSList.size()==0){
            responseModel = new ResponseModel();
            responseStatus = 5;
            sendResponseMessenger(true);
        }else{
            InvokeAccountManager(clientId, accountName, clientSecret);
        }
    }

    private void doDownLoadMediaViaFolderID(Message msg) {
        // Collects the uncached files of every requested folder, using a PairInfo that holds only
        // level and code. An empty result answers status 5 without logging in.
        requestModel = convert2RequestModel(msg);
        processType = msg.what;
        triggerType = 2;
        requestType = DataProviderCloudHelper.mapToFlag(msg.what);
        rootPath = requestModel.rootPath;
        accountName = requestModel.accountName;
        clientId = requestModel.clientId;
        clientSecret = requestModel.clientSecret;
        authToken= requestModel.authToken;
        cloudtype = DataProviderUtils.getAccountTypeId(clientId, clientSecret);
        isLoginAction = false;
        Log.d(logTag, "AccountName:" + accountName);
        PairInfo pairInfo = new PairInfo();      
        pairInfo.level = requestType;
        pairInfo.code = cloudtype;
        sendFileToCFSList = getFolderFiles(requestModel.folderIds, pairInfo);                
        Log.d(logTag, "doDownLoadMediaViaFolderID files size : " + sendFileToCFSList.size());
        if(sendFileToCFSList==null||sendFileToCFSList.size()==0){
            responseModel = new ResponseModel();
            responseStatus = 5;
            sendResponseMessenger(true);
        }else{
            InvokeAccountManager(clientId, accountName, clientSecret);
        }
               
    }

    private void doGetFileSize(Message msg) {
        // Loads brief rows for the ids. Login, and then requestFileSize, follow only if at least
        // one row was found.
        requestModel = convert2RequestModel(msg);
        processType = msg.what;
        rootPath = requestModel.rootPath;
        requestType = DataProviderCloudHelper.mapToFlag(msg.what);
        accountName = requestModel.accountName;
        clientId = requestModel.clientId;
        clientSecret = requestModel.clientSecret;
        cloudtype = DataProviderUtils.getAccountTypeId(clientId, clientSecret);
        isLoginAction = false;
        triggerType = 6;
        sendFileToCFSList = DataProviderHelper.getFilesBriefByIds(cr, toIds(requestModel.fileIds));
        if(sendFileToCFSList==null||sendFileToCFSList.size()==0){
            responseModel = new ResponseModel();
            responseStatus = 5;
            sendResponseMessenger(true);
        }else{
            InvokeAccountManager(clientId, accountName, clientSecret);
        }
    }

    private void addToBatchList(FileMetadata metadata, String thumbnailName) {
        // Stores the thumbnail as a path relative to the cache dir, for example "/clouds/x.jpg"; a
        // null row is skipped.
        if (metadata != null && thumbnailName != "") {
            Log.d("cccc", "AddToBatchListForThumbnail...");            
            metadata.thumbnailUri = "/clouds/"+thumbnailName;
            updateRecordList.add(metadata);
        }
    }
    
    private void addFileSizeToProviderList(FileMetadata metadata, MsgObj.FileObj object) {
        if (metadata != null && object != null) {
            // The reported file size goes into the row's latitude field, which updateFileSizes
            // then stores.
            metadata.latitude = object.getFileSize();
            updateRecordList.add(metadata);
        }
    }

    private void addToBatchListFromUri(FileMetadata metadata, MsgObj.FileObj object) {
        if (metadata != null && object != null) {
            // Copies the reply's thumbnail URI into rawFilePath and its source URI into linkUri,
            // the same mapping saveFirstPageFileToHomePage uses.
            metadata.rawFilePath = object.getThumbnailUri();
            metadata.linkUri = object.getSourceUri();
            metadata.lastModifyTime = object.getLastModified();
            updateRecordList.add(metadata);
        }
    }
    
    private void updateHomePageToDatabase(List<FileMetadata> list, int msgCode) {
        // msgCode picks the update that matches the fields each reply type filled; any other code
        // writes nothing. Exceptions are only logged, and the callers clear the list afterwards
        // either way.
        if (list == null || list.size() == 0) {
            return;
        } else {
            Log.d("cccc", "WriteFileInfoToDb...");
            
            for(FileMetadata s : list){
                Log.d("cccc", "update file size: "+s.latitude+"---"+s.cloudId);
            }
            
            try {
                switch (msgCode) {
                    // file size response
                    case MSG_CLOUD_RESPONE_FILE_INFO:
                        DataProviderHelper.updateFileSizes(cr, list);
                        break;
                    // thumbnail response
                    case MSG_CLOUD_RESPONE_FILE_THUMBNAIL:
                        DataProviderHelper.updateThumbnails(cr, list);
                        break;
                    // uri response
                    case MSG_CLOUD_RESPONE_FILE_URI:
                        DataProviderHelper.updateRawfileUris(cr, list);
                        break;
                }
            } catch (Exception e) {
                Log.w(logTag, String.valueOf(e.getMessage()));
            }

        }
    }
   
    /**
     * Handles the album reply: each album sends one folder-list request, and filesCurrentCount
     * becomes the album count plus one, counting one end page per album plus the media search's
     * own. For example, three albums set it to 4, and the list response goes out after the fourth
     * end page.
     */
    private void handleSearchPageResponeMessage(Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj responseObj = bundle.getParcelable("bundle_key_msgobj");
        responseObj.getPageNum();
        boolean isEnd = responseObj.isEndPage();

        SyncState pageFlag = isEnd ? SyncState.End : SyncState.Updating;
        Log.d(logTag, "pageFlag:" + pageFlag);
        responseStatus = responseObj.getResultCode();
        if (responseStatus == 1) {
            MsgObj.FileObj filesObj[] = FileObjHelper.getFileArray(responseObj);
            if (filesObj != null) {
                for (int i = 0; i < filesObj.length; i++) {
                    MsgObj.FileObj file = filesObj[i];
                    String id = file.getCloudId();
                    String fileName = file.getFileName();
                    String remotePath = file.getParentPath();

                    // call cms and send to cfs to get true url
                    MsgObj.StorageObj storageObj = new MsgObj.StorageObj(cloudtype, accountName, authToken);
                    Message sendMessage = Message.obtain(null, MSG_APP_REQUEST_FOLDER_LIST);
                    sendToRemoteService(sendMessage, FileObjHelper.withFileInfo(storageObj, id, fileName, remotePath));
                }
                filesCurrentCount = filesObj.length + 1;
            }

        } else if (responseStatus == -1) {
            statusCode = responseObj.getErrorCode();
            Log.d(logTag, "search response ERROR:" + statusCode);
            // Same single-refresh rule as the other handlers, except that answers go through
            // sendListResponseMessage.
            if (statusCode == ErrMsg.AUTHENTICATION_FAIL) {
                if (cloudtype == 2) {
                    responseModel = new ResponseModel();
                    sendListResponseMessage(true);
                } else {
                    if (refreshCount < 1 && tokenExpireState!=null && tokenExpireState.equalsIgnoreCase("false")) {
                        Log.d(logTag, "refreshAuthToken:" + refreshCount);
                        if (AsusAccountHelper.service == null) {
                            waitForBindResult();
                        }
                        int refreshCode = accountManager.login(clientId, clientSecret);
                        if (refreshCode != 1) {
                            sendErrorMessage(refreshCode);
                        } 
                    } else {
                        responseModel = new ResponseModel();
                        sendListResponseMessage(true);
                    }
                    refreshCount++;
                }
            } else {
                responseModel = new ResponseModel();              
                sendListResponseMessage(true);
            }

        } else {
            responseStatus = 802;
            statusCode = responseObj.getErrorCode();
            Log.d(logTag, "get search response FAIL:ResultCode--" + responseObj.getResultCode() + "ErrMsg--" + responseObj.getErrorCode());
            responseModel = new ResponseModel();
            sendListResponseMessage(true);
        }
    }

    /**
     * Handles every page of both the media search and the folder-list requests. Each page's
     * folders and files are saved at once, and an end page lowers filesCurrentCount. The list
     * response to the waiting messengers goes out only when the count reaches 0 or below.
     */
    private void handleSearchResponseMessage(Message msg) {
        Log.d(logTag, "isFirstTimeFetch:" + String.valueOf(isFirstTimeFetch));
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj responseObj = bundle.getParcelable("bundle_key_msgobj");
        int pageCount =responseObj.getPageNum();
        boolean isEnd = responseObj.isEndPage();
        Log.d(logTag, "isEnd:"+String.valueOf(isEnd));
        Log.d("MKT", "*********************************");
        Log.d("MKT", "PageNum:"+String.valueOf(pageCount)+"isEnd:"+String.valueOf(isEnd));
        fileObjList.clear();
        SyncState pageFlag = isEnd?SyncState.End:SyncState.Updating;
        Log.d(logTag, "pageFlag:"+ pageFlag);
        responseStatus = responseObj.getResultCode();
        if (responseStatus == 1) {
            MsgObj.FileObj filesObj[] = DataProviderCloudHelper.getFileObjsFromResponse(cloudtype, responseObj);
            if(filesObj!=null){
                for(MsgObj.FileObj fso: filesObj){
                    Log.d("LC", fso.getCloudId());
                    Log.d("MKT","parentName:"+fso.getParentName());
                    Log.d("MKT","parentId:"+fso.getParentId());
                    Log.d("MKT","parentLastmodifytime:"+fso.getParentLastModifyTime());
                    Log.d("MKT","parentCreatetime:"+fso.getParentCreateTime());
                    Log.d("MKT","sourceUri:"+fso.getSourceUri());
                    Log.d("MKT","thumbnail:"+fso.getThumbnail());
                }
                Log.d(logTag, "receive file num :"+String.valueOf(filesObj.length));
                fileObjList.addAll(Arrays.asList(filesObj));  
            }
            
            // Without an album reply the count is still 1, so a plain search finishes on its first
            // end page.
            if(isEnd)
                filesCurrentCount--;
            // Folders must be saved before files, because groupFileObject fills in missing parents
            // for cloud type 8 on the same objects the file save reads.
            if(isFirstTimeFetch == true){
                saveToDatabaseForPageUpdate(groupFileObject(fileObjList,cloudtype), isFirstTimeFetch, pageFlag);
                saveFirstPageFileToHomePage(fileObjList, isFirstTimeFetch, pageFlag);
                fileObjList.clear();
                responseModel = new ResponseModel();
                // Carries isFirstTimeFetch to the app as 1 or 0.
                responseModel.firstFetch = (isFirstTimeFetch?1:0);
                if(isEnd){
                    Log.d("cccc","isFirstTime...");
                }
            }else{       
               saveToDatabaseForPageUpdate(groupFileObject(fileObjList,cloudtype), false, pageFlag);
               saveFirstPageFileToHomePage(fileObjList, false, pageFlag);
               // On the sync path a fresh response model is made only on the end page; earlier
               // pages leave the previous model in place.
               if(isEnd) responseModel = new ResponseModel();               
            }
            
            if(filesCurrentCount<=0) {
                sendListResponseMessage(true);
            }
        } else if (responseStatus == -1) {
            statusCode = responseObj.getErrorCode();
            Log.d(logTag,"search response ERROR:" + statusCode);
            // Unlike the file handlers, an invalid token here also leads to the refresh path.
            if(statusCode == ErrMsg.AUTHENTICATION_FAIL || statusCode == ErrMsg.TOKEN_IS_INVALIDATE) {
                if (cloudtype == 2) {
                    responseModel = new ResponseModel();
                    sendListResponseMessage(true);
                } else {
                    if (refreshCount < 1 && tokenExpireState!=null && tokenExpireState.equalsIgnoreCase("false")) {
                        Log.d(logTag, "refreshAuthToken:" + refreshCount);
                        if (AsusAccountHelper.service == null) {
                            waitForBindResult();
                        }
                        int refreshCode = accountManager.login(clientId, clientSecret);
                        // The waiting clients get one list response either way. It clears the tag,
                        // so the search that the new token starts is not taken for a duplicate.
                        // A failed refresh is reported in it with sendErrorMessage's codes.
                        if (refreshCode == 2) {
                            statusCode = ErrMsg.ASUSACCOUNTHELPER_MSERVICE_NULL;
                        } else if (refreshCode == 3) {
                            statusCode = ErrMsg.ASUSACCOUNTHELPER_EXCEPTION;
                        }
                        responseModel = new ResponseModel();
                        sendListResponseMessage(refreshCode != 1);
                    } else {
                        responseModel = new ResponseModel();
                        sendListResponseMessage(true);
                    }
                    refreshCount++;
                }
            } else {
                responseModel = new ResponseModel();              
                sendListResponseMessage(true);
            }
            
        } else {
            responseStatus = 802;
            statusCode = responseObj.getErrorCode();
            Log.d(logTag, "get search response FAIL:ResultCode--" + responseObj.getResultCode() + "ErrMsg--" + responseObj.getErrorCode());
            responseModel = new ResponseModel();
            sendListResponseMessage(true);
        }
    }
    
    private void requestRawFileDownload(){      
       // Sends all requested files in one copy message with the request's marker and offset, and
       // sets filter type 1. handleSimpleResponseMessage handles its reply.
       if(sendFileObjList!=null&&sendFileObjList.size()!=0){
           int client_ask_size = sendFileObjList.size();
           Message sendMessage = Message.obtain(null, MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE);
           MsgObj responseMsg = null;
           MsgObj.StorageObj storageObj0 = new MsgObj.StorageObj(cloudtype, accountName, authToken);
           if(cloudtype == 6)
               storageObj0.setRootPath(rootPath);
           MsgObj.FileObj fileObjs[] = new MsgObj.FileObj[client_ask_size];
           for (int i = 0; i < client_ask_size; i++) {
               Log.d(logTag, "File cloud id:" + sendFileObjList.get(i).cloudId);
               fileObjs[i] = DataProviderCloudHelper.createRawFileObj(cloudtype, sendFileObjList.get(i));
           }           
           responseMsg = DataProviderCloudHelper.createCopyFromCloudMsgObj(cloudtype, storageObj0, fileObjs, syncFileMarker, syncFileOffset);
           responseMsg.setFilterType(1);
           sendToRemoteService(sendMessage, responseMsg);
       }
    }
    
    private void sendListResponseMessage(boolean needDestroy) {
        
        Log.d(logTag, "sendListResponsMessage...");
        // Without a model nothing is sent, but the count and the tag are still reset.
        if (responseModel == null) {
            filesCurrentCount = 1;
            DataProviderManager.removeTag(cmdTag);
            if (needDestroy) {
                destroyTask();
            }
            return;
        }
        List list = DataProviderManager.getMessengers(cmdTag);
        if(list!=null&&list.size()!=0){
            Log.d("cccc", "messengerlist length:"+list.size());
            Messenger repmt0;
            Bundle bundle = new Bundle();          
            responseModel.accountName = accountName;
            responseModel.accountType = clientId;
            responseModel.authTokenType = clientSecret;
            responseModel.resultCode = responseStatus;
            responseModel.statusCode = statusCode;
            // Only errors fall back to the number as text; other results use the message for
            // responseStatus, which may be null.
            if (responseStatus == -1) {
                String errMessage = StatusMessages.statusMessages.get(statusCode);
                if (errMessage == null) {
                    errMessage = String.valueOf(statusCode);
                }
                responseModel.resultText = errMessage;
            }else{
                String errMessage = StatusMessages.statusMessages.get(responseStatus);
                responseModel.resultText = errMessage;
            }
            bundle.putParcelable("responsemodel", responseModel);
            int responseCode = DataProviderCloudHelper.mapToServiceCode(processType);
            repmt0 = remoteStorageServiceMessenger;
            for(int i=0;i<list.size();i++){
                // Each message goes through the remote storage messenger and is addressed to one
                // registered messenger, so the service forwards the same bundle to every waiting
                // client.
                Message msg = Message.obtain(null, responseCode);
                if (repmt0 != null) {
                    msg.replyTo = (Messenger) list.get(i);
                    msg.setData(bundle);
                    // A null messenger in the list is skipped, and the remaining messengers
                    // still get the reply.
                    if(msg.replyTo==null){
                        continue;
                    }
                    try {
                        repmt0.send(msg);
                    } catch (RemoteException e) {
                        Log.d(logTag, "sendListResponsMessage RemoteException: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }else{
            Log.d(logTag, "messenger list is null...");
        }
        filesCurrentCount = 1;
        DataProviderManager.removeTag(cmdTag);
        if (needDestroy) {
            destroyTask();
        }
    }

    private int saveFirstPageFileToHomePage(List<MsgObj.FileObj> list, boolean firsttime, SyncState pageFlag) {
        // Converts each file of the page into a row. mimeTypeDetail holds the parent id, the same
        // value groupFileObject stored as the folder's cloudId. folderId is the media type for
        // cloud type 8 and requestType otherwise.
        List<FileMetadata> tempProviderList = new ArrayList<FileMetadata>();
        for (MsgObj.FileObj obj : list) {
            FileMetadata metadata = new FileMetadata();
            metadata.cloudId = obj.getCloudId();
            metadata.mimeTypeDetail = obj.getParentId();
            metadata.createTime = obj.getCreateTime();
            metadata.fileName = obj.getFileName();
            metadata.urlExpiredTime = obj.getExpireTime();
            if (cloudtype == 8) {
                metadata.folderId = getMediaType(obj.getFullPath());
            } else {
                metadata.folderId = requestType;
            }

            metadata.thumbnailPath = obj.getFullPath();
            metadata.rawFilePath = obj.getThumbnailUri();   
            metadata.lastModifyTime = obj.getLastModified();
            metadata.linkUri = obj.getSourceUri();
            metadata.latitude = obj.getFileSize();
            MsgObj.ImageObj fileImgObj = obj.getImageObj();
            // Image details are copied only when the reply has an image object. fileSize comes
            // from that object, while the file's own size goes into latitude.
            if (fileImgObj != null) {
                metadata.rawFileHeight = fileImgObj.getHeight();
                metadata.rawFileWidth = fileImgObj.getWidth();
                metadata.cameraMake = fileImgObj.getCameraMake();
                metadata.cameraModel = fileImgObj.getCameraModel();
                metadata.longitude = fileImgObj.getLongitude();
                metadata.fileSize=fileImgObj.getFileSize();
                metadata.altitude=fileImgObj.getAltitude();
            }
            tempProviderList.add(metadata);
        }
        PairInfo pairInfo = new PairInfo();                
        pairInfo.label = accountName;
        pairInfo.text = accountName;
        pairInfo.level = requestType;
        pairInfo.code = cloudtype;
        try {
            // Returns the database helper's result, or -1 when it throws; the callers ignore the
            // value.
            if (firsttime) {
                return DataProviderHelper.insertFilesBatched(cr, tempProviderList, pairInfo);
            } else {
                return DataProviderHelper.syncFilesWithState(cr, tempProviderList, pairInfo, pageFlag);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private RequestModel convert2RequestModel(Message msg) {
        // The class loader must be set before getParcelable so that RequestModel can be
        // unmarshalled. A bundle without "requestdmodel" yields null, and the caller's field reads
        // then fail.
        Bundle bundle = msg.getData();
        bundle.setClassLoader(RequestModel.class.getClassLoader());
        return (RequestModel)bundle.getParcelable("requestdmodel");
    }


    /** The local ids of a request, which it carries as text. */
    private static List<Integer> toIds(List<String> ids) {
        // Keeps order and duplicates. A non-numeric id throws NumberFormatException out of the
        // calling request handler.
        List<Integer> result = new ArrayList<Integer>();
        for (String id : ids) {
            result.add(Integer.valueOf(id));
        }
        return result;
    }

    /** The files of the request's folders whose thumbnails are not cached yet. */
    private List<FileMetadata> getFolderFiles(List<String> folderIds, PairInfo pairInfo) {
        // All ids are converted before the first query, and the files of every folder are
        // concatenated in request order.
        List<FileMetadata> result = new ArrayList<FileMetadata>();
        for (Integer folderId : toIds(folderIds)) {
            result.addAll(DataProviderHelper.getFolderFiles(cr, folderId, pairInfo));
        }
        return result;
    }
}
