/*
 * Gathers named int constants for the common UI sizes, such as paddings, margins, heights and text
 * sizes, in one holder class read by field name. As compile-time int constants they are inlined
 * into each class that reads them, so any edit here needs those classes rebuilt. Being bare ints,
 * they carry no unit and no type check, and the compiler accepts a value from another holder class
 * in the same place without complaint.
 */
package com.teltario.commonui;

/**
 * Only static fields; nothing here is computed at run time.
 */
public final class CommonuiDimen {
    public final static int asus_commonui_alert_dialog_button_bar_height = 2131492865;
    public final static int asus_commonui_ampm_label_size = 2131493003;
    public final static int asus_commonui_ampm_left_padding = 2131493004;
    public final static int asus_commonui_clear_button_padding = 2131493168;
    public final static int asus_commonui_config_prefDialogWidth = 2131493169;
    public final static int asus_commonui_date_picker_component_width = 2131493038;
    public final static int asus_commonui_date_picker_header_height = 2131493005;
    public final static int asus_commonui_date_picker_header_text_size = 2131493039;
    public final static int asus_commonui_date_picker_view_animator_height = 2131493040;
    public final static int asus_commonui_day_number_select_circle_radius = 2131493041;
    public final static int asus_commonui_day_number_size = 2131493042;
    public final static int asus_commonui_dialog_height = 2131492870;
    public final static int asus_commonui_done_label_size = 2131493170;
    public final static int asus_commonui_extra_time_label_margin = 2131493043;
    public final static int asus_commonui_header_height = 2131493006;
    public final static int asus_commonui_left_side_width = 2131492871;
    /**
     * The three min entries below hold just the literal ints shown; no swipe, lock or vertical
     * threshold is computed in this class.
     */
    public final static int asus_commonui_min_lock = 2131493171;
    public final static int asus_commonui_min_swipe = 2131493172;
    public final static int asus_commonui_min_vert = 2131493173;
    public final static int asus_commonui_minimum_margin_sides = 2131493044;
    public final static int asus_commonui_minimum_margin_top_bottom = 2131493045;
    public final static int asus_commonui_month_day_label_text_size = 2131493046;
    public final static int asus_commonui_month_label_size = 2131493047;
    public final static int asus_commonui_month_list_item_header_height = 2131493048;
    public final static int asus_commonui_month_select_circle_radius = 2131493049;
    public final static int asus_commonui_picker_dimen = 2131493050;
    public final static int asus_commonui_selected_calendar_layout_height = 2131493051;
    public final static int asus_commonui_selected_date_day_size = 2131492872;
    public final static int asus_commonui_selected_date_month_size = 2131492873;
    public final static int asus_commonui_selected_date_year_size = 2131492874;
    public final static int asus_commonui_separator_padding = 2131493007;
    public final static int asus_commonui_text_padding_start = 2131493106;
    public final static int asus_commonui_text_padding_top_bottom = 2131493107;
    /**
     * The alpha in these two names does not change their kind: each field holds only the int
     * shown, in the same numeric block as its neighbours, and no fraction or opacity is stored
     * here.
     */
    public final static int asus_commonui_textfield_bg_alpha_dark = 2131493174;
    public final static int asus_commonui_textfield_strokes_alpha_dark = 2131493175;
    public final static int asus_commonui_time_label_size = 2131493008;
    public final static int asus_commonui_widget_margin = 2131493176;
    public final static int asus_commonui_year_label_height = 2131493052;
    public final static int asus_commonui_year_label_text_size = 2131493053;
}
