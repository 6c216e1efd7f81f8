/*
 * Sends usage data to Google Analytics. Activity start and stop go through EasyTracker. Events,
 * screen views and timings go out on one tracker, which getInstanceTracker creates on first use
 * and keeps in a static field. The build type picks which of two tracker IDs that tracker uses,
 * and the choice stays fixed for the life of the process. Nested classes hold constant strings and
 * a custom dimension index.
 */
package com.teltario.filemanager.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GATracker  {

    private static final String TAG = "GATracker";
    /**
     * True when the system property debug.monkey reads true; read once at class load, and false
     * when the property is absent.
     */
    public static final boolean isMonkey = SystemProperties.getBoolean("debug.monkey", false);
    /**
     * True only when ro.debuggable reads as the integer 1; a missing property counts as 0.
     */
    public static final boolean isDedug = SystemProperties.getInt("ro.debuggable", 0) == 1;
    /**
     * Chooses the tracker ID in getInstanceTracker: a "user" build gets TRACKER_ID, and any other
     * type, such as "eng" or "userdebug", gets TRACKER_ID_Debug.
     */
    private static final boolean isUser = Build.TYPE.equals("user");
    private static final String TRACKER_ID = "UA-XXXXXXXX-2";
    private static final String TRACKER_ID_Debug = "UA-XXXXXXXX-1";

    private static final boolean GA_IS_DRY_RUN = false;
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;

    /**
     * The tracker shared by every send method; null until the first getInstanceTracker call fills
     * it.
     */
    private static Tracker sGaTracker = null;

    /**
     * Pairs with activityStop, since EasyTracker expects both calls, from onStart and onStop, for
     * each activity it measures.
     */
    public static void activityStart(Activity activity) {
        EasyTracker.getInstance(activity).activityStart(activity);
    }

    public static void activityStop(Activity activity) {
        EasyTracker.getInstance(activity).activityStop(activity);
    }

    public static void sendEvents(Context ctx, String Category, String Action
            , String label, Long value) {
        Log.d(TAG, "sendEvents : ( " + Category + ", " + Action
                + " , " + label  + ", " + value + ")");
        Tracker tracker = getInstanceTracker(ctx);
        tracker.send(MapBuilder.createEvent(Category, Action, label,value).build());
    }

    public static void sendView(Context ctx, String appScreen){
        Tracker tracker = getInstanceTracker(ctx);
        // The screen name is stored on the shared tracker, so it stays set for later hits through
        // that tracker until another sendView replaces it.
        tracker.set("&cd", appScreen);
        tracker.send(MapBuilder.createAppView().build());
    }
    public static void sendTiming(Context ctx, String category, long intervalInMilliseconds
            , String name, String label){
        Tracker tracker = getInstanceTracker(ctx);
        tracker.send(MapBuilder
                .createTiming(category, intervalInMilliseconds, name, label)
                .build()
        );

    }
    /**
     * Only the first call's Context is used, and later calls return the cached tracker whatever
     * they pass. isUser is fixed at class load, so only one branch ever runs in a process.
     */
    public static Tracker getInstanceTracker(Context ctx) {
        if (sGaTracker == null) {
            if (isUser) {
                GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
                sGaTracker = ga.getTracker(TRACKER_ID);
                Log.d(TAG, "User image");
            } else {
                GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
                sGaTracker = ga.getTracker(TRACKER_ID_Debug);
                Log.d(TAG, "User debug image");
            }
        }
        return sGaTracker;
    }

    public static class CustomDimension {
        public static final int INDEX_BUILD_MODEL = 1;
    }

    public static class TrackerScreen {
        public static final String Screen_ShotCut = "ShortCut Screen";
        public static final String Screen_FileList = "FileList Screen";
        public static final String Screen_FilePicker = "FilePicker Screen";
        public static final String Screen_SeachResult = "SearchResult Screen";
    }

    public static class TrackerEvents {
        public static final String Cloud_Storage = "Cloud storage";
        public static final String Action_ASUS_Webstorage = "ASUS Webstorage";
        public static final String Action_ASUS_HomeCloud = "ASUS HomeCloud";
        public static final String Action_Dropbox = "Dropbox";
        public static final String Action_OneDrive = "OneDrive";
        public static final String Action_Baidu = "Baidu";
        public static final String Action_Yandex = "Yandex";
        public static final String Action_Drive = "Drive";
        public static final String Action_Network_place = "Network place";
    }

}
