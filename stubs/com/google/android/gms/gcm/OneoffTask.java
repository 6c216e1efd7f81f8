// Stand-in for play-services-gcm (served by no registry): a task that runs once, at the start of
// its execution window (seconds from now).
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    final long windowStart;

    OneoffTask(Builder builder) {
        super(builder);
        windowStart = builder.windowStart;
    }

    public static class Builder extends Task.Builder {
        long windowStart;

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            return this;
        }

        @Override
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
