/*
 * Uploads one local file, or creates one remote folder, on a background AsyncTask thread, then
 * reports the outcome back on the main thread. executeUpload waits out a retry back-off and
 * optionally checks free capacity. It then either creates the folder, or hashes the file, opens a
 * binary-upload transaction, streams the bytes from the server's offset and finishes the
 * transaction to get a file id. State is shared through the storage object (uploadOffset,
 * uploadInputStream, currentTask) and the task's taskInfo (transactionId, fileCheckSum,
 * tryCounter, transferred), so a retry can resume the same transaction. finishUpload reads the
 * errorCode and errorMessage fields after the background step to choose between retry, error
 * status and completion.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import java.net.HttpURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.net.util.HexUtils;
import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.ApiConstants;
import app.net.model.BinaryUploadResponse;
import app.net.model.FileIdResult;
import app.net.model.FolderCreateResponse;
import app.request.BinaryUploadRequest;
import app.request.FolderCreateRequest;
import app.request.UploadFinishRequest;

/**
 * The type arguments mean no inputs, progress published as pairs of bytes sent and total size, and
 * a Boolean success flag as the result.
 */
class UploadTask9 extends AsyncTask<Void, Long, Boolean> {

	/**
	 * Set by whichever background step fails; finishUpload stores it on taskInfo, converts it
	 * through storage to decide on a retry, and asks storage whether the destination temp file
	 * must be deleted.
	 */
	private int errorCode;
	/**
	 * On final failure finishUpload overwrites this with "error status:" followed by errorCode
	 * before storing it on taskInfo, so text set during the background step does not reach
	 * taskInfo.
	 */
	private String errorMessage;

	/**
	 * Latest byte count seen by publishUploadProgress; lastReportedBytes below holds the count at
	 * the last storage.updateProgress call, and their difference drives the reporting throttle.
	 */
	private long progressBytes;
	private long lastReportedBytes;

	final ApiConfig apiConfig;
	final AsusWebStorageIOTask task;
	final AsusWebStorage storage;

	/**
	 * Both counters start at zero, so on a resumed upload the first progress value already
	 * includes the server offset and passes the throttle at once.
	 */
	UploadTask9(AsusWebStorage asusstorage1, AsusWebStorageIOTask iotask1,
			ApiConfig apicfg1) {
		progressBytes = 0L;
		lastReportedBytes = 0L;
		storage = asusstorage1;
		task = iotask1;
		apiConfig = apicfg1;
	}

