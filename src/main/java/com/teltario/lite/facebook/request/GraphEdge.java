/*
 * Catalog of graph request targets. Each constant pairs a path pattern with a Bundle of query
 * parameters, which a static helper builds once when the enum initializes. Callers fill the
 * pattern's %s with an object path through formatPath and read the parameters through getParams.
 * The helpers differ mainly in the fields they request and in their limit and offset paging
 * values, usually offset 0 with either a page size of up to 5000 or a limit of 1 for single
 * objects.
 */
package com.teltario.lite.facebook.request;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;

public enum GraphEdge {

  /**
   * A pattern that is just %s becomes the object path itself, e.g. USER with "me" gives "me".
   */
  USER("%s", userParams()),
  /**
   * These two patterns contain no %s, so formatPath returns "me/friends" whatever argument it
   * gets; the two constants differ only in the fields they request.
   */
  FRIENDS_INFO("me/friends", userParams()),
  FRIENDS_ID("me/friends", friendIdParams()),
  HOME("%s/home", new Bundle()),
  FEED("%s/feed", new Bundle()),
  POST("%s", new Bundle()),
  /**
   * ALBUMS and ALBUM share the same field list; only the limit differs, 500 versus 1.
   */
  ALBUMS("%s/albums", albumParams(500)),
  ALBUM_COVER("%s", albumCoverParams()),
  ALBUM("%s", albumParams(1)),
  TAGGEDPHOTOS("%s/photos", taggedPhotoParams()),
  PHOTOS("%s/photos", photoParams(0, 500)),
  /**
   * Single-object constants such as PHOTO reuse the list helper with offset 0 and limit 1.
   */
  PHOTO("%s", photoParams(0, 1)),
  COMMENTS("%s/comments", commentParams(0, 5000)),
  COMMENT("%s", commentParams(0, 1)),
  VIDEOS("%s/videos/uploaded", videoParams(0, 5000)),
  VIDEO("%s", videoParams(0, 1)),
  EVENTS_CREATED("%s/events/created", eventParams(0, 5000)),
  EVENTS_ATTENDING("%s/events/attending", eventParams(0, 5000)),
  EVENTS_MAYBE("%s/events/maybe", eventParams(0, 5000)),
  EVENTS_DECLIENED("%s/events/declined", eventParams(0, 5000)),
  EVENTS("%s/events", eventParams(0, 5000)),
  OBJECT_LIKES("%s/likes", likesParams()),
  NOTIFICATIONS("%s/notifications", notificationParams(0, 5000)),
  /**
   * No Bundle is given here, so getParams returns null for this constant.
   */
  SEARCH_PLACE("search", null),
  PAGES("%s/likes", summaryParams(0, 5000)),
  PAGE("%s", pageDetailParams(0, 5000)),
  GROUPS("%s/groups", summaryParams(0, 5000)),
  GROUPS_MEMBERS("%s/groups", groupMemberParams(0, 5000));



  private String pathPattern;
  /**
   * Built once when the enum initializes and shared by every caller of this constant.
   */
  private Bundle params;

  private GraphEdge(String pathPattern, Bundle bundle) {
    this.pathPattern = pathPattern;
    this.params = bundle;
  }

  /**
   * Puts a locale code, a comma-joined field list and the page size into a new Bundle.
   */
  static Bundle albumParams(int count) {
    Bundle params = new Bundle();
    String localeCode = localeCode();
    if (localeCode != null) {
      params.putString("locale", localeCode);
    }

    String[] fieldArray = {
        "count", "created_time", "cover_photo", "description",
        "from", "updated_time", "name", "link"
    };
    // TextUtils.join puts only commas between the names, giving
    // "count,created_time,cover_photo,...".
    String fields = TextUtils.join(",", fieldArray);
    params.putString("fields", fields);

    params.putInt("limit", count);
    return params;
  }

  static Bundle photoParams(int offset, int limit) {
    Bundle params = new Bundle();
    String[] fieldArray = {
        "height", "source", "created_time", "album", "from",
        "width", "name", "updated_time", "tags"
    };
    String fields = TextUtils.join(",", fieldArray);
    params.putString("fields", fields);

    params.putInt("limit", limit);
    params.putInt("offset", offset);
    return params;
  }

