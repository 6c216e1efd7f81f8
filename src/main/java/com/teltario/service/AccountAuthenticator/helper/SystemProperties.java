package com.teltario.service.AccountAuthenticator.helper;

/** Reads a system property; an unset one gives "". */
public class SystemProperties {
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }
}
