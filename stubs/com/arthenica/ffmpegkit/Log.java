// Stand-in for com.arthenica.ffmpegkit.Log (FFmpegKit for Android, not served any more): one line ffmpeg printed.
package com.arthenica.ffmpegkit;

public class Log {

    private final String message;

    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
