/*
 * Answers pen-related user setting queries: each public query first requires the device to report
 * the pen feature, then reads the named value through Field, which checks the pen SDK level and
 * calls a static accessor on a platform-internal class found by reflection. Air view sub-option
 * queries additionally require the air view setting itself to be on. Failures mostly collapse to
 * defaults, false for switches and right hand for the dominant hand when the feature or version
 * check fails, while the raw accessors give null, 0 or false.
 */
package com.teltario.pen.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.teltario.pen.PenLibrary;

import java.lang.reflect.Method;

public class PenSettings {
    public static final int ERROR = -1;
    public static final String AUTHORITY = "asus_pen";

    /**
     * Falls back to DOMINANT_HAND_RIGHT when the pen feature is absent or getInt throws below
     * PEN_SDK_0_1; a failed reflective read instead yields 0, the DOMINANT_HAND_LEFT value.
     */
    public static int getDominantHand(Context context) {
        try {
            if (PenLibrary.hasPenFeature(context)){
                return Field.getInt(context, Field.DOMINANT_HAND);
            }
        } catch (Settings.SettingNotFoundException e) {}

        return Field.DOMINANT_HAND_RIGHT;
    }

    public static boolean isPenSoundEnabled(Context context) {
        // The && short-circuits, so no setting is read on devices without the pen feature.
        return PenLibrary.hasPenFeature(context) && Field.getBoolean(context, Field.PEN_SOUND);
    }

    public static boolean isPenKeeperEnabled(Context context) {
        return PenLibrary.hasPenFeature(context) && Field.getBoolean(context, Field.PEN_KEEPER);
    }

    public static boolean isAirViewEnabled(Context context) {
        return PenLibrary.hasPenFeature(context) && Field.getBoolean(context, Field.AIRVIEW);
    }

    public static boolean isAirViewNibCursorEnabled(Context context) {
        // Air view sub-options need both switches on, e.g. airview off gives false whatever
        // airview_nib_cursor holds.
        return isAirViewEnabled(context) && Field.getBoolean(context, Field.AIRVIEW_NIB_CURSOR);
    }

    public static boolean isAirViewInfoPreviewEnabled(Context context) {
        return isAirViewEnabled(context) && Field.getBoolean(context, Field.AIRVIEW_PREVIEW);
    }

    public static boolean isAirViewAcitonBarHintEnabled(Context context) {
        return isAirViewEnabled(context) && Field.getBoolean(context, Field.AIRVIEW_ACTIONBAR_HINT);
    }

    public static boolean isAutoOpenInstantPageEnabled(Context context) {
        return PenLibrary.hasPenFeature(context) && Field.getBoolean(context, Field.AUTO_OPEN_INSTANT_PAGE);
    }

    public static boolean isAutoScrollingEnabled(Context context) {
        return PenLibrary.hasPenFeature(context) && Field.getBoolean(context, Field.AUTO_SCROLLING);
    }

    public static boolean isStylusPageEnabled(Context context) {
        return PenLibrary.hasPenFeature(context) && Field.getBoolean(context, Field.STYLUS_PAGE);
    }

    /**
     * Holds the setting names and the accessors; the Context overloads add the version check and
     * the ContentResolver overloads do the reflective read.
     */
    public static final class Field {
        public static final String PEN_SOUND = "pen_sound";
        public static final String PEN_KEEPER = "pen_keeper";
        public static final String DOMINANT_HAND = "dominant_hand";
        public static final String AUTO_OPEN_INSTANT_PAGE = "auto_open_instant_page";
        public static final String AIRVIEW = "airview";
        public static final String AIRVIEW_NIB_CURSOR = "airview_nib_cursor";
        public static final String AIRVIEW_PREVIEW = "airview_preview";
        public static final String AIRVIEW_ACTIONBAR_HINT = "airview_actionbar_hint";
        public static final String AUTO_SCROLLING = "auto_scrolling";
        public static final String STYLUS_PAGE = "stylus_page";
        public static final int DOMINANT_HAND_LEFT = 0;
        public static final int DOMINANT_HAND_RIGHT = 1;
        
