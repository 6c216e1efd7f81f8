/*
 * Holds integer ids, one per named view, as compile-time constants that code in this package uses
 * to look views up. Each is static final with a literal, so Java copies the number into any class
 * that reads it, and a changed value only takes effect once those classes are rebuilt.
 */
package com.teltario.service.AccountAuthenticator;

public final class Ids {

    public static final int article_asus_aws = 2131755298;

    public static final int article_asus_date = 2131755299;

    public static final int check_show_passwd = 2131755295;

    public static final int confirm_password_edit = 2131755294;

    public static final int confirm_password_view = 2131755293;

    public static final int country_region_spinner = 2131755297;

    public static final int country_region_view = 2131755296;

    public static final int error_message = 2131755282;

    public static final int forget_password = 2131755283;

    public static final int loading = 2131755285;

    public static final int login_id_edit = 2131755278;

    public static final int login_id_view = 2131755277;

    public static final int login_password_edit = 2131755280;

    public static final int login_password_view = 2131755279;

    public static final int login_show_passwd = 2131755281;

    public static final int login_ui = 2131755276;

    public static final int msg_content = 2131755306;

    public static final int msg_content_1 = 2131755308;

    public static final int msg_title = 2131755305;

    public static final int progress_loading = 2131755286;

    public static final int register = 2131755309;

    public static final int registe_button_ui = 2131755288;

    public static final int registe_id_edit = 2131755290;

    public static final int registe_id_view = 2131755289;

    public static final int registe_password_edit = 2131755292;

    public static final int registe_password_view = 2131755291;

    public static final int registe_ui = 2131755287;

    public static final int setup_button_ui = 2131755307;

    public static final int setup_image = 2131755304;

    public static final int setup_title = 2131755303;

    public static final int sign_cancle = 2131755300;

    public static final int sign_in = 2131755284;

    /**
     * signIn and sign_in are separate constants with different values, so one cannot stand in for
     * the other.
     */
    public static final int signIn = 2131755310;

    public static final int sign_up = 2131755301;

    public static final int spinner_item = 2131755302;

    /**
     * textViewColorful's value sits well below the other ids here, outside their otherwise close
     * range, so its value cannot be inferred from its neighbours.
     */
    public static final int textViewColorful = 2131755193;

}
