/*
 * Declares how device connections are counted, looked up or removed by device id, and released.
 */
package com.teltario.service.cloudstorage.client;

public interface DeviceConnections {
	public int getConnectionCount();
	public HcConnection findDevice(String deviceId);
	public void removeDevice(String deviceId);
	public void release();
}