	/**
	 * Runs on the worker thread through doInBackground and returns true only when taskInfo ends up
	 * with a file id, which is a folder id for directories; failure paths usually set errorCode
	 * and errorMessage before returning false.
	 */
	protected Boolean executeUpload(Void... avoid) {
		Log.d("devtest", "uploadOperation task.taskInfo.getTryCounter():"
				+ task.taskInfo.getTryCounter());
		// back off before a retry, longer on each attempt
		if (task.taskInfo.getTryCounter() != 0) {
			try {
				// With tryCounter 1 the thread sleeps 2000 ms, and with 3 it sleeps 6000 ms;
				// finishUpload raises the counter by one per retry, so the wait grows linearly.
				Thread.sleep(2000 * task.taskInfo.getTryCounter());
			} catch (InterruptedException interruptedexception) {
				Log.e("AsusWebStorage.java",
						"uploadOperation error:"
								+ interruptedexception.toString());
				// An interrupt during the wait abandons this attempt with 999, which finishUpload
				// converts through storage when deciding whether to retry.
				errorCode = 999;
				return Boolean.valueOf(false);
			} catch (Exception exception) {
				Log.e("AsusWebStorage.java",
						"uploadOperation Exception error:"
								+ exception.toString());
				errorCode = 999;
				return Boolean.valueOf(false);
			}
		}
		// Only storage type 0 runs the free-capacity check; other types go straight to folder
		// creation or upload.
		if (task.taskInfo.getStorageType() == 0) {
			// The request body is a small XML document carrying the task's remote path as userid,
			// the config token and the current time in milliseconds.
			String s = "<getinfo><userid>" + task.getTaskOperation().getRemotePath() + "</userid>"
					+ "<token>" + apiConfig.token + "</token>" + "<time>"
					+ System.currentTimeMillis() + "</time></getinfo>";
			HttpClientHolder httpclientholder = new HttpClientHolder();
			try {
				HttpResponse httpresponse = null;
				String s1 = (new StringBuilder()).append(app.net.api.BaseApi.url(apiConfig.serviceGateway)).append("/member/getinfo/")
						.toString();
				// The holder is shut down in the finally block whether the check passes, fails or
				// throws.
				httpresponse = httpclientholder.post(s1, s);
				if (httpresponse.getStatusLine().getStatusCode() == 200) {
					Element element = DocumentBuilderFactory.newInstance()
							.newDocumentBuilder()
							.parse(httpresponse.getEntity().getContent())
							.getDocumentElement();
					NodeList nodelist = element.getElementsByTagName("status");
					// the capacity check only runs when the server reports success
					if (nodelist.getLength() == 1
							&& nodelist.item(0).getTextContent().equals("0")) {
						// Reads the text of the first freecapacity element's first child; a
						// missing element or child throws, and the catch below turns that into
						// 999.
						s1 = element.getElementsByTagName("freecapacity").item(0)
								.getFirstChild().getNodeValue();
						if (AsusWebStorage.debug)
							Log.d("AsusWebStorage.java", (new StringBuilder())
									.append("freecapacity: ").append(s1).toString());
						// An empty value fails here. Otherwise the total size is shifted right by
						// 20, giving whole multiples of 1,048,576 bytes: 5,000,000 bytes gives 4,
						// so the check fails only when freecapacity is below 4. A non-numeric
						// value makes parseLong throw, which the catch turns into 999.
						if (s1 == null || s1.length() == 0) {
							errorCode = 999;
							errorMessage = "freecapacity is null";
							return Boolean.valueOf(false);
						} else if ((task.getTaskOperation().getTotalSize(false) >> 20 > Long
								.parseLong(s1))) {
							Log.e("AsusWebStorage.java",
									"executeUploadTask resume insufficient storage");
							errorCode = 3;
							errorMessage = "insufficient storage";
							return Boolean.valueOf(false);
						}
					}
				} else {
					// Any HTTP status other than 200 is converted through storage and ends the
					// attempt before anything is sent.
					errorCode = storage
							.convertAwsErrorCode(httpresponse
									.getStatusLine().getStatusCode());
					errorMessage = "get freecapacity error";
					return Boolean.valueOf(false);
				}
			} catch (Exception exception1) {
				errorCode = 999;
				errorMessage = exception1.getMessage();
				return Boolean.valueOf(false);
			} finally {
				httpclientholder.shutdown();
			}
		}
		// Directory tasks end inside this block: they create the folder under the parent id and
		// return without any byte transfer.
		if (task.taskInfo.isDirectory) {
			boolean flag;
			// One epoch-seconds value is used for creation, access and write time, and it is sent
			// as an XML fragment with the folder request.
			long l1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
					.getTimeInMillis() / 1000L;
			StringBuilder stringbuilder = new StringBuilder();
			stringbuilder.append("<creationtime>").append(l1)
					.append("</creationtime>");
			stringbuilder.append("<lastaccesstime>").append(l1)
					.append("</lastaccesstime>");
			stringbuilder.append("<lastwritetime>").append(l1)
					.append("</lastwritetime>");
			String s11 = stringbuilder.toString();
			String s2 = null;
			if (AsusWebStorage.debug) {
				Log.d("AsusWebStorage.java", new StringBuilder().append(
						"createFolder entryId: ").append(task.taskInfo.getParentId())
						.toString());
			}
			
			if (AsusWebStorage.debug) {
				Log.d("AsusWebStorage.java", new StringBuilder().append(
						"createFolder apiCfg.currentFolderId: ").append(
						apiConfig.currentFolderId).toString());
			}
			
			// The request carries the parent id, the task's file name and the time fragment; on
			// status 0 the returned folder id becomes s2.
			FolderCreateRequest foldercreaterequest = new FolderCreateRequest(
					task.taskInfo.getParentId(), task.taskInfo.fileName,
					s11);
			int i;
			try {
				FolderCreateResponse foldercreateresponse = (FolderCreateResponse) foldercreaterequest
						.execute(apiConfig);
				int k = foldercreateresponse.getStatus();
				if (k == 0) {
					s2 = String.valueOf(foldercreateresponse.getFolderId());
				}
				i = k;
			} catch (ApiException apiexception) {
				Log.e("AsusWebStorage.java",
						(new StringBuilder())
								.append("FolderCreateResponse APIException e.status:")
								.append(apiexception.status).toString());
				// Status 214 from the first create is retried once under a new name; any other
				// status is kept in i for the switch below.
				if (apiexception.status != 214) {
					i = apiexception.status;
				} else {
					if (AsusWebStorage.debug)
						Log.d("AsusWebStorage.java",
								"in executeUploadTask,folder has existed on cloud,try to change name.");
					String s9 = "HH:mm:ss";
					java.text.SimpleDateFormat simpledateformat = new java.text.SimpleDateFormat(
							s9);
					// Appends "_" and the current local time as HHmmss, so "Photos" at 14:05:09
					// becomes "Photos_140509"; if this second request fails, its status is kept in
					// i.
					String s10 = (new StringBuilder())
							.append(task.taskInfo.fileName)
							.append("_")
							.append(simpledateformat.format(new Date())
									.replaceAll(":", "")).toString();
					if (AsusWebStorage.debug)
						Log.d("AsusWebStorage.java",
								(new StringBuilder())
										.append("newfoldername:").append(s10)
										.toString());
					FolderCreateRequest foldercreaterequest1 = new FolderCreateRequest(
							task.taskInfo
									.getParentId(), s10, s11);
					try {
						FolderCreateResponse foldercreateresponse1 = (FolderCreateResponse) foldercreaterequest1
								.execute(apiConfig);
						i = foldercreateresponse1.getStatus();
						if (i == 0) {
							s2 = String.valueOf(foldercreateresponse1.getFolderId());
						}
					} catch (ApiException apiexception1) {
						i = apiexception1.status;
					}
				}
			} catch (Exception exception10) {
				Log.e("AsusWebStorage.java",
						(new StringBuilder())
								.append("FolderCreateResponse Exception:")
								.append(exception10.toString()).toString());
				// Any non-API failure, such as a null-pointer error while reading the response,
				// becomes 999.
				i = 999;
			}
			// turn the failure status into a readable message
			switch (i) {
			case 0:
				break;

			default:
				// Only the listed statuses set errorMessage; any other non-zero status leaves it
				// unchanged.
				switch (i) {
				default:
					break;

				case 3:
					Log.e("AsusWebStorage.java",
							"delete file but we get the msg: Payload is not valid");
					errorMessage = "Payload is not valid";
					break;

				case 2:
					Log.e("AsusWebStorage.java",
							"delete file but we get the msg: Authenticatioin Fail");
					errorMessage = "Authenticatioin Fail";
					break;

				case 200:
					Log.e("AsusWebStorage.java",
							"delete file but we get the msg: Access Deny");
					errorMessage = "Access Deny";
					break;

				case 214:
					Log.e("AsusWebStorage.java",
							"delete file but we get the msg: Folder Not Found");
					errorMessage = "Folder Not Found";
					break;

				case 211:
					Log.e("AsusWebStorage.java",
							"delete file but we get the msg: Name can not be empty");
					errorMessage = "Name can not be empty";
					break;

				case 213:
					Log.e("AsusWebStorage.java",
							"delete file but we get the msg: Name is too long");
					errorMessage = "Name is too long";
					break;

				case 218:
					Log.e("AsusWebStorage.java",
							"delete file but we get the msg: Parent is not existed");
					errorMessage = "Parent is not existed";
					break;
				}
				break;
			}
			if (AsusWebStorage.debug)
				Log.d("AsusWebStorage.java", (new StringBuilder())
						.append("executeUploadTask,isDirectory, folderId=")
						.append(s2).toString());
			// Success is judged by the folder id, not by i, and errorCode is converted only for a
			// non-zero status; on success the folder id becomes the task's file id, and
			// finishUpload treats it like a finished file.
			if (s2 == null || s2.length() <= 0) {
				if (i != 0)
					errorCode = storage.convertAwsErrorCode(i);
				errorMessage = (new StringBuilder())
						.append("Create Remote Folder Fail:")
						.append(errorMessage).toString();
				flag = false;
			} else {
				task.taskInfo.setFileId(s2);
				flag = true;
			}
			return Boolean.valueOf(flag);
		}
		boolean flag1 = false;
		if (AsusWebStorage.debug) {
			Log.d("AsusWebStorage.java", (new StringBuilder())
					.append("fileCheckSum:").append(task.taskInfo.fileCheckSum)
					.toString());
		}
		
		// The checksum is computed only when taskInfo has none, so a retry or resume reuses the
		// stored value and sends the same checksum in the binary-upload request.
		if (task.taskInfo.fileCheckSum == null) {
			if (AsusWebStorage.debug) {
				Log.d("AsusWebStorage.java",
						"task.taskInfo.fileCheckSum == null Calculating file checksum...");
			}

			// i records only a local failure: 6006 for digest setup or unexpected errors and 206
			// for I/O errors, and either value makes the method return false after the stream is
			// closed.
			int i = 0;
			DigestInputStream digestinputstream = null;
			MessageDigest messagedigest = null;
			try {
				messagedigest = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
				nosuchalgorithmexception.printStackTrace();
				i = 6006;
			} catch (Exception exception9) {
				exception9.printStackTrace();
				i = 6006;
			}
			try {
				digestinputstream = new DigestInputStream(new FileInputStream(
						new File(task.taskInfo.getLocalPath())),
						messagedigest);
				// The file is read in 1,048,576-byte (0x100000) chunks only to feed the digest; l
				// counts bytes for the debug log and is not compared with totalSize.
				byte abyte3[] = new byte[0x100000];
				long l = 0L;
				for (int j = -1; (j = digestinputstream.read(abyte3, 0,
						0x100000)) != -1;) {
					if (isCancelled()) {
						Log.d("AsusWebStorage.java",
								"getFileCheckSum  is cancelled!");
						digestinputstream.close();
					} else {
						l += j;
					}

				}

				if (AsusWebStorage.debug) {
					Log.d("AsusWebStorage.java", (new StringBuilder())
							.append("Read Length:").append(l).toString());
				}
				if (AsusWebStorage.debug) {
					Log.d("AsusWebStorage.java",
							(new StringBuilder()).append("task.taskInfo.totalSize:")
									.append(task.taskInfo.totalSize)
									.toString());
				}
				// The SHA-512 result is passed to HexUtils.toHexString and kept on taskInfo for
				// this and later attempts.
				byte abyte4[] = messagedigest.digest();
				task.taskInfo.fileCheckSum = HexUtils
						.toHexString(abyte4);
			} catch (IOException ioexception) {
				String s8 = ioexception.getMessage();
				i = 206;
				// Errors in this step are recorded on taskInfo's own error fields as well as in i.
				task.taskInfo.setErrorCode(206);
				task.taskInfo.setErrorMessage(s8);
			} catch (Exception exception8) {
				Log.e("AsusWebStorage.java", exception8.toString());
				String s7 = exception8.getMessage();
				i = 6006;
				task.taskInfo.setErrorCode(6006);
				task.taskInfo.setErrorMessage(s7);
			} finally {
				if (digestinputstream != null)
					try {
						digestinputstream.close();
					} catch (Exception exception2) {
					}
			}
			if (i == 6006 || i == 206) {
				return Boolean.valueOf(false);
			}
		}
		BinaryUploadResponse binaryuploadresponse;
		try {
			Log.d("AsusWebStorage.java", (new StringBuilder())
					.append("Initial Binary Uploading...,parentid=")
					.append(Long.parseLong(task.taskInfo.getParentId()))
					.append(",attribute=").append(task.taskInfo.attribute)
					.append(",filesize=").append(task.taskInfo.totalSize)
					.toString());
			// Opens or continues a transaction with token, parent id as a long, name, attribute,
			// size and checksum, plus the stored transactionId when one exists; a non-numeric
			// parent id already throws in the log call above and ends as 999.
			BinaryUploadRequest binaryuploadrequest = new BinaryUploadRequest(
					apiConfig.token,
					Long.parseLong(task.taskInfo.getParentId()),
					task.taskInfo.fileName, task.taskInfo.attribute,
					task.taskInfo.totalSize,
					task.taskInfo.fileCheckSum);
			if (task.taskInfo.transactionId != null)
				binaryuploadrequest.setTransactionId(task.taskInfo.transactionId);
			binaryuploadresponse = (BinaryUploadResponse) binaryuploadrequest
					.execute(apiConfig);
			int binaryUploadStatus = binaryuploadresponse.getStatus();
			// A non-zero status in a normal response fails the attempt with the converted code.
			if (binaryUploadStatus != 0) {
				errorCode = storage
						.convertAwsErrorCode(binaryUploadStatus);
				return Boolean.valueOf(false);
			}
			// The transaction id and offset from the reply drive the content transfer below;
			// keeping them on taskInfo and storage lets a later retry continue the same
			// transaction, and updateETag runs only after both are set.
			task.taskInfo.transactionId = binaryuploadresponse
					.getTransactionId();
			storage.uploadOffset = binaryuploadresponse
					.getOffset();
			storage.updateETag(task);
			if (AsusWebStorage.debug)
				Log.d("AsusWebStorage.java", (new StringBuilder())
						.append("End Binary Uploading... translationId = ")
						.append(task.taskInfo.transactionId)
						.append(" offset:")
						.append(storage.uploadOffset).toString());
		} catch (ApiException apiexception4) {
			if (AsusWebStorage.debug)
				Log.e("AsusWebStorage.java",
						(new StringBuilder())
								.append("uploadOperation APIException,errorCode=")
								.append(apiexception4.status)
								.toString());
			// Status 214 from the init call is retried once under a time-stamped name; other API
			// statuses fail the attempt with the converted code.
			if (apiexception4.status != 214) {
				errorCode = storage
						.convertAwsErrorCode(apiexception4.status);
				errorMessage = apiexception4.getMessage();
				return Boolean.valueOf(false);
			} else {
				String s6 = "HH:mm:ss";
				java.text.SimpleDateFormat simpledateformat2 = new java.text.SimpleDateFormat(
						s6);
				if (AsusWebStorage.debug)
					Log.d("AsusWebStorage.java",
							"in executeUploadTask,file has existed on cloud,try to change name.");
				// the time stamp goes before the extension, or at the end when there is none
				int dotIndex = task.taskInfo.fileName.lastIndexOf('.');
				if (dotIndex < 0)
					dotIndex = task.taskInfo.fileName.length();
				// "report.pdf" at 14:05:09 becomes "report_140509.pdf"; for "notes" dotIndex
				// equals the length, substring(dotIndex) is empty and the result is
				// "notes_140509". Only the request gets the new name, while taskInfo.fileName
				// keeps the original.
				String s2 = (new StringBuilder())
						.append(task.taskInfo.fileName
								.substring(0, dotIndex))
						.append("_")
						.append(simpledateformat2.format(new Date())
								.replaceAll(":", ""))
						.append(task.taskInfo.fileName
								.substring(dotIndex))
						.toString();
				if (AsusWebStorage.debug)
					Log.d("AsusWebStorage.java",
							(new StringBuilder())
									.append("newfilename:").append(s2)
									.toString());
				BinaryUploadRequest binaryuploadrequest12 = new BinaryUploadRequest(
						apiConfig.token,
						Long.parseLong(task.taskInfo.getParentId()), s2,
						task.taskInfo.attribute,
						task.taskInfo.totalSize,
						task.taskInfo.fileCheckSum);
				if (task.taskInfo.transactionId != null)
					binaryuploadrequest12.setTransactionId(task.taskInfo.transactionId);
				try {
					binaryuploadresponse = (BinaryUploadResponse) binaryuploadrequest12
							.execute(apiConfig);
				} catch (ApiException apiexception7) {
					Log.e("AsusWebStorage.java",
							(new StringBuilder())
									.append("try fails, delet the task! e1.status:")
									.append(apiexception7.status)
									.toString());
					apiexception7.printStackTrace();
					// Any failure of the renamed request, API or otherwise, sets errorCode 5
					// directly without conversion.
					errorCode = 5;
					errorMessage = apiexception7.getMessage();
					return Boolean.valueOf(false);
				} catch (Exception exception6) {
					Log.e("AsusWebStorage.java",
							(new StringBuilder()).append("try fails, Exception:")
									.append(exception6.toString())
									.toString());
					errorCode = 5;
					errorMessage = exception6.getMessage();
					return Boolean.valueOf(false);
				}
				if (binaryuploadresponse.getStatus() != 0) {
					errorCode = storage
							.convertAwsErrorCode(binaryuploadresponse
									.getStatus());
					errorMessage = (new StringBuilder())
							.append("error status:")
							.append(binaryuploadresponse.getStatus()).toString();
					return Boolean.valueOf(false);
				}
				// On success the rename path clears errorCode and then continues exactly like the
				// first-try path; finishUpload does not read errorMessage on success.
				errorCode = 0;
				errorMessage = apiexception4.getMessage();
				task.taskInfo.transactionId = binaryuploadresponse
						.getTransactionId();
				storage.uploadOffset = binaryuploadresponse
						.getOffset();
				storage.updateETag(task);
				if (AsusWebStorage.debug)
					Log.d("AsusWebStorage.java", (new StringBuilder())
							.append("e.status == 214 translationId:")
							.append(task.taskInfo.transactionId)
							.append(" offset:")
							.append(storage.uploadOffset).toString());
			}
		} catch (Exception exception5) {
			// Any other exception here becomes 999, which finishUpload may retry.
			Log.e("AsusWebStorage.java",
					(new StringBuilder())
							.append("uploadOperation Exception:")
							.append(exception5.toString()).toString());
			errorCode = 999;
			errorMessage = exception5.getMessage();
			return Boolean.valueOf(false);
		}
		// A positive id here sends control to the else branch, which completes the task without
		// reading the file at all.
		Long fileId = binaryuploadresponse.getFileId();
		InputStream inputstream = null;
		HttpURLConnection httpsurlconnection = null;
		OutputStream outputstream = null;
		BufferedInputStream bufferedinputstream = null;
		// no file id yet: send the content, then finish the transaction
		if (fileId == null || fileId.longValue() <= 0L) {
			// A transfer needs the transaction id in its URL, so a missing one fails with 999 and
			// may be retried.
			if (task.taskInfo.transactionId == null
					|| task.taskInfo.transactionId.trim().length() == 0) {
				errorCode = 999;
				errorMessage = "Fetching transactionId fail!";
				Log.e("AsusWebStorage.java",
						"uploadOperation transId == null || transId.trim().length() == 0");
				return Boolean.valueOf(false);
			}
			StringBuilder stringbuilder6 = new StringBuilder();
			Log.d("AsusWebStorage.java", (new StringBuilder())
					.append("Resume Binary Uploading...")
					.append(" transId=")
					.append(task.taskInfo.transactionId)
					.append(",srcPath=")
					.append(task.taskInfo.srcPath)
					.toString());
			// The relay path carries the token, the transaction id and the DIS constant as query
			// parameters; storage.openConnection combines it with apiConfig.webRelay.
			stringbuilder6.append("/webrelay/resumebinaryupload/");
			stringbuilder6.append("?tk=").append(apiConfig.token);
			stringbuilder6.append("&tx=").append(task.taskInfo.transactionId);
			stringbuilder6.append("&dis=").append(ApiConstants.DIS);
			try {
				// The stream is kept on storage; finally closes it, and a successful finish sets
				// it to null.
				storage.uploadInputStream =	new FileInputStream(new File(task.taskInfo.getLocalPath()));
				long l2 = 0L;
				if (storage.uploadInputStream == null) {
					Log.e("AsusWebStorage.java", "fi == null");
					return Boolean.valueOf(false);
				}
				// continue from the offset the server already has
				if (storage.uploadOffset != 0L) {
					// The skip runs once on a BufferedInputStream, which is then wrapped again and
					// becomes storage's stream for the copy loop.
					bufferedinputstream = new BufferedInputStream(
							storage.uploadInputStream);
					bufferedinputstream
							.skip(storage.uploadOffset);
					storage.uploadInputStream = new BufferedInputStream(
							bufferedinputstream);
					// Counting from the offset keeps progress absolute: with offset 3,000,000 the
					// first 8192-byte chunk reports 3,008,192.
					l2 = storage.uploadOffset;
				}
				httpsurlconnection = storage.openConnection(apiConfig.webRelay,
						stringbuilder6.toString());
				outputstream = httpsurlconnection.getOutputStream();
				// Data goes out in 8192-byte chunks, each flushed at once, and transferred is
				// updated for every chunk before the cancel check.
				byte abyte0[] = new byte[8192];
				do {
					int i1;
					if ((i1 = storage.uploadInputStream.read(abyte0, 0, abyte0.length)) == -1)
						break;
					l2 += i1;
					outputstream.write(abyte0, 0, i1);
					outputstream.flush();
					task.taskInfo.transferred = l2;
					// On cancel both streams are closed and no progress is published for that
					// chunk.
					if (isCancelled()) {
						if (AsusWebStorage.debug)
							Log.d("AsusWebStorage.java",
									"upload task is cancelled!");
						storage.uploadInputStream.close();
						outputstream.close();
					} else {
						// The pair of bytes sent and total size reaches onProgressUpdate on the
						// main thread.
						publishProgress(new Long[] { Long.valueOf(l2),
								Long.valueOf(task.taskInfo.totalSize) });
					}
				} while (true);
				// Reading the response completes the request; with HttpURLConnection an error HTTP
				// status raises an IOException here, which is reported as 206.
				inputstream = httpsurlconnection.getInputStream();
				inputstream.close();
				outputstream.flush();
				outputstream.close();
			} catch (IOException ioexception1) {
				Log.e("AsusWebStorage.java",
						"Resume Binary Uploading... IOException");
				// Transfer I/O failures give 206, which finishUpload converts before checking for
				// a retry.
				errorCode = 206;
				errorMessage = ioexception1.getMessage();
				ioexception1.printStackTrace();
				return Boolean.valueOf(false);
			} catch (Exception exception7) {
				Log.e("AsusWebStorage.java",
						"Resume Binary Uploading... Exception");
				errorCode = 999;
				errorMessage = exception7.getMessage();
				exception7.printStackTrace();
				return Boolean.valueOf(false);
			} finally {
				// Releases the connection and every stream on each exit, ignoring close errors;
				// bufferedinputstream is closed separately because uploadInputStream was replaced
				// by a wrapper around it.
				if (httpsurlconnection != null)
					try {
						httpsurlconnection.disconnect();
					} catch (Exception exception3) {
					}
				if (storage.uploadInputStream != null)
					try {
						storage.uploadInputStream.close();
					} catch (Exception exception4) {
					}
				if (bufferedinputstream != null)
					try {
						bufferedinputstream.close();
					} catch (Exception exception5) {
					}
				if (outputstream != null)
					try {
						outputstream.close();
					} catch (Exception exception6) {
					}
				if (inputstream != null)
					try {
						inputstream.close();
					} catch (Exception exception7) {
					}
			}
			Log.d("AsusWebStorage.java", new StringBuilder().append("Finish Binary Uploading...,translationId=").append(task.taskInfo.transactionId).toString());
			FileIdResult fileIdResult;
			try {
				// Exchanges the transaction id for the final file id.
				UploadFinishRequest uploadfinishrequest = new UploadFinishRequest(apiConfig.token, task.taskInfo.transactionId);
				fileIdResult = (FileIdResult) uploadfinishrequest.execute(apiConfig);
				if (fileIdResult.getStatus() != 0) {
					errorCode = storage.convertAwsErrorCode(fileIdResult.getStatus());
					errorMessage = (new StringBuilder()).append("error status:")
							.append(fileIdResult.getStatus())
							.toString();
					Log.e("AsusWebStorage.java", "Finish Binary Uploading... fbuResponse.getStatus() != APIException.GENERAL_SUCC");
					return Boolean.valueOf(false);
				}
				// After the id is stored, transactionId, uploadOffset and uploadInputStream are
				// cleared so the next upload starts a new transaction from byte 0.
				fileId = fileIdResult.getFileId();
				task.taskInfo.setFileId((new StringBuilder()).append("").append(fileId).toString());
				flag1 = true;
				task.taskInfo.transactionId = null;
				storage.uploadOffset = 0L;
				storage.uploadInputStream = null;
			} catch (ApiException apiexception6) {
				apiexception6.printStackTrace();
				// An error at the finish step leaves flag1 false with 999, which makes it a retry
				// candidate in finishUpload while taskInfo still holds the transaction id.
				errorCode = 999;
				errorMessage = (new StringBuilder()).append("error status:")
						.append(apiexception6.status).toString();
				Log.e("AsusWebStorage.java", "Finish Binary Uploading... APIException");
			} catch (Exception exception2) {
				exception2.printStackTrace();
				errorCode = 999;
				Log.e("AsusWebStorage.java", "Finish Binary Uploading... Exception");
			}
		} else {
			if (AsusWebStorage.debug) {
				Log.d("AsusWebStorage.java", (new StringBuilder())
						.append("Get FileId:")
						.append(fileId).toString());
			}
			
			// The id from the init reply is stored as text, just like one from the finish step.
			task.taskInfo.setFileId((new StringBuilder()).append("").append(fileId)
					.toString());
			flag1 = true;
		}
		return Boolean.valueOf(flag1);
	}

