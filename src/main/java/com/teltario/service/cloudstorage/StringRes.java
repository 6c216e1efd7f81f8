/*
 * Declares int constants in a final, stateless class that is read by qualified name. Each field
 * holds only an int, never the text, and javac inlines it into callers, so changed values need
 * those callers rebuilt. All values are distinct. Declaration order is loose: entries near the
 * end, such as au_label or cancle, sit among the earlier numbers, so no range of values can be
 * assumed from position in the list.
 */
package com.teltario.service.cloudstorage;

/**
 * The string resource definition
 *
 */

public final class StringRes {

    /**
     * From 2131230753 here, the common_ names rise by one per declaration to
     * common_signin_button_text_long at 2131230783: thirty-one values with no gap.
     */
    public static final int common_google_play_services_api_unavailable_text =
            2131230753;

    public static final int common_google_play_services_enable_button =
            2131230754;

    public static final int common_google_play_services_enable_text =
            2131230755;

    public static final int common_google_play_services_enable_title =
            2131230756;

    public static final int common_google_play_services_install_button =
            2131230757;

    /**
     * install_text_phone and install_text_tablet are distinct values, 2131230758 and 2131230759,
     * so each form must be named explicitly.
     */
    public static final int common_google_play_services_install_text_phone =
            2131230758;

    public static final int common_google_play_services_install_text_tablet =
            2131230759;

    public static final int common_google_play_services_install_title =
            2131230760;

    public static final int common_google_play_services_invalid_account_text =
            2131230761;

    public static final int common_google_play_services_invalid_account_title =
            2131230762;

    public static final int common_google_play_services_network_error_text =
            2131230763;

    public static final int common_google_play_services_network_error_title =
            2131230764;

    public static final int common_google_play_services_notification_ticker =
            2131230765;

    public static final int common_google_play_services_resolution_required_text =
            2131230766;

    public static final int common_google_play_services_resolution_required_title =
            2131230767;

    public static final int common_google_play_services_restricted_profile_text =
            2131230768;

    public static final int common_google_play_services_restricted_profile_title =
            2131230769;

    public static final int common_google_play_services_sign_in_failed_text =
            2131230770;

    public static final int common_google_play_services_sign_in_failed_title =
            2131230771;

    public static final int common_google_play_services_unknown_issue =
            2131230772;

    public static final int common_google_play_services_unsupported_text =
            2131230773;

    public static final int common_google_play_services_unsupported_title =
            2131230774;

    public static final int common_google_play_services_update_button =
            2131230775;

    public static final int common_google_play_services_update_text =
            2131230776;

    public static final int common_google_play_services_update_title =
            2131230777;

    public static final int common_google_play_services_updating_text =
            2131230778;

    public static final int common_google_play_services_updating_title =
            2131230779;

    public static final int common_google_play_services_wear_update_text =
            2131230780;

    public static final int common_open_on_phone =
            2131230781;

    public static final int common_signin_button_text =
            2131230782;

    public static final int common_signin_button_text_long =
            2131230783;

    /**
     * The nine provider names take 2131230786 to 2131230794. HomeCloud, declared third, holds
     * 2131230792, so declaration order and value order differ.
     */
    public static final int AsusWebstroage =
            2131230786;

    public static final int AuCloud =
            2131230787;

    public static final int HomeCloud =
            2131230792;

    public static final int BaiDuPCS =
            2131230788;

    public static final int Yandex =
            2131230794;

    public static final int Default =
            2131230789;

    public static final int Dropbox =
            2131230790;

    public static final int Google_Drive =
            2131230791;

    public static final int OneDrive =
            2131230793;

    public static final int app_cloudstorage_name =
            2131230832;

    /**
     * action, at 2131230797, is one above account_asus at 2131230796, which is declared much
     * further down.
     */
    public static final int action =
            2131230797;

    /**
     * asus_account_create_button through asus_account_removeaccount_dialog_title fill 2131230836
     * to 2131230856 with no gap. asus_account_registe_policy_error is declared after the four pw
     * errors but holds 2131230850, between id_error and pw_error_1.
     */
    public static final int asus_account_create_button =
            2131230836;

    public static final int asus_account_integrate_dialog_content =
            2131230837;

    public static final int asus_account_integrate_dialog_skip =
            2131230838;

    public static final int asus_account_integrate_dialog_title =
            2131230839;

    public static final int asus_account_integrate_dialog_yes =
            2131230840;

