/*
 * Maps six style and theme names to integer resource ids, inlined as compile-time constants into
 * any class that reads them.
 */
package com.teltario.service.AccountAuthenticator;

public final class Styles {

    public static final int ASUSAccount_AlertDailogStyle = 2131558452;

    public static final int ActionBarStyle = 2131558453;

    public static final int AppBaseTheme = 2131558457;

    public static final int AppTheme = 2131558563;

    public static final int Theme_AOLinkLogin = 2131558765;

    public static final int Theme_Guide = 2131558787;

}
