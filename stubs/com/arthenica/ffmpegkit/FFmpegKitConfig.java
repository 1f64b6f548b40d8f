// Stand-in for com.arthenica.ffmpegkit.FFmpegKitConfig (FFmpegKit for Android, not served any more):
// keeps the one global log callback that FFmpegKit's runs report to.
package com.arthenica.ffmpegkit;

public class FFmpegKitConfig {

    private static LogCallback logCallback;

    /** Replaces the global callback; every later run reports its lines to it. */
    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    static void log(String message) {
        LogCallback callback = logCallback;
        if (callback != null && !message.isEmpty()) callback.apply(new Log(message));
    }
}
