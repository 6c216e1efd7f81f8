/*
 * Declares int constants in a final, stateless class that is read only through qualified names
 * such as DrawableRes.ic_launcher. Every field is a compile-time constant copied into callers when
 * they compile, so a changed value takes effect only once those callers are rebuilt. Each value is
 * distinct, but declaration order does not follow numeric order, so no code can treat the list as
 * one contiguous range.
 */
package com.teltario.service.cloudstorage;

/**
 * The drawable resource definition
 *
 */

public final class DrawableRes {

    /**
     * asus_back, asus_picture_account and asus_service2 are declared together but lie apart, at
     * 2130837580, 2130837865 and 2130837868.
     */
    public static final int asus_back =
            2130837580;

    public static final int asus_picture_account =
            2130837865;

    public static final int asus_service2 =
            2130837868;

    /**
     * btn_check_off_holo_dark and btn_check_on_holo_dark are adjacent values, with off one below
     * on.
     */
    public static final int btn_check_off_holo_dark =
            2130838033;

    public static final int btn_check_on_holo_dark =
            2130838034;

    public static final int cancel_btn_selector =
            2130838037;

    /**
     * From 2130838070 here, the values rise by one per declaration through
     * common_plus_signin_btn_text_light_pressed at 2130838111: forty-two entries with no gap.
     */
    public static final int common_full_open_on_phone =
            2130838070;

    /**
     * Each signin button group is a base name followed by its disabled, focused, normal and
     * pressed names at the next four values. For example, the dark icon is 2130838071 and its
     * states are 2130838072 to 2130838075.
     */
    public static final int common_google_signin_btn_icon_dark =
            2130838071;

    public static final int common_google_signin_btn_icon_dark_disabled =
            2130838072;

    public static final int common_google_signin_btn_icon_dark_focused =
            2130838073;

    public static final int common_google_signin_btn_icon_dark_normal =
            2130838074;

    public static final int common_google_signin_btn_icon_dark_pressed =
            2130838075;

    public static final int common_google_signin_btn_icon_light =
            2130838076;

    public static final int common_google_signin_btn_icon_light_disabled =
            2130838077;

    public static final int common_google_signin_btn_icon_light_focused =
            2130838078;

    public static final int common_google_signin_btn_icon_light_normal =
            2130838079;

    public static final int common_google_signin_btn_icon_light_pressed =
            2130838080;

    public static final int common_google_signin_btn_text_dark =
            2130838081;

    public static final int common_google_signin_btn_text_dark_disabled =
            2130838082;

    public static final int common_google_signin_btn_text_dark_focused =
            2130838083;

    public static final int common_google_signin_btn_text_dark_normal =
            2130838084;

    public static final int common_google_signin_btn_text_dark_pressed =
            2130838085;

    public static final int common_google_signin_btn_text_light =
            2130838086;

    public static final int common_google_signin_btn_text_light_disabled =
            2130838087;

    public static final int common_google_signin_btn_text_light_focused =
            2130838088;

    public static final int common_google_signin_btn_text_light_normal =
            2130838089;

    public static final int common_google_signin_btn_text_light_pressed =
            2130838090;

    /**
     * common_ic_googleplayservices, at 2130838091, sits between the two families: after the last
     * Google text state and before the first plus icon.
     */
    public static final int common_ic_googleplayservices =
            2130838091;

    public static final int common_plus_signin_btn_icon_dark =
            2130838092;

    public static final int common_plus_signin_btn_icon_dark_disabled =
            2130838093;

    public static final int common_plus_signin_btn_icon_dark_focused =
            2130838094;

    public static final int common_plus_signin_btn_icon_dark_normal =
            2130838095;

    public static final int common_plus_signin_btn_icon_dark_pressed =
            2130838096;

    public static final int common_plus_signin_btn_icon_light =
            2130838097;

    public static final int common_plus_signin_btn_icon_light_disabled =
            2130838098;

    public static final int common_plus_signin_btn_icon_light_focused =
            2130838099;

    public static final int common_plus_signin_btn_icon_light_normal =
            2130838100;

    public static final int common_plus_signin_btn_icon_light_pressed =
            2130838101;

    public static final int common_plus_signin_btn_text_dark =
            2130838102;

    public static final int common_plus_signin_btn_text_dark_disabled =
            2130838103;

    public static final int common_plus_signin_btn_text_dark_focused =
            2130838104;

    public static final int common_plus_signin_btn_text_dark_normal =
            2130838105;

    public static final int common_plus_signin_btn_text_dark_pressed =
            2130838106;

    public static final int common_plus_signin_btn_text_light =
            2130838107;

    public static final int common_plus_signin_btn_text_light_disabled =
            2130838108;

    public static final int common_plus_signin_btn_text_light_focused =
            2130838109;

    public static final int common_plus_signin_btn_text_light_normal =
            2130838110;

    public static final int common_plus_signin_btn_text_light_pressed =
            2130838111;

    /**
     * The four ic_ names here carry unrelated values. ic_launcher, declared further down at
     * 2130838155, falls numerically between ic_baidu_netdisk and ic_skydrive.
     */
    public static final int ic_aucloud =
            2130838132;

    public static final int ic_baidu_netdisk =
            2130838133;

    public static final int ic_skydrive =
            2130838161;

    public static final int ic_ydcloud =
            2130838173;

    public static final int login_account =
            2130838200;

    /**
     * IdRes declares pause_or_resume_btn and cancel_btn with other values, so the similar names in
     * the two classes are not interchangeable. pause_or_resume_btn_selector and
     * cancel_btn_selector are themselves 177 apart.
     */
    public static final int pause_or_resume_btn_selector =
            2130838214;

    public static final int preview_background =
            2130838215;

    public static final int asus_ic_ab_back_light =
            2130837781;

    public static final int ic_launcher =
            2130838155;

    public static final int asus_ic_up =
            2130837846;

    /**
     * The asus_ep_ icons are split into two bands. The two cancle icons and the download icon sit
     * at 2130837620, 2130837621 and 2130837623, while pause, resume and upload sit at 2130837751,
     * 2130837752 and 2130837754.
     */
    public static final int asus_ep_download_icon =
            2130837623;

    public static final int asus_ep_upload_icon =
            2130837754;

    public static final int asus_ep_task_pause =
            2130837751;

    public static final int asus_ep_cancle_task_icon =
            2130837620;

    public static final int asus_ep_task_resume =
            2130837752;

    public static final int asus_ep_cancle_task_icon_p =
            2130837621;

    /**
     * The seven notification icons run consecutively from 2130837856 to 2130837862, in declaration
     * order.
     */
    public static final int asus_notification_ic_asuswebstorage =
            2130837856;

    public static final int asus_notification_ic_baiduyun =
            2130837857;

    public static final int asus_notification_ic_drive =
            2130837858;

    public static final int asus_notification_ic_dropbox =
            2130837859;

    public static final int asus_notification_ic_homebox =
            2130837860;

    public static final int asus_notification_ic_skydrive =
            2130837861;

    public static final int asus_notification_ic_yandex =
            2130837862;

}
