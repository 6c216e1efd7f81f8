/*
 * Renames one file or folder on the remote storage. The target id and type come from the message's
 * path, and the new name from its first file entry. The call goes to a folder or file rename
 * helper, and the server status is mapped to an error code. On success the new name is written
 * into the path. Then one callback or error message is sent; a cancelled task always reports 6004.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BaseHelper;
import net.obmevia.aws.api.helper.FileRenameHelper;
import net.obmevia.aws.api.helper.FolderRenameHelper;

public class RenameFile extends UserConnectionTask {
	private static final boolean DBG = HcConstants.DBG;

	short resultCode = 1;

	public RenameFile(UserContext userContext, MsgObj mMsgObj,
			Messenger mReplyToMessenger, HcConnection hcConnection) {
		super(userContext, mMsgObj, mReplyToMessenger, hcConnection);
	}

	@Override
	int getResponseType() {
		return 113;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		final String tag = "RenameFile.java";
		if (DBG) Log.d(tag, "run " + tag);

		int errCode = 0;
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);
			// Without a config the task sends its own error and returns 6005 at once, skipping the
			// final report.
			if(apiCfg == null) {
				if( isCancelled() ) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage( 6005 );
				}
				return 6005;
			}
			
			//rename file
			BaseHelper helper=null;
			String entryId=getMsgObj().getFileObjPath().getFileId();
			// Requires at least one file entry; its name is the new name.
			String folderName=getMsgObj().getFileObjFiles()[0].getFileName();
			boolean isDirectory=getMsgObj().getFileObjPath().getIsDirectory();

			if(DBG) Log.d(tag, "renameFile entryId: "+entryId+" folderName: "+folderName+" isDirectory: "+isDirectory);
			if(isDirectory){
				helper=new FolderRenameHelper(entryId,false,true,folderName,"1");
			}
			else{
				helper=new FileRenameHelper(entryId,false,true,folderName,"1");
			}

			try {
				ApiResponse response = helper.process(apiCfg);
				errCode = HcAwsErrorCoverter.converter(response.getStatus());
			} catch (APIException e) {
				// An API failure is reported as 6005, which the base class treats as a connection
				// failure.
				errCode = 6005;
			}
			if (errCode == 0) {
				resultCode = 1;
				/*
				 * put value to Msg Object
				 */
				getMsgObj().getFileObjPath().setFileName(folderName);
				
			}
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
		} 
		
		if (errCode == 0) {
			if( isCancelled() ) {
				sendErrorMessage( 6004 );
			} else {
				sendCallbackMessage(resultCode);
			}
		} else {
			if( isCancelled() ) {
				sendErrorMessage( 6004 );
			} else {
				sendErrorMessage(errCode);
			}
		}
		
		return errCode;
	}

}
