/*
 * Static lookup from integer status codes to short descriptions, filled once when the class loads.
 * 1 means success and -1 a generic error. The other codes cover token, login, account, connection
 * and IO outcomes. Codes absent from the table return null from get.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.util.SparseArray;

public class StatusMessages {

    public static SparseArray<String> statusMessages = new SparseArray<String>();

    static {
        statusMessages.put(802, "unknown status from cfs");
        statusMessages.put(1, "success");
        statusMessages.put(-1, "error");
        statusMessages.put(2, "token authentication fail");
        statusMessages.put(803, "login canceled");
        statusMessages.put(801, "account name is not matching");
        statusMessages.put(4, "token is invalidate");
        statusMessages.put(8001, "AsusAccountHelper mService is null");
        statusMessages.put(8002, "AsusAccountHelper cmd has exception");
        statusMessages.put(5, "bad request");
        statusMessages.put(6005, "tunnel connection error");
        statusMessages.put(206, "io exception");
    }
}