    public static final int asus_account_msg_content_1 =
            2131230841;

    public static final int asus_account_msg_content_2 =
            2131230842;

    public static final int asus_account_msg_content_3 =
            2131230843;

    public static final int asus_account_msg_title =
            2131230844;

    public static final int asus_account_only_one_alert =
            2131230845;

    public static final int asus_account_prefc =
            2131230846;

    public static final int asus_account_prefc_advc =
            2131230847;

    public static final int asus_account_registe_country_error =
            2131230848;

    public static final int asus_account_registe_id_error =
            2131230849;

    public static final int asus_account_registe_pw_error_1 =
            2131230851;

    public static final int asus_account_registe_pw_error_2 =
            2131230852;

    public static final int asus_account_registe_pw_error_3 =
            2131230853;

    public static final int asus_account_registe_pw_error_4 =
            2131230854;

    public static final int asus_account_registe_policy_error =
            2131230850;

    public static final int asus_account_removeaccount_dialog_content =
            2131230855;

    public static final int asus_account_removeaccount_dialog_title =
            2131230856;

    /**
     * asus_registe_success_title, asus_response_resultdata and asusaccount_app_name are
     * consecutive, at 2131230887 to 2131230889.
     */
    public static final int asus_registe_success_title =
            2131230887;

    public static final int asus_response_resultdata =
            2131230888;

    public static final int asusaccount_app_name =
            2131230889;

    /**
     * Each provider has its own only_one_alert constant with a different value: asus_account,
     * aucloud, baidupcs, onedrive and yandex. The alert for a provider must therefore be picked by
     * name.
     */
    public static final int aucloud_account_only_one_alert =
            2131230893;

    public static final int aws_install_contnet =
            2131230895;

    public static final int aws_install_title =
            2131230896;

    public static final int baidu_alert_info =
            2131230898;

    public static final int baidu_alert_title =
            2131230899;

    public static final int baidupcs_account_only_one_alert =
            2131230900;

    /**
     * btn_OK at 2131230901 and confirm_ok at 2131231008 are distinct constants.
     */
    public static final int btn_OK =
            2131230901;

    /**
     * cancel at 2131230904 and cancle at 2131230905 are two distinct constants, not an alias.
     * IdRes also has sign_cancle, a different value again.
     */
    public static final int cancel =
            2131230904;

    public static final int confirm =
            2131231007;

    public static final int confirm_ok =
            2131231008;

    public static final int confirm_password =
            2131231009;

    /**
     * confirm_password_edit shares its name with an IdRes constant but not its value: 2131231010
     * here against 2131755294 there.
     */
    public static final int confirm_password_edit =
            2131231010;

    /**
     * country_region and country_region_select are adjacent, at 2131231015 and 2131231016. IdRes
     * has its own country_region_view and country_region_spinner with other values.
     */
    public static final int country_region =
            2131231015;

    public static final int country_region_select =
            2131231016;

    public static final int dbx_install_contnet =
            2131231029;

    public static final int dbx_install_title =
            2131231030;

    public static final int download_fail =
            2131231053;

    public static final int dropbox_app_key =
            2131231754;

    public static final int dropbox_app_key_schema =
            2131231755;

    public static final int dropbox_app_secret =
            2131231756;

    /**
     * dumdownloadfrom and dumuploadto are adjacent, at 2131231059 and 2131231060.
     */
    public static final int dumdownloadfrom =
            2131231059;

    public static final int dumuploadto =
            2131231060;

    public static final int file_manager =
            2131231075;

    /**
     * enter_password is declared after file_manager but holds the lower value: 2131231067 against
     * 2131231075.
     */
    public static final int enter_password =
            2131231067;

    public static final int forget_password =
            2131231078;

    /**
     * homecloud_notice_1 to homecloud_notice_3 are consecutive, 2131231101 to 2131231103, with
     * homecloud_toast_udp_unsupported next at 2131231104.
     */
    public static final int homecloud_notice_1 =
            2131231101;

    public static final int homecloud_notice_2 =
            2131231102;

    public static final int homecloud_notice_3 =
            2131231103;

    public static final int homecloud_toast_udp_unsupported =
            2131231104;

    /**
     * local and loading are declared in that order but hold 2131231156 and 2131231155, so loading
     * is the lower value.
     */
    public static final int local =
            2131231156;

    public static final int loading =
            2131231155;