	/**
	 * Runs from onCancelled on the main thread; resetting tryCounter to 0 means a later run of
	 * this task starts without the back-off sleep.
	 */
	protected void resetAfterCancel(Boolean boolean1) {
		task.taskInfo.setTryCounter(0);
		super.onCancelled(boolean1);
	}

	/**
	 * Runs on the main thread for each published chunk; it updates transferred even when no report
	 * is sent, and drops updates for a cancelled or paused task.
	 */
	protected void publishUploadProgress(Long... along) {
		if (task.isCancelled() || task.isPaused())
			return;
		progressBytes = along[0].longValue();
		task.taskInfo.transferred = progressBytes;
		// report only after 1% of the file or 512 KB more has been sent
		if ((double) (progressBytes - lastReportedBytes) > 0.01D * (double) along[1]
				.longValue()
				|| progressBytes - lastReportedBytes > 0x80000L) {
			// For a 10,485,760-byte file 1% is 104,857.6 bytes, so a report goes out every 13
			// chunks of 8192. For a 209,715,200-byte file 1% is 2,097,152, so the 524,288-byte
			// (0x80000) limit wins and reports after 65 chunks, because 64 chunks only equal it.
			storage.updateProgress(
					task.taskInfo, along[1].longValue(), progressBytes);
			// Only a report moves lastReportedBytes, so unreported chunks add up toward the next
			// report.
			lastReportedBytes = progressBytes;
		}
	}

