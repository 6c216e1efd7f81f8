/*
 * Lists the two launch sources; UsageTracker sends the chosen constant's name() as the action text
 * in launch and session-time reports.
 */
package com.teltario.tracking.usage;

public enum EntryPoint {
    Tool,
    PromoteNotification
}
