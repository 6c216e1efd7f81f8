/*
 * Adapts TunnelConnectionMsgObj to Parcelable.Creator: createFromParcel rebuilds an object through
 * its Parcel constructor, and newArray returns an array of the requested size whose entries are
 * all null.
 */
package com.teltario.service.tunnelconnection.common;

import android.os.Parcel;
import android.os.Parcelable;

class TunnelConnectionMsgObjCreator implements Parcelable.Creator {
	
	public TunnelConnectionMsgObjCreator() {
	
	}
	public TunnelConnectionMsgObj readMsgObj(Parcel parcel) {
		return new TunnelConnectionMsgObj(parcel);
	}
	
	public TunnelConnectionMsgObj[] newMsgObjArray(int size) {
		return new TunnelConnectionMsgObj[size];
	}
	
	@Override
	public Object createFromParcel(Parcel parcel) {
		return readMsgObj(parcel);
	}
	
	@Override
	public Object[] newArray(int size) {
		return newMsgObjArray(size);
	}

}
