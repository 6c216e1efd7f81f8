/*
 * Uploads one local file, or creates one remote folder, under a parent folder in cloud storage,
 * and reports the outcome through an HcUploadCallback. runInBackground first checks the file size
 * against the server's reported free space. For a directory it calls createFolder; for a file it
 * computes a SHA-512 checksum when none was given, then sends an initial binary-upload request.
 * That request either returns a file id at once or a transaction id and byte offset, from which
 * the rest of the file is streamed over an HTTPS POST built by openUploadConnection and
 * buildAuthHeader, and then finished with a finish request. Steps share their results through the
 * errCode, errorMessage, transactionId, offset, checksum and fileId fields. HealthStateException
 * serves as an internal jump whose message is either "error" or a transaction id to keep for a
 * later resume.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Build;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.client.HcUploadCallback;
import com.teltario.service.cloudstorage.client.util.HexEncoder;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.ApiConstants;
import app.net.model.BinaryUploadResponse;
import app.net.model.FileIdResult;
import app.net.model.FolderCreateResponse;
import app.request.BinaryUploadRequest;
import app.request.FolderCreateRequest;
import app.request.UploadFinishRequest;
import app.net.util.Base64Encoder;
import app.net.util.SslHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * One instance handles one upload. Its fields hold both the inputs and the results that later
 * steps and the final callback read.
 */
public class UploadTask extends MessengerTask {
    /**
     * Only gates the extra logging; many log lines are written regardless.
     */
    private static final boolean DEBUG = HcConstants.enabled;
    private HcUploadCallback callback = null;
    private File srcFile = null;
    private String parentId = null;
    private long lastModified = 0L;
    private boolean isDirectory = false;
    private String fileName = null;
    private String description = null;
    private long fileSize = 0L;
    /**
     * Zero means success. Each step overwrites it, and the end of runInBackground reads it to
     * choose between onError and onSuccess.
     */
    private int errCode = 0;
    private String errorMessage = null;
    /**
     * Byte position in the file at which streaming starts, as returned by the initial upload
     * response; 0 means the whole file is sent.
     */
    private long offset = 0L;
    /**
     * If given to the constructor, it is attached to the initial request. It is handed back
     * through onResult and onError so the caller can keep it for a resumed attempt.
     */
    private String transactionId = null;
    /**
     * Shared by computeFileChecksum and the streaming step, each of which opens its own stream
     * into it and closes it in a finally block.
     */
    private InputStream fileStream = null;
    /**
     * Hex string of the SHA-512 digest; when null at start, it is computed from the file before
     * the initial request.
     */
    private String checksum = null;
    /**
     * Set only on a successful path and passed to onSuccess.
     */
    private String fileId = null;

    /**
     * The two nulls go to the MessengerTask base. fileSize is trusted as given unless checksum is
     * null, in which case computeFileChecksum replaces it with the count of bytes actually read.
     */
    public UploadTask(CloudClient client, File srcFile, String fileName, long fileSize, String description, long lastModified, String parentId, boolean isDirectory, String transactionId, String checksum, HcUploadCallback callback, HcConnection session) {
        super(client, null, null, session);
        this.srcFile = srcFile;
        this.lastModified = lastModified;
        this.callback = callback;
        this.parentId = parentId;
        this.isDirectory = isDirectory;
        this.fileName = fileName;
        this.description = description;
        this.fileSize = fileSize;
        this.transactionId = transactionId;
        this.checksum = checksum;
    }

