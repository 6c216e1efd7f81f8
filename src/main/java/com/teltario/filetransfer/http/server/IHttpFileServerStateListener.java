package com.teltario.filetransfer.http.server;

// Pass message between HttpServerService and other component, such as activity or fragment
public interface IHttpFileServerStateListener {
	public void onServerStarted();
	public void onServerStopped();
	public void onAddressChanged(String addr);
}
