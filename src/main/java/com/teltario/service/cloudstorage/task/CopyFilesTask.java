/*
 * Copies or moves the items named in a MsgObj into a destination folder on the cloud service, then
 * reports the outcome through MessengerTask messages. runInBackground obtains the API config and
 * picks a copy mode from the target path and the first source path. It then either moves each item
 * with its own request, or copies all plain files with one request. Selected folders are expanded
 * depth-first by paginated listing, their structure is recreated at the destination, and their
 * files are copied in groups per destination folder. These steps share copyFileList, client2,
 * copyMode, resultCode and errorCode, and must run in the order expand, create, copy.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.api2.FileMoveCopyRequest;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.FileInfo;
import app.net.model.FolderCreateResponse;
import app.net.model.FolderListResponse;
import app.net.model.ShareInfo;
import app.request.FolderCreateRequest;
import app.request.FolderListRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CopyFilesTask extends MessengerTask {
  
  private static final boolean debug = HcConstants.enabled;
  private static final String TAG = "CopyFilesUpdateRemote.java";
  /**
   * Work list shared by the folder-copy steps: expandFolderTree fills it, createDestinationFolders
   * reduces it to files only, and copyFilesBatch drains it. The TaskState fields are reused: name
   * holds an item id, path its parent id, mimeType its display name and entryId the destination
   * folder id.
   */
  ArrayList<TaskState> copyFileList = 
      new ArrayList<TaskState>();
  
    public CopyFilesTask(
        CloudClient client,
        MsgObj msgObj,
        Messenger mMessenger,
        HcConnection session) {
        
        super(client, msgObj, mMessenger, session);
    }
    
    @Override
    protected Integer runInBackground(final Object... arg0) {
        if (debug) Log.d(TAG, "run " + TAG);
        try {
            // The returned config supplies the relay host, token and admin id for every request.
            // It is kept in client2, and createFolder may replace it later.
            client2 = getSession().getApiConfig2(true);
            if (client2 == null) {
                // A cancelled task reports 6004 instead of 6005, but the return value is 6005
                // either way.
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(6005);
                }
                return 6005;
            }
            
            FileObj[] filelist = getMsgObj().getFileObjs();
            FileObj targetFolder = getMsgObj().getDstFileObj();
            // With nothing to copy or no destination, the task reports error 5.
            if (filelist == null || targetFolder == null || filelist.length == 0) {
                if (isCancelled()) {
                    sendErrorMessage(6004);
                } else {
                    sendErrorMessage(5);
                }
                return 5;
            }
            
	    if(targetFolder!=null&&filelist.length!=0)
	    {
	      // Only the target and the first source are inspected, by substring of their full paths.
	      // Example: target /FamilyFolder/docs with first source /MySyncFolder/a.txt gives
	      // synctofamily, and two paths under the same root give default.
	      if(targetFolder.getFullPath().contains("FamilyFolder")&&filelist[0].getFullPath().contains("MySyncFolder"))
		copyMode = "synctofamily";
	      else if(targetFolder.getFullPath().contains("MySyncFolder")&&filelist[0].getFullPath().contains("FamilyFolder"))
		copyMode = "familytosync";
	      else
		copyMode = "default";
	    
	      Log.d(TAG, "copyBetweenRootFolder="+copyMode);
	    }
	    
            String des = targetFolder.getFileId();
            
            accountName = getClient().getUserId();
            if (debug) Log.d(TAG, "account name="+accountName+",admin="+client2.teamAdmin);              
              // This check only logs. The admin id still goes into each request, where the body
              // builder compares it with the user id.
              if(accountName.equals(client2.teamAdmin)){
                if (debug) Log.d(TAG, "this is admin account.");}          
            
            if (debug) Log.d(TAG, "target folder: " + des);
            CloudClient mclient = getClient();
            // Copy type "1" is a cut: each item is moved with its own request, folders through the
            // folder endpoint and files through the file endpoint.
            if (getMsgObj().getCopyType().equals("1")) {
                if (debug) Log.d(TAG, "is cut file now.");
                for (int i = 0; i < filelist.length; i++) {
                    String src = filelist[i].getFileName();
                    String filename = filelist[i].getFileId();
                    Boolean isFolder = filelist[i].getIsDirectory();
                    if (debug) Log.d(TAG, "copy file: " + src + " -- " + filename + " -- " + isFolder);
		    try
		    {
		      
		      HttpResponse contentResponse = (HttpResponse) (new FileMoveCopyRequest(mclient, client2.webRelay, client2.token, isFolder, true, accountName, filename, des, client2.teamAdmin, copyMode)).execute();
		      if (contentResponse.getStatusLine().getStatusCode() == 200) {
			      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			      DocumentBuilder db = dbf.newDocumentBuilder();
			      Document doc = db.parse(contentResponse.getEntity().getContent());
			      Element root = doc.getDocumentElement();
			      NodeList list = root.getElementsByTagName("status");
			      // Success needs exactly one <status> element whose text is 0. A single element
			      // with any other value is converted to a task error code. Non-numeric text makes
			      // Integer.valueOf throw, which the catch below turns into 999.
			      if ( list.getLength() == 1 && list.item(0).getTextContent().equals("0"))
			      {
				      // A later failure never resets resultCode, so one successful move leaves it
				      // at 1 while errorCode keeps the most recent failure.
				      resultCode = 1;
				      
			      }
			      //parse error code 	
			      else if(list.getLength() == 1)
			      {
				      errorCode = ErrorCodeConverter.convertErrorCode(Integer.valueOf(list.item(0).getTextContent()));
				      
			      }
			      else
			      {
				      errorCode = 999;
				      
			      }
			  
		      }
		      //wrong HTTP Respone
		      else 
		      {
			      errorCode = 999;
			      
		      }
		    }
		    catch(Exception ex){
			errorCode = 999;
			ex.printStackTrace();
			// Any exception stops the remaining moves.
			break;
		    }		  
                }
                // 4 marks a cut in which no item reported success.
                if (resultCode!=1) resultCode = 4;
            }
            else
            {
                if (debug) Log.d(TAG, "is copy file now.");
		// Plain files are collected into one <fileid> list for a single copy request. Folders are
		// left for the tree expansion below and mark the result as 3.
		String idxml = new String();
                boolean needExpandTree = false;
                
                for (int i = 0; i < filelist.length; i++) {
                    String da = filelist[i].getFileId();                   
                    if(!filelist[i].getIsDirectory())
		      idxml+="<fileid>" + escapeXml(da) + "</fileid>\n";
                    else
                    {
                      needExpandTree = true;
                      resultCode = 3;
                    }
                }
                try
                {	
                  
		  // With isFolder and isMove both false, this posts to the file copy endpoint, using the
		  // id list as the file id. If every source is a folder, the list is empty and the request
		  // is still sent.
		  HttpResponse contentResponse = (HttpResponse) (new FileMoveCopyRequest(mclient, client2.webRelay, client2.token, false, false, accountName, idxml, des, client2.teamAdmin, copyMode)).execute();
                    if (contentResponse.getStatusLine().getStatusCode() == 200) {
			if (debug) Log.d(TAG, "in copy,status = 200.");
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(contentResponse.getEntity().getContent());
                        Element root = doc.getDocumentElement();
                        NodeList list = root.getElementsByTagName("status");
                        if ( list.getLength() == 1 && list.item(0).getTextContent().equals("0"))
                        {
                          // Status 0 still gives 3 when folders remain to be copied, and 1
                          // otherwise.
                          if(needExpandTree){
			    resultCode = 3;
                            if (debug)Log.d(TAG, "WARNING_COPY_FOLDER");
                          }else{                            
                            resultCode = 1;
                            if (debug)Log.d(TAG, "SUCCESS");
                          }
                            
                        }
                        //parse error code 	
                        else if(list.getLength() == 1)
                        {
                                errorCode = ErrorCodeConverter.convertErrorCode(Integer.valueOf(list.item(0).getTextContent()));
                                if (debug) Log.d(TAG, "** "+errorCode);
                        }
                        else
                        {
                                errorCode = 999;
                                if (debug) Log.d(TAG, "GENERAL_ERR "+errorCode);
                        }
                    	
                    }
		    //wrong HTTP Respone
                    else 
                    {
	                errorCode = 999;
				if (debug) Log.d(TAG, "in copy,status !=200.");
	                resultCode = -1;
                    }
                }
                catch(Exception ex){
                	errorCode = 999;
                    ex.printStackTrace();
                }
                
                if(needExpandTree){  
                  
                  // Each selected folder is recorded first, with the destination as its entryId,
                  // so createDestinationFolders recreates it directly under the target.
                  TaskState file = new TaskState(this);	
                  for (int i = 0; i < filelist.length; i++) {
                    
                      if(filelist[i].getIsDirectory()){
                            file.name = filelist[i].getFileId();
                            file.path = filelist[i].getParentId();
                            file.mimeType = filelist[i].getFileName();
                            file.isDirectory = true;
                            file.entryId = des;
                            copyFileList.add(file);
                            // Appends every descendant after the folder itself, with parents
                            // always before their contents.
                            expandFolderTree(filelist[i].getFileId(),
				filelist[i].getFileName(), filelist[i].getIsDirectory(), filelist[i].getParentId());
                            if (debug)Log.d(TAG, "expand all folder:"+copyFileList.size()+",copyFileList[0]="+copyFileList.get(0).mimeType);
                            // Creates the folders, points each child at its new parent and leaves
                            // only files in copyFileList. copyFilesBatch then copies those files
                            // and empties the list, so each pass of this loop starts from an empty
                            // list.
                            createDestinationFolders(copyFileList);
                            copyFilesBatch(copyFileList);

                      }
                    }
                  }                
                
            }
        }
        catch (HcOperationException e) {
            // Connection error 206 is reported as 6005, the same code used when getApiConfig2
            // returns null.
            if (e.getErrorCode() == 206) {
                errorCode = 6005;
            }else{
                errorCode = e.getErrorCode();
            }
            if (debug)Log.d(TAG, "errCode = "+errorCode);
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            errorCode = 999;
            e.printStackTrace();
        }
        if (debug)Log.d(TAG, "errCode="+errorCode+",resultCode="+resultCode);
        // Any non-zero errorCode wins over resultCode, so a partial success followed by a failure
        // is reported as an error. Cancellation overrides both with 6004. The return value is
        // errorCode, which is 0 on success.
        if (errorCode != 0) {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendErrorMessage(errorCode);
            }
        } else {
            if (isCancelled()) {
                sendErrorMessage(6004);
            } else {
                sendCallbackMessage(resultCode);
            }
        }
        
        return errorCode;
    }

    @Override
    int getMessageType() {
        return 110;
    }

    /**
     * Creates folder name under parent id path and returns the new folder's id. It returns -6002
     * when no config is available, the server reports an error or the call throws, and it updates
     * errorCode as a side effect.
     */
    private long createFolder(String path, String name) {
            long id = -6002L;
            try{
                    // Reassigns the shared client2, so later requests, including the batch copies,
                    // use this config.
                    client2 = getSession().getApiConfig2(false);
                    if (client2 == null) {
                            if (isCancelled()) {
                                    sendErrorMessage(6004);
                            } else {
                                    sendErrorMessage(6005);
                            }
                            errorCode = 6005;
                    }
                    else
                    {
                            // All three timestamps are the current time in whole seconds since the
                            // epoch, truncated, so 5,999 ms becomes 5.
                            final long timeMilli = Calendar.getInstance( TimeZone.getTimeZone("GMT") ).getTimeInMillis();
                            final long timeSeconds = timeMilli / 1000;

                            StringBuilder otherModifiers = new StringBuilder();
                            otherModifiers.append( "<creationtime>" ).append( timeSeconds ).append( "</creationtime>" );
                            otherModifiers.append( "<lastaccesstime>" ).append( timeSeconds ).append( "</lastaccesstime>" );
                            otherModifiers.append( "<lastwritetime>" ).append( timeSeconds ).append( "</lastwritetime>" );
                            String otherAttrs = otherModifiers.toString();

                            final FolderCreateRequest foldercreaterequest = new FolderCreateRequest( path, name, otherAttrs );
                            
                            try{
                                    FolderCreateResponse foldercreateresponse = (FolderCreateResponse) foldercreaterequest.execute( client2 );
                                    errorCode = ErrorCodeConverter.convertErrorCode(foldercreateresponse.getStatus());
                                    // The switch only logs. The outcome depends on the converted
                                    // errorCode, and the folder id is read only when that code is
                                    // 0.
                                    switch (foldercreateresponse.getStatus()) {
                                    case 2:
                                            if (debug) Log.d(TAG,"delete file but we get the msg: Authenticatioin Fail");
                                            break;
                                    case 3:
                                            if (debug) Log.d(TAG,"delete file but we get the msg: Payload is not valid");
                                            break;
                                    case 200:
                                            if (debug) Log.d(TAG,"delete file but we get the msg: Access Deny");
                                            break;
                                    case 211:
                                            if (debug) Log.d(TAG,"delete file but we get the msg: Name can not be empty");
                                            break;
                                    case 213:
                                            if (debug) Log.d(TAG,"delete file but we get the msg: Name is too long");
                                            break;
                                    case 214:
                                            if (debug) Log.d(TAG,"delete file but we get the msg: Folder Not Found");
                                            break;
                                    case 218:
                                            if (debug) Log.d(TAG,"delete file but we get the msg: Parent is not existed");
                                            break;
                                    default:
                                    }
                                    if(errorCode==0){
                                            id = foldercreateresponse.getFolderId();
                                    }

                            }
                            catch (ApiException localApiException)
                            {
                                    id = -6002L;
                                    errorCode = 999;
                            }
                    }
            }
            catch (HcOperationException e) {
	            if (e.getErrorCode() == 206) {
	                errorCode = 6005;
	            }else{
	                errorCode = e.getErrorCode();
	            }
	            
	            e.printStackTrace();
            }
            catch (NullPointerException e) {
            errorCode = 999;
            e.printStackTrace();
            }
            return id;
    }
    
  /**
   * Collects every entry of a folder by fetching pages of 200; within each page, folders come
   * before files. On an error it stops, returns what it has gathered so far and leaves errorCode
   * set.
   */
  private List<FsInfo> listFolder(String path) {

        final List<FsInfo> folderList = new LinkedList<FsInfo>();
        boolean finished = false;
        int pagenum = 1;

        do {
            
            if (debug){
                Log.d(TAG, "====================================pagenum="+pagenum+"===============================");
            }
            final FolderListRequest folderlistrequest = new FolderListRequest(path, 1, 0, 200, pagenum);
            folderlistrequest.setSortField(1);
            folderlistrequest.setSortDirection(0);
            try
            {
                FolderListResponse folderlistresponse = (FolderListResponse) folderlistrequest.execute( client2 );
                if(folderlistresponse.getStatus() != 0){
                    errorCode = ErrorCodeConverter.convertErrorCode(folderlistresponse.getStatus());
                    if (debug) Log.d(TAG, "call getFolderList function and the response error code: " + errorCode);
                    // Thrown and caught inside this method only to end the loop.
                    throw new TaskException( this, "error" );
                }
                // The listed folder's parent id and name are also written into the shared client2,
                // overwritten on every page.
                client2.parentFolderId = String.valueOf(folderlistresponse.getParentId());
                client2.parentName = folderlistresponse.getParentName();

                if (debug) Log.d(TAG, "parentFolderId=" + client2.parentFolderId + ",parentName=" + client2.parentName);
                if (debug) Log.d(TAG, "fbRsp.getTotalcount()=" + folderlistresponse.getTotalCount());
                if(folderlistresponse.getTotalCount() > 0) {
                    List<ShareInfo> shareList = folderlistresponse.getFolders();
                    for( ShareInfo eachShareInfo : shareList )
                    {
                        folderList.add( new FsInfo( eachShareInfo ) );
                    }
                    List<FileInfo> fileList = folderlistresponse.getFiles();
                    for( FileInfo eachFileInfo : fileList  )
                    {
                        folderList.add( new FsInfo( eachFileInfo ) );
                    }
                    // Stops once the fetched pages cover the total count. With 450 entries, page 1
                    // covers 200, page 2 covers 400 and page 3 covers 600, so three requests are
                    // made.
                    if(folderlistresponse.getTotalCount() <= pagenum*200) {
                        finished = true;
                        if (debug) Log.d(TAG, "pagenum= " + pagenum + " is the last page.");
                    }
                }else{
                    finished = true;
                }
            }
            catch (ApiException localApiException)
            {
                errorCode = 999;
                finished = true;
                if (debug) Log.d(TAG, "call getFolderList function and the response error code: " + errorCode);
            }
            catch (TaskException te)
            {
                finished = true;
            }
            if(finished) {
                return folderList;
            }else{
                pagenum ++;
            }
        } while( !finished );

        return null;
    }
    
    /**
     * Depth-first walk that appends one TaskState per descendant of folder dirId to copyFileList.
     * Each entry is added before its own subtree, so a folder always comes before its contents.
     * createDestinationFolders relies on that order to assign a folder's destination before
     * creating it. A false isDir adds nothing.
     */
    private void expandFolderTree(String dirId, String dirName, boolean isDir, String dirPath){
	  
	  if (isDir) {
		    TaskState file = new TaskState(this);
		    Log.d(TAG, "now copy folder,id="+file.name+",name="+file.mimeType+",isdir="+file.isDirectory);
		    final List<FsInfo> fileInfoList = new LinkedList<FsInfo>();
		    fileInfoList.addAll(listFolder(dirId));

		    for (int i = 0; i < fileInfoList.size(); i++) {
			file.name = fileInfoList.get(i).name;
			file.path = dirId;
			file.mimeType = fileInfoList.get(i).path;
			// FsInfo status 1 marks a folder, and only files carry a size.
			file.isDirectory =  (fileInfoList.get(i).status == 1);
			if(!file.isDirectory)
			    file.size = fileInfoList.get(i).size;
			copyFileList.add(file);
			
			if (file.isDirectory) { 
			    expandFolderTree(file.name, 
				file.mimeType, file.isDirectory, file.path);
			}
			Log.d(TAG, "id=" + file.name + ",name=" + 
				    file.mimeType+",isdir="+file.isDirectory);
			// A fresh object for each child keeps the entries already added from being
			// overwritten.
			file = new TaskState(this);
		    }
	  }
    }

    /**
     * Walks the list in order, creates each folder under its entryId, then sets the entryId of its
     * direct children to the new folder id. Example: folder A with entryId D contains file f1 and
     * folder B, and B contains file f2. Creating A returns 77, so f1 and B get 77. Creating B
     * returns 78, so f2 gets 78, and the list ends as f1 to 77 and f2 to 78.
     */
    private void createDestinationFolders(ArrayList<TaskState> filelist) {
       
          ArrayList<TaskState> newfilelist= new ArrayList<TaskState>();
	  int fileSize = filelist.size();
	  Log.d(TAG, "in beforeSuperCopy,size=" + fileSize);
	  
	  for (int i = 0; i < fileSize; i++) {
	    Log.d(TAG, "in beforeSuperCopy,filelist["+i+"]=" + 
		filelist.get(i).mimeType + ",desid="+filelist.get(i).entryId);
	    if (filelist.get(i).isDirectory) {
              
	      // A folder with no destination is skipped, and its children get no new entryId here.
	      if(filelist.get(i).entryId.equals("")){
		continue;
	      }
	      
	      long resId = createFolder(filelist.get(i).entryId, 
			filelist.get(i).mimeType);
              
	      // One failed creation abandons the whole tree: the work list is emptied, so
	      // copyFilesBatch copies nothing.
	      if(resId==-6002L){
		Log.d(TAG, "beforeSuperCopy,create file faild.");		
		copyFileList.clear();
		return;
	      }
		    for (int j = 0; j < fileSize; j++) {
			    
			    // Children are the entries whose path is the same String object as this folder's
			    // name, which holds its id.
			    if(filelist.get(j).path == filelist.get(i).name){
				    Log.d(TAG, "has child["+j+"]="+filelist.get(j).mimeType+",will copy to "+resId);
				    filelist.get(j).entryId = String.valueOf(resId);
			    }
		    }
		}
	}
	  
	  // Only files remain after this step, because their folders now exist at the destination.
	  for (int i = 0; i < fileSize; i++) {
	    if (!copyFileList.get(i).isDirectory) {
	      newfilelist.add(copyFileList.get(i));
		}
	}
	  
	  copyFileList.clear();
	  copyFileList.addAll(newfilelist);
    }
    /**
     * Copies files in groups that share a destination. Each pass takes the first entry's entryId,
     * sends one copy request for every entry with that entryId, drops that group and repeats until
     * the list is empty. Example: f1 to 77, f2 to 78 and f3 to 77 give one request for f1 and f3
     * into 77, then one for f2 into 78. The list passed in ends empty.
     */
    private void copyFilesBatch(ArrayList<TaskState> filelist) {
	  ArrayList<TaskState> newfilelist= new ArrayList<TaskState>();
	  String idxml = new String();
	  // An empty list, including one cleared after a failed folder creation, sets resultCode to 1;
	  // an errorCode already set still takes precedence at the end.
	  if (filelist.isEmpty()) {
	      resultCode = 1;
	      return;
	  }
	  
	  do{
	      if (debug)Log.d(TAG, "in startSuperCopy do while,size="+filelist.size());
	      newfilelist.clear();
	      
	      for (int i = 0; i < filelist.size(); i++) {
		  if(filelist.get(0).entryId.equals(filelist.get(i).entryId)){
		    idxml+="<fileid>" + escapeXml(filelist.get(i).name) + "</fileid>\n";
		  }
	      }
	      Log.d(TAG, "in startSuperCopy do while,idxml="+idxml);
	      // do Copys
	      try{
		      HttpResponse contentResponse = (HttpResponse) (new FileMoveCopyRequest(getClient(), client2.webRelay, client2.token, false, false, accountName, idxml, filelist.get(0).entryId, client2.teamAdmin, copyMode)).execute();
		      if (contentResponse.getStatusLine().getStatusCode() == 200) {
		      	if (debug) Log.d(TAG, "in copy,status = 200.");
			      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			      DocumentBuilder db = dbf.newDocumentBuilder();
			      Document doc = db.parse(contentResponse.getEntity().getContent());
			      Element root = doc.getDocumentElement();
			      NodeList list = root.getElementsByTagName("status");
			      // Uses the same status rules as the single copy. resultCode and errorCode carry
			      // over between passes, so a failed group leaves errorCode set even if a later
			      // group succeeds.
			      if ( list.getLength() == 1 && list.item(0).getTextContent().equals("0"))
			      {
			              resultCode = 1;
				      if (debug)Log.d(TAG, "SUCCESS");
			      }
			      //parse error code 	
			      else if(list.getLength() == 1)
			      {
				Log.d(TAG, "orginal error code:"+list.item(0).getTextContent());
				      errorCode = ErrorCodeConverter.convertErrorCode(Integer.valueOf(list.item(0).getTextContent()));
				      if (debug) Log.d(TAG, "** "+errorCode);
			      }
			      else
			      {
				      errorCode = 999;
				      if (debug) Log.d(TAG, "GENERAL_ERR "+errorCode);
			      }
			  
		      }
		      //wrong HTTP Respone
		      else 
		      {
			if (debug) Log.d(TAG, "in copy,status !=200.");
			      errorCode = 999;
			      resultCode = -1;
		      }
	      }
	      catch(Exception ex){
		      errorCode = 999;
		      ex.printStackTrace();
	      }
	       
	      for (int i = 0; i < filelist.size(); i++) {
		  if(!filelist.get(0).entryId.equals(filelist.get(i).entryId)){
		    newfilelist.add(filelist.get(i));
		  }
		  
	      }
	      if(idxml.isEmpty()&&(idxml=="")){
		      resultCode = 1;
	      }
	      filelist.clear();
	      filelist.addAll(newfilelist);
	      Log.d(TAG, "finish a turn,filelist size="+filelist.size());
	      
	      // Reset so the next group's request holds only its own ids.
	      idxml = new String();
	  }while(filelist.size()!=0);
    }

    /**
     * HTML-encodes the value for use as XML text, and null is returned as null.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground(params);
    }

    /**
     * Chosen once in runInBackground and reused for every move and copy request, including the
     * batch copies.
     */
    String copyMode = null;
    String accountName;
    ApiConfig client2;
    /**
     * Starts at -1 and is set to 1, 3 or 4 by the copy paths. It is sent to the callback only when
     * errorCode is still 0.
     */
    short resultCode = -1;
    /**
     * 0 means no error, and any other value is sent as an error at the end of runInBackground.
     */
    int errorCode = 0;
}
