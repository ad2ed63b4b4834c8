// Stand-in for mobile-ffmpeg 4.4's StatisticsCallback: receives progress of the running command on
// its background thread.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
