/*
 * Maps five layout names to integer resource ids, inlined as compile-time constants into any class
 * that reads them.
 */
package com.teltario.service.AccountAuthenticator;

public final class Layouts {

    public static final int asus_account_activity = 2130968619;

    public static final int asus_login_fragment = 2130968636;

    public static final int asus_register_fragment = 2130968637;

    public static final int asus_spinner_item = 2130968638;

    public static final int asus_startup_fragment = 2130968639;

}
