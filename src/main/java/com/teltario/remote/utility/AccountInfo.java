/*
 * Plain data holder for one account. The three-argument constructor fills in the account type,
 * auth-token type and name, and the token, state and storage type are set afterwards through
 * setters.
 */
package com.teltario.remote.utility;

public class AccountInfo {
    String accountType;
    private String authTokenType;
    String accountName;
    private String errorMsg;
    private String token;
    /**
     * Starts at 0 until setState is called. No getter reads it back, so it shows up only through
     * toString.
     */
    private int state = 0;
    private int storageType;
    private String address;

    public AccountInfo() {}

    public AccountInfo(String accountType, String authTokenType, String accountName) {
        this.accountType = accountType;
        this.authTokenType = authTokenType;
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setStorageType(int type){
        this.storageType = type;
    }

    public String getToken() {
        return token;
    }

    public int getStorageType() {
        return storageType;
    }

    @Override
    public String toString() {
        // Joins every field, including the token, into one bracketed line. Null fields print as
        // the text null.
        return "AccountInfo [accountType=" + accountType + ", authTokenType="
                + authTokenType + ", accountName=" + accountName
                + ", errorMsg=" + errorMsg + ", token=" + token + ", state="
                + state + ", storageType=" + storageType + ", address="
                + address +"]";
    }
}
