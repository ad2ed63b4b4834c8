// Stand-in for mobile-ffmpeg 4.4's log Level, with only the constant the app uses.
package com.arthenica.mobileffmpeg;

public enum Level {
    AV_LOG_DEBUG
}
