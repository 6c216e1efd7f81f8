/*
 * Integer resource ids for two array entries, inlined as compile-time constants.
 */
package com.teltario.service.AccountAuthenticator;

public final class Arrays2 {

    public static final int country_ids = 2131296259;

    public static final int country_names = 2131296258;

}
