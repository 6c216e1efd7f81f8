/*
 * Looks up the last-write time of one cloud entry on a background thread and hands it to a
 * listener. Before the lookup it can wait, for longer the higher the retry count. The constructor
 * stores the entry id, the folder flag, the retry count and the listener. doInBackground then
 * waits, gets the API config from the shared connection, sends a file-info request and reads the
 * XML reply. It calls the listener at most once, with onCompleted or onFailed, and returns the
 * same error code it reports.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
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

public class GetFileLastModifiedTime extends UserConnectionTask {

    private static final boolean DBG = HcConstants.DBG;

    /**
     * Receives the result; every call to it is skipped when it is null.
     */
    private HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener mListener;
    private String mEntryId;
    /**
     * Holds "1" for a folder and "0" otherwise, in the form the request sends.
     */
    private String mIsFolder;
    /**
     * Retry number; each unit adds two seconds of waiting before the request.
     */
    private int mTryCounter;

    public GetFileLastModifiedTime(UserContext userContext,
                                   HcConnection hcConnection,
                                   String entryId,
                                   boolean isFoldor,
                                   int tryCounter,
                                   HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener listener) {
        // Passes no message object or messenger, because results go to mListener rather than
        // through messages.
        super(userContext, null, null, hcConnection);
        mEntryId = entryId;
        mIsFolder = isFoldor? "1" : "0";
        mTryCounter = tryCounter;
        mListener = listener;
    }

    @Override
    int getResponseType() {
        return 106;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        if (DBG) Log.d("GetFileLastModifiedTime", "run GetFileLastModifiedTime");

        int errCode = 0;
        String lastModify = "";
        if (DBG) Log.d("ganxintest", "GetFileLastModifiedTime mTryCounter:" + mTryCounter);
        // A first attempt (counter 0) runs at once; a counter of 3 sleeps 3*2*1000 = 6000 ms.
        if (mTryCounter != 0) {
            try {
                Thread.sleep(mTryCounter*2*1000);
            } catch (InterruptedException e) {
                // An interrupted wait returns 999 without calling the listener.
                Log.e("GetFileLastModifiedTime", "GetFileLastModifiedTime error:" + e.toString());
                errCode = 999;
                return errCode;
            } catch (Exception e) {
                Log.e("GetFileLastModifiedTime", "GetFileLastModifiedTime Exception error:" + e.toString());
                errCode = 999;
                return errCode;
            }
        }
        try
        {
            final ApiConfig apiCfg = getHcConnection().getApiConfig(false);

            // With no config, the listener gets 6004 if the task was cancelled and 6005 if not,
            // but 6005 is returned either way.
            if (apiCfg == null) {
                if (isCancelled()) {
                    if (mListener != null)
                        mListener.onFailed(6004, "the connection has been canceled.");
                }
                else {
                    if (mListener != null)
                        mListener.onFailed(6005, "apiCfg is null");
                }

                return 6005;
            }

            // The request combines the relay and token from the config with the folder flag and
            // entry id.
            getAwsFileInfo getFileInfo = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay,
                    apiCfg.token, mIsFolder, mEntryId);
            final HttpResponse response = getFileInfo.execute();

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                Document doc = mDocBuilder.parse(response.getEntity().getContent());
                Element root = doc.getDocumentElement();
                NodeList statuses = root.getElementsByTagName("status");
                // Success needs exactly one status element whose text is "0"; a single other
                // status is converted to an error code, and none or several give 999.
                if (statuses.getLength() == 1
                        && (statuses.item(0).getTextContent()).equals("0")) {

                    // A direct lastwritetime element wins; otherwise the time is cut out of the
                    // attribute text. If neither element exists, lastModify stays "" and an empty
                    // string is still reported as success.
                    if(root.getElementsByTagName("lastwritetime").item(0) != null) {
                        lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
                    } else if(root.getElementsByTagName("attribute").item(0) != null){
                        String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
                        if (DBG) Log.d("GetFileLastModifiedTime", "ATTRIBUTE: " + attributeStr);

                        String temp = null;
                        int i = -1, j = -1;
                        // get last write time, plain or URL-encoded
                        if(attributeStr.contains("<lastwritetime>")){
                            // The opening and closing tags are searched separately, so a plain
                            // opening tag may pair with an encoded closing one.
                            i = attributeStr.indexOf("<lastwritetime>");
                            temp = "<lastwritetime>";
                        }else if(attributeStr.contains("%3Clastwritetime%3E")){
                            i = attributeStr.indexOf("%3Clastwritetime%3E");
                            temp = "%3Clastwritetime%3E";
                        }

                        if(attributeStr.contains("</lastwritetime>")){
                            j = attributeStr.indexOf("</lastwritetime>");
                        }else if(attributeStr.contains("%3C%2Flastwritetime%3E")){
                            j = attributeStr.indexOf("%3C%2Flastwritetime%3E");
                        }

                        // Without both tags lastModify stays "". For
                        // "<a><lastwritetime>123</lastwritetime></a>", i is 3 and the tag is 15
                        // long, so substring(18, 21) gives "123".
                        if(i != -1 && j != -1) {
                            lastModify = attributeStr.substring(i+temp.length(),j);
                        }
                    }

                    if (DBG) Log.d("GetFileLastModifiedTime", "lastModify: " + lastModify);

                } else if (statuses.getLength() == 1) {
                    // A non-numeric status makes Integer.valueOf throw NumberFormatException,
                    // which the general handler below turns into 999.
                    errCode = HcAwsErrorCoverter.converter(Integer
                            .valueOf(statuses.item(0).getTextContent()));
                } else {
                    errCode = 999;
                }
            } else {
                errCode = 999;
            }
        }
        catch (HcOperationException e)
        {
            // Code 206 from the connection layer is reported as 6005; any other code passes
            // through unchanged.
            if (e.getErrCode() == 206)
                errCode = 6005;
            else
                errCode = e.getErrCode();
            Log.e("GetFileLastModifiedTime", e.toString());
        }
        catch (NullPointerException e)
        {
            errCode = 999;
            Log.e("GetFileLastModifiedTime", e.toString());
        }
        catch (Exception e)
        {
            errCode = 999;
            Log.e("GetFileLastModifiedTime", e.toString());
        }

        if (DBG) Log.d("GetFileLastModifiedTime", "errCode=" + errCode +
            ", isCancelled=" + isCancelled());

        // Cancellation is checked only after the work is done and overrides the result, so a
        // cancelled task reports 6004 even if the lookup worked.
        if ( errCode == 0 )
        {
            if ( isCancelled() ) {
                if (mListener != null)
                    mListener.onFailed(6004, "the connection has been canceled.");
            }
            else {
                if (mListener != null)
                    mListener.onCompleted(lastModify);
            }
        }
        else
        {
            if ( isCancelled() ) {
                if (mListener != null)
                    mListener.onFailed(6004, "the connection has been canceled.");
            }
            else{
                if (mListener != null)
                    mListener.onFailed(errCode, "");
            }
        }

        return errCode;
    }
}
