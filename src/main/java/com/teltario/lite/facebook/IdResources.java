/*
 * Holds named int identifiers as constants with literal values that the compiler inlines into
 * callers, so code comparing against them must be recompiled when a value here changes.
 */
package com.teltario.lite.facebook;

public final class IdResources
{
	/**
	 * Declaration order does not follow value order: automatic is 2131755091 while bottom,
	 * declared next, is 2131755044, so nothing may rely on neighbouring fields having adjacent
	 * values.
	 */
	public static final int automatic = 2131755091;
	public static final int bottom = 2131755044;
	public static final int button = 2131755089;
	public static final int center = 2131755045;
	/**
	 * The seven com_facebook ids form the contiguous block 2131755317 to 2131755323, though they
	 * are listed alphabetically rather than by value.
	 */
	public static final int com_facebook_body_frame = 2131755319;
	public static final int com_facebook_button_xout = 2131755321;
	public static final int com_facebook_fragment_container = 2131755317;
	public static final int com_facebook_login_activity_progress_bar = 2131755318;
	public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131755323;
	public static final int com_facebook_tooltip_bubble_view_text_body = 2131755322;
	public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131755320;
	public static final int large = 2131755094;
	public static final int left = 2131755050;
	public static final int normal = 2131755028;
	public static final int right = 2131755051;
	public static final int small = 2131755095;
	public static final int standard = 2131755078;
	public static final int top = 2131755053;

	public static final int inline = 2131755090;
	public static final int never_display = 2131755093;
	public static final int display_always = 2131755092;
	public static final int unknown = 2131755087;
	public static final int page = 2131755086;
	public static final int open_graph = 2131755085;
	public static final int box_count = 2131755088;
	/**
	 * At 2131755977, action_publish is the largest value in this class.
	 */
	public static final int action_publish = 2131755977;
	public static final int play_button = 2131755184;

	public static final int messenger_send_button = 2131755647;
	
	// Post video layout view
	public static final int post_video_layout = 2131755179;
	
	/**
	 * The picture-post ids fill 2131755173 to 2131755178 and the video-post ids, counting
	 * post_video_layout, 2131755179 to 2131755183; play_button, declared above, takes the next
	 * value, 2131755184.
	 */
	public static final int info_content = 2131755174;
	public static final int post_picture_layout = 2131755173;
	public static final int picture_content = 2131755177;
	public static final int picture_description = 2131755175;
	public static final int picture_thumbnail = 2131755178;
	public static final int post_picture_tag = 2131755176;
	public static final int video_description = 2131755180;
	public static final int video_post_tag = 2131755181;
	public static final int video_content = 2131755182;
	public static final int video_thumbnail = 2131755183;
    
}
