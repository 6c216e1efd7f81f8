/*
 * Fills in a source URL for each file in the task's MsgObj and reports the outcome as messages.
 * After getting the session's ApiConfig, it sends one GetEntryInfoRequest per file. Only when the
 * reply's single status element reads "0" does it ask the session for the download URL and store
 * it on that file. A failed reply does not stop the loop: errCode keeps the code of the last
 * failure, and a later success does not reset it. At the end, a cancelled task sends 6004;
 * otherwise it sends the callback message with resultCode on success, or an error message with
 * errCode.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.api2.GetEntryInfoRequest;
import com.teltario.service.cloudstorage.common.MsgObj;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.net.api.ApiConfig;

public class FileSourceUriTask extends MessengerTask {

    private static final boolean DEBUG = HcConstants.enabled;

    /**
     * Not changed in this class; it is sent as the result of the callback message when every file
     * succeeded.
     */
    short resultCode = 1;
    private MsgObj.FileObj[] files;

    public FileSourceUriTask(CloudClient client, MsgObj msgObj, Messenger outgoing,
            HcConnection session) {
        super(client, msgObj, outgoing, session);
    }

    @Override
    int getMessageType() {
        return 126;
    }

    @Override
    protected Integer runInBackground(Object... params) {
        int errCode = 999;

        if (DEBUG) Log.d("GetFileSourceURI.java", "run GetFileSourceURI.java");

        try {
            ApiConfig apiCfg = getSession().getApiConfig2(false);
            
            if(apiCfg == null){
                if(isCancelled()){
                    sendErrorMessage(6004);
                }else{
                    sendErrorMessage(6005);
                }
                errCode = 6005;
                return errCode;
            }

            // If getMsgObj returns null, the NullPointerException is caught by the outer catch and
            // errCode stays 999; a null array fails at files.length inside the inner try, which
            // also gives 999.
            files = getMsgObj().getFileObjs();

            try {
                // Set to 0 before the loop, so an empty array reports success without sending any
                // request.
                errCode = 0;

                if (DEBUG) Log.d("GetFileSourceURI.java", "in first try");

                for (int i = 0; i < files.length; i++) {
                    String entryId = files[i].getFileId();
                    // Directories are requested with recursive "1", plain files with "0".
                    String recursive = (files[i].getIsDirectory()) ? "1" : "0";

                    HttpResponse response = (HttpResponse) new GetEntryInfoRequest(
                            getClient(), apiCfg.infoRelay, apiCfg.token, recursive, entryId).execute();

                    if (DEBUG) Log.d("GetFileSourceURI.java", "in second try");

                    if (response.getStatusLine().getStatusCode() == 200) {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(response.getEntity().getContent());
                        Element element = doc.getDocumentElement();

                        if (DEBUG) Log.d("GetFileSourceURI.java", "doc: " + element.getTextContent());

                        NodeList statuses = element.getElementsByTagName("status");

                        if (statuses.getLength() == 1 && statuses.item(0).getTextContent().equals("0")) {
                            // The URL comes from the session by entryId, not from the parsed
                            // reply; the reply only decides whether it is fetched.
                            String sourceUrl = getSession().getDownloadUrl2(entryId);

                            if (DEBUG) Log.d("GetFileSourceURI.java", "GET FILE INFO: entryId=" +
                                    entryId + ",sourceUrl: " + sourceUrl);

                            MsgObj.FileObj file = files[i];
                            file.setSourceUri(sourceUrl);
                            // Each updated file is passed to setFileObj in turn, so this runs once
                            // per successful file.
                            getMsgObj().setFileObj(file);
                        } else {
                            if (statuses.getLength() == 1){
                                errCode = ErrorCodeConverter.convertErrorCode(
                                        Integer.valueOf(statuses.item(0).getTextContent()));
                            }else {
                                errCode = 999;
                            }
                        }
                    } else {
                        errCode = 999;
                    }
                }
            }catch (Exception e) {
                errCode = 999;
                e.printStackTrace();
                if (DEBUG) Log.d("GetFileSourceURI.java", "HttpOperation error.");
            }
        } catch (HcOperationException e) {
            // As in the other entry-info tasks, code 206 becomes 6005.
            errCode = e.getErrorCode() == 206 ? 6005 : e.getErrorCode();
            e.printStackTrace();
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
        
        if (DEBUG) Log.d("GetFileSourceURI.java", "errCode=" + errCode +
                ",resultCode=" + resultCode);
        // A cancel during the loop overrides both success and failure with 6004.
        if (errCode == 0) {
            if(isCancelled()){
                sendErrorMessage(6004);
            }else{
                sendCallbackMessage(resultCode);
            }
        } else {
            if(isCancelled()){
                sendErrorMessage(6004);
            }else{
                sendErrorMessage(errCode);
            }
        }
        return errCode;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return runInBackground(params);
    }
}
