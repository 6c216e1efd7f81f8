/*
 * Declares int constants in a final, stateless class. Each is a compile-time constant inlined into
 * callers, so a value edit takes effect only after those callers are recompiled.
 */
package com.teltario.service.cloudstorage;

/**
 * The layout resource definition
 *
 */

public final class LayoutRes {

    public static final int asus_account_activity =
            2130968619;

    public static final int asus_login_fragment =
            2130968636;

    public static final int asus_register_fragment =
            2130968637;

    public static final int asus_spinner_item =
            2130968638;

    public static final int asus_startup_fragment =
            2130968639;

    /**
     * progress_item is one below progressbar_list, though it is declared after it.
     */
    public static final int progressbar_list =
            2130968758;

    public static final int progress_item =
            2130968757;

    public static final int homecloud_notice =
            2130968717;

    public static final int tunnelconnection_notice =
            2130968779;

}
