/*
 * Declares distinct int constants in a final, stateless class. As compile-time constants they are
 * inlined into callers, which must be rebuilt after a value changes.
 */
package com.teltario.service.cloudstorage;

/**
 * The style resource definition
 *
 */

public final class StyleRes {

    public static final int ActionBarStyle =
            2131558453;

    public static final int ActionBarTitleTextStyle =
            2131558454;

    public static final int ActionModeStyle =
            2131558455;

    public static final int AppBaseTheme =
            2131558457;

    public static final int ProgressInfoActivityStyle =
            2131558458;

    public static final int WhiteTextStyle_Medium =
            2131558461;

    public static final int witeTextStyle =
            2131558467;

    public static final int Theme_AOLinkLogin =
            2131558765;

    public static final int Theme_Guide =
            2131558787;

    public static final int AppTheme =
            2131558563;


    /**
     * ASUSAccount_AlertDailogStyle and AlertDailogStyle are declared last yet hold 2131558452 and
     * 2131558456. These values surround ActionBarStyle at 2131558453 through ActionModeStyle at
     * 2131558455.
     */
    public static final int ASUSAccount_AlertDailogStyle =
            2131558452;

    public static final int AlertDailogStyle =
            2131558456;


}
