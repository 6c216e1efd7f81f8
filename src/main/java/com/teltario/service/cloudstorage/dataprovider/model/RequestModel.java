/*
 * Carries a data-provider request across processes as a Parcelable. The no-argument constructor
 * makes an empty one to fill in, writeToParcel flattens every field, and the Parcel constructor
 * rebuilds them in the same order.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A data-provider request (codes 10001..11001), sent in the message's data under "requestdmodel":
 * the account, its account type (clientId) and token type (clientSecret), and the files or folders
 * that the request is about.
 */
public class RequestModel implements Parcelable {
    /**
     * Parcel finds this field by the name CREATOR when it rebuilds a RequestModel; the object is a
     * RequestModelCreator.
     */
    public static final Parcelable.Creator CREATOR = new RequestModelCreator();

    public String accountName;
    public String authToken;
    public String clientId;
    public String clientSecret;
    /**
     * Both lists start empty because the Parcel constructor's readStringList fills an existing
     * list in place.
     */
    public ArrayList<String> fileIds = new ArrayList<String>();
    public ArrayList<String> folderIds = new ArrayList<String>();
    public String rootPath;
    public String syncFileMarker;
    public String syncFileOffset;
    public int autoSyncState = -1;

    public RequestModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order in one
     * method and not the other shifts every later field.
     */
    public RequestModel(Parcel in) {
        accountName = in.readString();
        authToken = in.readString();
        clientId = in.readString();
        clientSecret = in.readString();
        in.readStringList(fileIds);
        in.readStringList(folderIds);
        rootPath = in.readString();
        syncFileMarker = in.readString();
        syncFileOffset = in.readString();
        autoSyncState = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountName);
        dest.writeString(authToken);
        dest.writeString(clientId);
        dest.writeString(clientSecret);
        dest.writeStringList(fileIds);
        dest.writeStringList(folderIds);
        dest.writeString(rootPath);
        dest.writeString(syncFileMarker);
        dest.writeString(syncFileOffset);
        dest.writeInt(autoSyncState);
    }
}
