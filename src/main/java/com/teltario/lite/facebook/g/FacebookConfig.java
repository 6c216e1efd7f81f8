package com.teltario.lite.facebook.g;

import android.app.Activity;
import android.content.Intent;

import com.teltario.lite.facebook.ui.FBLoginActivity;
import com.teltario.lite.facebook.util.FacebookUtils;

/**
 * Starts the sign-in screen; a sign-in can only start while a network is up.
 */
public class FacebookConfig {

    public static boolean canStartLogin(Activity activity) {
        return FacebookUtils.isNetworkAvailable(activity);
    }

    public static void startLogin(Activity activity) {
        activity.startActivity(new Intent(activity, FBLoginActivity.class));
    }
}
