package com.zallenor.utils;

/**
 * String helpers of the API servlets.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** "true" or "false" in any letter case and around blanks; anything else gives the default. */
    public static boolean toBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String v = value.trim();
        if (v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }
}
