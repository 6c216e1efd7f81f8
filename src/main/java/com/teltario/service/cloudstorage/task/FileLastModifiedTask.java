/*
 * Looks up one entry's last-write time on the cloud service and hands it to an
 * HcModifiedTimeCallback instead of sending a message, which is why the constructor passes null
 * for the message object and the outgoing messenger. runInBackground first waits 2000 ms times the
 * retry count, then gets the session's ApiConfig, sends a GetEntryInfoRequest and parses the XML
 * reply. The time comes from a lastwritetime element, or is cut out of an attribute element's text
 * when no such element exists. If a callback is set, it gets 6004 when the task was cancelled,
 * otherwise onModifiedTime on success or onError with the error code.
 */
package com.teltario.service.cloudstorage.task;

import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcModifiedTimeCallback;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.api2.GetEntryInfoRequest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.net.api.ApiConfig;

public class FileLastModifiedTask extends MessengerTask {
    
    private static final boolean DEBUG = HcConstants.enabled;

    private String entryId;
    /**
     * Kept as the string "1" or "0" because it goes straight into GetEntryInfoRequest as a request
     * parameter.
     */
    private String recursive;
    /**
     * Sets the delay before the request: 0 skips the sleep, 3 waits 6000 ms.
     */
    private int retryCount;
    private HcModifiedTimeCallback mCallback;

    public FileLastModifiedTask(CloudClient client, HcConnection session,
            String entryId, boolean recursive, int retryCount, HcModifiedTimeCallback mCallback) {
        super(client, null, null, session);
        this.entryId = entryId;
        this.recursive = recursive ? "1" : "0";
        this.retryCount = retryCount;
        this.mCallback = mCallback;
    }
    
    @Override
    int getMessageType() {
        return 106;
    }

