/*
 * Copies or moves the files and folders named in the task's message object into a target folder on
 * the remote storage service, then reports one result or error code through the base task's
 * messaging. Argument "1" sends one update request per selected item. Any other value sends all
 * plain files in one request and then rebuilds each selected folder remotely: superExpandFolder
 * walks its tree into copyFilesList through expandfolder, beforeSuperCopy creates the folders with
 * createFolder and redirects their children, and startSuperCopy sends the files in one request per
 * destination folder. The fields apiCfg, errCode, resultCode and copyFilesList are shared by all
 * these steps, and a non-zero errCode at the end is reported instead of resultCode.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsUpdateRemote;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs as a background task; all the work happens in doInBackground, whose return value is the
 * final errCode.
 */
public class CopyFilesUpdateRemote extends UserConnectionTask {
    private static final boolean DBG = HcConstants.DBG;
    /**
     * Fetched at the start of doInBackground and replaced inside createFolder, so later requests
     * use whichever config was fetched last; expandfolder also writes parent folder details into
     * it.
     */
    ApiConfig apiCfg;
    String accountName;
    /**
     * Value sent on success. It starts at -1 and is set to 1, 3 or 4 by the paths below, but it is
     * only reported when errCode is still 0 at the end.
     */
    short resultCode = -1;
    /**
     * 0 means no failure has been recorded. Every method here can write it, and a later step can
     * overwrite an earlier value.
     */
    int errCode = 0;
    /**
     * Set once in doInBackground to "synctofamily", "familytosync" or "default", then passed
     * unchanged to every update request, including the batches in startSuperCopy.
     */
    String copyBetweenRootFolder = null;
    /**
     * Flattened tree of the folder currently being copied. superExpandFolder fills it,
     * beforeSuperCopy reduces it to files, and startSuperCopy empties it, so it is empty again
     * before the next selected folder.
     */
    ArrayList<CopyFiles> copyFilesList = new ArrayList<CopyFiles>();

    public CopyFilesUpdateRemote(UserContext usercontext, MsgObj msgobj,
            Messenger replyto, HcConnection hcConn) {
        super(usercontext, msgobj, replyto, hcConn);
    }

    @Override
    int getResponseType() {
        return 110;
    }

    @Override
    protected Integer doInBackground(Object... objects) {
        if (DBG)
            Log.d("CopyFilesUpdateRemote.java", "run CopyFilesUpdateRemote.java");
        try {
            // Without a config no request can be built, so the task ends here with 6005. The
            // message sent is 6004 instead when the task has been cancelled.
            apiCfg = getHcConnection().getApiConfig(true);
            if (apiCfg == null) {
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(6005);
                }
                return 6005;
            }

            MsgObj.FileObj[] copyFileObj = getMsgObj().getFileObjFiles();
            MsgObj.FileObj targetFolderObj = getMsgObj().getFileObjPath();

            // A null target, a null source array or an empty source array ends the task with 5
            // before any request is made. The cancelled case again sends 6004.
            if (copyFileObj == null || targetFolderObj == null || copyFileObj.length == 0) {
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(5);
                }
                return 5;
            }

            // Tells the server whether the copy crosses between the sync and family root folders
            if (targetFolderObj != null && copyFileObj.length != 0) {
                // Only the first source's path is checked. For example, target "/FamilyFolder/x"
                // with first source "/MySyncFolder/a" gives "synctofamily"; any other mix of paths
                // gives "default".
                if (targetFolderObj.getFullPath().contains("FamilyFolder")
                        && copyFileObj[0].getFullPath().contains("MySyncFolder"))
                    copyBetweenRootFolder = "synctofamily";
                else if (targetFolderObj.getFullPath().contains("MySyncFolder")
                        && copyFileObj[0].getFullPath().contains("FamilyFolder"))
                    copyBetweenRootFolder = "familytosync";
                else
                    copyBetweenRootFolder = "default";
                
                Log.d("CopyFilesUpdateRemote.java", "copyBetweenRootFolder=" + copyBetweenRootFolder);
            }

            String targetFolderId = targetFolderObj.getFileId();

            accountName = getUserContext().getUserId();

