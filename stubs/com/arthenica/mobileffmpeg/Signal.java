// Stand-in for mobile-ffmpeg 4.4's Signal, with only the constant the app uses.
package com.arthenica.mobileffmpeg;

public enum Signal {
    SIGXCPU
}
