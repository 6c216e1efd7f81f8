/*
 * Receives launches and per-action totals through logEvent, and session length in milliseconds
 * through logDuration.
 */
package com.teltario.tracking.usage;

public interface UsageReporter {
    void logEvent(String screen, String action, String detail, Long value);
    void logDuration(String screen, String action, String detail, Long durationMS);
}
