/*
 * Reads the device list from the client's device manager and turns each device into a StorageObj
 * stored on the task's MsgObj. It then posts a type-120 Message carrying that MsgObj to the
 * client's handler, with the reply target attached. A failure is posted the same way with the
 * error code and ResultCode.ERROR. If the task was cancelled, only sendErrorMessage(6004) is sent.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcDevice;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.ResultCode;

import java.util.ArrayList;

public class GetDeviceListTask extends UserTask {

	/**
	 * Gates the per-device and start-of-run debug logs.
	 */
	private static final boolean DEBUG = HcConstants.enabled;

	public GetDeviceListTask(CloudClient client, MsgObj msgObj,Messenger replyTo) {
		super(client, msgObj,replyTo);
	}

	@Override
	int getMessageType() {
		return 120;
	}

	/**
	 * Produces one StorageObj per device in list order, each built with the value 6, the user id
	 * and two empty strings. An empty list gives an empty array.
	 */
	private StorageObj[] toStorageObjs(ArrayList<HcDevice> devices) {
		StorageObj[] devicesObj = new StorageObj[devices.size()];
		for (int i = 0; i < devices.size(); i++) {
			HcDevice mHcDevice = devices.get(i);
			StorageObj devicesTemp = new StorageObj(6,
					getClient().getUserId(), "", "");
			devicesTemp.setDeviceId(mHcDevice.getDeviceId());
			if (DEBUG) {
				Log.d("GetDeviceList.java",
						"in GetDeviceList parse,mHcDevice.getID()="
								+ mHcDevice.getDeviceId());
			}
			devicesTemp.setState(mHcDevice.getStatus());
			devicesTemp.setStorageName(mHcDevice.getDeviceName());
			devicesObj[i] = devicesTemp;
		}
		return devicesObj;
	}

	protected Integer getDeviceList(Object ... args) {
		if (DEBUG) {
			Log.d("GetDeviceList.java", "run GetDeviceList.java");
		}

		int errorCode = 0;

		ArrayList<HcDevice> mDevices = new ArrayList<HcDevice>();
		try {
			// mDevices starts empty and is passed to the device manager before conversion; if
			// nothing is added, an empty array is stored.
			getClient().getDeviceManager().addAll(mDevices);
			StorageObj[] devices = toStorageObjs(mDevices);
			getMsgObj().setStorageObjs(devices);

		} catch(HcOperationException e) {
			e.printStackTrace();

			if (e.getErrorCode() == 206) {
				errorCode = 6005;
			} else {
				errorCode = e.getErrorCode();
			}
		}  

		// The computed errorCode is still returned after a cancel, even though only 6004 is sent.
		if (isCancelled()) {
			sendErrorMessage(6004);
			return errorCode;
		}

		Message resMsg = null;
		// Both branches post the same message type and replyTo; only the error and result codes
		// differ.
		if (errorCode == 0) {
			getMsgObj().setErrorCode(0);
			getMsgObj().setResultCode(ResultCode.SUCCESS);
			resMsg = Message.obtain(null, 120, getMsgObj());
			resMsg.replyTo = getReplyTo();
			getClient().getHandler().sendMessage(resMsg);

		} else {
			getMsgObj().setErrorCode(errorCode);
			getMsgObj().setResultCode(ResultCode.ERROR);
			resMsg = Message.obtain(null, 120, getMsgObj());
			resMsg.replyTo = getReplyTo();
			getClient().getHandler().sendMessage(resMsg);
		}
		
		return errorCode;
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return getDeviceList(args);
	}

}
