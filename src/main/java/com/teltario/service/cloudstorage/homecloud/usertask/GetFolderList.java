/*
 * Lists one folder of the remote storage and sends its entries back in pages of up to 200, each
 * page as its own reply through the shared message object. doInBackground first makes sure the
 * sync-folder id is known, answers "/" with two fixed folder entries, and otherwise browses the
 * folder page by page and hands each page to sendFolderListMsg. That method turns the entries into
 * message file objects, asking the server for the sync folder's creation time through
 * getSyncFolderTime when an entry has no usable time. Failures set an error code and throw
 * ArgumentErrorException to reach one shared error report at the end of doInBackground.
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
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetFolderList extends UserConnectionTask {
	private static final boolean DBG = HcConstants.DBG;
	private String tag="GetFolderList.java";

	ApiConfig apiCfg;

	short resultCode = 1;
	
	/**
	 * Only positive values are passed to the browse helper, so the initial -1 leaves the helper's
	 * sort settings unset.
	 */
	private int sortBy=-1;
	private int sortByDesc=-1;
	

	public GetFolderList(UserContext userContext, MsgObj mMsgObj,
			Messenger mReplyToMessenger, HcConnection hcConnection) {
		super(userContext, mMsgObj, mReplyToMessenger, hcConnection);
		
		
	}

	@Override
	int getResponseType() {
		return 104;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) Log.d(tag, "run "+tag);

		
		// Set up front so the end-of-page flag is true unless a page result later clears it.
		getMsgObj().setEndPage(true);
		String path = getMsgObj().getFileObjPath().getFullPath();
		String display=getMsgObj().getFileObjPath().getFileName();
		String entryId=getMsgObj().getFileObjPath().getFileId();
		String parentPath=getMsgObj().getFileObjPath().getFullPath();
		if (DBG) {
			Log.d(tag, "path="+ path);
			Log.d(tag, "display="+ display);
			Log.d(tag, "entryId="+entryId);
			Log.d(tag, "parentPath="+parentPath);
		}

		List<FsInfo> tmpList = new LinkedList<FsInfo>();
		int errCode=0;
		try {
			apiCfg = getHcConnection().getApiConfig(false);
			
			if(apiCfg == null) {
				errCode=6005;
				// Jumps to the final report, which sends 6005 because errCode was set just before.
				throw new ArgumentErrorException("error");
			}
		
			
			// The sync-folder id is fetched only when listing a top level ("/" or "root") and the
			// config does not hold it yet; it is stored in the config for later calls.
			if(((path.equals("/"))||(path.equals("root")))
				&&((apiCfg.mySyncFolderId==null)||(apiCfg.mySyncFolderId.trim().length()==0)))
			{
				if(DBG) Log.d(tag, "in apiCfg.mySyncFolderId == null.");
				GetMySyncFolderHelper mySyncFolder=new GetMySyncFolderHelper();
				try{
					GetMySyncFolderResponse rsp=(GetMySyncFolderResponse)mySyncFolder.process(apiCfg);
					if(rsp.getStatus()!=0){
						errCode=HcAwsErrorCoverter.converter(rsp.getStatus());
						if(DBG) Log.d(tag,"call getFolderList function and the response error code: "+errCode);
						// With a non-zero code sendFolderListMsg only records the error on the
						// message; the send happens in the final report.
						sendFolderListMsg(tmpList,errCode, parentPath,apiCfg.currentFolderId,true);
						throw new ArgumentErrorException("error");					
					}
					apiCfg.mySyncFolderId=rsp.getId();
					if(DBG) Log.d(tag, "apiCfg.mySyncFolderId="+apiCfg.mySyncFolderId);
				}
				catch (APIException e)
				{		
					errCode=6005;
					if(DBG) Log.d(tag,"call getFolderList function and the response error code: "+errCode);
					sendFolderListMsg(tmpList,errCode, parentPath,apiCfg.currentFolderId,true);
					throw new ArgumentErrorException("error");					
				}
			}
			
			if(DBG) Log.d(tag, "apicfg1="+apiCfg.toString());

			//handle root path
			if (path.equals("/") ) {
				List<FsInfo> tmpList1 = new LinkedList<FsInfo>();
				{
					FsInfo fo = new FsInfo();
					fo.display="MySyncFolder";
					fo.entryId=apiCfg.mySyncFolderId;
					fo.entryType=1;
					tmpList1.add(fo);
				}

				{
					FsInfo fo = new FsInfo();
					fo.display="FamilyFolder";
					fo.entryId=apiCfg.teamFolderId;
					fo.entryType=1;
					tmpList1.add(fo);
				}
				
				sendFolderListMsg(tmpList1,errCode,parentPath,entryId,true);
				return errCode;
			}
			
			// The folder being left becomes the parent; each page response below overwrites the
			// parent with the server's values.
			apiCfg.parentFolderId = apiCfg.currentFolderId;
			apiCfg.parentName=apiCfg.folderName;
			
			// "root" is browsed with a null folder id.
			if(entryId.equals("root")) entryId=null;
			apiCfg.currentFolderId=entryId;
			apiCfg.folderName=display;
			Log.d(tag, "syncfolder="+apiCfg.mySyncFolderId+",current="+apiCfg.currentFolderId+",family="+apiCfg.teamFolderId);
			if(DBG) Log.d(tag, "apicfg2="+apiCfg.toString());
			
			int PAGE_SIZE=200;
			int pagenum=1;
			boolean isendpage=false;
			do{
				if (DBG) Log.d(tag, "====================================pagenum="+pagenum+"===============================");
				List<FsInfo> tmpList1 = new LinkedList<FsInfo>();
				BrowseFolderHelper fbHelp = new BrowseFolderHelper(apiCfg.currentFolderId,1,0,PAGE_SIZE,pagenum);
				if( sortBy > 0 )
					fbHelp.setSort(sortBy);
				if( sortByDesc > 0 )
					fbHelp.setSortByDesc(sortByDesc);
				
				try {

					BrowseFolderResponse fbRsp=(BrowseFolderResponse)fbHelp.process(apiCfg);
					if(fbRsp.getStatus()!=0){
						errCode=HcAwsErrorCoverter.converter(fbRsp.getStatus());
						if(DBG) Log.d(tag,"call getFolderList function and the response error code: "+errCode);
						sendFolderListMsg(tmpList1,errCode, parentPath,apiCfg.currentFolderId,true);
						throw new ArgumentErrorException("error");					
					}
								
					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					if(DBG) Log.d(tag, "parentFolderId="+apiCfg.parentFolderId+",parentName="+apiCfg.parentName);

					if(DBG) Log.d(tag, "fbRsp.getTotalcount()="+fbRsp.getTotalcount());
					if(fbRsp.getTotalcount()>0){
						Iterator<B_FolderInfo> foIter=fbRsp.getFolderList().iterator();
						while(foIter.hasNext()){
							B_FolderInfo fo=foIter.next();
							tmpList1.add(new FsInfo(fo));
						}
						Iterator<B_FileInfo> fiIter=fbRsp.getFileList().iterator();
						while(fiIter.hasNext()){
							B_FileInfo fi=fiIter.next();
							tmpList1.add(new FsInfo(fi));
						}
						// Stops once the pages so far cover the total: with 450 entries, page 1
						// (200) and page 2 (400) continue and page 3 (450 <= 600) is the last.
						if (fbRsp.getTotalcount() <= pagenum*PAGE_SIZE){
							if(DBG) Log.d(tag, "pagenum= "+pagenum+" is the last page.");
							isendpage=true;
						}
					}
					else{
						// An empty folder still ends with one empty page sent below.
						isendpage=true;

					}
					
				}
				catch (APIException e)
				{
					errCode=999;
					if(DBG) Log.d(tag, "call getFolderList function and the response error code: "+errCode);
					sendFolderListMsg(tmpList1,errCode, parentPath,apiCfg.currentFolderId,true);
					throw new ArgumentErrorException("error");
				}
				// Successful pages are sent here, and returning early skips the final report, so
				// that report only runs after an exception.
				sendFolderListMsg(tmpList1,errCode, parentPath,apiCfg.currentFolderId,isendpage);
				if(isendpage || isCancelled())
					return errCode;
				else
					pagenum++;
				
			}
			while(!isendpage);
		} catch (HcOperationException e) {
			// Error 206 from the connection is reported as 6005.
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
				
			}
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		} catch(ArithmeticException e) {
			errCode = 999;
			e.printStackTrace();
		} catch (ArgumentErrorException e) {
			
		}	
		
		if (DBG) Log.d(tag, "errCode=" + errCode + ",resultCode="+resultCode);

		// A cancelled task always reports 6004, whatever the outcome.
		if (errCode == 0) {
			if( isCancelled() ) {
				getMsgObj().setEndPage(true);
				sendErrorMessage( 6004 );
			} else {
				getMsgObj().setEndPage(true);
				sendCallbackMessage(resultCode);
			}
		} else {
			if( isCancelled() ) {
				getMsgObj().setEndPage(true);
				sendErrorMessage( 6004 );
			} else {
				getMsgObj().setEndPage(true);
				sendErrorMessage(errCode);
			}
		}
		
		return errCode;
	}
	
	/**
	 * With errcode 0 it fills the message object and sends a callback (or 6004 if cancelled); with
	 * any other code it only stores the error on the message.
	 */
	private void sendFolderListMsg(List<FsInfo> fsInfos, Integer errcode, String parentPath,String folderId,boolean endPage) {
		Log.d(tag, "sendFolderList errcode="+errcode);
		
		MsgObj.FileObj[] files =  new MsgObj.FileObj[fsInfos.size()];
		
		if(errcode.intValue()==0){
		
			/*
			 * put value to Msg Object
			 */
			boolean isDirectory;
			for(int i=0;i<files.length;i++){
				// entryType 1 marks a folder; folders get size 0 and the "DWR" permission string,
				// files get "-WR".
				if (fsInfos.get(i).entryType == 1) {
					isDirectory = true;
				} else {
					isDirectory = false;
				}
				Log.d(tag, "sendFolderList MsgisDirectory="+isDirectory);
				
				double size = 0;
				
				if (!isDirectory) {
					size = (double) fsInfos.get(i).size;
				}
				
				long modifyTime = 0;
				// The server times are seconds as strings, tried in this order: last write,
				// creation, last access; "12.5" becomes 12500 ms.
				if(fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastwritetime()!= null && fsInfos.get(i).attribute.getLastwritetime().trim().length() > 0){
					modifyTime = (long)(Double.valueOf(fsInfos.get(i).attribute.getLastwritetime())*1000);
				}
				else if(fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getCreationtime() != null &&  fsInfos.get(i).attribute.getCreationtime().trim().length() > 0){
					modifyTime = (long)( Double.valueOf(fsInfos.get(i).attribute.getCreationtime())*1000);
				}
				else if(fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastaccesstime() != null && fsInfos.get(i).attribute.getLastaccesstime().trim().length() > 0){
					modifyTime = (long)( Double.valueOf(fsInfos.get(i).attribute.getLastaccesstime())*1000);
				}
				if(modifyTime == 0)
				{
					// Each entry without any time makes its own request for the sync folder's
					// creation time.
					modifyTime = getSyncFolderTime(apiCfg);
					Log.d(tag, "have no time,new modifyTime="+modifyTime);
				}
				else
					Log.d(tag, "have time,modifyTime="+modifyTime);

				files[i] = new MsgObj.FileObj( fsInfos.get(i).display, parentPath, isDirectory, size, modifyTime , isDirectory ? "DWR" : "-WR", false);
				
				if (DBG) Log.d(tag, "GetFolderList: files.display " + fsInfos.get(i).display + ",entryid="+fsInfos.get(i).entryId+",createTime="+modifyTime);
				files[i].setFileId(fsInfos.get(i).entryId);
				files[i].setParentId(folderId);
			}
			
			resultCode = 1;

			getMsgObj().setFileObjFiles(files);
			// The listed folder's id is written back to the path so the receiver knows which
			// folder the page belongs to.
			getMsgObj().getFileObjPath().setFileId(folderId);
			
			getMsgObj().setEndPage(endPage);
			if( isCancelled() ) {
				sendErrorMessage( 6004 );
			} else {
				sendCallbackMessage(resultCode);
			}
		}
		else
		{
			getMsgObj().setErrMsg(errcode);
		}
	}
	/**
	 * Asks the server for the sync folder's info and reads its creation time, in milliseconds; any
	 * failure or missing value gives 0.
	 */
	private long getSyncFolderTime(ApiConfig apiCfg)
	{
		String createTime= null;
		try{
			String entryId=apiCfg.mySyncFolderId;
			String isFolder="1";
			if(DBG) Log.d(tag, "in first try");
			HttpResponse response= new  getAwsFileInfo(getUserContext(),apiCfg.infoRelay, apiCfg.token, isFolder, entryId).execute();
			if(DBG) Log.d(tag, "in second try");
			if(response.getStatusLine().getStatusCode() == 200)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder mDocBuilder = factory.newDocumentBuilder();
		        Document doc = mDocBuilder.parse(response.getEntity().getContent());
		        Element root = doc.getDocumentElement();
		        if (DBG)Log.d(tag, "doc: "+ root.getTextContent());
				  
		        // A separate creationtime element wins; otherwise the time is cut from the
		        // attribute text.
		        if(root.getElementsByTagName("creationtime").item(0) != null)
		        	createTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
		        else
		        {
		        	// the creation time may be embedded as plain or URL-encoded tags inside the attribute text
		        		String	attributeStr  = root.getElementsByTagName("attribute").item(0).getTextContent();
		        		if (DBG) Log.d(tag, "ATTRIBUTE: "+ attributeStr);
		        		int startIndex = -1;
					int endIndex = -1;
					String offsetStarStr = null;
					if( attributeStr.contains("<creationtime>") )
					{
						startIndex =  attributeStr.indexOf("<creationtime>");
						offsetStarStr = "<creationtime>";
					}
					else if( attributeStr.contains( "%3Ccreationtime%3E") )
					{
						startIndex =  attributeStr.indexOf("%3Ccreationtime%3E");
						offsetStarStr = "%3Ccreationtime%3E";
					}
					if( attributeStr.contains( "</creationtime>") )
						endIndex = attributeStr.indexOf("</creationtime>");
					else  if( attributeStr.contains( "%3C%2Fcreationtime%3E" ) )
						endIndex = attributeStr.indexOf("%3C%2Fcreationtime%3E");
					// Both markers are needed; for "%3Ccreationtime%3E42%3C%2Fcreationtime%3E" the
					// text between them is "42", which gives 42000.
					if( startIndex != -1 && endIndex != -1 )
						createTime = attributeStr.substring( startIndex + offsetStarStr.length(), endIndex );
		     }
			  if (DBG)Log.d(tag, "createTime: "+ createTime);
		 }
		}catch (HcOperationException e) {
				
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
			if (DBG)Log.d(tag, "HttpOperation error.");

		}
		if(createTime == null)
			createTime = "0";
		// the server returns seconds, the caller expects milliseconds
		try {
              return (long) (Double.valueOf(createTime) * 1000);
		} catch (NumberFormatException e) {
			return 0;
		}
		
	}
	/**
	 * Internal signal used only to jump from an error inside doInBackground to its shared error
	 * report.
	 */
	private class ArgumentErrorException extends Exception{
		public ArgumentErrorException(String string) {
			super(string);
		}
		private static final long serialVersionUID = 60021215;
	}
}
