// Stand-in for com.arthenica.ffmpegkit.FFmpegKit (FFmpegKit for Android, not served any more):
// runs the host's ffmpeg program with the same arguments and hands each line it prints to the log callback.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * executeWithArguments returns nothing here, unlike FFmpegKit, where it returns the FFmpegSession
 * of the run.
 */
public class FFmpegKit {

    /** Runs ffmpeg synchronously; its stderr lines (progress "frame=" lines and the final "video:" line too) go to the log callback. */
    public static void executeWithArguments(String[] arguments) {
        String[] command = new String[arguments.length + 2];
        command[0] = "ffmpeg";
        command[1] = "-nostdin";
        System.arraycopy(arguments, 0, command, 2, arguments.length);
        try {
            Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Reader err = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
            StringBuilder line = new StringBuilder();
            int c;
            // progress lines end with '\r', the others with '\n'
            while ((c = err.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    FFmpegKitConfig.log(line.toString());
                    line.setLength(0);
                } else line.append((char) c);
            }
            FFmpegKitConfig.log(line.toString());
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            FFmpegKitConfig.log(e.toString());
        }
    }
}
