/*
 * Stand-in for the Google Analytics v3 SDK (not served by any registry): only the members that
 * GATracker calls. Hits are written to the log instead of being sent to Google.
 */
package com.google.analytics.tracking.android;

public interface Logger {
    enum LogLevel { VERBOSE, INFO, WARNING, ERROR }
}
