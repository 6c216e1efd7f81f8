/*
 * Lists the remote folder named by the message object's path and delivers the result to the
 * activity messenger, one message per page. runInBackground loads the shared apiConfig and, when
 * the path is "/" or "root" and mySyncFolderId is blank, resolves that id first. It answers "/"
 * with two fixed entries and otherwise pages through FolderListRequest 200 entries at a time. Each
 * page goes through sendFolderList, which turns FsInfo entries into FileObj records and calls
 * fetchCreationTime when an entry carries no time. Failures set an error code and raise
 * TaskAbortException, which ends in one error message at the bottom of runInBackground.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.api2.GetEntryInfoRequest;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.FileInfo;
import app.net.model.FolderListResponse;
import app.net.model.MySyncFolderResponse;
import app.net.model.ShareInfo;
import app.request.FolderListRequest;
import app.request.MySyncFolderRequest;

import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.w3c.dom.Element;

public class FolderListTask extends MessengerTask {

    private static final boolean DEBUG = HcConstants.enabled;
    /**
     * Session configuration loaded at the start of runInBackground and read by sendFolderList and
     * fetchCreationTime, so it must be assigned before either runs; its folder id fields are
     * rewritten as the task moves into a folder.
     */
    ApiConfig apiConfig;

    private String logTag = "GetFolderList.java";
    /**
     * Sort settings are passed to the request only when positive, so the initial -1 leaves them
     * off the request.
     */
    private int sortField = -1;
    private int sortDirection = -1;
    /**
     * Code passed to sendCallbackMessage on success; every assignment in this class sets it to 1.
     */
    short resultCode = 1;


    public FolderListTask(CloudClient client, MsgObj msgObj, Messenger activityMessenger, HcConnection connection) {
        super(client, msgObj, activityMessenger, connection);

    }

    /**
     * Returns a creation time in milliseconds read from an entry-info response, or 0 when the
     * request fails, the status is not 200 or no time is found. The request asks about
     * apicfg.mySyncFolderId, so that id must be set on the config.
     */
    private long fetchCreationTime(ApiConfig apicfg) {
        String create_time = null;

        try{
        	String parentId = apicfg.mySyncFolderId;
    		if(DEBUG) Log.d(logTag, "in first try");

    			final GetEntryInfoRequest request = new GetEntryInfoRequest(
    				getClient(),
    				apicfg.infoRelay,
    				apicfg.token,
    				"1",
    				parentId);

    			final HttpResponse response = (HttpResponse) request.executeSimple();

    			if(DEBUG) Log.d(logTag, "in second try");

    			final StatusLine statusLine = response.getStatusLine();

	            // Any other status leaves create_time null, so the method returns 0.
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){

	                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                // the response comes from the network, so external entities are not resolved
	                try {
	                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	                } catch (ParserConfigurationException e) {
	                    // the parser does not support these features
	                }
	                Element doc = factory
	                        .newDocumentBuilder()
	                        .parse(response.getEntity().getContent())
	                        .getDocumentElement();

	                if(DEBUG) Log.d(logTag, "doc: " + doc.getTextContent());

	                // try with xml node 'creation time' first
	                if(doc.getElementsByTagName("creationtime").item(0) != null){
	                    create_time = doc.getElementsByTagName("creationtime").item(0).getTextContent();

	                }else{ // try with xml node 'attribute'
	                    // Used when no creationtime element exists: the time is cut out of the
	                    // first attribute element's text, where the tag may appear literally or
	                    // percent-encoded. A missing attribute element throws
	                    // NullPointerException, which is caught below and gives 0.
	                    String attrText = doc.getElementsByTagName("attribute").item(0).getTextContent();

	                    if(DEBUG) Log.d(logTag, "ATTRIBUTE: " + attrText);

	                    int creationTimeStart = -1;
	                    int creationTimeEnd = -1;
	                    String notation = null;

	                    if(attrText.contains("<creationtime>")){
	                        creationTimeStart = attrText.indexOf("<creationtime>");
	                        notation = "<creationtime>";

	                    }else if(attrText.contains("%3Ccreationtime%3E")){
	                        creationTimeStart = attrText.indexOf("%3Ccreationtime%3E");
	                        notation = "%3Ccreationtime%3E";
	                    }

	                    if(attrText.contains("</creationtime>")){
	                        creationTimeEnd = attrText.indexOf("</creationtime>");

	                    }else if(attrText.contains("%3C%2Fcreationtime%3E")){
	                        creationTimeEnd = attrText.indexOf("%3C%2Fcreationtime%3E");
	                    }

	                    // Both markers are needed, and they may come from different notations.
	                    // Example: "%3Ccreationtime%3E1500%3C%2Fcreationtime%3E" gives start 0,
	                    // notation length 18 and end 22, so substring(18, 22) is "1500".
	                    if(creationTimeStart != -1 && creationTimeEnd != -1){

	                        create_time = attrText.substring(creationTimeStart + notation.length(), creationTimeEnd);
	                    }
	                }

	                if(DEBUG) Log.d(logTag, "createTime: " + create_time);

	            }
	         } catch (HcOperationException e) {

	             // Every failure is only logged; create_time stays null and the method returns 0.
	             e.printStackTrace();

	         } catch (NullPointerException e) {

	             e.printStackTrace();

	         } catch (Exception e) {

	             e.printStackTrace();
	             if(DEBUG)	Log.d(logTag, "HttpOperation error.");
	         }

        // The text is parsed as seconds, possibly fractional, and scaled to milliseconds, e.g.
        // "1500000000" becomes 1500000000000. An unset, empty or non-numeric time yields 0.
        try {
            return (long)(Double.valueOf(create_time == null ? "0" : create_time)*1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Turns one page of FsInfo entries into FileObj records on the MsgObj and sends them when
     * errCode is 0, or sends 6004 instead if the task was cancelled. A nonzero errCode only stores
     * the code on the MsgObj and sends nothing; runInBackground sends the error message
     * afterwards. last becomes the MsgObj end-page flag.
     */
    private void sendFolderList(List<FsInfo> fsinfos, Integer errCode, String parentPath, String parentId, boolean last){
        Log.d(logTag, "sendFolderList errcode="+errCode);
        MsgObj.FileObj[] resultArray = new MsgObj.FileObj[fsinfos.size()];
        boolean isDirectory;
        if(errCode == 0){
        for(int i = 0; i < resultArray.length; i++){
            // A status of 1 marks a folder; folders report size 0 and get "DWR", files get "-WR".
            isDirectory = fsinfos.get(i).status == 1? true : false;

            Log.d(logTag, "sendFolderList MsgisDirectory="+isDirectory);
            double size = 0;
            if(!isDirectory){
                size = fsinfos.get(i).size;
            }

            long timestamp = 0;
            // The first non-blank of modified, created and accessed time is used; each is read as
            // seconds, possibly fractional, and scaled to milliseconds, so "12.5" becomes 12500.
            if(fsinfos.get(i).attributes != null && fsinfos.get(i).attributes.getModifiedTime() != null && fsinfos.get(i).attributes.getModifiedTime().trim().length() > 0){
                timestamp = (long)(Double.valueOf(fsinfos.get(i).attributes.getModifiedTime()) * 1000);

            }else if(fsinfos.get(i).attributes != null && fsinfos.get(i).attributes.getCreatedTime() != null && fsinfos.get(i).attributes.getCreatedTime().trim().length() > 0){

                timestamp = (long)(Double.valueOf(fsinfos.get(i).attributes.getCreatedTime()) * 1000);
            }
            else if(fsinfos.get(i).attributes != null && fsinfos.get(i).attributes.getAccessedTime() != null && fsinfos.get(i).attributes.getAccessedTime().trim().length() > 0){

                timestamp = (long)(Double.valueOf(fsinfos.get(i).attributes.getAccessedTime()) * 1000);
            }

            // An entry with no usable time, or a time of exactly 0, costs one extra network
            // request through fetchCreationTime.
            if(timestamp == 0){
                //fetch timestamp
                timestamp = fetchCreationTime(apiConfig);
                Log.d(logTag, "have no time,new modifyTime="+timestamp);
            }else
            	Log.d(logTag, "have time,modifyTime="+timestamp);

            resultArray[i] = new MsgObj.FileObj(fsinfos.get(i).path, parentPath, isDirectory,
                    size, timestamp, isDirectory ? "DWR" : "-WR", false);
            if(DEBUG) Log.d(logTag, "GetFolderList: files.display " + fsinfos.get(i).path+",entryid="+fsinfos.get(i).name+",createTime="+timestamp);

            // The entry id comes from FsInfo.name, while FsInfo.path holds the name shown to the
            // user.
            resultArray[i].setFileId(fsinfos.get(i).name);
            resultArray[i].setParentId(parentId);
        }
        resultCode = 1;
        getMsgObj().setFileObjs(resultArray);
        // Records parentId on the MsgObj path object next to the page's entries.
        getMsgObj().getFileObjPath().setFileId(parentId);
        getMsgObj().setEndPage(last);
        if(this.isCancelled()){
            sendErrorMessage(6004);
        }else{
        sendCallbackMessage(resultCode);
        }
        }else{

            	getMsgObj().setErrorCode(errCode);
        }
    }

    @Override
    int getMessageType() {
        return 104;
    }

    @Override
    protected Integer runInBackground(Object... params) {
        if(DEBUG) Log.d(logTag, "run " + logTag);
        getMsgObj().setEndPage(true);
        int errorCode = 0;
        List<FsInfo> fsinfos = new LinkedList<FsInfo>();

        // path and parentPath both hold the requested folder's full path, and every entry is
        // reported with it as its parent path.
        String path = getMsgObj().getFileObjPath().getFullPath();
        String display = getMsgObj().getFileObjPath().getFileName();
        String entryId = getMsgObj().getFileObjPath().getFileId();
        String parentPath = getMsgObj().getFileObjPath().getFullPath();
        if(DEBUG) Log.d(logTag, "path="+path);
        if(DEBUG) Log.d(logTag, "display="+display);
        if(DEBUG) Log.d(logTag, "entryId="+entryId);
        if(DEBUG) Log.d(logTag, "parentPath="+parentPath);

        try{

            apiConfig = getSession().getApiConfig2(false);
            // A missing session config aborts with 6005 before any request is made.
            if(apiConfig == null){
                errorCode = 6005;
                throw new TaskAbortException(this, "error");
            }
        // Both "/" and "root" resolve mySyncFolderId when it is blank and cache it on apiConfig
        // for later calls.
        if(path.equals("/") || path.equals("root")){
            if(apiConfig.mySyncFolderId == null || apiConfig.mySyncFolderId.trim().length() == 0){
                if(DEBUG) Log.d(logTag, "in apiCfg.mySyncFolderId == null.");
                MySyncFolderRequest req = new MySyncFolderRequest();
                try {
                    MySyncFolderResponse rsp = (MySyncFolderResponse) req.execute(apiConfig);
                    // Status 0 is success; any other status is mapped by ErrorCodeConverter,
                    // stored on the MsgObj and reported through the abort path.
                    if(rsp.getStatus() == 0){
                        apiConfig.mySyncFolderId = rsp.getFolderId();
                        if(DEBUG) Log.d(logTag, "apiCfg.mySyncFolderId="+apiConfig.mySyncFolderId);
                    }else{
                        errorCode = ErrorCodeConverter.convertErrorCode(rsp.getStatus());
                        if(DEBUG) Log.d(logTag, "call getFolderList function and the response error code: " + errorCode);
                        sendFolderList(fsinfos, errorCode, parentPath, apiConfig.currentFolderId, true);
                        throw new TaskAbortException(this, "error");
                    }

       		    } catch (ApiException e) {
                    errorCode = 6005;
                    if(DEBUG) Log.d(logTag, "call getFolderList function and the response error code: " + 6005);
                    sendFolderList(fsinfos, 6005, parentPath, apiConfig.currentFolderId, true);
                    throw new TaskAbortException(this, "error");
       		    }
            }
        }
        if(DEBUG) Log.d(logTag, "apicfg1="+apiConfig.toString());
            //Step 1: list the root and the family list
            if(path.equals("/")){
                fsinfos = new LinkedList<FsInfo>();
                FsInfo f1 = new FsInfo();
                f1.path = "MySyncFolder";
                f1.name = apiConfig.mySyncFolderId;
                f1.status =  1;
                fsinfos.add(f1);
                FsInfo f2 = new FsInfo();
                f2.path = "FamilyFolder";
                f2.name = apiConfig.teamFolderId;
                f2.status =  1;
                fsinfos.add(f2);
                sendFolderList(fsinfos, 0, parentPath, entryId, true);
                // Returning here skips the closing dispatch, which would otherwise send a second
                // message.
                return 0;
            }
            //step 2: go inside the Sync/Family folder for the first layer
            apiConfig.parentFolderId = apiConfig.currentFolderId;
            apiConfig.parentName = apiConfig.folderInfo;
            if(entryId.equals("root"))
                entryId = null;
            apiConfig.currentFolderId = entryId;
            apiConfig.folderInfo = display;
            Log.d(logTag,"syncfolder="+apiConfig.mySyncFolderId+",current="+apiConfig.currentFolderId+",family="+apiConfig.teamFolderId);
            if(DEBUG) Log.d(logTag, "apicfg2="+apiConfig.toString());
            int pageNum = 1;
            boolean last = false;
            int rec_start_idx = 0;
            // Page size is 200; the start and end indexes stay the same on every page while
            // pageNum advances.
            int rec_end_idx = 200;

            do{
                if(DEBUG) Log.d(logTag, "====================================pagenum="+pageNum+"===============================");
                fsinfos = new LinkedList<FsInfo>();
            FolderListRequest req = new FolderListRequest(apiConfig.currentFolderId, 1, rec_start_idx, rec_end_idx, pageNum);
            if(sortField > 0)
                    req.setSortField(sortField);
            if(sortDirection > 0)
                    req.setSortDirection(sortDirection);
            try {
                FolderListResponse rsp = (FolderListResponse) req.execute(apiConfig);
                    if(rsp.getStatus() == 0){

                    apiConfig.parentFolderId = String.valueOf(rsp.getParentId());
                    apiConfig.parentName = rsp.getParentName();
                    if(DEBUG) Log.d(logTag, "parentFolderId="+apiConfig.parentFolderId+",parentName="+apiConfig.parentName);

                if(DEBUG) Log.d(logTag, "fbRsp.getTotalcount()=" + rsp.getTotalCount());
                if(rsp.getTotalCount() > 0){
                        // Folders are added before files, so each page lists subfolders first.
                        for(ShareInfo info: rsp.getFolders()){
                            fsinfos.add(new FsInfo(info));
                        }
                        for(FileInfo info: rsp.getFiles()){
                            fsinfos.add(new FsInfo(info));
                        }
                    // A page is last once pageNum*200 reaches totalCount; with 450 entries, pages
                    // 1 and 2 (200, 400) are not last and page 3 (600) is.
                    if(rsp.getTotalCount() <= pageNum * rec_end_idx) {
                        if(DEBUG) Log.d(logTag, "pagenum= " + pageNum + " is the last page.");
                            last = true;
                    }


                }else{
                        // An empty folder still sends one empty page marked last.
                        last = true;
                }

                    } else {
                        errorCode = ErrorCodeConverter.convertErrorCode(rsp.getStatus());
                        if (DEBUG)
                            Log.d(logTag, "call getFolderList function and the response error code: " + errorCode);
                        sendFolderList(fsinfos, errorCode, parentPath, apiConfig.currentFolderId, true);
                        throw new TaskAbortException(this, "error");
                    }
                } catch (ApiException e) {
                    // A request failure while paging reports 999, unlike the 6005 used when
                    // resolving the sync folder.
                    errorCode = 999;
                    if (DEBUG)
                        Log.d(logTag, "call getFolderList function and the response error code: " + 999);
                    sendFolderList(fsinfos, 999, parentPath, apiConfig.currentFolderId, true);
                    throw new TaskAbortException(this, "error");
                }
                // Cancellation stops paging before this page is sent; the closing dispatch then
                // sends 6004.
                if(this.isCancelled())
                    break;
                sendFolderList(fsinfos, 0, parentPath, apiConfig.currentFolderId, last);
                // Each page is sent as soon as it is fetched; returning after the last one skips
                // the closing dispatch.
                if(last)
                    return 0;
                pageNum++;

            }while(!last);
            errorCode = 0;

        } catch (HcOperationException e) {
            // Client code 206 is reported as 6005; other codes pass through unchanged.
            if (e.getErrorCode() == 206)
                errorCode = 6005;

            else
                errorCode = e.getErrorCode();
            e.printStackTrace();
        } catch (NullPointerException e) {
            errorCode = 999;
            e.printStackTrace();
        } catch (ArithmeticException e) {
            errorCode = 999;
            e.printStackTrace();
        } catch (TaskAbortException e){
            // if some error happened, re-send callback here.
        }

        if(DEBUG) Log.d(logTag, "errCode="+errorCode+",resultCode="+resultCode);
        // Reached after an abort, a caught exception or a cancelled loop; cancellation takes
        // precedence and reports 6004.
        if(errorCode == 0){
            if(this.isCancelled()){
                getMsgObj().setEndPage(true);
                sendErrorMessage(6004);
            }else{
                getMsgObj().setEndPage(true);
                sendCallbackMessage(resultCode);
            }
        }else{
            if(this.isCancelled())
            {
                getMsgObj().setEndPage(true);
                sendErrorMessage(6004);
            }
        else
            {
                getMsgObj().setEndPage(true);
                sendErrorMessage(errorCode);
            }
        }
        return errorCode;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return runInBackground(params);
    }

}
