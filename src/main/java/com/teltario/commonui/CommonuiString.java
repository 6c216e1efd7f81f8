/*
 * Gathers named int constants, one per text entry of the common UI: labels, picker descriptions,
 * chooser prompts, legal notices and their links, and unit words. Every field is an int, so it
 * holds neither the text nor any number its name speaks of; entries named for multipliers,
 * typefaces, links or a version are of the same kind as the labels. The fields are compile-time
 * constants inlined into callers, so edits need those callers rebuilt.
 */
package com.teltario.commonui;

/**
 * Static fields only; no lookup logic lives here.
 */
public final class CommonuiString {
    public final static int asus_commonui_activity_chooser_view_see_all = 2131230857;
    public final static int asus_commonui_activity_resolver_use_always = 2131230858;
    public final static int asus_commonui_activity_resolver_use_once = 2131230859;
    public final static int asus_commonui_activitychooserview_choose_application = 2131230860;
    public final static int asus_commonui_activitychooserview_choose_application_error = 2131230861;
    public final static int asus_commonui_cancel_label = 2131230862;
    public final static int asus_commonui_chooseActivity = 2131230863;
    public final static int asus_commonui_day_picker_description = 2131230864;
    public final static int asus_commonui_deleted_key = 2131230865;
    public final static int asus_commonui_done_label = 2131230866;
    public final static int asus_commonui_hour_picker_description = 2131230867;
    public final static int asus_commonui_item_is_selected = 2131230868;
    public final static int asus_commonui_minute_picker_description = 2131230869;
    public final static int asus_commonui_noApplications = 2131230870;
    public final static int asus_commonui_no_url_handler = 2131230871;
    /**
     * Each legal notice has a companion entry ending in url with its own value; the digital
     * content link sits further down, apart from its notice.
     */
    public final static int asus_commonui_privacy_policy = 2131230872;
    public final static int asus_commonui_privacy_policy_url = 2131230873;
    public final static int asus_commonui_select_day = 2131230874;
    public final static int asus_commonui_select_hours = 2131230875;
    public final static int asus_commonui_select_minutes = 2131230876;
    public final static int asus_commonui_select_year = 2131230877;
    public final static int asus_commonui_shareactionprovider_share_with = 2131230878;
    public final static int asus_commonui_shareactionprovider_share_with_application = 2131230879;
    public final static int asus_commonui_terms_of_use_digital_content = 2131230880;
    public final static int asus_commonui_terms_of_use_notice = 2131230881;
    public final static int asus_commonui_terms_of_use_notice_url = 2131230882;
    public final static int asus_commonui_whichApplication = 2131230883;
    public final static int asus_commonui_whichHomeApplication = 2131230884;
    public final static int asus_commonui_year_picker_description = 2131230885;
    /**
     * These multiplier entries live in the string holder, so no factor is stored here as a float;
     * each field is only the int shown.
     */
    public final static int asus_commonui_ampm_circle_radius_multiplier = 2131231725;
    public final static int asus_commonui_circle_radius_multiplier = 2131231726;
    public final static int asus_commonui_circle_radius_multiplier_24HourMode = 2131231727;
    public final static int asus_commonui_numbers_radius_multiplier_inner = 2131231728;
    public final static int asus_commonui_numbers_radius_multiplier_normal = 2131231729;
    public final static int asus_commonui_numbers_radius_multiplier_outer = 2131231730;
    public final static int asus_commonui_radial_numbers_typeface = 2131231731;
    public final static int asus_commonui_sans_serif = 2131231732;
    public final static int asus_commonui_selection_radius_multiplier = 2131231733;
    public final static int asus_commonui_text_size_multiplier_inner = 2131231734;
    public final static int asus_commonui_text_size_multiplier_normal = 2131231735;
    public final static int asus_commonui_text_size_multiplier_outer = 2131231736;
    public final static int asus_commonui_time_placeholder = 2131231737;
    public final static int asus_commonui_time_separator = 2131231738;
    public final static int asus_commonui_version = 2131231739;
    /**
     * These two entries break the ascending run above: their values fall below the block that
     * starts at the multiplier entries, so order here says nothing about value.
     */
    public final static int asus_commonui_day_of_week_label_typeface = 2131231708;
    public final static int asus_commonui_terms_of_use_digital_content_url = 2131231713;
    /**
     * The unit words come in singular and plural pairs with separate values, so using day where
     * days is needed selects a different entry; none of them carries the shared prefix.
     */
    public final static int day = 2131231027;
    public final static int days = 2131231028;
    public final static int hour = 2131231105;
    public final static int hours = 2131231106;
    public final static int minute = 2131231176;
    public final static int minutes = 2131231177;
}