    public static final int member_id_hint =
            2131231174;

    public static final int network_invalid =
            2131231199;

    public static final int network_invalid_info =
            2131231200;

    /**
     * The no_ entries are not consecutive: no_device is 2131231223, no_network 2131231225 and
     * no_network_info 2131231227, leaving gaps between them.
     */
    public static final int no_device =
            2131231223;

    public static final int no_network =
            2131231225;

    public static final int no_network_info =
            2131231227;

    public static final int no_password =
            2131231228;

    public static final int no_right =
            2131231229;

    public static final int no_user_exist =
            2131231232;

    public static final int no_username =
            2131231233;

    public static final int onedrive_account_only_one_alert =
            2131231238;

    public static final int password =
            2131231244;

    /**
     * privacy_policy_url, like othersforum_site_url below, is only an int; no text for it appears
     * in this class.
     */
    public static final int privacy_policy_url =
            2131231264;

    public static final int progressactivity_title =
            2131231267;

    /**
     * regist_asus_id and the three registe_ entries are consecutive, from 2131231289 to
     * 2131231292.
     */
    public static final int regist_asus_id =
            2131231289;

    public static final int registe_id =
            2131231290;

    public static final int registe_password =
            2131231291;

    public static final int registe_sign_up =
            2131231292;

    /**
     * show_passwd and signin_failed are adjacent, at 2131231364 and 2131231365, while server_error
     * and settings stand apart.
     */
    public static final int server_error =
            2131231340;

    public static final int settings =
            2131231350;

    public static final int show_passwd =
            2131231364;

    public static final int signin_failed =
            2131231365;

    /**
     * tunnelconnection_notice_1 to tunnelconnection_notice_3 hold 2131231702 to 2131231704,
     * between no_wifi_when_wifionly at 2131231701 and yd_label at 2131231705.
     */
    public static final int tunnelconnection_notice_1 =
            2131231702;

    public static final int tunnelconnection_notice_2 =
            2131231703;

    public static final int tunnelconnection_notice_3 =
            2131231704;

    public static final int yandex_account_only_one_alert =
            2131231618;

    public static final int no_wifi_when_wifionly =
            2131231701;

    /**
     * provider_authority_key, at 2131231796, is the highest value in the class.
     */
    public static final int provider_authority_key =
            2131231796;

    /**
     * ssl_err_msg_info and ssl_err_msg_title are adjacent, with info one below title.
     */
    public static final int ssl_err_msg_info =
            2131231371;

    public static final int ssl_err_msg_title =
            2131231372;

    /**
     * The four label constants are not consecutive: au_label is 2131231697, bd_label 2131231700
     * and yd_label 2131231705, but sd_label is 2131231330, far below.
     */
    public static final int au_label =
            2131231697;

    public static final int bd_label =
            2131231700;

    public static final int yd_label =
            2131231705;

    public static final int sd_label =
            2131231330;

    public static final int asus_flag =
            2131231696;

    public static final int account_asus =
            2131230796;

    public static final int unsupported_area =
            2131231491;

    /**
     * From asus_account_prefc_aws at 2131231694 to download_sucess at 2131231706, every value in
     * between is used exactly once, by entries spread through this part of the class.
     */
    public static final int asus_account_prefc_aws =
            2131231694;

    public static final int asus_account_prefc_homebox =
            2131231695;

    public static final int aucloud_login_redirect =
            2131231698;

    public static final int auth_stop =
            2131231699;

    /**
     * download_sucess and upload_fail are unrelated values, 2131231706 and 2131231502, and
     * download_fail sits at 2131231053.
     */
    public static final int download_sucess =
            2131231706;

    public static final int upload_fail =
            2131231502;

    /**
     * article_one and article_two, at 2131230834 and 2131230835, fall just below
     * asus_account_create_button at 2131230836, though they are declared near the end.
     */
    public static final int article_one =
            2131230834;

    public static final int article_two =
            2131230835;

    public static final int cancle =
            2131230905;

    /**
     * invalid_server_id and invalid_xml are adjacent, at 2131231142 and 2131231143. login_asus_id
     * and login_id below are two apart.
     */
    public static final int invalid_server_id =
            2131231142;

    public static final int invalid_xml =
            2131231143;

    public static final int login_asus_id =
            2131231160;

    public static final int login_id =
            2131231162;

    public static final int market_app_error =
            2131231173;

    public static final int othersforum_site_url =
            2131231243;
}
