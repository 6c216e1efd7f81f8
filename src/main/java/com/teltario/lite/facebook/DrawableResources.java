/*
 * Holds drawable identifiers as public static final int constants with literal values, so the
 * compiler inlines them into every class that uses them, and a changed value only takes effect
 * after those classes are recompiled.
 */
package com.teltario.lite.facebook;

public final class DrawableResources
{
	/**
	 * The button and tooltip constants run consecutively from 2130838052 to 2130838069, eighteen
	 * values in declaration order.
	 */
	public static final int com_facebook_button_background = 2130838052;
	public static final int com_facebook_button_icon = 2130838053;
	public static final int com_facebook_button_like_background = 2130838054;
	public static final int com_facebook_button_like_icon_selected = 2130838055;
	public static final int com_facebook_button_login_silver_background = 2130838056;
	public static final int com_facebook_button_send_background = 2130838057;
	public static final int com_facebook_button_send_icon = 2130838058;

	public static final int com_facebook_close = 2130838059;
	public static final int com_facebook_profile_picture_blank_portrait = 2130838060;
	public static final int com_facebook_profile_picture_blank_square = 2130838061;
	public static final int com_facebook_tooltip_black_background = 2130838062;
	public static final int com_facebook_tooltip_black_bottomnub = 2130838063;
	public static final int com_facebook_tooltip_black_topnub = 2130838064;
	public static final int com_facebook_tooltip_black_xout = 2130838065;
	public static final int com_facebook_tooltip_blue_background = 2130838066;
	public static final int com_facebook_tooltip_blue_bottomnub = 2130838067;
	public static final int com_facebook_tooltip_blue_topnub = 2130838068;
	public static final int com_facebook_tooltip_blue_xout = 2130838069;
	/**
	 * These five values are not consecutive and all lie below the com_facebook range, for example
	 * 2130837600 for the play button, yet they stay distinct from every other value here.
	 */
	public static final int asus_post_play_default = 2130837866;
	public static final int asus_complete_and_share_play_button = 2130837600;
	public static final int asus_upload_ic_done = 2130837872;
	public static final int asus_upload_ic_fail = 2130837873;

	public static final int asus_fb_textfield_default_light = 2130837755;
    /**
     * The nine messenger entries take consecutive values 2130838201 through 2130838209, above all
     * the others in this class.
     */
    public static final int messenger_bubble_large_blue = 2130838201;
    public static final int messenger_bubble_large_white = 2130838202;
    public static final int messenger_bubble_small_blue = 2130838203;
    public static final int messenger_bubble_small_white = 2130838204;
    public static final int messenger_button_blue_bg_round = 2130838205;
    public static final int messenger_button_blue_bg_selector = 2130838206;
    public static final int messenger_button_send_round_shadow = 2130838207;
    public static final int messenger_button_white_bg_round = 2130838208;
    public static final int messenger_button_white_bg_selector = 2130838209;
}
