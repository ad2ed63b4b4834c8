// Stand-in for mobile-ffmpeg 4.4's ExecuteCallback (the library is native and not on Maven Central):
// told the execution id and return code when an FFmpeg.executeAsync run ends, on the main thread.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
