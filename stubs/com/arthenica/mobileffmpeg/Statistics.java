// Stand-in for mobile-ffmpeg 4.4's Statistics: one progress report of a run, built from the
// out_time that Debian's ffmpeg writes with -progress.
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /** Position reached in the output, in milliseconds. */
    public int getTime() {
        return time;
    }
}