    @Override
    protected Integer runInBackground(Object... params) {
        // Stays 999 unless set below, for example on a non-200 status, on a reply without exactly
        // one status element, or when an exception other than HcOperationException is caught.
        int errCode = 999;

        if (DEBUG) Log.d("GetFileLastModifiedTime", "run GetFileLastModifiedTime");
        
        String lastModify = "";
        if (DEBUG) Log.d("aldertest", "GetFileLastModifiedTime mTryCounter:"+retryCount);
        if (retryCount != 0) {
            try {
                Thread.sleep(2000*(retryCount));
            } catch (InterruptedException e) {
                Log.e("GetFileLastModifiedTime",
                        "GetFileLastModifiedTime error:"+e.toString());
                if (null != mCallback) {
                    // An interrupted sleep is reported as 6004 only when the task was cancelled;
                    // any other interruption passes 999 to the callback.
                    if (isCancelled())
                        mCallback.onError(6004, "the connection has been canceled.");
                    else
                        mCallback.onError(errCode, "");
                }
                return errCode;
            } catch (Exception e){
                Log.e("GetFileLastModifiedTime",
                        "GetFileLastModifiedTime Exception error:"+e.toString());
                return errCode;
            }
        }

        try {
            ApiConfig apiCfg = getSession().getApiConfig2(false);
            
            if(apiCfg == null){
                if(isCancelled()){
                    if (null != mCallback)
                        mCallback.onError(6004, "the connection has been canceled.");
                }else{
                    if (null != mCallback)
                       mCallback.onError(6005, "apiCfg is null");
                }
                // The return value is 6005 even when the callback was just given 6004.
                errCode = 6005;
                return errCode;
            }
            
            HttpResponse response = (HttpResponse) new GetEntryInfoRequest(
                    getClient(), apiCfg.infoRelay, apiCfg.token, recursive, entryId).execute();

            // Any other status leaves errCode at 999 and skips parsing the body.
            if (response.getStatusLine().getStatusCode() == 200) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(response.getEntity().getContent());
                Element element = doc.getDocumentElement();

                NodeList statuses = element.getElementsByTagName("status");

                // getElementsByTagName searches all descendants, so success needs exactly one
                // status element anywhere in the reply, with the text "0".
                if (statuses.getLength() == 1 && statuses.item(0).getTextContent().equals("0")) {
                    if (element.getElementsByTagName("lastwritetime").item(0) != null) {
                        lastModify = element.getElementsByTagName("lastwritetime").item(0).getTextContent();
                    } else if (element.getElementsByTagName("attribute").item(0) != null) {
                        // The attribute text carries the lastwritetime tag inside it, so the value
                        // is found by string search instead of by the DOM.
                        String attribute = element.getElementsByTagName("attribute").item(0).getTextContent();

                        if (DEBUG) Log.d("GetFileLastModifiedTime", "ATTRIBUTE: " + attribute);

                        int start = -1;
                        int end = -1;
                        String st ="";
                        String et ="";
                        
                        // the attribute holds the tag either plain or URL-encoded
                        if (attribute.contains("<lastwritetime>")) {
                            st = "<lastwritetime>";
                            start = attribute.indexOf(st);
                        } else if (attribute.contains("%3Clastwritetime%3E")){
                            st = "%3Clastwritetime%3E";
                            start = attribute.indexOf(st);
                        }

                        if (attribute.contains("</lastwritetime>")){
                            et = "</lastwritetime>";
                            end = attribute.indexOf(et);
                        } else if (attribute.contains("%3C%2Flastwritetime%3E")){
                            et = "%3C%2Flastwritetime%3E";
                            end = attribute.indexOf(et);
                        }

                        // For "a<lastwritetime>T1</lastwritetime>", start is 1, st is 15
                        // characters long and end is 18, so substring(16, 18) gives "T1". The
                        // start and end tags are looked up separately, so a plain start tag can
                        // pair with an encoded end tag. An end tag placed before the start tag
                        // makes substring throw, and the catch below then leaves 999.
                        if (start != -1 && end != -1) {
                            lastModify = attribute.substring(start + st.length(), end);
                        } else {
                            lastModify = "";
                        }
                    } else {
                        lastModify = "";
                    }

                    // This counts as success even when no time was found, so onModifiedTime can
                    // receive an empty string.
                    errCode = 0;

                    if (DEBUG) Log.d("GetFileLastModifiedTime", "lastModify: " + lastModify);
                } else if (statuses.getLength() == 1) {
                    // A status text that is not a number makes Integer.valueOf throw; the generic
                    // catch then keeps 999.
                    errCode = ErrorCodeConverter.convertErrorCode(Integer.valueOf(statuses.item(0).getTextContent()));
                    lastModify = "";
                }
            }
        } catch(HcOperationException e) {
            // Code 206 is reported as 6005, and every other code is passed through unchanged.
            errCode = e.getErrorCode() == 206 ? 6005 : e.getErrorCode();
            Log.e("GetFileLastModifiedTime", e.toString());
        } catch(NullPointerException e) {
            Log.e("GetFileLastModifiedTime", e.toString());
        } catch(Exception e){
            Log.e("GetFileLastModifiedTime", e.toString());
        }
        
        if (DEBUG) Log.d("GetFileLastModifiedTime", "errCode=" + errCode +
                ", isCancelled=" + isCancelled());
        // Cancellation is checked only after the work, so a cancel that arrives during the request
        // replaces a success with 6004.
        if (errCode == 0) {
            if(isCancelled()){
                if (null != mCallback)
                 mCallback.onError(6004, "the connection has been canceled.");
            }else{
                if (null != mCallback)
                 mCallback.onModifiedTime(lastModify);
            }
        } else {
            if(isCancelled()){
                if (null != mCallback)
                 mCallback.onError(6004, "the connection has been canceled.");
            }else{
                if (null != mCallback)
                 mCallback.onError(errCode, "");
            }
        }
        return errCode;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return runInBackground(params);
    }
}
