/*
 * Gathers named int constants, one per named element of the common UI such as picker fields,
 * buttons, labels and list rows, so other code can refer to each by name. The fields are
 * compile-time constants inlined into whatever class reads them. Because all are plain ints,
 * nothing checks that a value from this class is passed where one is expected, rather than a value
 * from the layout or string holders.
 */
package com.teltario.commonui;

/**
 * Holds static fields only.
 */
public final class CommonuiId {
    public final static int asus_commonui_activity_chooser_view_content = 2131755220;
    public final static int asus_commonui_alarm_hint = 2131755269;
    public final static int asus_commonui_ampm_hitspace = 2131755264;
    public final static int asus_commonui_ampm_label = 2131755265;
    public final static int asus_commonui_animator = 2131755239;
    public final static int asus_commonui_butteryprogress = 2131755256;
    public final static int asus_commonui_button = 2131755240;
    public final static int asus_commonui_button_always = 2131755251;
    public final static int asus_commonui_button_bar = 2131755250;
    public final static int asus_commonui_button_divider = 2131755242;
    /**
     * Each duallapp_land entry has its own value, distinct from the entry with the same stem and
     * no suffix, so callers must choose the matching variant explicitly.
     */
    public final static int asus_commonui_button_divider_duallapp_land = 2131755273;
    public final static int asus_commonui_button_duallapp_land = 2131755230;
    public final static int asus_commonui_button_once = 2131755252;
    public final static int asus_commonui_cancel_button = 2131755241;
    public final static int asus_commonui_cancel_button_duallapp_land = 2131755231;
    public final static int asus_commonui_center_view = 2131755258;
    public final static int asus_commonui_date_picker_day = 2131755237;
    public final static int asus_commonui_date_picker_header = 2131755233;
    public final static int asus_commonui_date_picker_month = 2131755236;
    public final static int asus_commonui_date_picker_month_and_day = 2131755235;
    public final static int asus_commonui_date_picker_year = 2131755238;
    public final static int asus_commonui_day_picker_selected_date_layout = 2131755234;
    public final static int asus_commonui_default_activity_button = 2131755223;
    public final static int asus_commonui_done_button = 2131755243;
    public final static int asus_commonui_done_button_duallapp_land = 2131755232;
    /**
     * This prefixed drag image entry and the unprefixed drag_list_item_image near the end hold
     * different numbers, so swapping one name for the other changes which value is used.
     */
    public final static int asus_commonui_drag_list_item_image = 2131755245;
    public final static int asus_commonui_expand_activities_button = 2131755221;
    public final static int asus_commonui_gray_part = 2131755270;
    public final static int asus_commonui_hour_space = 2131755259;
    public final static int asus_commonui_hours = 2131755261;
    public final static int asus_commonui_icon = 2131755226;
    public final static int asus_commonui_image_default = 2131755224;
    public final static int asus_commonui_image_expand = 2131755222;
    public final static int asus_commonui_line = 2131755272;
    public final static int asus_commonui_line_duallapp_land = 2131755229;
    public final static int asus_commonui_list_item = 2131755225;
    public final static int asus_commonui_minutes = 2131755263;
    public final static int asus_commonui_minutes_space = 2131755262;
    public final static int asus_commonui_month_text_view = 2131755274;
    public final static int asus_commonui_resolve_list_item_icon = 2131755246;
    public final static int asus_commonui_resolve_list_item_text1 = 2131755247;
    public final static int asus_commonui_resolve_list_item_text2 = 2131755248;
    public final static int asus_commonui_selected_date_view = 2131755228;
    public final static int asus_commonui_selected_time_view = 2131755267;
    public final static int asus_commonui_separator = 2131755260;
    public final static int asus_commonui_swipe_text = 2131755253;
    public final static int asus_commonui_sync_layout = 2131755254;
    public final static int asus_commonui_sync_trigger = 2131755255;
    /**
     * This text1 entry and the resolve_list_item text1 entry are separate constants with different
     * values.
     */
    public final static int asus_commonui_text1 = 2131755244;
    public final static int asus_commonui_time_display = 2131755257;
    public final static int asus_commonui_time_display_background = 2131755268;
    public final static int asus_commonui_time_picker = 2131755271;
    public final static int asus_commonui_time_picker_dialog = 2131755266;
    public final static int asus_commonui_title = 2131755227;
    /**
     * This unprefixed entry lies outside the numeric block of the prefixed ones, while
     * resolver_list, though also unprefixed, falls inside it.
     */
    public final static int drag_list_item_image = 2131755624;
    public final static int resolver_list = 2131755249;
}
