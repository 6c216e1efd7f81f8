/*
 * Declares callbacks to report a screen name and to test a package name against a version code, a
 * pair of version bounds, or another string.
 */
package com.teltario.tracking.callback;

public interface EventSink {
    void reportScreen(String screen);
    boolean isAllowed(String packageName, int versionCode);
    boolean isAllowedInRange(String packageName, int minVersionCode, int maxVersionCode);
    boolean matchesPackage(String packageName, String substring);
}
