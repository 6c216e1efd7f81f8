/*
 * Uploads a local file, or creates a remote folder, through the cloud service's binary-upload API
 * as a background task, and reports the outcome to a listener. For a file, doInBackground checks
 * free space and computes a SHA-512 checksum if none was given. It then starts an init call that
 * yields a transaction id and offset, streams the remaining bytes by HTTPS POST to the web relay,
 * and sends a finish call that returns the file id. Every step writes the shared errCode and
 * errorString fields, and failures jump through a private exception to one reporting block, whose
 * message decides whether the transaction id is kept for a later resume.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Build;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.utils.ByteUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.FinishBinaryUploadResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.InitBinaryUploadResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.FinishBinaryUploadHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;
import net.obmevia.aws.api.helper.InitBinaryUploadHelper;
import net.obmevia.utility.Base64;

public class Upload extends UserConnectionTask {
	private static final boolean DBG = HcConstants.DBG;

	/**
	 * Used only as a jump to the reporting block of doInBackground; a message of "error" clears
	 * transId, and any other message is taken as the transaction id to keep.
	 */
	private class ArgumentErrorException extends Exception {

		private static final long serialVersionUID = 60021215L;

		public ArgumentErrorException(String msg) {
			super(msg);
		}
	}

	/**
	 * Shared status written by every step; 0 means success, and doInBackground both reports and
	 * returns it.
	 */
	private int errCode = 0;
	private String errorString = null;
	/**
	 * Bytes the server already holds for the transaction, taken from the init response; nonzero
	 * makes the streaming step skip that many bytes.
	 */
	private long offset = 0;
	/**
	 * Starts as the saved id passed in for a resume, is replaced by the init response, and is
	 * handed back on failure so the upload can resume later.
	 */
	private String transId = null;
	/**
	 * Shared by the checksum and streaming steps so their cancel branches can close the open file
	 * stream.
	 */
	private InputStream fi = null;
	private	String fileChecksum = null;
	private File srcFile;
	private long progress;
	private String fileID;
	
	private  HomeCloudManager.HomeCloudUploadOperationListener listener;
	
	private String dstPath;
	private boolean isDirectory;
	private String fileName;
	private String attribute;
	/**
	 * Sent in the init request and used for the 1% progress threshold; overwritten with the bytes
	 * actually read when the checksum is computed here.
	 */
	private long fileSize;
	

	public Upload(UserContext ctx, File srcFile,
			String fileName,long fileSize,
			String attribute,long progress,
			String dstPath,boolean isDirectory,
			String translationid,String filecheckSum,
			HomeCloudManager.HomeCloudUploadOperationListener l,HcConnection serverConnection) {
		super(ctx, null, null, serverConnection);
		this.srcFile = srcFile;
		this.progress = progress;
		this.listener= l;
		this.dstPath = dstPath;
		this.isDirectory = isDirectory;
		this.fileName = fileName;
		this.attribute = attribute;
		this.fileSize = fileSize;
		this.transId = translationid;
		this.fileChecksum = filecheckSum;
	}

	@Override
	int getResponseType() {
		return 108;
	}

	@Override
	public void onError(int errorCode) {
		if (listener != null)
			listener.onUploadFailed(errorCode, "", transId, fileChecksum);
	}

	/**
	 * Creates a folder named foldername under parent entryId and returns its id as a string, or
	 * null when creation fails, leaving the cause in errCode and errorString.
	 */
	private String createRemoteASUSFolder(ApiConfig apiCfg,String entryId,String foldername){
		String fId = null;
		Log.d("Upload.java", "createFolder entryId: "+entryId+" apiCfg.currentFolderId: "+apiCfg.currentFolderId);		
		Long newFId=0L;
		// Times are whole seconds since the epoch, e.g. 1234567890123 ms becomes 1234567890, used
		// for all three attribute tags.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long msec = cal.getTimeInMillis();
		msec = msec/1000L;
		StringBuilder sb = new StringBuilder();
		sb.append("<creationtime>").append(msec).append("</creationtime>");
		sb.append("<lastaccesstime>").append(msec).append("</lastaccesstime>");
		sb.append("<lastwritetime>").append(msec).append("</lastwritetime>");
		String initAttribute = sb.toString();
		FolderCreateHelper helper = new FolderCreateHelper(entryId, foldername, initAttribute, "1");

		try {
			FolderCreateResponse resp = (FolderCreateResponse) helper.process(apiCfg);
			errCode = resp.getStatus();

			if (errCode == 0)
			{
				newFId = resp.getId();
			}
		} catch (APIException e) {
			Log.e("Upload.java", "FolderCreateResponse APIException e.status:"+e.status);
			// Status 214 here is handled as a name clash: one retry with the clock time appended,
			// e.g. "Photos" at 14:05:09 becomes "Photos_140509".
			if(e.status == 214){
				if(DBG)Log.d("Upload.java", "in executeUploadTask,folder has existed on cloud,try to change name.");
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				String newfoldername= foldername+"_"+df.format(new Date()).replaceAll(":", "");
				Log.d("Upload.java","newfoldername:"+newfoldername);
				
				FolderCreateHelper changename = new FolderCreateHelper(entryId, newfoldername, initAttribute, "1");
				try {
					FolderCreateResponse resp = (FolderCreateResponse) changename.process(apiCfg);
					errCode = resp.getStatus();

					if (errCode == 0)
					{
						newFId = resp.getId();
					}
				} catch (APIException e2) {
					// A failure of the renamed retry is final; a second clash is not retried.
					errCode = e2.status;
				}			
			}else{
				errCode = e.status;
			}
		}

		// Only status 0 yields an id; listed codes set errorString, and unlisted codes leave it
		// unchanged, with fId still null.
		switch (errCode) {
		case 0:
			fId = String.valueOf(newFId);
			break;
		case 2:
			Log.e("Upload.java", "delete file but we get the msg: "
					+ "Authenticatioin Fail");
			errorString = "Authenticatioin Fail";
			break;
		case 3:
			Log.e("Upload.java", "delete file but we get the msg: "
					+ "Payload is not valid");
			errorString = "Payload is not valid";
			break;
		case 200:
			Log.e("Upload.java", "delete file but we get the msg: "
					+ "Access Deny");
			errorString = "Access Deny";
			break;
		case 214:
			Log.e("Upload.java", "delete file but we get the msg: "
					+ "Folder Not Found");
			errorString = "Folder Not Found";
			break;
		case 211:
			Log.e("Upload.java", "delete file but we get the msg: "
					+ "Name can not be empty");
			errorString = "Name can not be empty";
			break;
		case 218:
			Log.e("Upload.java", "delete file but we get the msg: "
					+ "Parent is not existed");
			errorString = "Parent is not existed";
			break;
		case 213:
			Log.e("Upload.java", "delete file but we get the msg: "
					+ "Name is too long");
			errorString = "Name is too long";
			break;
		}
		return fId;
	}
	
	/**
	 * Reads the whole file through a DigestInputStream in 1 MiB blocks and stores the SHA-512
	 * digest in fileChecksum and the byte count in fileSize. Returns 206 for I/O errors, including
	 * reads after a cancel closed the streams, 999 for other errors, or the untouched errCode on
	 * success.
	 */
	private int getFileCheckSum(){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");       
        }
        catch (NoSuchAlgorithmException e) {
			Log.e("Upload.java",e.toString());
			errCode = 999;
			errorString = e.getMessage().toString();
        }
        
        DigestInputStream dis = null;
        
        try {
        	fi = new FileInputStream(srcFile);
        	dis = new DigestInputStream(fi, md);
        	byte[] buff = new byte[1*1024*1024];
        	long readCount = 0L;
        	int readLen = 0;
        	
        	while (-1 != (readLen = dis.read(buff, 0, buff.length))) {
        	    if(isCancelled()){
        	    	// closing the streams makes the next read fail and ends the loop
        	    	Log.d("Upload.java", "getFileCheckSum  is cancelled!");
        	    	if (fi != null) { fi.close(); }
        	    	if (dis != null) { dis.close(); }
        	    }else{
        	    	readCount = readCount + readLen;
        	    }

        	}
        	// Replacing fileSize with the count read keeps the size sent in the init request equal
        	// to the bytes that were hashed.
        	fileSize = readCount;
        	Log.d("Upload.java", "Read Length:" + fileSize);
        	
        	byte[] shaArray = md.digest();
        	
        	// ByteUtils turns the 64-byte digest into the string sent as the checksum and saved
        	// with the transaction id.
        	fileChecksum = ByteUtils.getHexString(shaArray);
        } catch (IOException e) {
			Log.e("Upload.java",e.toString());
			errCode = 206;
			errorString = e.getMessage();
        } catch (Exception e) {
			Log.e("Upload.java",e.toString());
			errCode = 999;
			errorString = e.getMessage();
        } finally {
        	// Closing both is harmless when the cancel branch already closed them, since close
        	// errors are ignored.
        	if (fi != null) { try { fi.close(); } catch (Exception et) {} }
        	if (dis != null) { try { dis.close(); } catch (Exception et) {} }
        }

    	return errCode;
	}
	
	/**
	 * Runs the whole upload and returns the final code: 0 on success, otherwise the stored error.
	 * Most failures are reported once through the listener in the final block; the config and
	 * free-space checks report and return early.
	 */
	@Override
	protected Integer doInBackground(Object... params) {
		if(DBG)Log.d("Upload.java","Upload start time:"+new Date(System.currentTimeMillis()));
		try {
			boolean uploadResult = false;
			// This local progress hides the field, so it starts at 0 and only moves once streaming
			// begins, possibly from the resume offset.
			long progress = 0L;
			// Negative means no progress has been reported yet, which forces a report after the
			// first written chunk.
			long lastProcess = -1;

			// Get ApiConfig
			ApiConfig apiCfg = getHcConnection().getApiConfig(true);
			// Without a config nothing can be sent, so this fails with 6005 and no transaction id
			// or checksum.
			if (apiCfg == null) {
				Log.e("Upload.java","apiCfg == null");
				errCode = 6005;
				errorString = "apiCfg == null";
				listener.onUploadFailed(errCode,errorString,null,null);
				return errCode;
			}
			
			//Get user's free space
            String diskFreeSpace = apiCfg.diskFreeSpace;
            Log.d("Upload.java", "Upload diskFreeSpace:"+diskFreeSpace+"MB");
            try{
            	// Free space arrives in MiB. For example, "100" gives 104857600 bytes; a 150 MiB
            	// file gives 150 > 100 and fails with 3. Both sides are whole MiB, so a 100.5 MiB
            	// file still passes.
            	long freespace = (Long.parseLong(diskFreeSpace))<<20;
            	long duetransize = fileSize - progress;
            	if((duetransize>>20) > (freespace>>20)){	//MB
        			Log.e("Upload.java", "upload resume insufficient storage");
        			errCode = 3;
        			errorString = "insufficient storage";
        			listener.onUploadFailed(errCode, errorString,null,null);
            		return errCode;
            	}
            }catch(Exception ne){
    			errCode = 999;
    			errorString = ne.getMessage();
    			listener.onUploadFailed(errCode, errorString,null,null);
    			return errCode;
            }
			
			//Check if directory
			if(isDirectory){
				fileID = createRemoteASUSFolder(apiCfg,dstPath,fileName);
				if(DBG)Log.d("Upload.java", "upload,isDirectory, fileId="+fileID+" errCode:"+errCode+" errorString:"+errorString);

				// A non-empty id means the folder exists now; with no id, a status of 0 still
				// becomes 999 so a failure is never reported as success.
				if(fileID != null && fileID.length() != 0){
					errCode = 0;
				}else{
					if(errCode == 0)
						errCode = 999;
					else
						errCode = HcAwsErrorCoverter.converter(errCode);
					
					errorString = "Create Remote Folder Fail:"+errorString;
				}

				// Thrown on success too, to reach the reporting block: errCode 0 there calls
				// onUploadCompleted with the folder id.
				throw new ArgumentErrorException("error");
			}

			Log.d("Upload.java","fileChecksum:"+fileChecksum);
			// A checksum passed in by the caller skips rereading the file, and fileSize then stays
			// as given.
			if(fileChecksum == null){
				Log.d("Upload.java","fileChecksum == null Calculating file checksum...");
				errCode = getFileCheckSum();
				// Only these two codes abort; 206 covers read errors and a cancel during hashing.
				if(errCode == 6006 || errCode == 206){
					throw new ArgumentErrorException("error");
				}				
			}

			InitBinaryUploadResponse ibuResponse = null;
			try {

				Log.d("Upload.java","Initial Binary Uploading... translationid = " + transId+" time:"+new Date(System.currentTimeMillis()));

				// dstPath must parse as the numeric id of the parent folder.
				InitBinaryUploadHelper uploader = new InitBinaryUploadHelper(apiCfg.token,				
						Long.parseLong(dstPath), fileName,
						attribute, fileSize, fileChecksum, null,"1");

				if (transId != null)
					uploader.setTransactionId(transId);

				ibuResponse = (InitBinaryUploadResponse)uploader.process(apiCfg);
				if (ibuResponse.getStatus() == 0) {
					transId = ibuResponse.getTransactionId();
					offset = ibuResponse.getOffSet();
					// The checksum and transaction id are saved before any byte is sent, so a
					// later failure can resume this transaction.
					listener.onSaveTaskInfo(fileChecksum, transId);

					if (DBG) 
						Log.d("Upload.java", "End Binary Uploading... translationId = " + transId + " offset:"+offset+" time:"+new Date(System.currentTimeMillis()));
				} else {
					// A nonzero status is converted and aborts; "error" drops the transaction id.
					errCode = HcAwsErrorCoverter.converter(ibuResponse.getStatus());
					errorString = "error status:"+ibuResponse.getStatus();					
					throw new ArgumentErrorException("error");
				}
			} catch (APIException e) {
				if (DBG)
					Log.d("Upload.java", "in executeUploadTask,APIException:" + e.status);
				// A name clash is retried once with the time inserted before the extension:
				// "a.jpg" at 14:05:09 becomes "a_140509.jpg", "notes" becomes "notes_140509", and
				// "archive.tar.gz" becomes "archive.tar_140509.gz".
				if (e.status == 214) {
					if (DBG)
						Log.d("Upload.java", "in executeUploadTask,file has existed on cloud,try to change name.");
					SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
					int dot = fileName.lastIndexOf('.');
					String baseName = dot >= 0 ? fileName.substring(0, dot) : fileName;
					String extension = dot >= 0 ? fileName.substring(dot) : "";
					String newfilename= baseName+"_"+df.format(new Date()).replaceAll(":", "")+extension;

					InitBinaryUploadHelper uploader = new InitBinaryUploadHelper(apiCfg.token,				
							Long.parseLong(dstPath), newfilename,
							attribute, fileSize, fileChecksum, null,"1");
					Log.d("Upload.java", "newfilename:"+newfilename+" fileSize:"+fileSize);				

					try {
						ibuResponse = (InitBinaryUploadResponse) uploader.process(apiCfg);
						if (ibuResponse.getStatus() == 0) {
							transId = ibuResponse.getTransactionId();
							offset = ibuResponse.getOffSet();
							listener.onSaveTaskInfo(fileChecksum, transId);							
							Log.d("Upload.java", "e.status == 214 transId:" + transId + " offset:" + offset);
						} else {
							errCode = HcAwsErrorCoverter.converter(ibuResponse.getStatus());
							errorString = "error status:"+ibuResponse.getStatus();
							Log.e("Upload.java", "e.status == 214 errCode:"+errCode);
							throw new ArgumentErrorException("error");
						}	
					} catch (APIException e1) {
						Log.e("Upload.java", "e.status == 214 APIException:" + e1.status);
						e1.printStackTrace();
						errCode = HcAwsErrorCoverter.converter(e1.status);
						errorString = e1.getMessage();
						throw new ArgumentErrorException("error");
					}
				}else if(e.status == 1000){
					if (DBG)
						Log.e("Upload.java", "in executeUploadTask,tunnel connection was broken.");
					errCode = e.status;
					throw new ArgumentErrorException("error");
				}
				// After a successful rename, an empty transaction id means the server needs no
				// bytes, so its file id is reported as a completed upload; otherwise streaming
				// continues.
				if (e.status == 214){
					if (transId == null || transId.trim().length() == 0) {
						if (DBG) Log.d("Upload.java", "e.status == 214, same name and same content");
						if ((ibuResponse.getFileId() != null)&&(ibuResponse.getFileId() > 0)) {
							fileID = ibuResponse.getFileId().toString();
							Log.d("Upload.java", "e.status == 214 Get FileId:"
									+ fileID);
						}	
						errCode = 0;
						errorString = "";
						throw new ArgumentErrorException("error");
					} else {
						if (DBG) Log.d("Upload.java", "e.status == 214, same name but different content");
						errCode = 0;
						errorString = "";
					}
				}else{
					// Other statuses go through the converter; if it maps one to 0, the exception
					// is ignored and the flow carries on.
					errCode = HcAwsErrorCoverter.converter(e.status);
					
					if(errCode != 0){
						errorString = e.getMessage();
						Log.e("Upload.java", "uploadOperation APIException");
						throw new ArgumentErrorException("error");
					}
					errorString = "";
				}
			}
			Log.d("Upload.java", "TransactionId:" + (transId == null ? "null" : transId)  + " time:"+new Date(System.currentTimeMillis()));
			// A positive file id from init means the server already has the content, so no bytes
			// are streamed.
			if ((ibuResponse.getFileId() != null)&&(ibuResponse.getFileId() > 0)) {
				fileID = ibuResponse.getFileId().toString();
				Log.d("Upload.java", "Get FileId:" + fileID);
				uploadResult = true;
			}else{
				if (transId == null || transId.trim().length() == 0) {
					errCode = 999;
					errorString = "Fetching transactionId fail!";
					Log.e("Upload.java","uploadOperation transId == null || transId.trim().length() == 0");
					throw new ArgumentErrorException("error");
				}

				Log.d("Upload.java", "Resume Binary Uploading... time:"+new Date(System.currentTimeMillis()));

				Log.d("Upload.java", "transId=" + transId
						+ ",task.taskInfo.srcPath=" + srcFile.getAbsolutePath());
				OutputStream out = null;
				InputStream in = null;
				HttpURLConnection conn = null;
				
				BufferedInputStream bis = null;


				// Query values are appended without encoding, e.g.
				// "/webrelay/resumebinaryupload/?tk=T&tx=X&dis=S&igw=1".
				StringBuilder api_sb = new StringBuilder();
				api_sb.append("/webrelay/resumebinaryupload/");

				api_sb.append("?tk=").append(apiCfg.token);
				api_sb.append("&tx=").append(transId);
				api_sb.append("&dis=").append(ApiCookies.sid);
				api_sb.append("&igw=").append("1");

				try {
					fi = new FileInputStream(new File(srcFile.getAbsolutePath()));

					if (fi != null) {
						// The connection is opened before any skip, so connect and header errors
						// land in the handlers below.
						conn = ResumeUploadConnection(
								apiCfg.webRelay,
								api_sb.toString());
						if (offset != 0) { 
							// resume: skip the bytes the server already has
							if(DBG) Log.d("Upload.java", "Start Resume upload");
							// With offset 4194304, the first 4 MiB are skipped and progress starts
							// at 4194304, so reports count bytes of the whole file.
							bis = new BufferedInputStream(fi);
							 bis.skip(offset);
							 fi = new BufferedInputStream(bis);
							 progress = offset;
						}
						
					    out = conn.getOutputStream();
					    int len = 8*1024;
					    byte[] buff = new byte[len];
					    
						long readLen = 0;
						
					    // Each read is written and flushed at once, and progress grows by the
					    // bytes written.
					    while ((readLen = fi.read(buff, 0, buff.length)) != -1) {
							out.write(buff, 0, (int)readLen);
					    	out.flush();
					    	progress = progress+readLen;
					    	
					    	if(isCancelled()){
					        	    	// closing the streams makes the next read fail and ends the upload
					        	    	Log.d("Upload.java", "upload task is cancelled!");
					        	    	if (fi != null) { fi.close(); }
					        	    	if (out != null) { out.close(); }
					        	}else if(lastProcess<0){
					        		listener.onUploadProgress(progress);
					        		lastProcess = progress;
					        	}else if(((progress - lastProcess)>(fileSize*0.01))){
					        		listener.onUploadProgress(progress);
					    			lastProcess = progress;
					    		}
					    }
						// Getting the input stream waits for the server's reply; HttpURLConnection
						// throws IOException on an error status, which ends in the 206 handler.
						out.flush();
					    in = conn.getInputStream();
					}
				}  catch (IOException ioe) {
					Log.e("Upload.java", "Upload service connection error:" + ioe.toString());
					
					errCode = 206;
					errorString = ioe.getMessage();
					ioe.printStackTrace();
					throw new ArgumentErrorException(transId);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Upload.java", "in Upload resume,first exception.");

					errCode = 999;
					
					throw new ArgumentErrorException(transId);
				} finally {
					if (fi != null) { try { fi.close(); } catch (Exception e) {} }
					if (bis != null) { try { bis.close(); } catch (Exception e) {} }
					if (out != null) { try {out.close(); } catch (Exception e) {} }
					if (in != null) { try { in.close(); } catch (Exception e) {} }
					if (conn != null) { try { conn.disconnect(); } catch (Exception e) {} }
				}

				try {
					Log.d("Upload.java", "Finish Binary Uploading... time:"+new Date(System.currentTimeMillis()));
					// Commits the streamed bytes of the transaction and returns the stored file's
					// id.
					FinishBinaryUploadHelper finisher = new FinishBinaryUploadHelper(
							apiCfg.token, transId, null, "1");
					final FinishBinaryUploadResponse fbuResponse = (FinishBinaryUploadResponse) finisher.process(apiCfg);
					// Success clears the transaction state, so nothing is left to resume.
					if (fbuResponse.getStatus() == 0) {
						fileID = fbuResponse.getFileId().toString();
						transId = null;
						offset = 0;
						fi = null;

						uploadResult = true;
					}else{
						errCode = HcAwsErrorCoverter.converter(fbuResponse.getStatus());
						errorString = "error status:"+fbuResponse.getStatus();
						throw new ArgumentErrorException("error");
					}
				} catch (APIException e) {
					// The raw status is kept here, and the transaction id is dropped.
					errCode = e.status;
					errorString = "error status:"+e.status;
					transId = null;
					
					Log.e("Upload.java", "uploadOperation Finish Binary Uploading... APIException");
					throw new ArgumentErrorException("error");
				}
			}

			// A cancel that arrives after the last step still turns the result into 999.
			if (uploadResult
					&& !isCancelled()) {
				errCode = 0;
			} else
				errCode = 999;
		} catch (ArgumentErrorException e) {
			// "error" drops the transaction id; any other message is the id to keep for a resume.
			if(e.getMessage().equals("error"))
				transId = null;
			else
				transId = e.getMessage();
		} catch (HcOperationException e) {
			// Code 206 from this exception becomes 6005 and drops the transaction id; other codes
			// pass through.
			if(e.getErrCode()== 206){
				errCode = 6005;
				transId = null;

			}else
				errCode = e.getErrCode();

			errorString = e.getMessage();
			e.printStackTrace();
		}

		Log.d("Upload.java", "errCode=" + errCode+" time:"+new Date(System.currentTimeMillis()));
		
		// Failures hand back the transaction id and checksum for a later resume; a zero code after
		// a cancel is reported as a failure with neither.
		if (errCode != 0) {
			listener.onUploadFailed(errCode, errorString, transId, fileChecksum);
		} else {
			if (isCancelled()) {
				listener.onUploadFailed(errCode, errorString,null,null);
			} else {
				Log.d("Upload.java", "fileID=" + fileID + ",errCode=" + errCode);
				listener.onUploadCompleted(fileID);
			}
		}
		return errCode;
	}
	
	/**
	 * Opens an HTTPS POST connection to apiSrv + api with 60 s connect and read timeouts, a signed
	 * Authorization header and a cookie header, and connects before returning it. Errors from
	 * signing or connecting are logged when DBG is set and rethrown unchanged.
	 */
	public HttpsURLConnection ResumeUploadConnection(String apiSrv,String api) throws Exception{
		StringBuilder msg = new StringBuilder();
		URL url = null;

		String https_url = "https://"+apiSrv+api;
		url = new URL(https_url);
		if(DBG)Log.d("Upload.java","in BinaryUpload,"+https_url);

		HttpsURLConnection conn = ((HttpsURLConnection) url.openConnection());
		conn.setConnectTimeout(60*1000);
		conn.setReadTimeout(60*1000);
		conn.setRequestMethod("POST");
        // Chunked mode streams the body in 8192-byte chunks without a Content-Length, so the file
        // is never buffered whole in memory.
        conn.setChunkedStreamingMode(8192);
		
		String Authorization = null;
		try{
			Authorization = composeAuthorizationHeader();
		}catch(Exception e){
			msg.delete(0, msg.length());
			msg.append("Composing developer authorization string error:").append(e.getMessage());
			
			if(DBG)Log.e("Upload.java",msg.toString(), e);
			
			throw e;
		}
		conn.addRequestProperty("Authorization", Authorization);

		// Cookie values come from the static ApiCookies fields plus the device SDK level, each as
		// name=value followed by ";".
		StringBuilder copy = new StringBuilder();
		copy.append("sid=").append(ApiCookies.sid).append(";")
		.append("c=").append(ApiCookies.c_ClientType).append(";")
		.append("v=").append(ApiCookies.v_ClientVersion).append(";")
		.append("EEE_MANU=").append(ApiCookies.EEE_MANU_Maunfactory).append(";")
		.append("EEE_PROD=").append(ApiCookies.EEE_PROD_ProductModal).append(";")
		.append("OS_VER=").append(Build.VERSION.SDK_INT).append(";");
		conn.addRequestProperty("cookie", copy.toString());
		
		conn.setDoOutput(true);
		conn.setDoInput(true);
		
		// Connecting here makes network failures surface before the caller writes any body.
		try {
			conn.connect();
			return conn;
		} catch (IOException ioe) {
			if(DBG)Log.e("Upload.java","connection error:"+ioe.toString());
			
			if(DBG)Log.e("Upload.java", "Get Connection Error:"+ioe.getMessage(), ioe);
			
			throw ioe;
		}
		
	}
	
	/**
	 * Builds a header with a fresh 32-character hex nonce (a UUID without dashes) and a
	 * millisecond timestamp, signed with HMAC-SHA1 under a key made of the UTF-8 bytes of a fixed
	 * string.
	 */
	public String composeAuthorizationHeader() throws Exception{
		StringBuilder Authorization = new StringBuilder();
		String nonceString = UUID.randomUUID().toString().replaceAll("-", "");
		String timestampString = String.valueOf(Calendar.getInstance().getTimeInMillis());
		StringBuilder signaturePreString = new StringBuilder();
		signaturePreString.append("nonce=").append(nonceString)
			.append("&signature_method=").append("HMAC-SHA1")
			.append("&timestamp=").append(timestampString);
		
		// The whole "nonce=..&signature_method=HMAC-SHA1&timestamp=.." string is URL-encoded
		// before signing.
		String signatureStringUrlEncoded =
				URLEncoder.encode(signaturePreString.toString(),"UTF-8");
		// Removing the dash gives "HMACSHA1", used as both the key algorithm and the Mac name.
		String signatureMethod = "HMAC-SHA1".replaceAll("-", "");
		
		SecretKey key = new SecretKeySpec("YOUR_CLIENT_SECRET".getBytes("UTF-8"),signatureMethod);

		Mac macGenerator = Mac.getInstance(signatureMethod);
		macGenerator.init(key);
		byte[] mac1st = macGenerator.doFinal(signatureStringUrlEncoded.getBytes("UTF-8"));
		// The MAC is Base64-encoded and then URL-encoded, so "+", "/" and "=" become "%2B", "%2F"
		// and "%3D".
		byte[] mac = Base64.encodeToByte(mac1st);
		String strSignature = URLEncoder.encode(new String(mac ,"UTF-8"),"UTF-8");
		// The header repeats the signed nonce and timestamp, so the server can rebuild the signed
		// string, e.g. signature_method="HMAC-SHA1",timestamp="…",nonce="…",signature="…".
		Authorization.append("signature_method=\"").append("HMAC-SHA1").append("\",")
			.append("timestamp=\"").append(timestampString).append("\",")
			.append("nonce=\"").append(nonceString).append("\",")
			.append("signature=\"").append(strSignature).append("\"");
		return Authorization.toString();
	}
}
