/*
 * Gates pen support on a device pen SDK level read once from a system property, caches whether the
 * package manager reports the pen system feature, and sets a view's stylus icon through a method
 * looked up reflectively on the view's runtime class. hasPenFeature and both setStylusIcon
 * overloads return false below PEN_SDK_0_1 before any lookup.
 */
package com.teltario.pen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.view.View;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class PenLibrary {
    public static final String FEATURE_ASUS_PEN = "asus.hardware.pen";
    /**
     * Defaults to 0 when the property is unset, which fails every supportPenVersion check since
     * the lowest level is 1.
     */
    public static final int DEVICE_PEN_SDK_VERSION = SystemProperties.getInt("ro.build.asus.version.pensdk", 0);
    private static boolean sHasPenFeature;
    /**
     * Set on the first hasPenFeature call that passes the version check, so the package manager is
     * queried at most once; sHasPenFeature holds the answer afterward.
     */
    private static AtomicBoolean sHasPenFeatureInitialized;

    /**
     * Icon ids span 10000 to 10006 inclusive; HOVER equals FIRST and EDIT_TEXT equals LAST.
     */
    public static final int STYLUS_ICON_LAST = 10006;
    public static final int STYLUS_ICON_FIRST = 10000;
    public static final int STYLUS_ICON_HOVER = 10000;
    public static final int STYLUS_ICON_FOCUS = 10001;
    public static final int STYLUS_ICON_ARROW_UP = 10002;
    public static final int STYLUS_ICON_ARROW_DOWN = 10003;
    public static final int STYLUS_ICON_ARROW_LEFT = 10004;
    public static final int STYLUS_ICON_ARROW_RIGHT = 10005;
    public static final int STYLUS_ICON_EDIT_TEXT = 10006;
    
    public static class SDK_VERSION_CODES {
        public static final int PEN_SDK_0_1 = 1;
        public static final int PEN_SDK_0_2 = 2;
    }

    static{
        sHasPenFeatureInitialized = new AtomicBoolean(false);
    }

    public static final boolean supportPenVersion(int version) {
        // E.g. device level 1 gives true for PEN_SDK_0_1 and false for PEN_SDK_0_2.
        return DEVICE_PEN_SDK_VERSION >= version;
    }

    public static final boolean hasPenFeature(Context context) {
        if(!supportPenVersion(SDK_VERSION_CODES.PEN_SDK_0_1)){
            return false;
        }
        // If the package manager is null the flag is still set, so later calls keep returning the
        // default false.
        if(sHasPenFeatureInitialized.compareAndSet(false, true)){
            PackageManager packageManager = context.getPackageManager();
            if(packageManager != null){
                sHasPenFeature = packageManager.hasSystemFeature(FEATURE_ASUS_PEN);
            }
        }
        return sHasPenFeature;
    }

    public static final boolean setStylusIcon(View view, int icon) {
        if(!supportPenVersion(SDK_VERSION_CODES.PEN_SDK_0_1)){
            return false;
        }
        return setPreferedStylusIcon(view, icon);
    }


    public static final boolean setStylusIcon(View view, Drawable drawable) {
        if(!supportPenVersion(SDK_VERSION_CODES.PEN_SDK_0_1)){
            return false;
        }
        return setPreferedStylusIcon(view, drawable);
    }

    // Invokes the platform's hidden View method via reflection; false if it is unavailable.
    public static boolean setPreferedStylusIcon(View view, int icon){
        Method method;
        boolean rtn = false;
        try {
            // getMethod finds public methods including inherited ones; a missing method throws and
            // the catch leaves rtn false.
            method = view.getClass().getMethod("setPreferedStylusIcon", int.class);
            method.setAccessible(true);
            rtn = (boolean) method.invoke(view, icon);
        } catch (Exception e) {}

        return rtn;
    }

    public static boolean setPreferedStylusIcon(View view, Drawable icon){
        Method method;
        boolean rtn = false;
        try {
            // Matched on the Drawable parameter type, so this resolves a different overload than
            // the int version.
            method = view.getClass().getMethod("setPreferedStylusIcon", Drawable.class);
            method.setAccessible(true);
            rtn = (boolean) method.invoke(view, icon);
        } catch (Exception e) {}

        return rtn;
    }
}
