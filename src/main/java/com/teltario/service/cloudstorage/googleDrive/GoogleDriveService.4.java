package com.teltario.service.cloudstorage.googleDrive;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.a.a.c.v;
import java.io.IOException;

public class GoogleDriveService extends TaskScheduler {

    private Handler handler;

    final Object renameFile(MsgObj msg, Messenger replyTo) {
        Object retObj = null;

        boolean executeResult = false;
        com.google.a.b.a.a_2 driveService = null;
        com.google.a.b.a.a.j file;
        String messageObjAccessTokenKey;
        String errMsg = "";
        int status = -1;
        int errCode = -1;

        MsgObj.FileObj srcObj = msg.getSourceFile();
        MsgObj.FileObj dstObj = null;
        MsgObj.FileObj[] fileArray = msg.getFiles();
        // Only the first entry of the file array is used, and any extra entries are ignored.
        if (srcObj != null && fileArray != null && fileArray.length != 0)
            dstObj = fileArray[0];

        if (srcObj != null && dstObj != null) {

            // The new name comes from dstObj's file name, and the file to update is addressed by
            // srcObj's file id.
            String id = dstObj.getFileName();
            String srcName = srcObj.getFileId();

            if (id != null && srcName != null) {
                messageObjAccessTokenKey = msg.getStorage().getAccessTokenKey();
                driveService = createDriveService(messageObjAccessTokenKey);
                if (driveService != null) {
                    try {
                        file = new com.google.a.b.a.a.j();
                        file.b(id);

                        com.google.a.b.a.a.j updatedFile = driveService.k().b(srcName, file).e();

                        // The update counts as successful only when the returned o() value equals
                        // the requested name. A mismatch leaves status at -1 and sets errCode to
                        // 999.
                        executeResult = updatedFile.o().equals(id);

                        if(executeResult) {
                            status = 1;
                            errCode = 0;
                            MsgObj.FileObj renamedSrcObj;
                            boolean isFolder = FileTreeBuilder.isFolder(updatedFile);
                            // A null size becomes 0 rather than throwing.
                            long quota = updatedFile.h() == null ? 0 : updatedFile.h().longValue();
                            com.google.a.a.f.v lastModifiedDate = updatedFile.l();

                            long srcTimeStamp = 0;
                            // The timestamp stays 0 when no modified date is returned.
                            if (lastModifiedDate != null)
                                srcTimeStamp = lastModifiedDate.a();

                            // create source mObj
                            renamedSrcObj = new MsgObj.FileObj(file.o(), srcObj.getParent(),
                                    isFolder, quota, srcTimeStamp, (isFolder) ? "DWR" : "-WR", false);
                            renamedSrcObj.setFileId(updatedFile.i());
                            renamedSrcObj.setHasThumbnail(updatedFile.n() != null);
                            com.google.a.a.f.v lastAccessedTime = updatedFile.a();
                            renamedSrcObj.setLastAccessedTime((lastAccessedTime != null) ? lastAccessedTime.a() : 0);

                            // The source file in msg is replaced only on success, so the reply
                            // carries the renamed entry. After a failure it keeps the original
                            // entry.
                            msg.setSourceFile(renamedSrcObj);
                        }
                        else
                            errCode = 999;
                    } catch (com.google.a.a.b.a.a.b.a.e_2 e_2) {
                        // This returns the caught exception object itself, so no reply message is
                        // sent and the result and error codes are not set on msg.
                        return e_2;
                    } catch (com.google.a.a.b.b.c_2 e) {
                        com.google.a.a.b.b.a_2 detail;
                        detail = e.a();
                        if (detail != null) {
                            int code = detail.a();
                            errMsg = detail.b();
                            DebugLog.debug("GoogleDriveService",
                                    "GoogleJsonResponseException, errCode: " + code + "; errMsg: " + errMsg);
                            errCode = mapErrorCode(code, errMsg);
                        } else errCode = 999;
                    } catch (v e) {
                        DebugLog.debug("GoogleDriveService",
                                "HttpResponseException, errCode: " + e.b() + "; errMsg: " + e.getMessage());
                        errCode = 999;
                    } catch (IOException e) {
                        e.printStackTrace();
                        errCode = 206;
                    } catch (Exception e) {
                        DebugLog.error("GoogleDriveService", e.toString());
                        e.printStackTrace();
                        errCode = 999;
                    }

                    // Every try path above sets errCode, so the reply never carries the initial -1
                    // error code.
                    msg.setResultCode(status);
                    msg.setErrorCode(errCode);
                    // result
                    Message replyMsg = Message.obtain(null, 113, msg);
                    replyMsg.replyTo = replyTo;
                    DebugLog.debug(
                            "GoogleDriveService",
                            "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",
                            true);
                    DebugLog.debug("GoogleDriveService",
                            "---------\terrMsg: " + msg.getErrorCode() + " ---------", true);

                    handler.sendMessage(replyMsg);

                    // Once a drive service exists, the return value is a Boolean that is true only
                    // when errCode is 0. The other reply paths fall through and return null.
                    return errCode == 0;
                } else {
                    DebugLog.debug(
                            "GoogleDriveService",
                            "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",
                            true);
                    DebugLog.debug("GoogleDriveService",
                            "---------\terrMsg: " + 999 + " ---------", true);
                    // A missing drive service is reported with code 999.
                    sendError(msg, replyTo, 113, 999);
                }
            } else {
                DebugLog.debug(
                        "GoogleDriveService",
                        "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",
                        true);
                DebugLog.debug("GoogleDriveService",
                        "---------\terrMsg: " + 5 + " ---------", true);
                // A null name or id is reported with code 5, the same as a missing source or
                // destination.
                sendError(msg, replyTo, 113, 5);
            }
        } else {
            DebugLog.debug(
                    "GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",
                    true);
            DebugLog.debug("GoogleDriveService",
                    "---------\terrMsg: " + 5 + " ---------", true);
            sendError(msg, replyTo, 113, 5);
        }

        return retObj;
    }

}
