/*
 * Holds layout identifiers as int constants that the compiler inlines into callers, so changing
 * one requires recompiling them.
 */
package com.teltario.lite.facebook;

public final class LayoutResources
{
	/**
	 * The three com_facebook layouts take 2130968647 to 2130968649; the two post layouts sit lower
	 * at 2130968610 and 2130968611.
	 */
	public static final int com_facebook_activity_layout = 2130968647;
	public static final int com_facebook_login_fragment = 2130968648;
	public static final int com_facebook_tooltip_bubble = 2130968649;
	public static final int activity_post_picture = 2130968610;
	public static final int activity_post_video = 2130968611;

	/**
	 * The six messenger send-button layouts are consecutive, 2130968727 through 2130968732, blue
	 * variants first.
	 */
	public static final int messenger_button_send_blue_large = 2130968727;
    public static final int messenger_button_send_blue_round = 2130968728;
    public static final int messenger_button_send_blue_small = 2130968729;
    public static final int messenger_button_send_white_large = 2130968730;
    public static final int messenger_button_send_white_round = 2130968731;
    public static final int messenger_button_send_white_small = 2130968732;
}
