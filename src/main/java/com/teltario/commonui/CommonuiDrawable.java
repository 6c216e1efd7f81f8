/*
 * Gathers named int constants for the common UI images and backgrounds, used by name from other
 * code. Like the other holder classes, each field is a compile-time constant inlined into its
 * callers.
 */
package com.teltario.commonui;

public final class CommonuiDrawable {
    public final static int asus_commonui_ic_clear_dark = 2130837581;
    public final static int asus_commonui_ic_clear_light = 2130837582;
    public final static int asus_commonui_ic_menu_share = 2130837583;
    public final static int asus_commonui_ic_menu_share_holo_dark = 2130837584;
    public final static int asus_commonui_ic_menu_share_holo_light = 2130837585;
    /**
     * The unprefixed reorder entry at the end of the class holds a different number, so the two
     * names are not interchangeable.
     */
    public final static int asus_commonui_icon_reorder = 2130837586;
    public final static int asus_commonui_item_background = 2130837587;
    public final static int asus_commonui_item_background_dark = 2130837588;
    public final static int asus_commonui_share_pack_holo_dark = 2130837589;
    public final static int asus_commonui_share_pack_holo_light = 2130837590;
    public final static int asus_commonui_textfield_clearable_bg = 2130837591;
    public final static int asus_commonui_textfield_clearable_clear_bg = 2130837592;
    public final static int asus_commonui_textfield_clearable_default_dark = 2130837593;
    public final static int asus_commonui_textfield_clearable_default_light = 2130837594;
    public final static int asus_commonui_textfield_clearable_focused_dark = 2130837595;
    public final static int asus_commonui_textfield_clearable_focused_light = 2130837596;
    public final static int asus_commonui_textfield_clearable_selector_dark = 2130837597;
    public final static int asus_commonui_textfield_clearable_selector_light = 2130837598;
    public final static int asus_commonui_textfield_clearable_storkes = 2130837599;
    /**
     * The last two entries drop the shared prefix, and their values lie outside the block above.
     */
    public final static int progressbar_solid_holo = 2130838217;
    public final static int asus_icon_reorder = 2130837850;
}
