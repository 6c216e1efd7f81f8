package com.teltario.service.AccountAuthenticator.helper;

import android.os.SystemProperties;

/** Reads a system property; an unset one gives "". */
class SystemPropertyReader {
    static String get(String key) {
        return SystemProperties.get(key);
    }
}
