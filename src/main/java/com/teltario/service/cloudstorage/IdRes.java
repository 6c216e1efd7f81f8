/*
 * Declares int constants in a final, stateless class that is read by qualified name. Each is a
 * compile-time constant inlined into callers, so value edits need those callers rebuilt. All
 * values are distinct. Several names also appear in StringRes with other values, such as
 * confirm_password_edit, forget_password and loading, so the class prefix decides which constant
 * is meant.
 */
package com.teltario.service.cloudstorage;

/**
 * The id resource definition
 *
 */

public final class IdRes {

    /**
     * The entries from here to setup_title, together with sign_in, signIn, sign_up, spinner_item
     * and register further down, fill 2131755276 to 2131755310. Each value is used by exactly one
     * name with no gaps, though not in declaration order.
     */
    public static final int article_asus_aws =
            2131755298;

    public static final int article_asus_date =
            2131755299;

    public static final int check_show_passwd =
            2131755295;

    public static final int confirm_password_edit =
            2131755294;

    public static final int confirm_password_view =
            2131755293;

    public static final int country_region_spinner =
            2131755297;

    public static final int country_region_view =
            2131755296;

    public static final int error_message =
            2131755282;

    public static final int forget_password =
            2131755283;

    public static final int login_id_edit =
            2131755278;

    public static final int login_id_view =
            2131755277;

    public static final int login_password_edit =
            2131755280;

    public static final int login_password_view =
            2131755279;

    public static final int login_show_passwd =
            2131755281;

    public static final int login_ui =
            2131755276;

    public static final int loading =
            2131755285;

    public static final int msg_content =
            2131755306;

    public static final int msg_title =
            2131755305;

    public static final int msg_content_1 =
            2131755308;

    public static final int progress_loading =
            2131755286;

    public static final int registe_button_ui =
            2131755288;

    public static final int registe_ui =
            2131755287;

    public static final int registe_id_edit =
            2131755290;

    public static final int registe_id_view =
            2131755289;

    public static final int registe_password_edit =
            2131755292;

    public static final int registe_password_view =
            2131755291;

    public static final int sign_cancle =
            2131755300;

    public static final int setup_button_ui =
            2131755307;

    public static final int setup_image =
            2131755304;

    public static final int setup_title =
            2131755303;

    /**
     * adjust_height and adjust_width hold 2131755066 and 2131755067. auto, icon_only, standard,
     * wide, dark and light take 2131755076 to 2131755081.
     */
    public static final int adjust_height =
            2131755066;

    public static final int adjust_width =
            2131755067;

    public static final int auto =
            2131755076;

    public static final int dark =
            2131755080;

    /**
     * du_icon, du_img, downloadProgress, twobtns, cancel_btn, pause_or_resume_btn, taskinfo,
     * fileNameText, storageTypeText, tvStatusBarColorful, tvActionBarColorful, line and
     * progressbarList fill 2131755727 to 2131755739, one name per value.
     */
    public static final int du_icon =
            2131755727;

    public static final int icon_only =
            2131755077;

    public static final int light =
            2131755081;

    /**
     * sign_in and signIn are two separate constants, 2131755284 and 2131755310, not aliases. Code
     * must read the one whose value it needs.
     */
    public static final int sign_in =
            2131755284;

    public static final int signIn =
            2131755310;

    public static final int sign_up =
            2131755301;

    public static final int spinner_item =
            2131755302;

    public static final int standard =
            2131755078;

    public static final int wide =
            2131755079;

    public static final int register =
            2131755309;

    public static final int fileNameText =
            2131755734;

    public static final int description =
            2131755168;

    /**
     * notice1 to notice3 take the consecutive values 2131755620 to 2131755622.
     */
    public static final int notice1 =
            2131755620;

    public static final int notice2 =
            2131755621;

    public static final int notice3 =
            2131755622;

    public static final int downloadProgress =
            2131755729;

    public static final int du_img =
            2131755728;

    public static final int cancel_btn =
            2131755731;

    public static final int pause_or_resume_btn =
            2131755732;

    public static final int storageTypeText =
            2131755735;

    public static final int tvStatusBarColorful =
            2131755736;

    public static final int tvActionBarColorful =
            2131755737;

    public static final int line =
            2131755738;

    public static final int progressbarList =
            2131755739;

    public static final int twobtns =
            2131755730;

    public static final int taskinfo =
            2131755733;

    /**
     * none is declared near the end but holds the lowest value in the class, 2131755032.
     */
    public static final int none =
            2131755032;

    public static final int textViewColorful =
            2131755193;
}
