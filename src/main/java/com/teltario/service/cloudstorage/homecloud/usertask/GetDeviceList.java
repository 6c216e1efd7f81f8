/*
 * Fetches the user's device list from the device manager, turns each device into a storage object,
 * and puts the result on the message object. That message goes to the remote storage service
 * handler with the reply messenger attached. A cancelled task sends error 6004 instead and skips
 * the message; otherwise the result code is 1 on success and -1 on failure.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcDevice;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.ArrayList;

public class GetDeviceList extends UserTasks{

	private static final boolean DBG = HcConstants.DBG;
public GetDeviceList(UserContext userContext, MsgObj msgObj, Messenger messenger) {
		super(userContext, msgObj, messenger);
	}

	@Override
	int getResponseType() {
		return 120;
	}
	@Override
	protected Integer doInBackground(Object... arg0) {
		if (DBG) {
			Log.d("GetDeviceList.java", "run GetDeviceList.java");
		}
		int errCode=0;
		// Filled in place by the device manager.
		ArrayList<HcDevice>HcDevices=new ArrayList<HcDevice>();
		try {
			getUserContext().getDeviceMananger().getHcDeviceList(HcDevices);
			MsgObj.StorageObj[] storages = parse(HcDevices);
			getMsgObj().setStorageObjs(storages);
		} catch (HcOperationException e) {
			e.printStackTrace();
			// Uses the same mapping as the download task, turning 206 into 6005. On failure the
			// storage objects are not set, but the message is still sent.
			if(e.getErrCode()==206){
				errCode=6005;
			}else{
				errCode=e.getErrCode();
			}
		} 
	
			if (isCancelled()) {
							sendErrorMessage(6004);
					} else {
						if (errCode == 0) {
							getMsgObj().setErrorCode(errCode);
							getMsgObj().setResultCode(1);	
						} else {
							getMsgObj().setErrorCode(errCode);
							getMsgObj().setResultCode(-1);				
						}
						Message message = Message.obtain(null, getResponseType(),
								getMsgObj());
						message.replyTo = getReplyToMessenger();
						getUserContext().getmRemoteStorageServiceHandler().sendMessage(message);
					}
		return errCode;
	}

	
	/**
	 * Keeps the list's order and size, so an empty list gives an empty array. Each entry is built
	 * with the constant 6, the current user id and empty strings, then given the device's ID,
	 * status and name.
	 */
	private MsgObj.StorageObj[] parse(ArrayList<HcDevice> HcDevices){

		MsgObj.StorageObj[] storages = new MsgObj.StorageObj[HcDevices.size()];
		for(int i=0;i<HcDevices.size();i++){
			HcDevice mHcDevice = HcDevices.get(i);
			MsgObj.StorageObj tmpStorageObj = new MsgObj.StorageObj(6, getUserContext().getUserId(), "", "");
			tmpStorageObj.setDeviceId(mHcDevice.getID());
			if(DBG)Log.d("GetDeviceList.java","in GetDeviceList parse,mHcDevice.getID()="+mHcDevice.getID());
			tmpStorageObj.setState(mHcDevice.getStatus());
			tmpStorageObj.setStorageName(mHcDevice.getName());
			storages[i]=tmpStorageObj;
		}
		return storages;
	}
	

}