  static Bundle userParams() {
    Bundle params = new Bundle();
    String[] fieldArray = {
        "id", "name", "email", "birthday", "gender"
    };
    String fields = TextUtils.join(",", fieldArray);
    params.putString("fields", fields);
    // Fixed paging: the first page of up to 5000 entries.
    params.putInt("limit", 5000);
    params.putInt("offset", 0);
    return params;
  }

  static Bundle commentParams(int offset, int limit) {
    Bundle params = new Bundle();
    params.putInt("limit", limit);
    params.putInt("offset", offset);
    return params;
  }

  static Bundle friendIdParams() {
    Bundle params = new Bundle();
    params.putString("fields", "id");
    params.putInt("limit", 5000);
    params.putInt("offset", 0);
    return params;
  }

  static Bundle videoParams(int offset, int limit) {
    Bundle params = new Bundle();
    params.putInt("limit", limit);
    params.putInt("offset", offset);
    return params;
  }

  static Bundle likesParams() {
    Bundle params = new Bundle();
    // Requests each entry's name plus a nested picture field with type and size modifiers, 320 by
    // 320.
    String fields = "name,picture.type(large).width(320).height(320)";
    params.putString("fields", fields);
    params.putInt("limit", 5000);
    params.putInt("offset", 0);
    return params;
  }

  static Bundle eventParams(int offset, int limit) {
    Bundle params = new Bundle();
    String[] fieldArray = {
        "owner", "id", "name", "start_time",
        "end_time", "location", "rsvp_status"
    };
    String fields = TextUtils.join(",", fieldArray);
    params.putString("fields", fields);
    params.putInt("limit", limit);
    params.putInt("offset", offset);
    return params;
  }

  static Bundle albumCoverParams() {
    Bundle params = new Bundle();
    params.putString("fields", "images,album");
    return params;
  }

  static Bundle notificationParams(int offset, int limit) {
    Bundle params = new Bundle();
    params.putInt("limit", limit);
    params.putInt("offset", offset);
    // Also asks for notifications already marked read.
    params.putBoolean("include_read", true);
    return params;
  }

  static Bundle taggedPhotoParams() {
    Bundle params = new Bundle();
    // Filters to tagged photos; the limit goes in as the string "500" through putString, not
    // putInt.
    params.putString("type", "tagged");
    String[] fieldArray = {
        "height", "source", "created_time", "album", "from",
        "width", "name", "updated_time", "tags"
    };
    String fields = TextUtils.join(",", fieldArray);
    params.putString("fields", fields);
    params.putString("limit", "500");
    return params;
  }

  static Bundle summaryParams(int offset, int limit) {
    Bundle params = new Bundle();
    String fields = "name,id,picture.width(320).height(320).type(large)";
    params.putString("fields", fields);
    params.putInt("limit", limit);
    params.putInt("offset", offset);
    return params;
  }
  
  static Bundle groupMemberParams(int offset, int limit) {
    Bundle params = new Bundle();
    String fields = "name,members";
    params.putString("fields", fields);
    params.putInt("limit", limit);
    params.putInt("offset", offset);
    return params;
  }

  /**
   * Builds language_country from the default Locale, e.g. "en" and "US" give "en_US"; a locale
   * with no country gives "en_".
   */
  static String localeCode() {
    Locale locale = Locale.getDefault();
    String country = locale.getCountry();
    String language = locale.getLanguage();
    return (language + "_" + country);
  }

  static Bundle pageDetailParams(int offset, int limit) {
    Bundle params = new Bundle();
    // The page fields are one literal string, passed through unchanged as the fields value.
    String fields = "about, bio, booking_agent, budget_recs, categories, checkins, culinary_team, " +
        "current_location, general_manager,location, name, page_id, page_url, price_range, " +
        "fan_count, features, food_styles, general_info, hours, phone, pic_cover.source, " +
        "pic_large, payment_options, restaurant_services, restaurant_specialties, type, " +
        "website, description";
    params.putString("fields", fields);
    params.putInt("limit", limit);
    params.putInt("offset", offset);
    return params;
  }

  /**
   * Returns the stored Bundle itself, so any change a caller makes to it stays for all later uses
   * of this constant.
   */
  public Bundle getParams() {
    return params;
  }

  /**
   * Fills the single %s with objectPath, e.g. FEED with "12345" gives "12345/feed".
   */
  public String formatPath(String objectPath) {
    String path = String.format(pathPattern, objectPath);
    return path;
  }
}
