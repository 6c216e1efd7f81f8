/*
 * Holds string identifiers as inlined int constants. FacebookManager passes them to Android APIs
 * that take a resource id, such as Activity.getString and Toast.makeText, which resolve the text
 * at run time.
 */
package com.teltario.lite.facebook;

public final class StringResources
{
	/**
	 * The com_facebook entries from image_download_unknown_error to tooltip_default run
	 * consecutively, 2131230737 through 2131230752, except the requesterror ones.
	 */
	public static final int com_facebook_image_download_unknown_error = 2131230737;
	public static final int com_facebook_internet_permission_error_message = 2131230738;
	public static final int com_facebook_internet_permission_error_title = 2131230739;
	public static final int com_facebook_like_button_liked = 2131230740;
	public static final int com_facebook_like_button_not_liked = 2131230741;
	public static final int com_facebook_loading = 2131230742;
	public static final int com_facebook_loginview_cancel_action = 2131230743;
	public static final int com_facebook_loginview_log_in_button = 2131230744;
	public static final int com_facebook_loginview_log_in_button_long = 2131230745;
	public static final int com_facebook_loginview_log_out_action = 2131230746;
	public static final int com_facebook_loginview_log_out_button = 2131230747;
	public static final int com_facebook_loginview_logged_in_as = 2131230748;
	public static final int com_facebook_loginview_logged_in_using_facebook = 2131230749;
	/**
	 * The five requesterror ids form a separate block, 2131231745 to 2131231749, far above the
	 * other com_facebook strings.
	 */
	public static final int com_facebook_requesterror_password_changed = 2131231745;
	public static final int com_facebook_requesterror_permissions = 2131231746;
	public static final int com_facebook_requesterror_reconnect = 2131231747;
	public static final int com_facebook_requesterror_relogin = 2131231748;
	public static final int com_facebook_requesterror_web_login = 2131231749;
	public static final int com_facebook_send_button_text = 2131230750;
	public static final int com_facebook_share_button_text = 2131230751;
	public static final int com_facebook_tooltip_default = 2131230752;
	public static final int login_again_later = 2131231159;
	public static final int action_loading = 2131230809;
	/**
	 * shareContent passes this id straight to Toast.makeText when ShareDialog.canShow still fails
	 * after loading app settings.
	 */
	public static final int network_not_available = 2131231201;
	public static final int invite_friends = 2131231148;
	public static final int publish = 2131231270;
	public static final int update = 2131231495;
	public static final int update_fb_app = 2131231496;
	public static final int occur_error_do_relogin = 2131231236;
	/**
	 * parseResponse resolves this with activity.getString and uses it as the exception message for
	 * PERMISSION_LESS, replacing the server's own message text.
	 */
	public static final int fb_request_error_permissions = 2131231072;
	/**
	 * Values are not sorted by declaration: upload_complete is 2131231499 and upload_failed is
	 * 2131231503, while the upload dialog ids declared further down take 2131231500 and
	 * 2131231501.
	 */
	public static final int upload_complete = 2131231499;
	public static final int upload_failed = 2131231503;

	public static final int app_upload_complete = 2131230833;

	public static final int uploading_picture = 2131231506;
	public static final int uploading_video = 2131231507;
	public static final int processing_picture = 2131231265;
	public static final int processing_video = 2131231266;
	public static final int upload_picture_toast = 2131231504;

	public static final int dialog_msg_market_login_account = 2131231046;
	public static final int dialog_title_market_login_account = 2131231048;
	public static final int facebook = 2131231758;

	public static final int upload_complete_dialog_title = 2131231501;
	public static final int upload_complete_dialog_message = 2131231500;
	
	public static final int login_account_miss = 2131231158;
	public static final int upload_toast = 2131231505;
	public static final int messenger_send_button_text = 2131230784;
}
