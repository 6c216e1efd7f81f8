/*
 * Holds a single integer resource id for one raw resource.
 */
package com.teltario.service.AccountAuthenticator;

public final class Raws {

    public static final int ratatable = 2131623940;

}
