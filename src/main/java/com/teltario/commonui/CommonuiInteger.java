/*
 * Gathers named int constants for the common UI's configured counts, durations, velocities and
 * slop. Each field holds only the literal shown, not the duration or speed its name mentions, and
 * is inlined into callers at compile time.
 */
package com.teltario.commonui;

public final class CommonuiInteger {
    public final static int asus_commonui_config_maxResolverActivityColumns = 2131427330;
    public final static int asus_commonui_dismiss_animation_duration = 2131427335;
    public final static int asus_commonui_escape_animation_duration = 2131427336;
    public final static int asus_commonui_max_dismiss_velocity = 2131427337;
    public final static int asus_commonui_max_escape_animation_duration = 2131427338;
    public final static int asus_commonui_snap_animation_duration = 2131427339;
    public final static int asus_commonui_swipe_escape_velocity = 2131427340;
    public final static int asus_commonui_swipe_scroll_slop = 2131427341;
}