    /**
     * Creates folderName under baseId and returns the new id as a string, or null on failure,
     * leaving errCode and errorMessage set for the caller. On status 214 it makes exactly one more
     * attempt under a time-stamped name; a second failure keeps that attempt's status.
     */
    private String createFolder(ApiConfig apiCfg, String baseId, String folderName) {
        Log.d("Upload.java", "createFolder entryId: " + baseId + " apiCfg.currentFolderId: " + apiCfg.currentFolderId);
        String folderId = null;
        FolderCreateRequest req = null;
        // Whole seconds since the epoch in GMT, truncated: for example 5,250 ms gives 5.
        long now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000;
        StringBuilder extraBuilder = new StringBuilder();
        // All three time tags carry the same value, so the new folder is created, accessed and
        // written at one instant.
        extraBuilder.append("<creationtime>").append(now).append("</creationtime>");
        extraBuilder.append("<lastaccesstime>").append(now).append("</lastaccesstime>");
        extraBuilder.append("<lastwritetime>").append(now).append("</lastwritetime>");
        String extra = extraBuilder.toString();
        req = new FolderCreateRequest(baseId, folderName, extra);
        try {
            FolderCreateResponse response = (FolderCreateResponse) req.execute(apiCfg);
            this.errCode = response.getStatus();
            // A non-zero status in a returned response leaves folderId null but records the status
            // for the message mapping below.
            if (this.errCode == 0) {
                folderId = String.valueOf(response.getFolderId());
            }
        } catch (ApiException e) {
            Log.e("Upload.java", "FolderCreateResponse APIException e.status:" + e.status);
            this.errCode = e.status;
            // Renaming example: "Photos" at 14:05:09 local time becomes "Photos_140509". The
            // suffix has one-second resolution, so two clashes within the same second produce the
            // same name.
            if (e.status == 214) {
                if (DEBUG) {
                    Log.d("Upload.java", "in executeUploadTask,folder has existed on cloud,try to change name.");
                }
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                // SimpleDateFormat uses the device's default time zone here, unlike the GMT
                // seconds sent in the extra data.
                String newfoldername = folderName + "_" + df.format(new Date()).replaceAll(":", "");
                Log.d("Upload.java", "newfoldername:" + newfoldername);
                req = new FolderCreateRequest(baseId, newfoldername, extra);
                try {
                    FolderCreateResponse response = (FolderCreateResponse) req.execute(apiCfg);
                    this.errCode = response.getStatus();
                    if (this.errCode == 0) {
                        Long folerIdLong = Long.valueOf(response.getFolderId());
                        folderId = String.valueOf(folerIdLong);
                    }
                } catch (ApiException e2) {
                    this.errCode = e2.status;
                }
            }
        }
        // Turns the listed statuses into readable messages. Any other non-zero code leaves
        // errorMessage as it was, which may still be null.
        switch (this.errCode) {
            case 0:
                break;
            case 2:
                Log.e("Upload.java", "delete file but we get the msg: Authenticatioin Fail");
                this.errorMessage = "Authenticatioin Fail";
                break;
            case 3:
                Log.e("Upload.java", "delete file but we get the msg: Payload is not valid");
                this.errorMessage = "Payload is not valid";
                break;
            case 200:
                Log.e("Upload.java", "delete file but we get the msg: Access Deny");
                this.errorMessage = "Access Deny";
                break;
            case 211:
                Log.e("Upload.java", "delete file but we get the msg: Name can not be empty");
                this.errorMessage = "Name can not be empty";
                break;
            case 213:
                Log.e("Upload.java", "delete file but we get the msg: Name is too long");
                this.errorMessage = "Name is too long";
                break;
            case 214:
                Log.e("Upload.java", "delete file but we get the msg: Folder Not Found");
                this.errorMessage = "Folder Not Found";
                break;
            case 218:
                Log.e("Upload.java", "delete file but we get the msg: Parent is not existed");
                this.errorMessage = "Parent is not existed";
                break;
        }
        return folderId;
    }

