package u3;

import java.util.Locale;

/** Durations as the user reads them. */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** A duration in milliseconds as m:ss, or h:mm:ss from an hour on; 90000 gives "1:30". */
    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }
}
