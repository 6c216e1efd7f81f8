/*
 * Holds constant Facebook app ids and permission name sets; ALL_PERMISSIONS is the read set plus
 * the publish set, and PHOTO_PERMISSIONS lists the same names as READ_PERMISSIONS.
 */
package com.teltario.lite.facebook;

public class FacebookConfig {

    public static final String[] APP_IDS = {
        "YOUR_FACEBOOK_APP_ID",
    };

    public static final String[] ALL_PERMISSIONS = {"public_profile", "user_photos", "publish_actions"};

    public static final String[] READ_PERMISSIONS = {"public_profile", "user_photos"};
    public static final String[] PUBLISH_PERMISSIONS = {"publish_actions"};
    public static final String[] PHOTO_PERMISSIONS = {"public_profile", "user_photos"};

}
