/*
 * Declares a store of HcDevice entries: lookup by id, refresh of one device, bulk add and clear.
 * Every method but clear may throw HcOperationException.
 */
package com.teltario.service.cloudstorage.client;

import java.util.ArrayList;

public interface FileCatalog {
	public HcDevice getDevice(String devId, boolean isHash) throws HcOperationException;
	public void clear();
	
	public void refreshDevice(HcDevice hcDevice) throws HcOperationException;
	public void addAll(ArrayList<HcDevice> deviceList) throws HcOperationException;	
}