            if (DBG) {
                Log.d("CopyFilesUpdateRemote.java", "account name=" + accountName
                        + ",admin=" + apiCfg.teamAdmin);
            }

            if (accountName.equals(apiCfg.teamAdmin)) {
                if (DBG) {
                    Log.d("CopyFilesUpdateRemote.java", "this is admin account.");
                }
            }
            if (DBG) {
                Log.d("CopyFilesUpdateRemote.java", "target folder: " + targetFolderId);
            }

            // Argument "1" selects the per-item path, logged as a cut. Any other value, including
            // null-free strings other than "1", takes the batched copy path below.
            if (getMsgObj().getArgument().equals("1")) {
                if (DBG) {
                    Log.d("CopyFilesUpdateRemote.java", "is cut file now.");
                }
                for (int i = 0; i < copyFileObj.length; i++) {
                    String copyFileName = copyFileObj[i].getFileName();
                    String copyFileId = copyFileObj[i].getFileId();
                    Boolean isDirectory = copyFileObj[i].getIsDirectory();

                    if (DBG) {
                        Log.d("CopyFilesUpdateRemote.java", "copy file: " + copyFileName + " -- "
                                + copyFileId + " -- " + isDirectory);
                    }
                    try {
                        // Each selected item gets its own request carrying its own directory flag,
                        // unlike the copy path, which batches file ids and always passes false.
                        getAwsUpdateRemote execCall = new getAwsUpdateRemote(getUserContext(),
                                apiCfg.infoRelay, apiCfg.token, isDirectory, true, accountName,
                                copyFileId, targetFolderId, apiCfg.teamAdmin, copyBetweenRootFolder);

                        // The server replies with an XML body. Exactly one status element with
                        // text "0" counts as success; any other status is passed through
                        // HcAwsErrorCoverter, and a missing, repeated or non-200 reply becomes
                        // 999.
                        HttpResponse response = execCall.execute();
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                                    .newDocumentBuilder();
                            Document doc = mDocBuilder.parse(response.getEntity().getContent());
                            Element root = doc.getDocumentElement();
                            NodeList statuses = root.getElementsByTagName("status");
                            if (statuses.getLength() == 1) {
                                String status = statuses.item(0).getTextContent();
                                if (status.equals("0")) {
                                    // Once set to 1, resultCode is never reset inside this loop,
                                    // so one successful item is enough for it to stay 1 even if
                                    // other items fail.
                                    resultCode = 1;
                                } else {
                                    // errCode is not cleared after later successes, so a failure
                                    // on any item, for example the second of three, still makes
                                    // the task report an error.
                                    errCode = HcAwsErrorCoverter.converter(Integer.valueOf(status));
                                }
                            } else {
                                errCode = 999;
                            }
                        } else {
                            errCode = 999;
                        }
                    } catch (Exception e) {
                        errCode = 999;
                        e.printStackTrace();
                        // An exception stops the loop, so items after the failing one are never
                        // sent.
                        break;
                    }
                }
                // If no item succeeded, resultCode becomes 4. It only reaches the caller when
                // errCode is still 0, which happens when no item reported an error either.
                if (resultCode != 1) {
                    resultCode = 4;
                }
            } else {
                if (DBG) {
                    Log.d("CopyFilesUpdateRemote.java", "is copy file now.");
                }
                boolean hasfolder = false;
                // Holds one fileid element per plain file, all sent together to the target folder.
                // If every selected item is a folder, the request is still sent, with an empty
                // list.
                String idxml = new String();
                for (int i = 0; i < copyFileObj.length; i++) {
                    String copyFileId = copyFileObj[i].getFileId();
                    if (copyFileObj[i].getIsDirectory() == false) {
                        idxml += "<fileid>" + copyFileId + "</fileid>\n";
                    } else {
                        hasfolder = true;
                        // 3 records that folders were selected. startSuperCopy may later overwrite
                        // it with 1 or -1 once the folder contents have been copied.
                        resultCode = 3;
                    }
                }

                try {
                    boolean folderflag = false;

                    // Both boolean flags are false because this request carries only plain files;
                    // folders are rebuilt one by one further down.
                    getAwsUpdateRemote execCall = new getAwsUpdateRemote(getUserContext(),
                            apiCfg.infoRelay, apiCfg.token, folderflag, folderflag, accountName,
                            idxml, targetFolderId, apiCfg.teamAdmin, copyBetweenRootFolder);

                    HttpResponse response = execCall.execute();
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        if (DBG) {
                            Log.d("CopyFilesUpdateRemote.java", "in copy,status = 200.");
                        }
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder mDocBuilder = dbf.newDocumentBuilder();
                        Document doc = mDocBuilder.parse(response.getEntity().getContent());
                        Element root = doc.getDocumentElement();
                        NodeList statuses = root.getElementsByTagName("status");
                        if (statuses.getLength() == 1) {
                            String status = statuses.item(0).getTextContent();
                            if (status.equals("0")) {
                                // A successful batch keeps 3 when folders are pending, so the
                                // folder step that follows decides the final success value.
                                if (hasfolder == true) {
                                    resultCode = 3;
                                    if (DBG) {
                                        Log.d("CopyFilesUpdateRemote.java",
                                                "WARNING_COPY_FOLDER");
                                    }
                                } else {
                                    resultCode = 1;
                                    if (DBG) {
                                        Log.d("CopyFilesUpdateRemote.java", "SUCCESS");
                                    }
                                }
                            } else {
                                errCode = HcAwsErrorCoverter.converter(Integer.valueOf(status));
                                if (DBG) {
                                    Log.d("CopyFilesUpdateRemote.java", "** " + errCode);
                                }
                            }
                        } else {
                            errCode = 999;
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java", "GENERAL_ERR " + errCode);
                            }
                        }
                    } else {
                        if (DBG) {
                            Log.d("CopyFilesUpdateRemote.java", "in copy,status !=200.");
                        }
                        errCode = 999;
                        // A non-200 reply sets both codes, though the error code takes precedence
                        // when the result is reported.
                        resultCode = -1;
                    }

                } catch (Exception e) {
                    errCode = 999;
                    e.printStackTrace();
                }

                // Runs even if the file batch above failed, so folders are still attempted after a
                // file error.
                if (hasfolder)
                {
                    // Entry for the selected folder itself. Its desid is the real target id, which
                    // makes it the first entry beforeSuperCopy creates remotely; all entries below
                    // it start with an empty desid.
                    CopyFiles tmpCopyFiles = new CopyFiles();
                    for (int i = 0; i < copyFileObj.length; i++) {
                        if (copyFileObj[i].getIsDirectory() == true) {
                            tmpCopyFiles.id = copyFileObj[i].getFileId();
                            tmpCopyFiles.parentid = copyFileObj[i].getParentId();
                            tmpCopyFiles.name = copyFileObj[i].getFileName();
                            tmpCopyFiles.isdir = copyFileObj[i].getIsDirectory();
                            tmpCopyFiles.desid = targetFolderId;
                            copyFilesList.add(tmpCopyFiles);
                            // Appends the folder's contents depth-first, so each subfolder's entry
                            // comes before the entries of its own children. beforeSuperCopy relies
                            // on this order.
                            superExpandFolder(copyFileObj[i].getFileId(),
                                    copyFileObj[i].getFileName(), copyFileObj[i].getIsDirectory(),
                                    copyFileObj[i].getParentId());

                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java", "expand all folder:"
                                        + copyFilesList.size() + ",copyFileList[0]="
                                        + copyFilesList.get(0).name);
                            }
                            // Folders must exist and children must have destination ids before any
                            // file is copied, so these two calls always run in this order.
                            beforeSuperCopy(copyFilesList);
                            startSuperCopy(copyFilesList);
                        }
                    }
                }
            }

        }

        catch (HcOperationException e) {
            // Operation error 206 is reported as 6005, the same code used when no config could be
            // obtained; other operation error codes are reported as they are.
            if (e.getErrCode() == 206) {
                errCode = 6005;
            } else {
                errCode = e.getErrCode();
            }
            if (DBG) {
                Log.d("CopyFilesUpdateRemote.java", "errCode = " + errCode);
            }
            e.printStackTrace();
        } catch (NullPointerException e) {
            errCode = 999;
            e.printStackTrace();
        }
        if (DBG) {
            Log.d("CopyFilesUpdateRemote.java", "errCode=" + errCode +",resultCode="+resultCode);
        }
        // Cancellation overrides both outcomes and always sends 6004. Otherwise a non-zero errCode
        // is sent as an error, and only a zero errCode lets resultCode through as a callback.
        if (errCode != 0) {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendErrorMessage(errCode);
            }
        } else {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendCallbackMessage(resultCode);
            }
        }
        // The return value is 0 only when no error was recorded, even though the message sent may
        // have been 6004 for a cancelled task.
        return errCode;
    }
    
    /**
     * Recursive walk of one remote folder. Each child found by expandfolder is added to
     * copyFilesList with the walked folder's id as its parentid and an empty desid; a child folder
     * is then walked before the next sibling is read.
     */
    private void superExpandFolder(String sourceid, String name, boolean isdir,
            String parentid) {
        if (isdir) {
            CopyFiles tmpCopyFiles = new CopyFiles();

            Log.d("CopyFilesUpdateRemote.java",
                    "now copy folder,id=" + tmpCopyFiles.id
                    + ",name=" + tmpCopyFiles.name
                    + ",isdir=" + tmpCopyFiles.isdir);
            List<FsInfo> fileList = new LinkedList<FsInfo>();
            // expandfolder returns everything it read before a failure, so a browse error leaves
            // only part of this folder's tree in the list and records the failure in errCode.
            fileList = expandfolder(sourceid);
            for (int k = 0; k < fileList.size(); k++) {
                tmpCopyFiles.id = fileList.get(k).entryId;
                tmpCopyFiles.parentid = sourceid;
                tmpCopyFiles.name = fileList.get(k).display;
                // Entry type 1 marks a folder. Only files carry a size, so folders keep the
                // default 0.
                tmpCopyFiles.isdir = (fileList.get(k).entryType == 1)
                        ? true
                        : false;
                if (tmpCopyFiles.isdir == false)
                    tmpCopyFiles.filesize = fileList.get(k).size;
                copyFilesList.add(tmpCopyFiles);

                if (tmpCopyFiles.isdir) {
                    superExpandFolder(tmpCopyFiles.id,
                            tmpCopyFiles.name, true, tmpCopyFiles.parentid);
                }
                Log.d("CopyFilesUpdateRemote.java",
                        "id=" + tmpCopyFiles.id
                                + ",name=" + tmpCopyFiles.name
                                + ",isdir=" + tmpCopyFiles.isdir);
                // A new entry object is needed for each child, because the one just added stays in
                // copyFilesList.
                tmpCopyFiles = new CopyFiles();
            }
        }
    }

    // Creates each folder at its destination, points its children there, then keeps only files
    private void beforeSuperCopy(ArrayList<CopyFiles> filelist) {
        // Collects the file entries that survive, once every folder has been created.
        ArrayList<CopyFiles> tmpList = new ArrayList<CopyFiles>();
        // The size is taken once; entries are only changed in place during the loop, never added
        // or removed, except on the early return.
        int size = filelist.size();
        
        Log.d("CopyFilesUpdateRemote.java", "in beforeSuperCopy,size=" + size);
        for (int i = 0; i < size; i++) {
            Log.d("CopyFilesUpdateRemote.java","in beforeSuperCopy,filelist[" + i + "]=" + filelist.get(i).name + ",desid=" + filelist.get(i).desid);
            // Only folders whose destination is known are created. The selected folder starts with
            // the target id, and every subfolder gets its parent's new id from the inner loop
            // before the outer loop reaches it, thanks to the depth-first order.
            if (filelist.get(i).isdir
                    && !filelist.get(i).desid.equals("")) {
                // Example: folder A (id 10) selected for target 5 gives [A, file B in 10, folder C
                // (id 12) in 10, file D in 12]. Creating A under 5 returns 50, so B and C get
                // desid 50; creating C under 50 returns 60, so D gets 60. The list left behind is
                // [B to 50, D to 60].
                long targetid = createFolder(filelist.get(i).desid, filelist.get(i).name);
                // -6002 is the value createFolder returns when it produced no id. The whole tree
                // is abandoned by emptying the list, and startSuperCopy then treats the empty list
                // as done.
                if (targetid == -6002L) {
                    Log.d("CopyFilesUpdateRemote.java", "beforeSuperCopy,create file faild.");
                    copyFilesList.clear();
                    return;
                }
                for (int k = 0; k < size; k++) {
                    // Every entry whose parentid is this folder's source id is redirected to the
                    // newly created remote folder.
                    if (filelist.get(k).parentid == filelist.get(i).id) {
                        Log.d("CopyFilesUpdateRemote.java","has child[" + k + "]=" + filelist.get(k).name + ",will copy to " + targetid);
                        filelist.get(k).desid = String.valueOf(targetid);
                    }
                }
            }
        }
        for (int k = 0; k < size; k++) {
            // Only files remain for startSuperCopy, each with the new id of its destination folder
            // as desid.
            if (copyFilesList.get(k).isdir != true) {
                tmpList.add(copyFilesList.get(k));
            }
        }
        copyFilesList.clear();
        copyFilesList.addAll(tmpList);
    }

    // Copies the files in batches, one request per destination folder
    private void startSuperCopy(ArrayList<CopyFiles> filelist) {
        ArrayList<CopyFiles> tmpfilelist = new ArrayList<CopyFiles>();
        // An empty list, including one cleared after a failed folder creation, counts as success
        // and sends no request.
        if (filelist.isEmpty()) {
            resultCode = 1;
            return;
        }
        String idxml = new String();
        
        do {
            if (DBG) {
                Log.d("CopyFilesUpdateRemote.java", "in startSuperCopy do while,size="
                        + filelist.size());
            }
            tmpfilelist.clear();
            for (int k = 0; k < filelist.size(); k++) {
                // Each round gathers every entry sharing the first entry's desid. Example: [B to
                // 50, D to 60, E to 50] sends B and E to 50 in the first round and D to 60 in the
                // second.
                if (filelist.get(0).desid.equals(filelist.get(k).desid)) {
                    idxml += "<fileid>" + filelist.get(k).id
                            + "</fileid>\n";
                }
            }
            Log.d("CopyFilesUpdateRemote.java", "in startSuperCopy do while,idxml="
                    + idxml);

            try {
                boolean folderflag = false;
                // Same batched request as the top-level copy, sent to the first entry's
                // destination folder instead of the original target.
                getAwsUpdateRemote execCall = new getAwsUpdateRemote(getUserContext(),
                        apiCfg.infoRelay, apiCfg.token, folderflag,
                        folderflag, accountName, idxml, filelist.get(0).desid,
                        apiCfg.teamAdmin, copyBetweenRootFolder);

                HttpResponse response = execCall.execute();
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    if (DBG) {
                        Log.d("CopyFilesUpdateRemote.java", "in copy,status = 200.");
                    }
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder mDocBuilder = dbf.newDocumentBuilder();
                    Document doc = mDocBuilder.parse(response.getEntity().getContent());
                    Element root = doc.getDocumentElement();
                    NodeList statuses = root.getElementsByTagName("status");
                    if (statuses.getLength() == 1) {
                        String status = statuses.item(0).getTextContent();
                        if (status.equals("0")) {
                            // A success here can replace the 3 set in doInBackground. It does not
                            // clear an errCode left by an earlier batch, so one failed batch still
                            // makes the task report an error.
                            resultCode = 1;
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java", "SUCCESS");
                            }
                        } else {
                            Log.d("CopyFilesUpdateRemote.java", "orginal error code:" +
                                    statuses.item(0).getTextContent());
                            errCode = HcAwsErrorCoverter.converter(Integer
                                    .valueOf(statuses.item(0).getTextContent()));
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java", "** " + errCode);
                            }
                        }
                    } else {
                        errCode = 999;
                        if (DBG) {
                            Log.d("CopyFilesUpdateRemote.java", "GENERAL_ERR " + errCode);
                        }
                    }
                } else {
                    if (DBG) {
                        Log.d("CopyFilesUpdateRemote.java", "in copy,status !=200.");
                    }
                    errCode = 999;
                    resultCode = -1;
                }

            } catch (Exception e) {
                errCode = 999;
                e.printStackTrace();
            }

            // Entries with a different desid are kept for the next round, so each round removes
            // exactly one destination group and the loop ends once every group has been sent.
            for (int i = 0; i < filelist.size(); i++) {
                if (!filelist.get(0).desid.equals(filelist.get(i).desid)) {
                    tmpfilelist.add(filelist.get(i));
                }
            }

            if (idxml.isEmpty() && idxml == "") {
                resultCode = 1;
            }

            // filelist is the same object as copyFilesList when called from doInBackground, so the
            // shared list ends empty after the last round.
            filelist.clear();
            filelist.addAll(tmpfilelist);
            Log.d("CopyFilesUpdateRemote.java", "finish a turn,filelist size="
                    + filelist.size());
            // Reset so the next round sends only its own group's ids.
            idxml = new String();
        } while (filelist.size() != 0);
    }
    
    /**
     * One node of an expanded folder tree. desid stays empty until the destination folder is
     * known, and beforeSuperCopy creates a folder only when its desid is non-empty.
     */
    private class CopyFiles {
        String id = "";
        String parentid = "";
        String desid = "";
        String name = "";
        boolean isdir = false;
        long filesize = 0;
    }

    /**
     * Creates one remote folder named name inside folder targetid and returns the new folder's id.
     * It returns -6002 when no config is available, when the request fails or throws, or when the
     * converted status is not 0. It also overwrites the shared errCode from every response.
     */
    private long createFolder(String targetid, String name) {
        long folderId = -6002L;
        try {
            // Replaces the shared apiCfg, so every request made after this call, including
            // expandfolder and the copy batches, uses this config.
            apiCfg = getHcConnection().getApiConfig(false);
            // Here the error message is sent immediately and the task keeps running.
            // beforeSuperCopy then sees -6002 and abandons the tree, and the final report may send
            // the error a second time.
            if (apiCfg == null) {
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(6005);
                }
                errCode = 6005;
            } else {
                // Creation, access and write times are all set to the current time in whole
                // seconds since the epoch, taken in GMT.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long now = cal.getTimeInMillis() / 1000;

                StringBuilder sb = new StringBuilder();
                sb.append("<creationtime>").append(now).append("</creationtime>");
                sb.append("<lastaccesstime>").append(now).append("</lastaccesstime>");
                sb.append("<lastwritetime>").append(now).append("</lastwritetime>");
                final String attribute = sb.toString();

                final FolderCreateHelper helper = new FolderCreateHelper(targetid,
                        name, attribute, "1");

                FolderCreateResponse response = null;
                try {
                    response = (FolderCreateResponse) helper.process(apiCfg);

                    // Every response overwrites errCode, including any value set earlier in the
                    // task; the switch below only logs selected raw statuses.
                    errCode = HcAwsErrorCoverter.converter(response.getStatus());

                    switch (response.getStatus()) {
                        case 3:
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java",
                                        "delete file but we get the msg: Payload is not valid");
                            }
                            break;
                        case 200:
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java",
                                        "delete file but we get the msg: Access Deny");
                            }
                            break;
                        case 211:
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java",
                                        "delete file but we get the msg: Name can not be empty");
                            }
                            break;
                        case 213:
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java",
                                        "delete file but we get the msg: Name is too long");
                            }
                            break;
                        case 214:
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java",
                                        "delete file but we get the msg: Folder Not Found");
                            }
                            break;
                        case 218:
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java",
                                        "delete file but we get the msg: Parent is not existed");
                            }
                            break;
                        case 2:
                            if (DBG) {
                                Log.d("CopyFilesUpdateRemote.java",
                                        "delete file but we get the msg: Authenticatioin Fail");
                            }
                            break;
                        default:
                            break;
                    }
                    // The id is taken only when the converted status is 0; any other value leaves
                    // the -6002 default in place.
                    if (errCode == 0) { // means success
                        folderId = response.getId();
                    }
                } catch (APIException e) {
                    errCode = 999;
                }
            }
        } catch (HcOperationException e) {
            if (e.getErrCode() == 206) {
                errCode = 6005;
            } else {
                errCode = e.getErrCode();
            }
            e.printStackTrace();
        } catch (NullPointerException e) {
            errCode = 999;
            e.printStackTrace();
        }
        return folderId;
    }

    /**
     * Lists the direct children of one remote folder, reading 200 entries per page, and returns
     * folders before files within each page. A browse error stops paging and returns whatever was
     * collected so far, with errCode set.
     */
    private List<FsInfo> expandfolder(String folderid) {
        int PAGE_SIZE = 200;
        int pagenum = 1;
        List<FsInfo> tmpList = new LinkedList<FsInfo>();
        boolean isendpage = false;
        do {
            if (DBG) {
                Log.d("CopyFilesUpdateRemote.java",
                        "====================================pagenum=" + pagenum + "===============================");
            }
            // The new list starts as a copy of the entries already collected, so earlier pages are
            // kept.
            tmpList = new LinkedList<FsInfo>(tmpList);
            // Page numbers start at 1 and rise by one each round; the sort settings are the same
            // on every page.
            BrowseFolderHelper fbHelp = new BrowseFolderHelper(
                    folderid, 1, 0, PAGE_SIZE,
                    pagenum);
            fbHelp.setSort(1);
            fbHelp.setSortByDesc(0);

            try {
                BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp
                        .process(apiCfg);

                if (fbRsp.getStatus() != 0) {
                    errCode = HcAwsErrorCoverter.converter(fbRsp.getStatus());
                    if (DBG) {
                        Log.d("CopyFilesUpdateRemote.java",
                                "call getFolderList function and the response error code: " + errCode);
                    }
                    // Used only to leave the page loop; the handler below ends paging with the
                    // error code already recorded.
                    throw new ArgumentErrorException("error");
                }
                // Side effect on the shared config: the parent id and raw name of the last page
                // read are stored in it.
                apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
                apiCfg.parentName = fbRsp.getRawfoldername();
                
                if (DBG) {
                    Log.d("CopyFilesUpdateRemote.java", "parentFolderId=" + apiCfg.parentFolderId + ",parentName=" + apiCfg.parentName);
                }

                if (DBG) {
                    Log.d("CopyFilesUpdateRemote.java", "fbRsp.getTotalcount()=" + fbRsp.getTotalcount());
                }
                if (fbRsp.getTotalcount() > 0) {
                    for (final Iterator<B_FolderInfo> foIter = fbRsp
                            .getFolderList().iterator(); foIter.hasNext();) {
                        final B_FolderInfo fo = foIter.next();
                        tmpList.add(new FsInfo(fo));
                    }

                    for (final Iterator<B_FileInfo> fiIter = fbRsp
                            .getFileList().iterator(); fiIter.hasNext();) {
                        final B_FileInfo fi = fiIter.next();
                        tmpList.add(new FsInfo(fi));
                    }
                    
                    // Paging stops once the pages read cover the total. For a total of 450, page 1
                    // covers 200 and page 2 covers 400, so both continue, and page 3 covers 600
                    // and stops.
                    if (fbRsp.getTotalcount() <= pagenum * PAGE_SIZE) {
                        if (DBG) {
                            Log.d("CopyFilesUpdateRemote.java", "pagenum= " + pagenum + " is the last page.");
                        }
                        isendpage = true;
                    }
                } else {
                    // A folder reporting zero entries ends paging at once and yields an empty
                    // list.
                    isendpage = true;
                }
            } catch (APIException e) {
                errCode = 999;
                isendpage = true;
                if (DBG) {
                    Log.d("CopyFilesUpdateRemote.java",
                            "call getFolderList function and the response error code: " + errCode);
                }
            } catch (ArgumentErrorException e) {
                isendpage = true;
            }
            if (isendpage) {
                return tmpList;
            }
            pagenum = pagenum + 1;
        } while (isendpage != true);
        return tmpList;
    }   
    
    /**
     * Checked exception thrown and caught only inside expandfolder to stop paging after a non-zero
     * browse status.
     */
    private class ArgumentErrorException extends Exception {
        private static final long serialVersionUID = 60021215L;

        public ArgumentErrorException(String message) {
            super(message);
        }
    }
}
