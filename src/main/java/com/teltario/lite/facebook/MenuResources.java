/*
 * Holds one menu identifier as a compile-time int constant inlined into callers.
 */
package com.teltario.lite.facebook;

public final class MenuResources
{
    public static final int post_video_menu = 2131820557;
}