    /**
     * Reads the whole file through a DigestInputStream so the SHA-512 digest is computed while
     * counting bytes. On success it sets fileSize to the count and checksum to the hex digest. It
     * returns errCode: 206 on an I/O failure, 999 on any other failure, otherwise the value
     * errCode already held.
     */
    private int computeFileChecksum() {
        DigestInputStream digestInputStream = null;
        MessageDigest md = null;
        try {
           md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
           Log.e("Upload.java", e.toString());
           this.errCode = 999;
           this.errorMessage = e.getMessage().toString();
        }
        try {
            fileStream = new FileInputStream(srcFile);
            digestInputStream = new DigestInputStream(fileStream, md);
            // 1 MiB buffer (1,048,576 bytes), so a 3.5 MiB file is hashed in four reads.
            byte[] buffer = new byte[1024 * 1024];
            long readlen = 0;
            int read = 0;
            while ((read = digestInputStream.read(buffer, 0, 1024 * 1024)) != -1) {
                // Cancelling closes both streams, so the next read on the closed FileInputStream
                // throws an IOException and the method ends through the 206 branch.
                if (isCancelled()) {
                    Log.d("Upload.java", "getFileCheckSum  is cancelled!");
                    fileStream.close();
                    digestInputStream.close();
                } else {
                    readlen += read;
                }
            }
            // Replacing the caller's size means the initial upload request declares exactly the
            // number of bytes that were hashed.
            fileSize = readlen;
            Log.d("Upload.java", "Read Length:" + fileSize);
            byte[] digest = md.digest();
            checksum = HexEncoder.encode(digest);
        } catch (IOException e1) {
            Log.e("Upload.java", e1.toString());
            this.errCode = 206;
            this.errorMessage = e1.getMessage();
        } catch (Exception ex) {
            Log.e("Upload.java", ex.toString());
            this.errCode = 999;
            this.errorMessage = ex.getMessage();
        } finally {
            // Close failures, including the NullPointerException when a stream was never opened,
            // are swallowed so the error code set above survives.
            try {
                fileStream.close();
            } catch (Exception e3) {
            }
            try {
                digestInputStream.close();
            } catch (Exception e4) {
            }
        }
        return errCode;
    }

