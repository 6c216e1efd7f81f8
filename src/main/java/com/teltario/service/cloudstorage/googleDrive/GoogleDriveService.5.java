package com.teltario.service.cloudstorage.googleDrive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.a.a.c.v;
import java.io.IOException;
import java.util.ArrayList;

public class GoogleDriveService extends TaskScheduler {
    private boolean authNotified;

    Messenger activityMessenger;
    private Handler handler;
    private static Messenger clientMessenger;
    private static long expiryMillis = 5 * 60 * 60 * 1000L; // 5hours

    /**
     * Searches titles for the request keyword within the given folder and all folders collected
     * beneath it, sending one message per reported page. Early failures return null; otherwise it
     * returns whether the last page had no error.
     */
    final Object searchFiles(MsgObj toBeSolveMsgObj, Messenger msgr) {
        com.google.a.b.a.a_2 service = null;
        String pageToken = null;
        MsgObj.FileObj[] m_Files2 = null;
        int pageNumber = 0;
        String keyWord = toBeSolveMsgObj.getKeyword();
        String parentid = "";
        if (keyWord != null) {
            parentid = toBeSolveMsgObj.getFileObj().getFileId();
        } else {
            int errMsg = 5;
            DebugLog.logVerboseIf("GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                    true);
            DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: "
                    + errMsg + " ---------", true);
            sendError(toBeSolveMsgObj, msgr, 115, errMsg);
            return null;
        }
        String email = toBeSolveMsgObj.getStorageObj().getAccount();
        service = createDriveService(email);
        if (service == null) {
            int errMsg = 999;
            DebugLog.logVerboseIf("GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                    true);
            DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: "
                    + errMsg + " ---------", true);
            sendError(toBeSolveMsgObj, msgr, 115, errMsg);
            return null;
        }
        // The starting folder is included so that its direct children match as well as those in
        // nested folders.
        ArrayList<String> childFolderIds = new ArrayList<String>();
        childFolderIds.add(parentid);
        try {
            collectChildFolders(service, parentid, childFolderIds);
        } catch (Exception e) {
            DebugLog.logVerbose("GoogleDriveService",
                    "SEARCH CHILD FOLDER THROW EXCEPTION: " + e.getMessage());
            DebugLog.logVerboseIf("GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                    true);
            DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: "
                    + e.getMessage() + " ---------", true);
            // The exception message is sent to the client as its numeric error code.
            sendError(toBeSolveMsgObj, msgr, 115,
                    Integer.valueOf(e.getMessage()).intValue());
            return null;
        }
        DebugLog.logVerbose("GoogleDriveService", "childFolderNum: "
                + childFolderIds.size());
        // quotes and backslashes have to be escaped inside a Drive query string
        String query = "trashed = false and title contains '"
                + keyWord.replace("\\", "\\\\").replace("'", "\\'") + "'";

        int errMsg = 0;
        com.google.a.b.a.k mRequest = null;
        try {
            mRequest = service.k().a().c(query);
            // Results are requested in pages of up to 200 items.
            mRequest.a(200);
        } catch (com.google.a.a.b.a.a.b.a.e_2 e) {
            errMsg = 2;
        } catch (com.google.a.a.b.b.c_2 e) {
            com.google.a.a.b.b.a_2 gsop = e.a();
            if (null != gsop) {
                int errCode = gsop.a();
                String errMessage = gsop.b();
                DebugLog.logVerbose("GoogleDriveService",
                        "GoogleJsonResponseException, errCode: " + errCode
                                + "; errMsg: " + errMessage);
                // Drive error details are turned into client codes; a response without details
                // becomes 999.
                errMsg = mapErrorCode(errCode, errMessage);
            } else {
                errMsg = 999;
            }
        } catch (v e) {
            DebugLog.logVerbose("GoogleDriveService",
                    "HttpResponseException, errCode: "
                            + e.b()
                            + "; errMsg: " + e.getMessage());
            errMsg = 999;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = 206;
        }
        if (errMsg != 0) {
            DebugLog.logVerboseIf("GoogleDriveService",
                    "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                    true);
            DebugLog.logVerboseIf("GoogleDriveService", "---------\terrMsg: "
                    + errMsg + " ---------", true);
            sendReply(toBeSolveMsgObj, msgr, 115, errMsg, 1, true);
            return null;
        }
        // Each pass fetches one page. The loop ends as soon as bl stays false, so an exception
        // thrown before bl is assigned also ends the search.
        while (true) {
            // errMsg is reset so that a failure on an earlier page does not mark later pages.
            errMsg = 0;
            // A fresh message object per page is needed because each one is handed to the handler
            // and must not change after it is sent.
            MsgObj msgobj4 = new MsgObj(toBeSolveMsgObj.getStorageObj());
            msgobj4.setKeyword(toBeSolveMsgObj.getKeyword());
            msgobj4.setExtraData(toBeSolveMsgObj.getExtraData());
            boolean bl = false;
            boolean isSuccess = false;
            try {
                com.google.a.b.a.a.p mFileList = mRequest.e();
                // bl is read before the request's page token is replaced with the next one.
                bl = (mRequest.h() != null && mRequest.h().length() > 0) ? true
                        : false;
                DebugLog.logVerbose("GoogleDriveService",
                        "resulte.size: " + mFileList.a().size());
                if (mFileList.a() != null && mFileList.a().size() > 0) {
                    ArrayList<MsgObj.FileObj> list = new ArrayList<MsgObj.FileObj>();
                    for (int i = 0; i < mFileList.a().size(); i++) {
                        com.google.a.b.a.a.j file = mFileList.a().get(i);
                        String pId = null;
                        // Only the first parent is compared. A file without parents never matches
                        // and is dropped.
                        if (null != file.m() && file.m().size() > 0) {
                            pId = file.m().get(0).a();
                        }

                        boolean found = false;
                        for (String cfId : childFolderIds) {
                            if (pId != null && cfId.equals(pId)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            boolean isFolder = FileTreeBuilder.isFolder(file);
                            // A file with no size, such as a folder, is reported as 0.
                            long fileSize = (file.h() == null) ? 0 : (long) file
                                    .h();
                            String fName = file.b();
                            String exportLink = file.n();
                            long mTime = 0;
                            com.google.a.a.f.v dt = file.l();
                            if (dt != null) {
                                mTime = dt.a();
                            }

                            MsgObj.FileObj m_File = new MsgObj.FileObj(
                                    file.o(), null, isFolder, fileSize, mTime,
                                    isFolder ? "DWR" : "-WR", false);
                            m_File.setExtraInfo(file.i());
                            m_File.setHasExportLink(file.n() != null);
                            m_File.setParentId(pId);
                            m_File.setFileName(fName);
                            m_File.setExportLink(exportLink);
                            // The expiry is now plus 5 hours, i.e. 18,000,000 ms later.
                            m_File.setExpiresTime(System.currentTimeMillis() + expiryMillis);

                            Log.d("GoogleDriveService", "EXPIRES TIME: " + System.currentTimeMillis() + expiryMillis);

                            com.google.a.b.a.a.k mImage = file.j();
                            if (mImage != null) {
                                // A missing dimension is reported as 0 rather than leaving the
                                // image object unset.
                                int height = (mImage.c() != null) ? mImage
                                        .c() : 0;
                                int width = (mImage.i() != null) ? mImage
                                        .i() : 0;
                                MsgObj.ImageObj mm = new MsgObj.ImageObj(
                                        width, height);
                                String des = mImage.a();
                                String mDevice = mImage.b();
                                mm.setDescription(des);
                                mm.setDevice(mDevice);
                                com.google.a.b.a.a.l mlocation = mImage.h();
                                if (null != mlocation) {
                                    Double latitude = mlocation.b();
                                    if (null != latitude) {
                                        mm.setLatitude(latitude);
                                    }
                                    Double longitude = mlocation.c();
                                    if (null != longitude) {
                                        mm.setLongitude(longitude);
                                    }
                                    Double altitude = mlocation
                                            .a();
                                    if (null != altitude) {
                                        mm.setAltitude(altitude);
                                    }
                                }
                                m_File.setImageObj(mm);
                            }

                            // A missing creation time is sent as 0, the same as a missing modified
                            // time.
                            long ct = 0;
                            com.google.a.a.f.v cdt = file.a();
                            if (cdt != null) {
                                ct = cdt.a();
                            }
                            m_File.setCreatedTime(ct);

                            list.add(m_File);
                        } // end if found
                    }

                    if (list.size() > 0) {
                        m_Files2 = (MsgObj.FileObj[]) list
                                .toArray(new MsgObj.FileObj[list.size()]);
                        msgobj4.setFileObjs(m_Files2);
                    }
                }
                pageToken = mFileList.b();
                mRequest.d(pageToken);
                isSuccess = true;

                // the client is notified once, after the first successful page
                if (!authNotified) {
                    // The flag is set before sending, so a failed send is not retried. Because it
                    // is an instance field, this happens once per service instance, not once per
                    // search.
                    authNotified = true;
                    Message m = Message.obtain(null, 1004);
                    Bundle b = new Bundle();
                    b.putSerializable("auth_result", 1);
                    b.putSerializable("account_name", toBeSolveMsgObj.getStorageObj().getAccount());
                    m.setData(b);
                    try {
                        // clientMessenger is static and therefore shared by all instances.
                        clientMessenger.send(m);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (com.google.a.a.b.a.a.b.a.e_2 e) {
                errMsg = 2;
            } catch (com.google.a.a.b.b.c_2 e) {
                com.google.a.a.b.b.a_2 gsop = e.a();
                if (null != gsop) {
                    int errCode = gsop.a();
                    String errMessage = gsop.b();
                    DebugLog.logVerbose("GoogleDriveService",
                            "GoogleJsonResponseException, errCode: " + errCode
                                    + "; errMsg: " + errMessage);
                    errMsg = mapErrorCode(errCode, errMessage);
                } else {
                    errMsg = 999;
                }
            } catch (v e) {
                DebugLog.logVerbose("GoogleDriveService",
                        "HttpResponseException, errCode: "
                                + e.b() + "; errMsg: "
                                + e.getMessage());
                errMsg = 999;
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = 206;
            } catch (Exception e) {
                DebugLog.logError("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 999;
            } finally {
                // each page is reported, also one that failed
                msgobj4.setEndPage(!bl);

                // A page that is neither the last nor has any matches is not sent and does not use
                // up a page number, so sent pages are numbered 1, 2, 3 … without gaps.
                if (msgobj4.isEndPage() || msgobj4.getFileObjs() != null) {
                    pageNumber++;
                    msgobj4.setPageNumber(pageNumber);
                    // The result code is 1 when the page was fetched and -1 when an exception
                    // occurred, with the code in errMsg.
                    msgobj4.setResultCode(isSuccess ? 1 : -1);
                    msgobj4.setErrMsg(errMsg);
                    Message msg = Message.obtain(null, 115, msgobj4);
                    msg.replyTo = msgr;

                    DebugLog.logVerboseIf("GoogleDriveService",
                            "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES",
                            true);
                    DebugLog.logVerboseIf("GoogleDriveService",
                            "---------\terrMsg: " + msgobj4.getErrMsg()
                                    + " ---------", true);
                    DebugLog.logVerboseIf("GoogleDriveService",
                            "---------\tpage Number: " + msgobj4.getPageNumber()
                                    + " ---------", true);
                    DebugLog.logVerboseIf("GoogleDriveService",
                            "---------\tis end page: " + msgobj4.isEndPage()
                                    + " ---------", true);
                    handler.sendMessage(msg);
                }
            }

            if (bl == false) {
                break;
            }
        }

        // This reflects only the final pass; errors on earlier pages were already reported in
        // their own messages.
        return errMsg == 0;
    }

}
