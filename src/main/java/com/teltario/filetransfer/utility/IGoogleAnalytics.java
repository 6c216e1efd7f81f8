/*
 * Reports timing values and events, each with a category, a name or action, a label and a Long
 * value.
 */
package com.teltario.filetransfer.utility;

public interface IGoogleAnalytics {
    public void sendTiming(String category, String name, String label, Long value);
    public void sendEvents(String category, String action, String label, Long value);
}
