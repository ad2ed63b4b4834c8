package unnamed;

import java.util.Locale;

/**
 * Formats media times given in milliseconds as mm:ss, with tenths of a second when the time is not a
 * whole second (the subtitle editor works in 100 ms steps).
 */
public class TimeFormatter {
    public static String formatTime(long ms) {
        String time = formatLabel(ms);
        return ms % 1000 / 100 == 0 ? time : time + "." + ms % 1000 / 100;
    }

    /** Whole seconds only, e.g. for the rows of the time picker. */
    public static String formatLabel(long ms) {
        long s = ms / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }
}
