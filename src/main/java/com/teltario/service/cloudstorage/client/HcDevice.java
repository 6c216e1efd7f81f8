/*
 * Holds a snapshot of a home-cloud device, built from an AttachableArea and its AreaResponse, plus
 * a status the device manager updates. WakeUpTask reads the status and the last update time to
 * decide whether to refresh, wake or connect.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.api2.AreaResponse;
import com.teltario.service.cloudstorage.api2.AttachableArea;

public class HcDevice {

	private String userId;

	private String remoteAddress;

	private String localAddress;

	private String serverUrl;

	private String hostName;

	private String deviceId;

	private int status;

	private String deviceName;

	private String firmwareVersion;

	private String modelName;

	private String macAddress;

	private String vendorName;

	private long createdTime;

	private long lastUpdateTime;

	private HcDevice() {

	}

	/**
	 * Returns null if either input is null, if the host name or server URL is null or empty, if
	 * the response message is null, or if the message differs from the host name. As a result,
	 * deviceId always equals hostName.
	 */
	public static HcDevice create(AttachableArea area, AreaResponse response,
			long currentTime) {

		if (area == null) {
			return null;
		}

		if (response == null) {
			return null;
		}

		String id1 = area.getHostName();
		if ((id1 == null) || (response.getMessage() == null)) {
			return null;
		}
		if ((id1.length() == 0) || (area.getServerUrl() == null)
				|| (area.getServerUrl().length() == 0)
				|| (!id1.equals(response.getMessage()))) {
			return null;
		}

		HcDevice device = new HcDevice();
		device.userId = area.getUserId();
		device.remoteAddress = area.getRemoteAddress();
		device.localAddress = area.getLocalAddress();
		device.serverUrl = area.getServerUrl();
		device.hostName = area.getHostName();

		device.deviceId = response.getMessage();
		device.status = response.getStatus();
		// Response fields fill differently named fields: guid becomes deviceName, areaId
		// firmwareVersion, ownerId modelName, name macAddress, and deviceHost vendorName.
		device.deviceName = response.getGuid();
		device.firmwareVersion = response.getAreaId();
		device.modelName = response.getOwnerId();
		device.macAddress = response.getName();
		device.vendorName = response.getDeviceHost();

		device.createdTime = currentTime;
		device.lastUpdateTime = currentTime;

		return device;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	/**
	 * Stamps lastUpdateTime with the current clock. WakeUpTask refreshes an online device whose
	 * stamp is over three minutes old.
	 */
	public void setStatus(int status) {
		this.status = status;
		this.lastUpdateTime = System.currentTimeMillis();
	}

	public String getServerUrl() {
		return this.serverUrl;
	}

	public String getHostName() {

		return hostName;
	}

	public String getDeviceId() {

		return this.deviceId;
	}

	public int getStatus() {

		return this.status;
	}

	public String getDeviceName() {

		return this.deviceName;
	}

	public long getLastUpdateTime() {

		return lastUpdateTime;
	}

	/**
	 * Status 2 means online, 0 offline and 4 sleeping; any other value matches none of these
	 * checks.
	 */
	public boolean isOnline() {

		return this.status == 2;
	}

	public boolean isOffline() {

		return this.status == 0;
	}

	public boolean isSleeping() {

		return this.status == 4;
	}
}
