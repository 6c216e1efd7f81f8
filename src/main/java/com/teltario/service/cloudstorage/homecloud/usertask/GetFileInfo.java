/*
 * Fetches metadata for one home-cloud entry, fills it into the FileObj given to the constructor,
 * and answers through the task's messaging. doInBackground requests the entry info with a folder
 * flag and parses the XML reply. It decodes the Base64 display name and reads or recovers the
 * write and creation times. For files it adds the MIME type, size and a thumbnail URL from
 * getThumbnailUrl. It then asks getFileName for the parent's name and sends either resultCode or
 * an error code, with cancellation taking precedence.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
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
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFileInfo extends UserConnectionTask {
	private static final boolean DBG = HcConstants.DBG ;
	private static final String TAG = "GetFileInfo.java";

	private MsgObj.FileObj fileObj;
	/**
	 * Sent as the callback value on success; nothing in this class changes it from 1.
	 */
	short resultCode = 1;

	public GetFileInfo(UserContext usercontext, MsgObj.FileObj copyDir, Messenger replyto, HcConnection connection) { 
		// getMsgObj is static because it runs as a super argument, before this object is
		// initialized.
		super(usercontext, getMsgObj(usercontext), replyto, connection);//calls the UserConnectionTask constructor
		this.fileObj = copyDir;		
	}
	
	private static MsgObj getMsgObj(UserContext usercontext) {
		MsgObj.StorageObj storageObj = new MsgObj.StorageObj(6, usercontext.getUserId(), usercontext.getToken());
		MsgObj msgObj = new MsgObj(storageObj);
		return msgObj;
	}
	
	@Override
	int getResponseType() {
		return 106;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG)		Log.d(TAG, "run " + TAG);
		int errCode = 0;

		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);	//to get the ApiConfig
			// A null config ends the task early with 6004 when cancelled and 6005 otherwise; 6005
			// is returned either way.
			if (apiCfg == null) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
				return 6005;
			}

			
			String entryId = fileObj.getFileId();
			boolean isFolder = fileObj.getIsDirectory();
			String entryIDWhichIsFolder = "0";	//if the entry type is file, the flag is "0"

			if (isFolder) {
				entryIDWhichIsFolder = "1";	//if the entry type is folder, the flag is "1"
			}
			if (DBG) Log.d(TAG, "in first try");
			HttpResponse response = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay, apiCfg.token, entryIDWhichIsFolder, entryId).execute();
			if (DBG) Log.d(TAG, "in second try");
			// Any status other than HTTP 200 becomes error 999 without the body being read.
			if (response.getStatusLine().getStatusCode() == 200) {

				DocumentBuilderFactory mDocBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder mDocBuilder = mDocBuilderFactory.newDocumentBuilder();
				Document doc = mDocBuilder.parse(response.getEntity().getContent());
				Element root = doc.getDocumentElement();
				if (DBG)    		Log.d(TAG, "doc: " + root.getTextContent());
				NodeList nodes = root.getElementsByTagName("status");
				// Success needs exactly one status element whose text is "0"; the branch below
				// handles every other reply.
				if (nodes.getLength() == 1 && nodes.item(0).getTextContent().equals("0")) {
					String isfolder = root.getElementsByTagName("isfolder").item(0).getTextContent();
					String name = root.getElementsByTagName("display").item(0).getTextContent();
					// The display name arrives Base64-encoded and is decoded as UTF-8.
					byte[] b = Base64.decodeFast(name);
					String name1 = new String(b, "UTF8");
					
					String parentid = root.getElementsByTagName("parent").item(0).getTextContent();
					String lastModify = null;
					if (root.getElementsByTagName("lastwritetime").item(0) != null) {
						lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
					} else {
						// fall back to the time embedded in the attribute text, plain or URL-encoded
						String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
						if (DBG)Log.d(TAG, "ATTRIBUTE: " + attributeStr);
						int indexOfLastWriteTime = -1;
						int indexOfAfterLastWriteTime = -1;
						String leftOfLastTime = null;
						if (attributeStr.contains("<lastwritetime>")) {
							indexOfLastWriteTime = attributeStr.indexOf("<lastwritetime>");
							leftOfLastTime = "<lastwritetime>";
						} else if (attributeStr.contains("%3Clastwritetime%3E")) {
							indexOfLastWriteTime = attributeStr.indexOf("%3Clastwritetime%3E");
							leftOfLastTime = "%3Clastwritetime%3E";
						}
						if (attributeStr.contains("</lastwritetime>")) {
							indexOfAfterLastWriteTime = attributeStr.indexOf("</lastwritetime>");
						} else if (attributeStr.contains("%3C%2Flastwritetime%3E")) {
							indexOfAfterLastWriteTime = attributeStr.indexOf("%3C%2Flastwritetime%3E");
						}
						// Example: for the attribute text "<lastwritetime>1234</lastwritetime>"
						// the value starts at 0 + 15 and ends at 19, giving "1234". If either
						// marker is absent, lastModify stays null.
						if (indexOfLastWriteTime != -1 && indexOfAfterLastWriteTime != -1) {
							lastModify = attributeStr.substring(indexOfLastWriteTime + leftOfLastTime.length(), indexOfAfterLastWriteTime);
						}
					}
					if (DBG)Log.d(TAG, "lastModify: " + lastModify);
					
					String createTime = null;
					// Creation time uses the same fallback as the write time, with creationtime
					// markers in plain or URL-encoded form.
					if (root.getElementsByTagName("creationtime").item(0) != null) {
						createTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
					} else {
						String attributeStr = root.getElementsByTagName("attribute").item(0).getTextContent();
						if (DBG)Log.d(TAG, "ATTRIBUTE: " + attributeStr);
						int indexOfCreationTime = -1;
						int indexOfAfterCreationTime = -1;
						String leftOfCreationTime = null;
						if (attributeStr.contains("<creationtime>")) {
							indexOfCreationTime = attributeStr.indexOf("<creationtime>");
							leftOfCreationTime = "<creationtime>";
						} else if (attributeStr.contains("%3Ccreationtime%3E")) {
							indexOfCreationTime = attributeStr.indexOf("%3Ccreationtime%3E");
							leftOfCreationTime = "%3Ccreationtime%3E";
						}
						if (attributeStr.contains("</creationtime>")) {
							indexOfAfterCreationTime = attributeStr.indexOf("</creationtime>");
						} else if (attributeStr.contains("%3C%2Fcreationtime%3E")) {
							indexOfAfterCreationTime = attributeStr.indexOf("%3C%2Fcreationtime%3E");
						}
						if (indexOfCreationTime != -1 && indexOfAfterCreationTime != -1) {
							createTime = attributeStr.substring(indexOfCreationTime + leftOfCreationTime.length(), indexOfAfterCreationTime);
						}
					}
					if (DBG)Log.d(TAG, "createTime: " + createTime);
					
					
					String sourceUrl = null;
					String thumbnailUrl = null;
					long size = 0;
					String mimeType = null;
					// Only files (isfolder "0") read mimetype and filesize; folders keep size 0
					// and a null MIME type, so they never get a thumbnail.
					if(isfolder.equals("0")){
						mimeType = root.getElementsByTagName("mimetype").item(0).getTextContent();
						size = Long.valueOf(root.getElementsByTagName("filesize").item(0).getTextContent());							
					}
					// A download URL is requested for folders as well as files.
					sourceUrl = getHcConnection().getDownloadUrl(entryId);
					Log.d(TAG, "getUrl = " + sourceUrl);
					if(mimeType!=null)
						thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, entryId);
					if (DBG)
						Log.d(TAG,
								"GET FILE INFO: name = " + name1 
								+ " isfolder = " + isfolder
								+ " size= " + size
								+ " mimeType = " + mimeType
								+ " parent= " + parentid
								+ " lastModify= " + lastModify
								+ " sourceUrl: " + sourceUrl
								+ " thumbnailUrl: " + thumbnailUrl);
			
					fileObj.setFileName(name1);
					fileObj.setParentId(parentid);
					fileObj.setFileSize(size);
					// Times are scaled by 1000, so "1234" becomes 1234000. Non-numeric text makes
					// Long.valueOf throw, which ends as error 999.
					if (lastModify != null)
						fileObj.setLastModified(Long.valueOf(lastModify)*1000);
					if (createTime != null)
						fileObj.setCreateTime(Long.valueOf(createTime)*1000);
					fileObj.setSourceUri(sourceUrl);
					fileObj.setThumbnailUri(thumbnailUrl);
					// Makes a second request; a null name from getFileName is stored as it is.
					String parentName = getFileName(apiCfg, parentid);
					fileObj.setParentName(parentName);
					// Hands the filled entry to the inherited msgObj before the callback is sent.
					msgObj.setFileObjPath(fileObj);

				} else {
					// A single non-zero status is mapped through HcAwsErrorCoverter; zero or
					// several status elements give 999, and non-numeric status text throws and
					// also ends as 999.
					if (nodes.getLength() == 1) {
						int status = Integer.valueOf(nodes.item(0).getTextContent());
						errCode = HcAwsErrorCoverter.converter(status);
					} else {
						errCode = 999;
					}
				}
			} else {
				errCode = 999;
			}

		} catch (HcOperationException e) {
			// 206 maps to 6005, as in the early return. Any other exception, such as an XML parse
			// error or a missing element, gives 999.
			errCode = (e.getErrCode() == 206)?6005:e.getErrCode();
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		} catch (Exception e) {
			errCode = 999;
			e.printStackTrace();
			if (DBG)		Log.d(TAG, "HttpOperation error.");
		}
		if (DBG)		Log.d(TAG, "errCode=" + errCode + "," + "resultCode=" + resultCode);
		// Cancellation wins over the outcome: a cancelled task sends 6004 whether the lookup
		// succeeded or failed.
		if (errCode == 0) {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {				
				sendCallbackMessage(resultCode);
			}
		} else {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendErrorMessage(errCode);
			}
		}
		return errCode;
	}
	/**
	 * Builds a thumbnail URL only for MIME types that start with "image" or "video"; any other
	 * type or a null config returns null. The option string, such as "pfd=<id>,st=2,pv=true" for
	 * an image or "fi=<id>,pv=false" for a video, is Base64-encoded into the path after webRelay,
	 * the endpoint and the token. ".jpg" follows, then the session id and ecd=1 as query
	 * parameters.
	 */
	public String getThumbnailUrl(ApiConfig apiCfg, String mimeType, String entryId) {
		if (apiCfg == null)
			return null;

		String header = null;
		String api = null;
		boolean preview = false;
		int ecd = 1;
		// indexOf(...) == 0 tests for a prefix, so "image/png" matches but "application/image"
		// does not.
		if (mimeType.indexOf("image") == 0) {
			String size = "2";
			api = "/webrelay/getresizedphoto/";
			preview = true;
			header = "pfd=" + entryId + ",st=" + size + ",pv=" + preview;
		} else if (mimeType.indexOf("video") == 0) {
			api = "/webrelay/getvideosnapshot/";
			header = "fi=" + entryId + ",pv=" + preview;
		} else {
			return null;
		}



		String headerStringToBase64 = Base64.encodeToBase64String(header);
		String imgUrl = "https://" + apiCfg.webRelay + api + apiCfg.token
				+ "/" + headerStringToBase64 + ".jpg?dis="
				+ ApiCookies.sid + "&ecd=" + ecd;
		return imgUrl;
	}
	/**
	 * Looks up an entry's display name by posting a getentryinfo request that always sets isfolder
	 * to 1. It returns the decoded name, or null on a non-200 reply or a non-zero or missing
	 * status.
	 */
	private String getFileName(ApiConfig apiCfg, String entryId) {
		String tmpName = null;
		String contentFileXML = "<getentryinfo>" 
				+ "<token>" + apiCfg.token + "</token><isfolder>" + 1+ "</isfolder>" 
				+ "<entryid>" + entryId + "</entryid>" + "</getentryinfo>";

		HttpOperation http = new HttpOperation();
		try {
			HttpResponse res = http.doPost(
					"https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/", contentFileXML);

			if (res.getStatusLine().getStatusCode() == 200) {
				DocumentBuilderFactory mDocBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder mDocBuilder = mDocBuilderFactory.newDocumentBuilder();
				Document doc = mDocBuilder.parse(res.getEntity().getContent());
				Element root = doc.getDocumentElement();

				if (DBG)		Log.d(TAG, "doc: " + root.getTextContent());
				NodeList nodes = root.getElementsByTagName("status");

				if (nodes.getLength() == 1 
						&& nodes.item(0).getTextContent().equals("0")) {
					String name = root.getElementsByTagName("display").item(0).getTextContent();
					byte[] b = Base64.decodeFast(name);
					tmpName = new String(b, "UTF8");
				}
			}

		} catch (Exception e) {
			// any failure leaves the name as null
		} finally {
			// Runs on every path, so the HttpOperation is shut down even when parsing fails.
			http.shutDown();
		}
		return tmpName;
	}

}
