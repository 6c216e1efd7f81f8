package com.teltario.filemanager.adapter;

import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.utility.AccountInfo;

/**
 * A cloud entry with a null remoteAccount asks for a login when selected.
 */
public class StorageDrawerItem {

	/** File path */
	public VFile file = null;
	
	/** File path */
	public String path = null;
	
	public int extra;
	
	/** Remote Account Info */
	public AccountInfo remoteAccount = null;
	
	/** Kind of drawer entry */
	public int type;
	
	/** custom data obj */
	public Object tag = null;
}
