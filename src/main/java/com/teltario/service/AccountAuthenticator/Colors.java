/*
 * Maps six color names to integer resource ids; each static final literal is copied into calling
 * classes at compile time.
 */
package com.teltario.service.AccountAuthenticator;

public final class Colors {

    public static final int background = 2131689620;

    public static final int error_red = 2131689719;

    public static final int hint_grey = 2131689748;

    public static final int theme_color = 2131689486;

    public static final int transparent_background = 2131689823;

    public static final int window_background_color = 2131689857;

}
