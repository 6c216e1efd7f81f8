package com.teltario.service.cloudstorage.googleDrive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.a.a.c.v;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleDriveService extends TaskScheduler {
	private Handler handler;

    private static final String TAG = "GoogleDriveService";
    private boolean authNotified;
	
	private static Messenger clientMessenger;

    /**
     * 18,000,000 ms is 5 hours, so every listed file is stamped to expire 5 hours after the page
     * that carried it was built.
     */
    private static long expiryMillis = 18000000L;
		
    // Searches the account's non-trashed files by title and sends the matches page by page.
    // Returns null when the search could not start, the auth exception when authorization is
    // required, otherwise whether the last page was fetched without error.
    final Object searchFiles2(MsgObj msg, Messenger replyObj) {
            // A missing search key ends the request with error 5 before any Drive client is
            // created, so no page is ever sent.
            String title = msg.getSearchKey();
            if ( title == null) {
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+5+" ---------", true);
                sendError(msg,replyObj,115,5);
                return null;
            }

            com.google.a.b.a.a_2 gd_client = this.createDriveService(msg.getStorageObj().getAccountName());
            if ( gd_client == null ) {
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+999+" ---------", true);
                sendError(msg,replyObj,115,999);
                return null;
            }
			
			// quotes and backslashes in the title are escaped for the Drive query syntax
			String query = "trashed = false and title contains '"
					+ title.replace("\\", "\\\\").replace("'", "\\'") + "'";
			com.google.a.b.a.k qu = null;
			int page_index = 0;
			try {
				qu = gd_client.k().a().c(query);
				qu.a(200);
			} catch ( com.google.a.a.b.a.a.b.a.e_2 e ) {
				DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+2+" ---------", true);
                sendReply(msg,replyObj,115,2,1,true);
                return null;
			} catch (com.google.a.a.b.b.c_2 gjre) {
                // 999 stays as the code when the JSON exception carries no error details.
                int errorCode = 999;
                com.google.a.a.b.b.a_2 e = gjre.a();
                if ( e != null ) {
                    int errCode = e.a();
                    String errMsg = e.b();
                    DebugLog.logVerbose(TAG, "GoogleJsonResponseException, errCode: "+errCode+"; errMsg: "+ errMsg);
                    errorCode = mapErrorCode(errCode, errMsg);
                }
                // an error mapped to 0 does not stop the search
                if (errorCode != 0) {
                    DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                    DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+errorCode+" ---------", true);
                    sendReply(msg,replyObj,115,errorCode,1,true);
                    return null;
                }
            } catch (v hre) {
                DebugLog.logVerbose(TAG, "HttpResponseException, errCode: "+hre.b()+"; errMsg: "+ hre.getMessage());
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+999+" ---------", true);
                sendReply(msg,replyObj,115, 999,1,true);
                return null;
            } catch (IOException ie) {
                ie.printStackTrace();
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+ 206+" ---------", true);
                sendReply(msg,replyObj,115, 206,1,true);
                return null;
            }
			
			// Each pass of the loop fetches one page and sends exactly one message 115, including
			// a page that failed.
			boolean next_set_exist = false;
            boolean no_error = false;
            // Starts at 999 and is overwritten by every page; only the last page's value decides
            // the return value.
            int errCode = 999;
			do {
                next_set_exist = false;
                no_error = false;
				// A fresh object per page keeps one page's file array out of the next page's
				// message.
				MsgObj val = new MsgObj(msg.getStorageObj());
				val.setSearchKey(msg.getSearchKey());
                val.setTaskId(msg.getTaskId());
				
				try {
                    com.google.a.b.a.a.p resulte = qu.e();
                    // The loop continues only while this value is non-null and non-empty.
                    if ( qu.h() != null && qu.h().length() > 0 ) {
                        next_set_exist = true;
                    }
                    DebugLog.logVerbose(TAG, "resulte.size: " + resulte.a().size());
                    if (resulte.a() != null && resulte.a().size() > 0) {
                        List<MsgObj.FileObj> file_objs = new ArrayList<MsgObj.FileObj>();
                        for (int i = 0; i < resulte.a().size(); i++) {
                            com.google.a.b.a.a.j file = resulte.a().get(i);
							String owner_role = null;
							if ( file.p() != null ) {
                                owner_role = file.p().a();
							}
							// only files owned by the account are listed
							if ( owner_role != null && owner_role.equals("owner") && file.m() != null && file.m().size() > 0 ) {
								MsgObj.FileObj item;
								boolean sFolder = FileTreeBuilder.isFolder(file);
								// A missing time is sent as 0 rather than dropped.
								long sftime = (file.h() == null ) ? 0 : file.h().longValue();
								String eUrl = file.b();
								String des = file.n();
                                String owner_name = file.m().get(0).a();
								item = new MsgObj.FileObj (
	
										file.o()
										, null
										, sFolder
										, sftime, (file.l() != null ? file.l().a() : 0)
										, sFolder? "DWR": "-WR", false);
								item.setFileId(file.i());

                                item.setHasDescription(file.n() != null);
                                item.setOwner(owner_name);
                                item.setUrl(eUrl);
                                item.setDescription(des);
                                item.setExpiresTime(System.currentTimeMillis()+expiryMillis);
                                DebugLog.logVerbose(TAG, "EXPIRES TIME: " + (System.currentTimeMillis() + expiryMillis));
								item.setCreatedTime(file.a() != null ? file.a().a() : 0);
								file_objs.add(item);
							}
							else {
								DebugLog.logVerbose(TAG, "this file is shared with me, NAME:" + file.o() + "; ID: " + file.i());
							}
                        }
						
						int count = file_objs.size();
						if ( count > 0 ) {
							MsgObj.FileObj[] f_objs = file_objs.toArray(new MsgObj.FileObj[count]);
							val.setFileObjs(f_objs);
						}
						else {
							// A page whose files are all shared with the account sends null file
							// objects; an empty page leaves them unset.
							val.setFileObjs((MsgObj.FileObj[])null);
						}
					}
					
					qu.d(resulte.b());
                    no_error = true;
                    // The auth result message is sent once per service instance, on the first page
                    // that succeeds; a send failure is only printed and does not fail the search.
                    if (!authNotified) {
                        authNotified = true;
                        Message authMsg = Message.obtain(null, 1004);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("auth_result", 1);
                        bundle.putSerializable("account_name", msg.getStorageObj().getAccountName());
                        authMsg.setData(bundle);
                        try {
                            clientMessenger.send(authMsg);
                        } catch (RemoteException re) {
                            re.printStackTrace();
                        }
                    }
                    // 0 marks success and is what the final return tests against.
                    errCode = 0;
				}
                catch ( com.google.a.a.b.a.a.b.a.e_2 e ) {
                    // handed back to the caller without sending a page
                    return e;
				} catch (com.google.a.a.b.b.c_2 gjre) {
                    com.google.a.a.b.b.a_2 e = gjre.a();
                    if ( e != null ) {
                        int errorCode = e.a();
                        String errMsg = e.b();
                        DebugLog.logVerbose(TAG, "GoogleJsonResponseException, errCode: "+errorCode+"; errMsg: "+ errMsg);
                        errCode = mapErrorCode(errorCode, errMsg);
                    } else {
                        errCode = 999;
                    }
                } catch (v hre) {
                    DebugLog.logVerbose(TAG, "HttpResponseException, errCode: "+hre.b()+"; errMsg: "+ hre.getMessage());
                    errCode = 999;
				} catch (IOException ie) {
					ie.printStackTrace();
					errCode = 206;
				} catch ( Exception e ){
					DebugLog.logTrace(TAG, e.toString());
					e.printStackTrace();
                    errCode = 999;
				}

                // a failed page is always the last one
                if (!no_error) {
                    next_set_exist = false;
                }
                // The result code is 1 for a good page and -1 for a failed one, while the error
                // code carries the detail.
                val.setResultCode(no_error ? 1 : -1);
                val.setErrMsg(errCode);
                // Page numbers start at 1 and rise by one per message, including the failed last
                // page.
                page_index += 1;
                val.setPageNum(page_index);
                val.setEndPage(!next_set_exist);
                // The message goes through the service handler, with replyTo set to the caller's
                // messenger, not straight to the caller.
                Message msgSend = Message.obtain(null,115,val);
                msgSend.replyTo = replyObj;
                DebugLog.logVerboseIf(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
                DebugLog.logVerboseIf(TAG, "---------\terrMsg: "+val.getErrMsg()+" ---------", true);
                DebugLog.logVerboseIf(TAG, "---------\tpage Number: "+val.getPageNum()+" ---------", true);
                DebugLog.logVerboseIf(TAG, "---------\tis end page: " + val.isEndPage() + " ---------", true);
                handler.sendMessage(msgSend);
			} while (next_set_exist);

            // This is a Boolean, unlike the null and exception returns above.
            return errCode == 0;
    }
}
