/*
 * Callbacks from HcConnection for a connect success or failure with its error, and for a close.
 */
package com.teltario.service.cloudstorage.client;

public interface HcConnectionListener {

	void onClosed(HcConnection connection);

	void onConnectResult(HcConnection connection, boolean success,
			HcOperationException error);
}