        public static final Uri CONTENT_URI = Uri.parse("content://asus_pen/pen");

        /**
         * Appends the setting name as one path segment after CONTENT_URI, or returns null below
         * PEN_SDK_0_1, so callers must handle null.
         */
        static Uri getUriFor(String name) {
            return PenLibrary.supportPenVersion(PenLibrary.SDK_VERSION_CODES.PEN_SDK_0_1) ? Uri.withAppendedPath(CONTENT_URI, name) : null;
        }

        static String getString(Context context, String name) {
            // Returns null without touching the content resolver below PEN_SDK_0_1.
            if (!PenLibrary.supportPenVersion(PenLibrary.SDK_VERSION_CODES.PEN_SDK_0_1)) {
                return null;
            }
            ContentResolver resolver = context.getContentResolver();
            return getString(resolver, name);
        }

        static int getInt(Context context, String name) throws Settings.SettingNotFoundException {
            if (!PenLibrary.supportPenVersion(PenLibrary.SDK_VERSION_CODES.PEN_SDK_0_1)){
                // The exception reaches getDominantHand's catch, which turns it into the
                // right-hand default.
                throw new Settings.SettingNotFoundException(name);
            }
            ContentResolver resolver = context.getContentResolver();
            return getInt(resolver, name);
        }

        static boolean getBoolean(Context context, String name) {
            // Pen SDK 0.2 and later read the setting from the platform directly.
            if(PenLibrary.supportPenVersion(PenLibrary.SDK_VERSION_CODES.PEN_SDK_0_2)){
                return getBoolean(context.getContentResolver(), name);
            }
            // Reached only below PEN_SDK_0_2: level 0 returns false here and level 1 falls through
            // to the same resolver read.
            if(!PenLibrary.supportPenVersion(PenLibrary.SDK_VERSION_CODES.PEN_SDK_0_1)){
                return false;
            }
            ContentResolver resolver = context.getContentResolver();
            return getBoolean(resolver, name);
        }

        // The accessors below call the platform's internal PenField class via reflection.
        public static String getString(ContentResolver resolver, String name) {
            Class<?> clazz;
            Method method;
            String rtn = null;
            try {
                // Resolved by name on each call; without this class ClassNotFoundException is
                // caught and null returned.
                clazz = Class.forName("com.teltario.internal.pen.settings.PenSettings$PenField");

                method = clazz.getMethod("getString", new Class[] { ContentResolver.class, String.class });
                // The target is static, so the receiver is null; a null string from it passes
                // through unchanged.
                rtn = (String) method.invoke(null, new Object[] { resolver, name });
            } catch (Exception e) {}

            return rtn;
        }

        public static int getInt(ContentResolver resolver, String name) {
            Class<?> clazz;
            Method method;
            int rtn = 0;
            try {
                clazz = Class.forName("com.teltario.internal.pen.settings.PenSettings$PenField");

                method = clazz.getMethod("getInt", new Class[] { ContentResolver.class, String.class });
                // The cast unboxes an Integer, so a null result throws NullPointerException, which
                // the catch turns into 0.
                rtn = (int) method.invoke(null, new Object[] { resolver, name });
            } catch (Exception e) {}

            return rtn;
        }

        public static boolean getBoolean(ContentResolver resolver, String name) {
            Class<?> clazz;
            Method method;
            boolean rtn = false;
            try {
                clazz = Class.forName("com.teltario.internal.pen.settings.PenSettings$PenField");

                method = clazz.getMethod("getBoolean", new Class[] { ContentResolver.class, String.class });
                // Same unboxing as getInt; any lookup, access or invocation failure yields false.
                rtn = (boolean) method.invoke(null, new Object[] { resolver, name });
            } catch (Exception e) {}

            return rtn;
        }
    }
}