	// #onPostExecute(result)
	protected void finishUpload(Boolean result) {
		if (AsusWebStorage.debug) {
			Log.d("AsusWebStorage.java",
					"----- [executeUploadTask] onPostExecute start ------");
			Log.d("AsusWebStorage.java",
					(new StringBuilder()).append("  fileName    = ").append("")
							.append(task.taskInfo.getFileName()).toString());
			Log.d("AsusWebStorage.java",
					(new StringBuilder()).append("  status      = ")
							.append(task.taskInfo.getStatus()).toString());
			Log.d("AsusWebStorage.java",
					(new StringBuilder()).append("  dstFilePath = ").append("")
							.append(task.taskInfo.getParentId()).toString());
			Log.d("AsusWebStorage.java",
					(new StringBuilder()).append("  result      = ")
							.append(result).toString());
			Log.d("AsusWebStorage.java",
					"----- [executeUploadTask] onPostExecute end ------");
		}
		// uploadOperation is cleared before the pause and cancel check, so it is cleared on every
		// outcome.
		task.uploadOperation = null;
		if (task.isCancelled() || task.isPaused()) {
			return;
		}
		// On success the counter resets, progress is forced to totalSize of totalSize, status 5 is
		// set, the temp log is deleted when taskInfo asks for it, and storage moves on through
		// finishCurrentTask.
		if (result.booleanValue()) {
			task.taskInfo.setTryCounter(0);
			storage.updateProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
			task.setStatus(5, true);
			if (task.taskInfo.shouldDeleteTempLog())
				storage.deleteTempLog(task,
						task.taskInfo.getTempLogPath());
			storage.finishCurrentTask(task);
		} else {
			if (AsusWebStorage.debug) {
				Log.d("devtest", (new StringBuilder()).append("errorCode:")
						.append(errorCode).toString());
			}
			
			// retry a general failure while the network is still up
			if (storage.isNetworkConnected(task.context)
					&& storage.convertAwsErrorCode(errorCode) == 999
					&& task.taskInfo.tryCounter < 6) {
				if (AsusWebStorage.debug) {
					Log.d("devtest", (new StringBuilder())
							.append("tryCounter:")
							.append(task.taskInfo.tryCounter).toString());
				}
				
				// The counter is raised before the retry, so executeUpload sleeps longer; a
				// counter that starts at 0 and is raised only here allows six retries, waiting 2 s
				// up to 12 s. The retry runs storage.currentTask, and only when it is set;
				// otherwise control falls through to the failure handling.
				task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
				if (storage.currentTask != null) {
					if (AsusWebStorage.debug)
						Log.d("devtest", (new StringBuilder())
								.append("try again!")
								.toString());
					storage.currentTask.reset();
					storage.executeUploadTask(storage.currentTask, true);
					return;
				}
			}
			// On final failure the counter resets, taskInfo receives the raw errorCode with a
			// generic message, status 6 is set, and storage decides from the code whether the
			// destination temp file is removed.
			task.taskInfo.setTryCounter(0);
			errorMessage = (new StringBuilder())
					.append("error status:")
					.append(errorCode).toString();
			task.taskInfo.setErrorCode(errorCode);
			task.taskInfo.setErrorMessage(errorMessage);
			task.setStatus(6, true);
			if (storage.errorNeedDeleteTask(errorCode))
				storage.deleteDestTempFile(task.taskInfo);
		}
	}

	/**
	 * These overrides route AsyncTask's callbacks to the methods above: doInBackground runs on a
	 * worker thread, the others on the main thread.
	 */
	@Override
	protected Boolean doInBackground(Void... avoid) {
		return executeUpload(avoid);
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after cancellation, so finishUpload does not
	 * run then.
	 */
	@Override
	protected void onCancelled(Boolean result) {
		resetAfterCancel(result);
	}	
	
	@Override
	protected void onPostExecute(Boolean result) {
		finishUpload(result);
	}
	
	@Override
	protected void onProgressUpdate(Long... values) {
		publishUploadProgress(values);
	}	
}