    @Override
    protected Integer runInBackground(Object... params) {
        if (DEBUG) {
            Log.d("Upload.java", "Upload start time:" + new Date(System.currentTimeMillis()));
        }
        try {
            // A null configuration stops the task at once with 6005, reported directly rather than
            // through the dispatch at the end.
            ApiConfig apiCfg = getSession().getApiConfig2(true);
            if (apiCfg == null) {
                Log.e("Upload.java", "apiCfg == null");
                this.errCode = 6005;
                this.errorMessage = "apiCfg == null";
                this.callback.onError(this.errCode, this.errorMessage, null, null);
                return errCode;
            }
            String diskFreeSpace = apiCfg.diskFreeSpace;
            Log.d("Upload.java", "Upload diskFreeSpace:" + diskFreeSpace + "MB");
            try {
                // Shifting right by 20 turns bytes into whole MiB, rounding down: 5,500,000 bytes
                // gives 5. With 5 MB free that file passes, since the check is strictly
                // greater-than, and any file under 1 MiB always passes.
                long spaceOftask = (fileSize - 0) >> 20;
                long lDiskFreesSpace = Long.parseLong(diskFreeSpace);
                if (spaceOftask > lDiskFreesSpace) {
                    Log.e("Upload.java", "upload resume insufficient storage");
                    this.errCode = 3;
                    this.errorMessage = "insufficient storage";
                    this.callback.onError(this.errCode, this.errorMessage, null, null);
                    return errCode;
                }
            } catch (Exception e2) {
                this.errCode = 999;
                this.errorMessage = e2.getMessage();
                this.callback.onError(this.errCode, this.errorMessage, null, null);
                return errCode;
            }
            if (isDirectory) {
                this.fileId = createFolder(apiCfg, parentId, fileName);
                if (DEBUG) {
                    Log.d("Upload.java", "upload,isDirectory, fileId=" + this.fileId + " errCode:" + this.errCode + " errorString:" + this.errorMessage);
                }
                // A missing id with errCode still 0 means the request reported success without an
                // id, so 999 is used. Otherwise the server status is mapped through
                // ErrorCodeConverter.
                if (this.fileId == null || this.fileId.length() == 0) {
                    if (errCode == 0) {
                        errCode = 999;
                    } else {
                        errCode = ErrorCodeConverter.convertErrorCode(errCode);
                    }
                    this.errorMessage = "Create Remote Folder Fail:" + this.errorMessage;
                } else {
                    this.errCode = 0;
                }
                // Thrown on success as well as on failure, only to leave the branch. The "error"
                // message makes the outer catch clear transactionId, and errCode alone then picks
                // the callback.
                throw new HealthStateException(this, "error");
            } else {
                Log.d("Upload.java", "fileChecksum:" + this.checksum);
                // A checksum supplied by the caller skips reading the file here, and the caller's
                // fileSize is then used unchanged.
                if (this.checksum == null) {
                    Log.d("Upload.java", "fileChecksum == null Calculating file checksum...");
                    errCode = computeFileChecksum();
                    // Only these two codes stop the upload at this point.
                    if (errCode == 6006 || errCode == 206) {
                        throw new HealthStateException(this, "error");
                    }
                }
                try {
                    BinaryUploadResponse response = null;
                    try {
                        Log.d("Upload.java", "Initial Binary Uploading... translationid = " + transactionId + " time:" + new Date(System.currentTimeMillis()));
                        // The initial request declares name, description, size and checksum under
                        // the parent folder. Its response decides whether any bytes need streaming
                        // at all.
                        BinaryUploadRequest uploadRequest = new BinaryUploadRequest(apiCfg.token, Long.parseLong(parentId), fileName, description, fileSize, this.checksum);
                        // Sending an earlier transaction id lets the response carry a non-zero
                        // offset, and the streaming step then skips that many bytes.
                        if (this.transactionId != null) {
                            uploadRequest.setTransactionId(this.transactionId);
                        }
                        response = (BinaryUploadResponse) uploadRequest.execute(apiCfg);
                        if (response.getStatus() != 0) {
                            this.errCode = ErrorCodeConverter.convertErrorCode(response.getStatus());
                            this.errorMessage = "error status:" + response.getStatus();
                            throw new HealthStateException(this, "error");
                        }
                        this.transactionId = response.getTransactionId();
                        this.offset = response.getOffset();
                        // Reports checksum and transaction id before any bytes are streamed, so
                        // the caller holds them even if streaming later fails.
                        this.callback.onResult(this.checksum, this.transactionId);
                        if (DEBUG) {
                            Log.d("Upload.java", "End Binary Uploading... translationId = " + this.transactionId + " offset:" + this.offset + " time:" + new Date(System.currentTimeMillis()));
                        }
                    } catch (ApiException e) {
                        if (DEBUG) {
                            Log.d("Upload.java", "in executeUploadTask,APIException:" + e.status);
                        }
                        // On 214 the file is offered again under a time-stamped name: "report.pdf"
                        // at 09:30:15 becomes "report_093015.pdf", a name with no dot gets the
                        // suffix at its end, and ".bashrc" becomes "_093015.bashrc".
                        if (e.status == 214) {
                            if (DEBUG) {
                                Log.d("Upload.java", "in executeUploadTask,file has existed on cloud,try to change name.");
                            }
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            // 46 is the character code of '.', so this finds the last dot that
                            // separates the extension.
                            int dotIndex = fileName.lastIndexOf(46);
                            String prefixname = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
                            String posfixname = dotIndex < 0 ? "" : fileName.substring(dotIndex);
                            String newfilename = prefixname + "_" + df.format(new Date()).replaceAll(":", "") + posfixname;
                            // The retry starts a fresh request without the earlier transaction id.
                            BinaryUploadRequest req2 = new BinaryUploadRequest(apiCfg.token, Long.parseLong(parentId), newfilename, description, fileSize, this.checksum);
                            Log.d("Upload.java", "newfilename:" + newfilename + " fileSize:" + fileSize);
                            try {
                                response = (BinaryUploadResponse) req2.execute(apiCfg);
                                if (response.getStatus() != 0) {
                                    this.errCode = ErrorCodeConverter.convertErrorCode(response.getStatus());
                                    this.errorMessage = "error status:" + response.getStatus();
                                    Log.e("Upload.java", "e.status == 214 errCode:" + errCode);
                                    throw new HealthStateException(this, "error");
                                }
                                this.transactionId = response.getTransactionId();
                                this.offset = response.getOffset();
                                this.callback.onResult(this.checksum, this.transactionId);
                                Log.d("Upload.java", "e.status == 214 transId:" + this.transactionId + " offset:" + this.offset);
                            } catch (ApiException retryException) {
                                Log.e("Upload.java", "e.status == 214 APIException:" + retryException.status);
                                retryException.printStackTrace();
                                this.errCode = ErrorCodeConverter.convertErrorCode(retryException.status);
                                this.errorMessage = retryException.getMessage();
                                throw new HealthStateException(this, "error");
                            }
                        } else if (e.status == 1000) {
                            if (DEBUG) {
                                Log.e("Upload.java", "in executeUploadTask,tunnel connection was broken.");
                            }
                            this.errCode = e.status;
                            throw new HealthStateException(this, "error");
                        }
                        // Reached only after a successful renamed retry. With no transaction id,
                        // the task ends as a success using any positive file id from the retry
                        // response; with one, the error is cleared and streaming continues below.
                        if (e.status == 214) {
                            if (this.transactionId == null || this.transactionId.trim().length() == 0) {
                                if (DEBUG) {
                                    Log.d("Upload.java", "e.status == 214, same name and same content");
                                }
                                if (!(response.getFileId() == null || response.getFileId().longValue() <= 0)) {
                                    Long id = response.getFileId();
                                    this.fileId = id.toString();
                                    Log.d("Upload.java", "e.status == 214 Get FileId:" + id);
                                }
                                this.errCode = 0;
                                this.errorMessage = "";
                                throw new HealthStateException(this, "error");
                            }
                            if (DEBUG) {
                                Log.d("Upload.java", "e.status == 214, same name but different content");
                            }
                            this.errCode = 0;
                            this.errorMessage = "";
                        } else {
                            this.errCode = ErrorCodeConverter.convertErrorCode(e.status);
                            if (this.errCode != 0) {
                                this.errorMessage = e.getMessage();
                                Log.e("Upload.java", "uploadOperation APIException");
                                throw new HealthStateException(this, "error");
                            }
                            this.errorMessage = "";
                        }
                    }
                    Log.d("Upload.java", "TransactionId:" + (this.transactionId == null ? "null" : this.transactionId) + " time:" + new Date(System.currentTimeMillis()));
                    // Turns false only when the finish request throws an ApiException.
                    boolean success = true;
                    // A positive file id in the initial response means the server needs no bytes
                    // and the id is used directly. Otherwise a non-blank transaction id is
                    // required to stream and finish.
                    if (response.getFileId() == null || response.getFileId().longValue() <= 0) {
                        if (this.transactionId == null || this.transactionId.trim().length() == 0) {
                            this.errCode = 999;
                            this.errorMessage = "Fetching transactionId fail!";
                            Log.e("Upload.java", "uploadOperation transId == null || transId.trim().length() == 0");
                            throw new HealthStateException(this, "error");
                        }
                        Log.d("Upload.java", "Resume Binary Uploading... time:" + new Date(System.currentTimeMillis()));
                        Log.d("Upload.java", "transId=" + this.transactionId + ",task.taskInfo.srcPath=" + srcFile.getAbsolutePath());
                        StringBuilder appendBuilder = new StringBuilder();
                        // The token, transaction id and session id are appended as they are,
                        // without URL encoding.
                        appendBuilder.append("/webrelay/resumebinaryupload/");
                        appendBuilder.append("?tk=").append(apiCfg.token);
                        appendBuilder.append("&tx=").append(this.transactionId);
                        appendBuilder.append("&dis=").append(ApiConstants.SESSION_ID);
                        appendBuilder.append("&igw=").append("1");
                        String bb = appendBuilder.toString();
                        BufferedInputStream sourceBufferedStream = null;
                        InputStream is = null;
                        HttpURLConnection con = null;
                        OutputStream os = null;
                        try {
                            fileStream = new FileInputStream(new File(srcFile.getAbsolutePath()));
                            if (fileStream != null) {
                                // The connection is already connected when it returns, so a
                                // connect failure lands in the IOException handler below with
                                // transactionId kept.
                                con = openUploadConnection(apiCfg.webRelay, bb);
                                long readlen;
                                if (this.offset != 0) {
                                    if (DEBUG) {
                                        Log.d("Upload.java", "Start Resume upload");
                                    }
                                    // Skip the part the server already holds
                                    sourceBufferedStream = new BufferedInputStream(fileStream);
                                    sourceBufferedStream.skip(this.offset);
                                    // fileStream now refers to the outer wrapper, so the read loop
                                    // and the finally block work on the stream that has already
                                    // skipped the offset.
                                    fileStream = new BufferedInputStream(sourceBufferedStream);
                                    // Starting the count at the offset makes progress reports
                                    // absolute positions in the file. For example, an offset of
                                    // 4,000,000 with 8192-byte chunks reports 4,008,192 first.
                                    readlen = this.offset;
                                } else {
                                    readlen = 0;
                                }
                                os = con.getOutputStream();
                                // 8 KiB chunks, the same size as the chunked streaming mode set in
                                // openUploadConnection.
                                byte[] buffer = new byte[8192];
                                // -1 marks that no progress has been reported yet, so the first
                                // chunk is always reported.
                                long offset2 = -1;
                                while (true) {
                                    int r = fileStream.read(buffer, 0, buffer.length);
                                    if (-1 == r) {
                                        break;
                                    }
                                    os.write(buffer, 0, r);
                                    // Flushing each chunk pushes it onto the connection instead of
                                    // holding it in the stream's buffer.
                                    os.flush();
                                    readlen += (long) r;
                                    // Closing the input makes the next read throw an IOException,
                                    // which ends the loop through the 206 handler with
                                    // transactionId kept for a resume.
                                    if (isCancelled()) {
                                        Log.d("Upload.java", "upload task is cancelled!");
                                        fileStream.close();
                                        os.close();
                                    } else {
                                        // Report progress at most once per percent of the file
                                        if (offset2 >= 0) {
                                            // Reports only after more than 1% of fileSize since
                                            // the last report. With fileSize 10,000,000 the
                                            // threshold is 100,000 bytes: 12 chunks (98,304) are
                                            // not enough and 13 chunks (106,496) trigger a report.
                                            if (((double) (readlen - offset2)) > 0.01d * ((double) fileSize)) {
                                                this.callback.onProgress(readlen);
                                                offset2 = readlen;
                                            }
                                        } else {
                                            this.callback.onProgress(readlen);
                                            offset2 = readlen;
                                        }
                                    }
                                }
                                os.flush();
                                is = con.getInputStream();
                            }
                        } catch (IOException ioe) {
                            Log.e("Upload.java", "Upload service connection error:" + ioe.toString());
                            this.errCode = 206;
                            this.errorMessage = ioe.getMessage();
                            ioe.printStackTrace();
                            throw new HealthStateException(this, this.transactionId);
                        } catch (Exception ex) {
                            this.errCode = 999;
                            ex.printStackTrace();
                            Log.e("Upload.java", "in Upload resume,first exception.");
                            throw new HealthStateException(this, this.transactionId);
                        } finally {
                            // Each close sits in its own try, so a null or failing stream does not
                            // stop the others from closing or the connection from disconnecting.
                            try {
                                fileStream.close();
                            } catch (Exception e9) {
                            }
                            try {
                                sourceBufferedStream.close();
                            } catch (Exception e10) {
                            }
                            try {
                                os.close();
                            } catch (Exception e11) {
                            }
                            try {
                                is.close();
                            } catch (Exception e12) {
                            }
                            try {
                                con.disconnect();
                            } catch (Exception e13) {
                            }
                        }
                        try {
                            Log.d("Upload.java", "Finish Binary Uploading... time:" + new Date(System.currentTimeMillis()));
                            // Commits the streamed upload under the transaction and returns the
                            // file's id. The transaction state is then cleared, since it cannot be
                            // resumed anymore.
                            UploadFinishRequest request = new UploadFinishRequest(apiCfg.token, this.transactionId);
                            FileIdResult res = (FileIdResult) request.execute(apiCfg);
                            if (res.getStatus() != 0) {
                                this.errCode = ErrorCodeConverter.convertErrorCode(res.getStatus());
                                this.errorMessage = "error status:" + res.getStatus();
                                throw new HealthStateException(this, "error");
                            }
                            Long id2 = res.getFileId();
                            this.fileId = id2.toString();
                            this.transactionId = null;
                            this.offset = 0L;
                            this.fileStream = null;
                        } catch (ApiException apiException) {
                            // The raw status is kept here without conversion, and success becomes
                            // false so the task ends with 999 below.
                            this.errCode = apiException.status;
                            this.errorMessage = "error status:" + apiException.status;
                            this.transactionId = null;
                            success = false;
                            Log.e("Upload.java", "uploadOperation Finish Binary Uploading... APIException");
                        }
                    } else {
                        Long id3 = response.getFileId();
                        this.fileId = id3.toString();
                        Log.d("Upload.java", "Get FileId:" + id3);
                    }
                    // A cancellation noticed this late still fails the task with 999, even if the
                    // server already finished the file.
                    if (!success || isCancelled()) {
                        errCode = 999;
                    } else {
                        errCode = 0;
                    }
                } catch (HealthStateException stateException) {
                    // "error" means the attempt cannot be resumed, so the id is dropped. Any other
                    // message is the transaction id kept for the caller.
                    if (stateException.getMessage().equals("error")) {
                        this.transactionId = null;
                    } else {
                        this.transactionId = stateException.getMessage();
                    }
                }
            }
        } catch (HealthStateException e3) {
            // Handles the aborts raised outside the inner try, namely the directory branch and the
            // checksum failure, with the same rule for the message.
            if (e3.getMessage().equals("error")) {
                transactionId = null;
            } else {
                transactionId = e3.getMessage();
            }
        } catch (HcOperationException opException) {
            // Code 206 becomes 6005 and drops the transaction id; every other code is passed
            // through as is.
            if (opException.getErrorCode() == 206) {
                errCode = 6005;
                transactionId = null;
            } else {
                errCode = opException.getErrorCode();
            }
            errorMessage = opException.getMessage();
            opException.printStackTrace();
        }
        Log.d("Upload.java", "errCode=" + errCode+" time:" + new Date(System.currentTimeMillis()));
        // A failure returns the transaction id and checksum so the caller can resume. A cancelled
        // task with errCode 0 gets onError with neither. Only an uncancelled zero code reaches
        // onSuccess.
        if (errCode != 0) {
            callback.onError(errCode, errorMessage, transactionId, checksum);
        } else if (isCancelled()) {
            this.callback.onError(errCode, errorMessage, null, null);
        } else {
            Log.d("Upload.java", "fileID="+fileId+",errCode="+errCode);
            callback.onSuccess(fileId);
        }
        return errCode;
    }

