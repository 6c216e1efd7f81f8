package com.teltario.remote.utility;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RemoteVFileCreator class implements the Parcelable.Creator interface
 * to create RemoteVFile instances from a parcel
 */
final class RemoteVFileCreator implements Parcelable.Creator{
    /**
     * RemoteVFile(Parcel) must read fields in the same order they were written.
     */
    public RemoteVFile readFromParcel(Parcel parcel){
        return new RemoteVFile(parcel);
    }

    public RemoteVFile[] newRemoteVFileArray(int size){
        return new RemoteVFile[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel){
        return readFromParcel(parcel);
    }

    /**
     * Returns an array of the requested size with every slot null, for the parcel code to fill.
     */
    @Override
    public Object[] newArray(int size){
        return newRemoteVFileArray(size);
    }
}
