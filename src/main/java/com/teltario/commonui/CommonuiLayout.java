/*
 * Gathers named int constants, one per screen or row layout of the common UI such as the pickers,
 * the chooser and the resolver list, for other code to refer to by name. As compile-time
 * constants, they are inlined into their callers.
 */
package com.teltario.commonui;

public final class CommonuiLayout {
    public final static int asus_commonui_activity_chooser_view = 2130968620;
    public final static int asus_commonui_activity_chooser_view_list_item = 2130968621;
    public final static int asus_commonui_date_picker_dialog = 2130968622;
    public final static int asus_commonui_date_picker_header_view = 2130968623;
    public final static int asus_commonui_date_picker_selected_date = 2130968624;
    public final static int asus_commonui_date_picker_view_animator = 2130968625;
    public final static int asus_commonui_datetimepicker_done_button = 2130968626;
    public final static int asus_commonui_list_item = 2130968627;
    public final static int asus_commonui_resolve_list_item = 2130968628;
    public final static int asus_commonui_resolver_list = 2130968629;
    public final static int asus_commonui_swipe_to_refresh = 2130968630;
    public final static int asus_commonui_sync_progress = 2130968631;
    public final static int asus_commonui_time_header_label = 2130968632;
    public final static int asus_commonui_time_picker_dialog = 2130968633;
    public final static int asus_commonui_year_label_text_view = 2130968634;
    /**
     * This unprefixed list_item holds a different number from the prefixed list item entry above,
     * and the compiler cannot tell either apart from an int in the Id holder.
     */
    public final static int list_item = 2130968720;
}
