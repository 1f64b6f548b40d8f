// Stand-in for com.arthenica.ffmpegkit.LogCallback (FFmpegKit for Android, not served any more).
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
