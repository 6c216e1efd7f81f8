/*
 * Reads a remote entry's last-write time and uses it to choose how that entry's download proceeds.
 * In the background it waits 2 s per earlier try, posts a getentryinfo XML request and stores the
 * time found, or null, on the task info. On the UI thread it then picks one path: reuse a cached
 * copy, start a download, send a large cached file through an API request, or retry or fail under
 * the same rule as the download step.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import app.net.api.ApiConfig;
import app.net.util.Base64Encoder;

class ModifiedTimeTask2 extends AsyncTask<Void, Integer, Boolean> {
	final AsusWebStorageIOTask task;
	final ApiConfig account;
	final AsusWebStorage storage;

	/**
	 * Set to 999 for an interrupted wait or any exception, or to the converted HTTP status on a
	 * non-200 reply.
	 */
	private int errorCode;
	private String errorMessage;

	ModifiedTimeTask2(AsusWebStorage storage, AsusWebStorageIOTask task, ApiConfig account) {
		this.storage = storage;
		this.task = task;
		this.account = account;
	}

	@Override
	protected Boolean doInBackground(Void... arg) {
		if (AsusWebStorage.debug) {
			Log.d("tracetest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
		}
		if(task.taskInfo.getTryCounter() != 0) {
			try {
				// The backoff grows linearly, e.g. a try counter of 3 waits 6000 ms.
				Thread.sleep(task.taskInfo.getTryCounter() * 2000);
			} catch (InterruptedException e) {
				Log.e("AsusWebStorage.java", "getModifiedTimeOperation error:" + e.toString());
				errorCode = 999;
				return false;
			} catch (Exception e) {
				Log.e("AsusWebStorage.java", "getModifiedTimeOperation Exception error:" + e.toString());
				errorCode = 999;
				return false;				
			}
		}

		Boolean result = true;
		String url = "/fsentry/getentryinfo/";
		String xmlBody = "<getentryinfo><token>" + account.token + "</token>"
		+ "<isfolder>" + (task.taskInfo.isDirectory ? 1 : 0) + "</isfolder>"
		+ "<entryid>" + task.taskInfo.fileId + "</entryid>"
		+ "</getentryinfo>";

		String modifiedTime = null;

		HttpClientHolder client = new HttpClientHolder();
		try {
			HttpResponse response = client.post(app.net.api.BaseApi.url(account.host) + url, xmlBody);
			// A non-200 reply returns here before the modified time is stored, so the task info
			// keeps its previous value; the finally block still shuts the client down.
			if(response.getStatusLine().getStatusCode() != 200) {
				errorCode = storage.convertAwsErrorCode(response.getStatusLine().getStatusCode());
				return false;
			}
			else {
				DocumentBuilderFactory dbf  = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// external entities in the response are never resolved
				db.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = db.parse(response.getEntity().getContent());

				Element elem = doc.getDocumentElement(); // Root Element
				NodeList statusTag = elem.getElementsByTagName("status");
				// There must be exactly one status element and its text must be "0"; failing this
				// sets the result to false without setting errorCode or errorMessage.
				if(statusTag.getLength() != 1 || !statusTag.item(0).getTextContent().equals("0")) {
					result = false;
				}
				else {
					NodeList displayNode = elem.getElementsByTagName("display");
					// A display element is required: with none, item(0) is null, and the resulting
					// exception is caught below as error 999.
					String displayName = displayNode.item(0).getTextContent();

					byte[] decodeData = Base64Encoder.decode(displayName);
					// the decoded display name is not used
					new String(decodeData, "UTF8");

					// A lastwritetime element anywhere under the root wins; otherwise the time is
					// cut out of the attribute element's text.
					if(elem.getElementsByTagName("lastwritetime").item(0) != null) {
						modifiedTime = elem.getElementsByTagName("lastwritetime").item(0).getTextContent();							
					}
					else {
						String attributeString = elem.getElementsByTagName("attribute").item(0).getTextContent();
						if(AsusWebStorage.debug) { Log.d("AsusWebStorage.java", "ATTRIBUTE: " + attributeString); }

						// the attribute text holds the tag either plain or URL-encoded
						int startPos = -1;
						String tempString = null;
						if(attributeString.contains("<lastwritetime>")) {
							startPos = attributeString.indexOf("<lastwritetime>");
							tempString = "<lastwritetime>";
						} else if(attributeString.contains("%3Clastwritetime%3E")) {
							startPos = attributeString.indexOf("%3Clastwritetime%3E");
							tempString = "%3Clastwritetime%3E";
						}

						int endPos = -1;
						if(attributeString.contains("</lastwritetime>")) {
							endPos = attributeString.indexOf("</lastwritetime>");
						} else if(attributeString.contains("%3C%2Flastwritetime%3E")) {
							endPos = attributeString.indexOf("%3C%2Flastwritetime%3E");
						}

						if(startPos != -1 && endPos != -1) {
							// Example: attribute text "<lastwritetime>1234</lastwritetime>" gives
							// startPos 0, a 15-character tag and endPos 19, so substring(15, 19)
							// is "1234"; if either marker is missing, modifiedTime stays null.
							modifiedTime = attributeString.substring(startPos + tempString.length(), endPos);								
						}
					}

					Log.d("AsusWebStorage.java", "lastModify: " + modifiedTime);
				}
			}
		} catch (Exception e) {
			// Unlike the non-200 path, this falls through and stores whatever modifiedTime was
			// found, usually null.
			errorCode = 999;
			errorMessage = e.getMessage();
			result = false;
		} finally {
			client.shutdown();
		}

		task.taskInfo.setModifiedTime(modifiedTime);
		return result;
	}

	protected void onPostExecute(Boolean result) {
		// The reference is cleared before the pause/cancel check, so the task drops this finished
		// job on every path.
		task.prepareOperation = null;
		if (task.isCancelled() || task.isPaused()) {
			return;
		}

		if(result) {
			// The cache entry is looked up by remote path, source path and task id; null means no
			// cached copy is known.
			CacheData cacheData = DownloadUploadCache.getInstance().getCacheFilePath(task.taskInfo.getRemotePath(), task.taskInfo.getSrcPath(), task.taskInfo.getId());
			if (cacheData == null) {
				Log.d("AsusWebStorage.java", "cacheData == null, begin to download");
				storage.executeDownloadFile(task, account);
			} else {
				if (AsusWebStorage.debug) {
					Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
					Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
					Log.d("AsusWebStorage.java", "  cachePath = " + cacheData.cachePath);
					Log.d("AsusWebStorage.java", "  time = " + task.taskInfo.getSrcPath());
					Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
				}
				// Above 20,971,520 bytes (20 × 1024 × 1024), the cache data goes to
				// executeApiRequest instead of a direct file check.
				if(task.taskInfo.totalSize > 20971520L) {
					storage.executeApiRequest(task, account, cacheData);
				}
				else {
					if(cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath).exists())) {
						// fromCache is set only on this path, when a small file's cached copy
						// exists on disk.
						task.taskInfo.fromCache = true;
						storage.executeTaskFileCheck(task, cacheData.cachePath);
					}
					else {
						storage.executeDownloadFile(task, account);
					}
				}
			}
		}
		else {
			if (AsusWebStorage.debug) {
				Log.d("tracetest", "getModifiedTimeOperation errorCode:" + errorCode);
			}
			// Same retry rule as the download step: connected, error 999 after conversion, and a
			// try counter below 6.
			if(storage.isNetworkConnected(task.context) && storage.convertAwsErrorCode(errorCode) == 999
					&& task.taskInfo.tryCounter < 6) {
				if (AsusWebStorage.debug) {
					Log.d("tracetest", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter);
				}
				task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

				if(storage.currentTask != null) {
					if (AsusWebStorage.debug) {
						Log.d("tracetest", "getModifiedTimeOperation try again!");
					}
					storage.currentTask.resume();
					storage.executeTask(storage.currentTask, true);
					return;
				}
			}

			task.taskInfo.setTryCounter(0);
			task.taskInfo.setErrorCode(errorCode);
			task.taskInfo.setErrorMessage(errorMessage);
			// mark the task as failed
			task.setStatus(6, true);	
			// Unlike the download step, an SD card error here only removes the group and deletes
			// no file.
			if(storage.isSdcardErrorCode(errorCode)) {
				storage.removeGroup(task.getTaskOperation());
			}
		}
	}
}