    /**
     * Opens and connects a POST connection for streaming, with SSL settings from SslHelper,
     * 60-second timeouts, 8192-byte chunked streaming, a signed Authorization header and a session
     * cookie. It rethrows any failure to the caller, which turns it into 999 or 206.
     */
    public HttpURLConnection openUploadConnection(String host, String pathFile) throws Exception {
        HttpURLConnection con = null;
        SSLContext context = null;
        StringBuilder sbLog = new StringBuilder();
        // The setting homecloud.server (a system property) takes the place of the scheme and host, as in api2.BaseRequest.
        String sUrl = System.getProperty("homecloud.server", "https://" + host) + pathFile;
        URL url = new URL(sUrl);
        if (DEBUG) {
            Log.d("Upload.java", "in BinaryUpload," + sUrl);
        }
        try {
            // SslHelper's trust managers and hostname verifier replace the platform defaults only
            // when the URL resolves to an HTTPS connection.
            context = SSLContext.getInstance("SSL");
            context.init(null, SslHelper.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            sbLog.delete(0, sbLog.length());
            sbLog.append("Initial SSL error:").append(e.getMessage());
            if (DEBUG) {
                Log.e("Upload.java", sbLog.toString(), e);
            }
            throw e;
        }
        con = (HttpURLConnection) url.openConnection();
        if (con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(context.getSocketFactory());
            ((HttpsURLConnection) con).setHostnameVerifier(SslHelper.getHostnameVerifier());
        }
        // Both limits are 60,000 ms, that is one minute to connect and one minute per read.
        con.setConnectTimeout(60000);
        con.setReadTimeout(60000);
        con.setRequestMethod("POST");
        // Chunked streaming lets the body be sent without a Content-Length, and stops
        // HttpURLConnection from buffering the whole file in memory.
        con.setChunkedStreamingMode(8192);
        String auth = null;
        try {
            // A fresh nonce and timestamp are generated for every connection.
            auth = buildAuthHeader();
        } catch (Exception e2) {
            sbLog.delete(0, sbLog.length());
            sbLog.append("Composing developer authorization string error:").append(e2.getMessage());
            if (DEBUG) {
                Log.e("Upload.java", sbLog.toString(), e2);
            }
            throw e2;
        }
        con.addRequestProperty("Authorization", auth);
        StringBuilder Cookie = new StringBuilder();
        // Produces "sid=…;c=…;v=…;EEE_MANU=…;EEE_PROD=…;OS_VER=<SDK level>;" with a trailing
        // semicolon. The SDK level comes from the running device.
        Cookie.append("sid=").append(ApiConstants.SESSION_ID).append(";").append("c=").append(ApiConstants.CLIENT).append(";").append("v=").append(ApiConstants.VERSION).append(";").append("EEE_MANU=").append(ApiConstants.MANUFACTURER).append(";").append("EEE_PROD=").append(ApiConstants.PRODUCT).append(";").append("OS_VER=").append(Build.VERSION.SDK_INT).append(";");
        con.addRequestProperty("cookie", Cookie.toString());
        con.setDoOutput(true);
        con.setDoInput(true);
        try {
            // Connecting here, before the body is written, makes connect errors surface from this
            // method rather than from getOutputStream.
            con.connect();
            return con;
        } catch (IOException ioe) {
            if (DEBUG) {
                Log.e("Upload.java", "connection error:" + ioe.toString());
            }
            if (DEBUG) {
                Log.e("Upload.java", "Get Connection Error:" + ioe.getMessage(), ioe);
            }
            throw ioe;
        }
    }

    @Override
    public void reportError(int errorCode) {
        if (this.callback != null) {
            this.callback.onError(errorCode, "", this.transactionId, this.checksum);
        }
    }

    /**
     * Builds a signed Authorization value. The base string
     * "nonce=N&signature_method=HMAC-SHA1&timestamp=T" is URL-encoded as a whole, so "=" and "&"
     * become %3D and %26. It is then signed with HMAC-SHA1, and the signature is Base64- and
     * URL-encoded. The result reads
     * signature_method="HMAC-SHA1",timestamp="T",nonce="N",signature="S".
     */
    public String buildAuthHeader() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        StringBuilder sBuff = new StringBuilder();
        // A random UUID without its four dashes gives a 32-character hex nonce.
        String sNonce = UUID.randomUUID().toString().replaceAll("-", "");
        // Milliseconds in the device clock, not seconds.
        String sTimestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        StringBuilder sbBaseString = new StringBuilder();
        String m_RequestParam = sbBaseString.append("nonce=").append(sNonce).append("&").append("signature_method=").append("HMAC-SHA1").append("&").append("timestamp=").append(sTimestamp).toString();
        String sBaseString = URLEncoder.encode(m_RequestParam, "UTF-8");
        String m_ConsumeSecret = "YOUR_CONSUMER_SECRET";
        // Removing the dash gives "HMACSHA1", which JCA provider lookup accepts because algorithm
        // names are matched without regard to case.
        String sSigUseMAC = "HMAC-SHA1".replaceAll("-", "");
        Mac mSigUseMAC = Mac.getInstance(sSigUseMAC);
        mSigUseMAC.init(new SecretKeySpec(m_ConsumeSecret.getBytes("UTF-8"), sSigUseMAC));
        String m_AuthorizationParameterSignature = URLEncoder.encode(new String(Base64Encoder.encode(mSigUseMAC.doFinal(sBaseString.getBytes("UTF-8"))), "UTF-8"), "UTF-8");
        sBuff.append("signature_method=\"").append("HMAC-SHA1").append("\",").append("timestamp=\"").append(sTimestamp).append("\",").append("nonce=\"").append(sNonce).append("\",").append("signature=\"").append(m_AuthorizationParameterSignature).append("\"");
        return sBuff.toString();
    }

    @Override
    int getMessageType() {
        return 108;
    }
}
