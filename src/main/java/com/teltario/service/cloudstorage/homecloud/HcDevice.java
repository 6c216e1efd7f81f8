/*
 * Holds a snapshot of one home-cloud device, built from an attachable area and its matching device
 * node. Status 2 reads as online, 0 as offline and 4 as NIC alive. setStatus records when the
 * status was last refreshed, the time HcConnection compares with its three-minute limit.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.request.AttachableArea;
import com.teltario.service.cloudstorage.homecloud.request.DeviceNode;

public class HcDevice {

	private String mOwnerUserId;
	private String mAccessCode;
	private String mAttachableAreaId;
	private String mAreaUuid;
	private String mDeviceID;
	private String mDeviceName;
	private String mDeviceService;
	private String mDeviceNat;
	private String mDeviceDesc;
	private String mDeviceIp;
	private int mDevicestatus;
	private long mModifiedTime;
	private long mLastRefreshTime;
	private String mDeviceManagerHost;

	public String getDeviceManagerHost() {
		return mDeviceManagerHost;
	}

	private HcDevice() {
	}

	/**
	 * Returns null when either argument is null, the area GUID or access code is null or empty,
	 * the node id is null, or the GUID differs from the node id; both timestamps start at
	 * modifiedTime.
	 */
	public static HcDevice createInstance(AttachableArea area,
			DeviceNode deviceNode, long modifiedTime) {
		if (area == null || deviceNode == null) {
			return null;
		}

		if (area.getAreaGuid() == null || deviceNode.getID() == null
				|| area.getAreaGuid().length() == 0
				|| area.getAccessCode() == null
				|| area.getAccessCode().length() == 0
				|| !area.getAreaGuid().equals(deviceNode.getID())) {
			return null;
		}

		HcDevice instance = new HcDevice();
		instance.mOwnerUserId = area.getOwnerUserId();
		instance.mAttachableAreaId = area.getAttachableAreaId();
		instance.mDeviceManagerHost = area.getDeviceManagerHost();
		instance.mAccessCode = area.getAccessCode();
		instance.mAreaUuid = area.getAreaGuid();
		instance.mDeviceID = deviceNode.getID();
		instance.mDevicestatus = deviceNode.getStatus();
		instance.mDeviceName = deviceNode.getName();
		instance.mDeviceService = deviceNode.getService();
		instance.mDeviceNat = deviceNode.getNat();
		instance.mDeviceDesc = deviceNode.getDesc();
		instance.mDeviceIp = deviceNode.getIp();
		instance.mModifiedTime = modifiedTime;
		instance.mLastRefreshTime = modifiedTime;
		return instance;
	}

	public String getAccessCode() {
		return mAccessCode;
	}

	public String getAreaUuid() {
		return mAreaUuid;
	}

	public String getID() {
		return mDeviceID;
	}

	public int getStatus() {
		return mDevicestatus;
	}

	public String getName() {
		return mDeviceName;
	}
	public long getmLastRefreshTime(){
		return mLastRefreshTime;
	}
	public boolean isOnline() {
		return (mDevicestatus == 2);
	}
	
	 public boolean isOffline() {
	     return (mDevicestatus == 0);
	  }

	public boolean isNicAlive() {
		return (mDevicestatus == 4);
	}

	/**
	 * Each status update also stamps the refresh time, even if the status is unchanged.
	 */
	public void setStatus(int status) {
		mDevicestatus = status;
		mLastRefreshTime = System.currentTimeMillis();
	}

}
