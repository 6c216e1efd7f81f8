/*
 * Fills in a download URL for each file carried in the message object, using a file-info request
 * per file. The URL is only set after the server answers with status "0". The outcome goes back
 * through the base class message helpers rather than a listener: sendCallbackMessage with
 * resultCode on success, and sendErrorMessage with a code otherwise.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fills in the download URL of each file in the message.
 */
public class GetFileSourceURI extends UserConnectionTask {

    private static final boolean DBG = HcConstants.DBG;

    /**
     * Taken from the message object in doInBackground; entries are changed in place and written
     * back to the message.
     */
    private MsgObj.FileObj[] files;
    /**
     * Never changed here, so success always sends 1.
     */
    short resultCode = 1;

    public GetFileSourceURI(UserContext userContext,
                            MsgObj msgObj,
                            Messenger messenger,
                            HcConnection hcConnection) {
        // The message object and messenger are kept so the result can be sent back as a message.
        super(userContext,msgObj,messenger,hcConnection);
    }

    @Override
    int getResponseType()
    {
        return 126;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        if (DBG) Log.d("GetFileSourceURI.java", "run GetFileSourceURI.java");

        int errCode;
        try
        {
            errCode = 0;
            final ApiConfig apiCfg = getHcConnection().getApiConfig(false);

            // With no config, 6004 is sent if the task was cancelled and 6005 if not; 6005 is
            // returned either way.
            if (apiCfg == null) {
                if (isCancelled())
                    sendErrorMessage(6004);
                else
                    sendErrorMessage(6005);

                return 6005;
            }

            files = getMsgObj().getFileObjFiles();
            if (DBG) Log.d("GetFileSourceURI.java", "in first try");

            try {
                // A file that fails does not stop the loop. errCode keeps the last error value
                // set, because a later success never resets it to 0.
                for (int i = 0; i < files.length; i++){
                    String entryId = files[i].getFileId();
                    // Sent as "1" for a directory and "0" for a file.
                    String isFolder = files[i].getIsDirectory() ? "1" : "0";
                    getAwsFileInfo getFileInfo = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay,
                            apiCfg.token, isFolder, entryId);
                    final HttpResponse response = getFileInfo.execute();
                    if (DBG) Log.d("GetFileSourceURI.java", "in second try");

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder();
                        Document doc = mDocBuilder.parse(response.getEntity().getContent());
                        Element root = doc.getDocumentElement();
                        if (DBG) Log.d("GetFileSourceURI.java", "doc: " + root.getTextContent());

                        NodeList statuses = root.getElementsByTagName("status");
                        if (statuses.getLength() == 1
                            && (statuses.item(0).getTextContent()).equals("0")) {
                            // The URL comes from the connection, keyed by entry id, not from the
                            // parsed reply; the reply only decides whether to fetch it.
                            String sourceUrl = getHcConnection().getDownloadUrl(entryId);

                            if (DBG) Log.d("GetFileSourceURI.java", "GET FILE INFO: entryId=" + entryId
                                + ",sourceUrl: " + sourceUrl);

                            MsgObj.FileObj file = files[i];
                            file.setSourceUri(sourceUrl);
                            // Stores the updated file back in the message, so later files and the
                            // callback see the new URI.
                            getMsgObj().setFileObjPath(file);

                        } else if (statuses.getLength() == 1) {
                            // A single non-zero status is converted to an error code; none or
                            // several statuses give 999.
                            errCode = HcAwsErrorCoverter.converter(Integer
                                .valueOf(statuses.item(0).getTextContent()));
                        } else {
                            errCode = 999;
                        }
                    } else {
                        errCode = 999;
                    }
                }
            } catch (Exception e) {
                errCode = 999;
                e.printStackTrace();
                if (DBG) Log.d("GetFileSourceURI.java", "HttpOperation error.");
            }
        }
        catch (HcOperationException e)
        {
            // Failures from getApiConfig or getMsgObj, which run outside the inner try, land here;
            // code 206 becomes 6005.
            if (e.getErrCode() == 206)
                errCode = 6005;
            else
                errCode = e.getErrCode();
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            errCode = 999;
            e.printStackTrace();
        }

        if (DBG) Log.d("GetFileSourceURI.java", "errCode=" + errCode + ",resultCode=" + resultCode);

        // Cancellation is checked only after all files are handled and overrides the outcome with
        // 6004.
        if ( errCode == 0 )
        {
            if ( isCancelled() )
                sendErrorMessage(6004);
            else
                sendCallbackMessage(resultCode);
        }
        else
        {
            if ( isCancelled() )
                sendErrorMessage(6004);
            else
                sendErrorMessage(errCode);
        }

        return errCode;
    }
}
