package com.teltario.service.asuscloud;

public interface ServiceConstants {
    public static final String KEY_CMD = null;
    /** Kept as an account's "remember account" user data when the account is to be remembered. */
    public static final String placeholder = "remember account";
}
