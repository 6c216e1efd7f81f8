/*
 * Gathers named int constants for the common UI colors in one holder class that other code reads
 * by field name. Each field is public static final and set from a literal, so Java copies its
 * value into every class that uses it at compile time. After changing a number here, the classes
 * that read it must be recompiled, or they keep the old value.
 */
package com.teltario.commonui;

/**
 * Declares no constructor and no instance state, so it is used only through its static fields.
 */
public final class CommonuiColor {
    public final static int asus_commonui_ampm_text_color = 2131689498;
    public final static int asus_commonui_blue = 2131689499;
    public final static int asus_commonui_calendar_header = 2131689500;
    public final static int asus_commonui_circle_background = 2131689501;
    public final static int asus_commonui_dark_gray = 2131689502;
    public final static int asus_commonui_darker_blue = 2131689503;
    public final static int asus_commonui_date_picker_text_normal = 2131689504;
    public final static int asus_commonui_date_picker_view_animator = 2131689505;
    /**
     * The values do not follow the name order: these four done-text entries sit apart from the run
     * of numbers around them, so refer to an entry by its name, never by its position or by
     * arithmetic on a neighbour's value.
     */
    public final static int asus_commonui_date_picker_selector = 2131689868;
    public final static int asus_commonui_date_picker_year_selector = 2131689869;
    public final static int asus_commonui_done_text_color = 2131689870;
    public final static int asus_commonui_done_text_color_dark = 2131689871;
    public final static int asus_commonui_done_text_color_dark_disabled = 2131689506;
    public final static int asus_commonui_done_text_color_dark_normal = 2131689507;
    public final static int asus_commonui_done_text_color_disabled = 2131689508;
    public final static int asus_commonui_done_text_color_normal = 2131689509;
    public final static int asus_commonui_light_blue = 2131689510;
    public final static int asus_commonui_light_gray = 2131689511;
    public final static int asus_commonui_light_red = 2131689512;
    public final static int asus_commonui_line_background = 2131689513;
    public final static int asus_commonui_line_dark = 2131689514;
    public final static int asus_commonui_list_background_color = 2131689515;
    public final static int asus_commonui_numbers_text_color = 2131689516;
    public final static int asus_commonui_red = 2131689517;
    public final static int asus_commonui_ripple_material_dark = 2131689518;
    public final static int asus_commonui_ripple_material_light = 2131689519;
    public final static int asus_commonui_textfield_bg_dark = 2131689520;
    public final static int asus_commonui_textfield_bg_light = 2131689521;
    public final static int asus_commonui_textfield_strokes_dark_default = 2131689522;
    public final static int asus_commonui_textfield_strokes_light_default = 2131689523;
    public final static int asus_commonui_transparent_black = 2131689524;
    public final static int asus_commonui_white = 2131689525;
}
