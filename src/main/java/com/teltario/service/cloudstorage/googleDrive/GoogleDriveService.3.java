package com.teltario.service.cloudstorage.googleDrive;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.google.a.a.c.v;
import com.google.a.b.a.a.j;
import com.google.a.b.a.a.q;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GoogleDriveService extends TaskScheduler {
  private static final String LOG_STRING = "GoogleDriveService";

  /**
   * 18000000 ms is 5 hours.
   */
  private static long timeoutMillis = 18000000L;
  private final int pageSize;
  private Handler handler;

  /**
   * Moves or copies the given files into the target folder, sending progress updates with what 110
   * and then one final reply with the status and error code. It returns null after a validation or
   * service failure, otherwise true only when err ends at 0.
   */
  final Object copyFiles(MsgObj msg, Messenger replyTo) {
    boolean ret = false;
    int err;
    int status = -1;
    String cut = msg.getCopyType();
    FileObj target = msg.getFileObjPath();
    FileObj[] orgs = msg.getFileObjs();

    // Invalid input is answered through sendError with code 5 and returns null instead of a
    // Boolean.
    if (target == null || orgs == null || orgs.length == 0 || cut == null) {
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\terrMsg: 5 ---------", true);
      sendError(msg, replyTo, 110, 5);
     
      return null;
    }
    String targetId = target.getFileId();
        
    if ( targetId == null) {
        DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
        DebugLog.logVerboseIf(LOG_STRING, "---------\terrMsg: 5 ---------", true);
        sendError(msg, replyTo, 110, 5);
       
        return null;
    }       
   
    // Without a service the reply carries code 999 and nothing is moved or copied.
    com.google.a.b.a.a_2 service = createDriveService(msg.getStorageObj().getAuthToken());
    if (service == null) {
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\terrMsg: 999 ---------", true);
      sendError(msg, replyTo, 110, 999);
      
      return null;
    }

    try {
      try {
        err = 0;
        // "1": move the files by changing their parent
        if ("1".equals(cut)) {
          int copiedCount = 0;
          for (FileObj org : orgs) {
            String orgId = org.getFileId();
            // A missing id stops the loop with err 5. Files handled before it stay moved, and the
            // final status stays -1.
            if (orgId == null) {
              err = 5;
              break;
            }

            // Each queued message gets its own MsgObj, so a later progress value cannot overwrite
            // one the handler has not yet processed.
            MsgObj updateMsg = new MsgObj(msg.getStorageObj());
            updateMsg.setCopyType(msg.getCopyType());
            updateMsg.setFileObjs(msg.getFileObjs());
            updateMsg.setFileObjPath(msg.getFileObjPath());
            updateMsg.setTaskId(msg.getTaskId());

            j child = new j();
            child.a(Arrays.asList(new q().a(targetId)));
            j copiedFile = service.k().b(orgId, child).a("parents").e();

            updateMsg.setStatus(2);
            // Progress here counts files, not bytes: the third of 5 files reports 3 of 5.
            updateMsg.setProgress(copiedCount + 1, orgs.length); 

            Message m = Message.obtain(null, 110, updateMsg);
            m.replyTo = replyTo;

            DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + updateMsg.getErrorCode() + " ---------", true);
            DebugLog.logVerboseIf(LOG_STRING, "---------\tupdate copy progress ---------", true);
            DebugLog.logVerboseIf(LOG_STRING, "---------\tcopy size: " + updateMsg.getCopySize() + " total size: "+ updateMsg.getTotalSize() + " ---------", true);
           
            handler.sendMessage(m);
            copiedCount++;
          }
        } else {
            double copiedSize = 0;
            FileTree tree = FileTreeBuilder.buildFileTree(service, orgs);
            Map<String, String> folderIdMap = new HashMap<String, String>(); // <path, id>
            // Tree paths are relative to "/", which maps to the target folder. Entries must list a
            // folder before its contents, because each child looks up its parent id by parent
            // path. For example, "/A" is created and stored, then "/A/b.txt" finds its parent
            // under "/A".
            folderIdMap.put("/", targetId);
            for (int i = 0; i < tree.entries.size(); i++) {
                  MsgObj updateMsg = new MsgObj(msg.getStorageObj());
                  updateMsg.setCopyType(msg.getCopyType());
                  updateMsg.setFileObjs(msg.getFileObjs());
                  updateMsg.setFileObjPath(msg.getFileObjPath());
                  updateMsg.setTaskId(msg.getTaskId());
                
                DriveFileNode node = tree.entries.get(i);
                // File is used only to split the path into parent and name. No local file is read.
                File localFile = new File(node.path);

                // insert folder 
                if (node.isFolder) {
                    String localParent = localFile.getParent();
                    String cloudPath = node.path;
                    String parent = folderIdMap.get(localParent);
                    j body = new j();
                    body.b(localFile.getName());
                    body.a("application/vnd.google-apps.folder");
                    body.a(Arrays.asList(new q().a(parent)));
                    j updatedEntry = service.k().a(body).e();                                         
                    if (updatedEntry == null){
                        DebugLog.logDebug(LOG_STRING, "Error : can't insert Folder");
                        throw new Exception("Error : can't insert Folder");
                    }
                    // Later entries find this folder's new id under its path.
                    folderIdMap.put(cloudPath, updatedEntry.i());
                } else { // insert file                   
                    String parent = folderIdMap.get(localFile.getParent());
                    // A parent path with no recorded id aborts the whole copy. The generic handler
                    // reports it as 999.
                    if (parent == null){
                        DebugLog.logDebug(LOG_STRING, "Error : can't get ParentId");
                        throw new Exception("Error : can't get ParentId");
                    }
                    j body = new j();
                    body.a(Arrays.asList(new q().a(parent)));
                    String target_name = localFile.getName();
                    body.b(target_name);
                    j new_file = service.k().a(node.id, body).e();                        
                    long new_file_size = new_file.h();
                    copiedSize+= new_file_size;
                    updateMsg.setStatus(2);
                    // Progress here is in bytes. After files of 300 and 200 bytes out of 1000, it
                    // reports 500 of 1000.
                    updateMsg.setProgress(copiedSize, tree.totalSize );

                    Message m = Message.obtain(null, 110, updateMsg);
                    m.replyTo = replyTo;

                    DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                    DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + updateMsg.getErrorCode() + " ---------", true);
                    DebugLog.logVerboseIf(LOG_STRING, "---------\tupdate copy progress ---------", true);
                    DebugLog.logVerboseIf(LOG_STRING, "---------\tcopy size: " + updateMsg.getCopySize() + " total size: "+ updateMsg.getTotalSize() + " ---------", true);

                    handler.sendMessage(m);
               }  // end of inserting file
            }    // end of for loop
        }      // end of else
        // err is still 0 only if no file id was missing, so only then is the job marked done.
        if (err == 0) {
          status = 1;
        }
      } catch (com.google.a.a.b.a.a.b.a.e_2 e) {
        err = 2;
      } catch (com.google.a.a.b.b.c_2 e) {
        // A response without details cannot be mapped and reports 999. Otherwise mapErrorCode
        // turns the code and message into the reply's error code.
        com.google.a.a.b.b.a_2 details = e.a();
        if (details != null) {
          int code = details.a();
          String message = details.b();
          DebugLog.logVerbose(LOG_STRING, "GoogleJsonResponseException, errCode: " + code + "; errMsg: " + message);
          err = mapErrorCode(code, message);
        } else {
          err = 999;
        }
      } catch (v e) {
        DebugLog.logVerbose(LOG_STRING, "HttpResponseException, errCode: " + e.b() + "; errMsg: " + e.getMessage());
        err = 999;
      } catch (IOException e) {
        e.printStackTrace();
        // Other I/O failures report 206.
        err = 206;
      } catch (Exception e) {
        e.printStackTrace();
        err = 999;
      }
    } catch (Throwable e) {
      status = -1;
      err = 0;
    }

    // This final reply is sent for every outcome of the try block, after any progress messages.
    msg.setStatus(status);
    msg.setErrorCode(err);

    Message m = Message.obtain(null, 110, msg);
    m.replyTo = replyTo;

    DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + msg.getErrorCode() + " ---------", true);
    DebugLog.logVerboseIf(LOG_STRING, "---------\tcopy finishes ---------", true);

    handler.sendMessage(m);
    ret = (err == 0) ? true : false;

     return ret;
  }
  
  /**
   * Creates one folder named after files[0] inside the current folder. On success the message's
   * files are replaced by the new entry, and the reply uses what 111.
   */
  final Object createFolder(MsgObj msg, Messenger replyTo) {
    Boolean ret = null;
    int err;

    int status = -1;
    FileObj current = msg.getFileObjPath();
    FileObj[] files = msg.getFileObjs();

    if (current == null || files == null || files.length == 0 || files[0] == null) {
      err = 5;
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
      sendError(msg, replyTo, 111, err);

      return null;
    }

    String folder_name = files[0].getFileName();
    String currentId = current.getFileId();
    if (folder_name == null || currentId == null) {
        err = 5;
        DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
        DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
        sendError(msg, replyTo, 111, err);

        return null;
    }

    com.google.a.b.a.a_2 service = createDriveService(msg.getStorageObj().getAuthToken());
    if (service == null) {
        err = 999;
        DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
        DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
        sendError(msg, replyTo, 111, err);

        return null;
    }

    try {
      j body = new j(); 
      body.b(folder_name);
      body.a("application/vnd.google-apps.folder");
      body.a(Arrays.asList(new q().a(currentId)));

      j updatedEntry = service.k().a(body).e();
      boolean isFolder = FileTreeBuilder.isFolder(updatedEntry);
      // A missing size is reported as 0.
      long cloudSize = (updatedEntry.h() == null) ? 0 : updatedEntry.h();
      long quota = 0;      
      com.google.a.a.f.v quotaInfo = updatedEntry.l();

      if (quotaInfo != null) {
        quota = quotaInfo.a();
      } 
      String fileName = updatedEntry.o();
      // Folders get the permission string "DWR", other entries "-WR".
      FileObj newFile = new FileObj(fileName, current.getFullPath(), isFolder, cloudSize, quota, (isFolder ? "DWR" : "-WR"), false);
      String targetId = updatedEntry.i();
      newFile.setFileId(targetId);

      newFile.setHasThumbnail(updatedEntry.n() == null ? false : true);
      msg.setFileObjs(new FileObj[] {newFile});

      err = (updatedEntry != null) ? 0 : 999;
      status = (updatedEntry!= null) ? 1 : -1;

    } catch (com.google.a.a.b.a.a.b.a.e_2 e) {
      // The caught exception itself is returned to the caller instead of a Boolean, and no reply
      // message is sent.
      return e;
    } catch (com.google.a.a.b.b.c_2 e) {
      com.google.a.a.b.b.a_2 details = e.a();
      if (details != null) {
        int code = details.a();
        String message = details.b();
        DebugLog.logVerbose(LOG_STRING, "GoogleJsonResponseException, errCode: " + code + "; errMsg: " + message);
        err = mapErrorCode(code, message);
      } else {
        err = 999;
      }
    } catch (v e) {
      DebugLog.logVerbose(LOG_STRING, "HttpResponseException, errCode: " + e.b() + "; errMsg: " + e.getMessage());
      err = 999;
    } catch (IOException e) {
      e.printStackTrace();
      err = 206;
    } catch (Exception e) {
      DebugLog.logTrace(LOG_STRING, e.toString());
      e.printStackTrace();
      err = 999;
    }

    msg.setStatus(status);
    msg.setErrorCode(err);
    Message m = Message.obtain(null, 111, msg);
    m.replyTo = replyTo;

    DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
    DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + msg.getErrorCode() + " ---------", true);

    handler.sendMessage(m);
    ret = (err == 0) ? true : false;

    return ret;
  }
 
  /**
   * Deletes each file by id and replies with what 112. err starts at 999, so handlers that do not
   * set it report 999.
   */
  final Object deleteFiles(MsgObj msg, Messenger replyTo) {
    boolean ret = true;
    int err = 999;
    int status = -1;
    FileObj[] files = msg.getFileObjs();

    if (files == null || files.length == 0) {
      err = 5;
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
      sendError(msg, replyTo, 112, err);

      return null;
    }

    com.google.a.b.a.a_2 service = createDriveService(msg.getStorageObj().getAuthToken());
    if (service == null) {
      err = 999;
      DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
      DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + err + " ---------", true);
      sendError(msg, replyTo, 112, err);

      return null;
    }

    try {
      for (FileObj file : files) {
        // One null entry or id aborts with code 5 and returns null. Files deleted earlier in the
        // loop stay deleted.
        if (file == null || file.getFileId() == null) {
            DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            DebugLog.logVerboseIf(LOG_STRING, "---------\terrMsg: 5 ---------", true);
            sendError(msg, replyTo, 112, 5);

            return null;
        }
        service.k().b(file.getFileId()).e();
      }

      err = 0;
      status = 1;

    } catch (com.google.a.a.b.a.a.b.a.e_2 e) {
      // The caught exception is returned to the caller without sending the final reply.
      return e;
    } catch (com.google.a.a.b.b.c_2 e) {
      com.google.a.a.b.b.a_2 details = e.a();
      if (details != null) {
        int code = details.a();
        String message = details.b();
        DebugLog.logVerbose(LOG_STRING, "GoogleJsonResponseException, errCode: " + code + "; errMsg: " + message);
        err = mapErrorCode(code, message);
      }
    } catch (v e) {
      DebugLog.logVerbose(LOG_STRING, "HttpResponseException, errCode: " + e.b() + "; errMsg: " + e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      err = 206;
    } catch (Exception e) {
      DebugLog.logTrace(LOG_STRING, e.toString());
      e.printStackTrace();
    }

    msg.setStatus(status);
    msg.setErrorCode(err);

    Message m = Message.obtain(null, 112, msg);
    m.replyTo = replyTo;

    DebugLog.logVerboseIf(LOG_STRING, "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
    DebugLog.logVerboseIf(LOG_STRING, "---------\t" + "errMsg: " + msg.getErrorCode() + " ---------", true);

    handler.sendMessage(m);
    // Returns true only when every deletion succeeded.
    ret = (err != 0) ? false : ret;

    return ret;
  }
  
}
