/*
 * Fetches metadata for one cloud entry from the info relay's getentryinfo XML service, fills the
 * caller's FileObj with it, and reports through the messenger. runInBackground sends a
 * GetEntryInfoRequest and reads the status, type, name, parent, times and, for files, mime type
 * and size. It then adds a download URL from the session, a thumbnail URL from getThumbnailUrl,
 * and the parent's name from a second lookup in getEntryName. The filled FileObj is set on the
 * MsgObj built at construction before sendCallbackMessage or sendErrorMessage is called, and a
 * cancelled task reports 6004.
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
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.fileops.CloudHttpClient;

import app.net.api.ApiConfig;
import app.net.model.ApiConstants;
import app.net.util.Base64Encoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFileInfoTask extends MessengerTask {
	
	private static final String TAG = "GetFileInfo.java";
	private static final boolean DEBUG = HcConstants.enabled;

	private FileObj fileObj;
	
	/**
	 * Sent as the success payload; this class never assigns it again.
	 */
	short resultCode = 1;
	
	public GetFileInfoTask(CloudClient cloudClient, FileObj fileObj, Messenger messenger, HcConnection session) {
		// createMsgObj is static because it runs inside the super call, before the instance
		// exists; it wraps the client's user id and token.
		super(cloudClient, createMsgObj(cloudClient),messenger, session);
		this.fileObj = fileObj;		
	}
	
	private static MsgObj createMsgObj(CloudClient cloudClient) {
		StorageObj storageObj = new StorageObj(
				6,
				cloudClient.getUserId(),
				cloudClient.getToken());
		
		return new MsgObj(storageObj);
	}
	
	/**
	 * Posts a hand-built getentryinfo body with isfolder 1 to the info relay and returns the
	 * parent's decoded display name. It returns null on a non-200 reply, a bad status, or any
	 * exception, such as a missing display element. The HTTP client is shut down on every path.
	 */
	private String getEntryName(ApiConfig apiCfg, String parentId) {

		String msgBody = "<getentryinfo><token>" + apiCfg.token
				+ "</token><isfolder>1</isfolder><entryid>" + parentId + "</entryid></getentryinfo>";
		 CloudHttpClient cloudHttpClient = new CloudHttpClient();	
			try {
				final HttpResponse httpResponse = cloudHttpClient.post("https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/", msgBody);
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(httpResponse.getEntity().getContent());
				Element element = document.getDocumentElement();
				if (DEBUG) Log.d(TAG, "doc: " + element.getTextContent());
				
				NodeList nodeList = element.getElementsByTagName("status");
				// Requires exactly one status element whose text is "0".
				if (!(nodeList.getLength() == 1 && nodeList.item(0).getTextContent().equals("0"))) {				
					return null;
				}		
				
				nodeList = element.getElementsByTagName("display");
				String displayName = nodeList.item(0).getTextContent();
								
				// The display name arrives Base64-encoded; the decoded bytes are read as UTF-8.
				displayName = new String(Base64Encoder.decode(displayName), "UTF8");
				
				return displayName;
				
			} catch (Exception e) {
				return null;
			}finally{
				cloudHttpClient.shutdown2();
			}	
	}
	
	@Override
	int getMessageType() {
		return 106;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground(params);
	}
	
	@Override
	protected Integer runInBackground(Object... params) {
		if (DEBUG) Log.d(TAG, "run " + TAG);
		
		int errCode;
		
		try {	
			ApiConfig apiCfg = getSession().getApiConfig2(false);
			if (apiCfg == null) {
				if (isCancelled())
					sendErrorMessage(6004);
				else
					sendErrorMessage(6005);
				return 6005;
			}
			
			String entryId = fileObj.getFileId();
			// The folder flag is sent as "1" or "0", taken from the FileObj's directory setting.
			String isFolder = fileObj.getIsDirectory() ? "1" : "0";
			if (DEBUG) Log.d(TAG, "in first try");
			GetEntryInfoRequest getEntryInfoRequest = new GetEntryInfoRequest(
					getClient(), apiCfg.infoRelay, apiCfg.token, isFolder, entryId);			
			
			HttpResponse httpResponse = (HttpResponse) getEntryInfoRequest.executeSimple();
			if (DEBUG) Log.d(TAG, "in second try");
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(httpResponse.getEntity().getContent());
				Element element = document.getDocumentElement();
				if (DEBUG) Log.d(TAG, "doc: " + element.getTextContent());
				
				NodeList nodeList = element.getElementsByTagName("status");
				// Success needs exactly one status of "0". A single non-zero status is converted
				// with ErrorCodeConverter, and no status or several statuses give 999.
				if (nodeList.getLength() == 1 && nodeList.item(0).getTextContent().equals("0")) {
					nodeList = element.getElementsByTagName("isfolder");
					String typeString = nodeList.item(0).getTextContent();
					
					nodeList = element.getElementsByTagName("display");
					String displayName = nodeList.item(0).getTextContent();
					
					displayName = new String(Base64Encoder.decode(displayName), "UTF8");
					
					String parentId = null;
					long size = 0;
					String mimeType = null;
					String lastModify = null;
					String createTime = null;
					
					nodeList = element.getElementsByTagName("parent");
					parentId = nodeList.item(0).getTextContent();	
					
					// The lastwritetime element is preferred; otherwise the value is cut from the
					// attribute text, whose tags may be literal or percent-encoded. For example,
					// "<x><lastwritetime>12345</lastwritetime></x>" yields "12345". The start and
					// end markers are searched independently, so mixed forms also work, and if
					// either is missing lastModify stays null.
					if (element.getElementsByTagName("lastwritetime").item(0) != null) {
						lastModify = element.getElementsByTagName("lastwritetime").item(0).getTextContent();
					} else {
						nodeList = element.getElementsByTagName("attribute");							
						String attribute = nodeList.item(0).getTextContent();
						if (DEBUG) Log.d(TAG, "ATTRIBUTE: " + attribute);						
						String lastwritetime_start = null;
						int start_value = -1;
						int end_value = -1;
						if(attribute.contains("<lastwritetime>")){
							start_value = attribute.indexOf("<lastwritetime>");
							lastwritetime_start = "<lastwritetime>";
						}else if(attribute.contains("%3Clastwritetime%3E")){
							start_value = attribute.indexOf("%3Clastwritetime%3E");
							lastwritetime_start = "%3Clastwritetime%3E";
						}						
						if(attribute.contains("</lastwritetime>")){
							end_value = attribute.indexOf("</lastwritetime>");
						}else if(attribute.contains("%3C%2Flastwritetime%3E")){
							end_value = attribute.indexOf("%3C%2Flastwritetime%3E");
						}
						if (start_value != -1 && end_value != -1) {
							lastModify = attribute.substring(start_value + lastwritetime_start.length(), end_value);
						}	
					}
					if (DEBUG) Log.d(TAG, "lastModify: " + lastModify);
					
					// Same extraction as for lastwritetime, applied to creationtime.
					if (element.getElementsByTagName("creationtime").item(0) != null) {
						createTime = element.getElementsByTagName("creationtime").item(0).getTextContent();
					} else {
						nodeList = element.getElementsByTagName("attribute");
						String attribute = nodeList.item(0).getTextContent();
						if (DEBUG) Log.d(TAG, "ATTRIBUTE: " + attribute);
						String creationtime_start = null;
						int start_value = -1;
						int end_value = -1;
						if(attribute.contains("<creationtime>")){
							start_value = attribute.indexOf("<creationtime>");
							creationtime_start = "<creationtime>";
						}else if(attribute.contains("%3Ccreationtime%3E")){
							start_value = attribute.indexOf("%3Ccreationtime%3E");
							creationtime_start = "%3Ccreationtime%3E";
						}						
						if(attribute.contains("</creationtime>")){
							end_value = attribute.indexOf("</creationtime>");
						}else if(attribute.contains("%3C%2Fcreationtime%3E")){
							end_value = attribute.indexOf("%3C%2Fcreationtime%3E");
						}	
						if (start_value != -1 && end_value != -1) {
							createTime = attribute.substring(start_value + creationtime_start.length(), end_value);
						}	
					}
					if (DEBUG) Log.d(TAG, "createTime: " + createTime);
					
					// Only entries with isfolder "0" read mimetype and filesize. Folders keep size
					// 0 and a null mime type, so they get no thumbnail.
					if (typeString.equals("0")) {
						nodeList = element.getElementsByTagName("mimetype");
						mimeType = nodeList.item(0).getTextContent();
						
						nodeList = element.getElementsByTagName("filesize");					
						// A non-numeric size throws NumberFormatException, which ends in the
						// generic catch as 999.
						size = Long.valueOf(nodeList.item(0).getTextContent());											
					}
					
					// The download URL is requested for folders and files alike.
					String sourceUrl = getSession().getDownloadUrl2(entryId);
					Log.d(TAG, "getUrl = " + sourceUrl);
					String thumbnailUrl = null;			
					if (mimeType != null) {							
						thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, entryId);
					}
					
					if (DEBUG) Log.d(TAG, "GET FILE INFO: name = " + displayName + " isfolder = " 
							+ typeString + " size= " + size + " mimeType = " + mimeType + " parent= " 
							+ parentId + " lastModify= " + lastModify + " sourceUrl: " + sourceUrl + 
							" thumbnailUrl: " + thumbnailUrl);
					
					fileObj.setFileName(displayName);						
					fileObj.setParentId(parentId);
					fileObj.setFileSize(size);
					// Both times are scaled by 1000, so "12345" is stored as 12345000.
					if (lastModify != null) fileObj.setLastModified(Long.valueOf(lastModify) * 1000);
					if (createTime != null) fileObj.setCreateTime(Long.valueOf(createTime) * 1000);
					fileObj.setSourceUri(sourceUrl);
					fileObj.setThumbnailUri(thumbnailUrl);
					// This is a second HTTP request; its failure only leaves the parent name null
					// and does not fail the task.
					fileObj.setParentName(getEntryName(apiCfg, parentId));
					
					getMsgObj().setFileObj(fileObj);
					
					errCode = 0;
				} else if (nodeList.getLength() == 1) {
					errCode = ErrorCodeConverter.convertErrorCode(Integer.valueOf(nodeList.item(0).getTextContent()));
				} else {
					errCode = 999;
				}
			} else {
				errCode = 999;
			}
		} catch (HcOperationException e) {
			// Error 206 becomes 6005, matching the code used when no config is available.
			if (e.getErrorCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrorCode();
			}
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		} catch (Exception e) {	
			errCode = 999;
			e.printStackTrace();
			if (DEBUG) Log.d(TAG, "HttpOperation error.");
		}
		
		if (DEBUG) Log.d(TAG, "errCode=" + errCode + ",resultCode=" + resultCode);
			
		// Cancellation is checked last, so a completed but cancelled task still reports 6004.
		if (errCode == 0) {// success
			if (isCancelled())	// canceled
				sendErrorMessage(6004);
			else	// success continously
				sendCallbackMessage(resultCode);				
		} else {	// failed			
			if (isCancelled()) // canceled
				sendErrorMessage(6004);		
			else	// failed continously
				sendErrorMessage(errCode);																		
		}

		return errCode;
	}
	
	/**
     * Builds the thumbnail URL for an image or video entry; returns null for other types.
     */
    public String getThumbnailUrl(ApiConfig apiCfg, String mimeType, String eid) {
        String thumbnailUrl = null;

        // Without a config no URL can be built, so null is returned.
        if (apiCfg == null) {
            return thumbnailUrl;
        }

        String servPath = null;
        String servParam = null;
        // indexOf(...) == 0 means the mime type starts with that prefix. For example, "image/jpeg"
        // takes the resized-photo path, "video/mp4" the snapshot path, and "audio/mpeg" returns
        // null.
        if (mimeType.indexOf("image") == 0) {
            servPath = "/webrelay/getresizedphoto/";
            servParam = "pfd=" + eid + ",st=2,pv=true";
        } else if (mimeType.indexOf("video") == 0) {
            servPath = "/webrelay/getvideosnapshot/";
            servParam = "fi=" + eid + ",pv=false";
        } else {
            return thumbnailUrl;
        }

        // The parameter string, for example "pfd=E9,st=2,pv=true" for id E9, is Base64-encoded
        // into the path.
        String servParamEnc = Base64Encoder.encode(servParam);

        thumbnailUrl = "https://" + apiCfg.webRelay + servPath + apiCfg.token + "/"
                + servParamEnc + ".jpg?dis=" + ApiConstants.DIS + "&ecd=1";

        return thumbnailUrl;
    }
}
