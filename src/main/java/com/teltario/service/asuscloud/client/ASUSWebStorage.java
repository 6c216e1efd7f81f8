package com.teltario.service.asuscloud.client;

/** The client's service id at the web-storage service, sent with a registration. */
public class ASUSWebStorage {
	public static final String SID = "YOUR_CLIENT_SID";
}
