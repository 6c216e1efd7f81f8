package com.teltario.filemanager.samba;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PC found on the LAN: its NetBIOS name and address, with the account saved for it (empty
 * when none is saved). Parcelled as the four strings in constructor order, as
 * SambaItemCreator reads them.
 */
public class SambaItem implements Parcelable {

    public static final Parcelable.Creator<SambaItem> CREATOR = new SambaItemCreator();

    private final String pcName;
    private final String ipAddress;
    private final String accountName;
    private final String password;

    public SambaItem(String pcName, String ipAddress) {
        this(pcName, ipAddress, "", "");
    }

    public SambaItem(String pcName, String ipAddress, String accountName, String password) {
        this.pcName = pcName;
        this.ipAddress = ipAddress;
        this.accountName = accountName;
        this.password = password;
    }

    public String getPcName() {
        return pcName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getUserName() {
        return accountName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pcName);
        dest.writeString(ipAddress);
        dest.writeString(accountName);
        dest.writeString(password);
    }
}
