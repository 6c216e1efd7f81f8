/*
 * Receives the FsInfo list a task loads, or an error code and message.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

import java.util.ArrayList;

public interface HcListCallback {

	public void onListLoaded(ArrayList<FsInfo> fsInfoList);

	public void onError(int errorCode, String errorMsg);
}
