// Stand-in for play-services-gcm (served by no registry): a task that runs once every period
// (seconds). The callers use the library's obfuscated builder names: b sets the flex, a the period.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    final long period;

    PeriodicTask(Builder builder) {
        super(builder);
        period = builder.period;
    }

    public static class Builder extends Task.Builder {
        long period;

        /** The flex: how much earlier than the period's end the task may run. */
        public Builder b(long flexSeconds) {
            return this;
        }

        /** The period. */
        public Builder a(long periodSeconds) {
            period = periodSeconds;
            return this;
        }

        @Override
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
