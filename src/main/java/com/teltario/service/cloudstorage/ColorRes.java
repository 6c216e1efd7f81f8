/*
 * Declares named int constants in a final class with no methods or state, so it serves only as a
 * namespace read as ColorRes.name. Each field is public static final with a literal value, so
 * javac inlines it into every class that reads it, and a changed value reaches those classes only
 * after they are recompiled. All values are distinct, so any of them can share one switch
 * statement.
 */
package com.teltario.service.cloudstorage;

/**
 * The color resource definition
 *
 */

public final class ColorRes {

    /**
     * These four hold the highest values in the class, 2131689875 to 2131689878. Their state
     * variants further down sit at 2131689679 to 2131689694, so a base value and its variants are
     * not adjacent numbers.
     */
    public static final int common_google_signin_btn_text_dark =
            2131689875;

    public static final int common_google_signin_btn_text_light =
            2131689876;

    public static final int common_plus_signin_btn_text_dark =
            2131689877;

    public static final int common_plus_signin_btn_text_light =
            2131689878;

    /**
     * Values do not follow declaration order. actionbar_color, actionmode_bg,
     * file_list_item_name_grey, statusbar_color, transmission_divider_gray and white take
     * 2131689472 to 2131689477 even though they are declared apart.
     */
    public static final int actionbar_color =
            2131689472;

    public static final int actionmode_bg =
            2131689473;

    public static final int background =
            2131689620;

    /**
     * From common_action_bar_splitter at 2131689678, the values rise by one per declaration up to
     * common_plus_signin_btn_text_light_pressed at 2131689694.
     */
    public static final int common_action_bar_splitter =
            2131689678;

    public static final int common_google_signin_btn_text_dark_default =
            2131689679;

    public static final int common_google_signin_btn_text_dark_disabled =
            2131689680;

    public static final int common_google_signin_btn_text_dark_focused =
            2131689681;

    public static final int common_google_signin_btn_text_dark_pressed =
            2131689682;

    public static final int common_google_signin_btn_text_light_default =
            2131689683;

    public static final int common_google_signin_btn_text_light_disabled =
            2131689684;

    public static final int common_google_signin_btn_text_light_focused =
            2131689685;

    public static final int common_google_signin_btn_text_light_pressed =
            2131689686;

    public static final int common_plus_signin_btn_text_dark_default =
            2131689687;

    public static final int common_plus_signin_btn_text_dark_disabled =
            2131689688;

    public static final int common_plus_signin_btn_text_dark_focused =
            2131689689;

    public static final int common_plus_signin_btn_text_dark_pressed =
            2131689690;

    public static final int common_plus_signin_btn_text_light_default =
            2131689691;

    public static final int common_plus_signin_btn_text_light_disabled =
            2131689692;

    public static final int common_plus_signin_btn_text_light_focused =
            2131689693;

    public static final int common_plus_signin_btn_text_light_pressed =
            2131689694;

    public static final int error_red =
            2131689719;

    public static final int file_list_item_name_grey =
            2131689474;

    public static final int hint_grey =
            2131689748;

    public static final int statusbar_color =
            2131689475;

    public static final int theme_color =
            2131689486;

    public static final int transmission_divider_gray =
            2131689476;

    public static final int transparent_background =
            2131689823;

    public static final int white =
            2131689477;

    public static final int window_background_color =
            2131689857;

}
