/*
 * Counts file actions during one session and sends the totals, plus the session length, to a
 * shared reporter. The static methods drive a single private instance: startSession creates it,
 * recordUsage bumps a counter per UsageKey, and endSession flushes and discards it. The reporter
 * is static and set by initSink, which logLaunch calls. If the reporter is null when endSession
 * runs, the counts are dropped unsent.
 */
package com.teltario.tracking.usage;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UsageTracker {
    /**
     * Keys with the same action share one entry, because UsageKey compares by action only.
     */
    private HashMap<UsageKey, Long> usageCounts = new HashMap<>();
    /**
     * Null until initSink runs, and null again after clearSink.
     */
    private static UsageReporter sink;
    private static UsageReporter defaultSink;
    private static UsageTracker instance;
    private Date startTime;
    private EntryPoint source;

    private UsageTracker(EntryPoint source) {
        this.source = source;
        this.startTime = new Date();
    }

    public static void clearSink(){
        sink = null;
    }

    protected static void initSink(Context context){
        // Uses the preset defaultSink if there is one, otherwise builds a StandardUsageReporter
        // from context; each call replaces the previous sink.
        sink = (null == defaultSink) ? new StandardUsageReporter(context) : defaultSink;
    }

    public static void logLaunch(Context context, EntryPoint source){
        initSink(context);
        sink.logEvent("LaunchActivity", source.name(),  null, 0L);
    }

    public static void startSession(EntryPoint source){
        // Replaces any running session without flushing it, so the old session's counts are lost;
        // the session clock starts here.
        instance = new UsageTracker(source);
    }

    public static void recordUsage(UsageKey key){
        // Calls made with no session running are ignored.
        if(null != instance) instance.incrementCount(key);
    }

    public static void endSession(){
        if(null != instance){
            instance.flushUsage();
            instance = null;
        }
    }

    private void incrementCount(UsageKey key){
        // The first use of a key stores 1 and later uses add one, so three Upload records give 3.
        if(usageCounts.containsKey(key)){
            long count = usageCounts.get(key) + 1;
            usageCounts.put(key, count);
        } else usageCounts.put(key, 1L);
    }

    private void reportSessionTime(){
        Date endTime = new Date();
        // Wall-clock milliseconds since startSession; a 90-second session reports 90000.
        long durationInMills = endTime.getTime() - startTime.getTime();

        sink.logDuration("UsageTime", source.name(), null, durationInMills);
    }

    private void flushUsage(){
        // With no sink, nothing is sent, and endSession still discards the instance.
        if(null == sink) return;

        // Session time is sent before the per-key counts.
        reportSessionTime();

        for(Map.Entry<UsageKey, Long> entry: usageCounts.entrySet()){
            UsageKey key =  entry.getKey();
            long total = entry.getValue();

            // Sends one event per distinct key, with the count as the value; map order, not record
            // order, decides the sequence.
            sink.logEvent(key.getName(), key.getAction().toString(), key.getDetail(), total);
        }
    }
}
