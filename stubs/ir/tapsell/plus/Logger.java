// Stand-in for the Tapsell Plus ad SDK's internal logger, writing to android.util.Log.
package ir.tapsell.plus;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    // callers pass false for the flag; its meaning is not visible to them, so every call is logged
    public static void i(boolean flag, String tag, String message) {
        Log.i(tag, message);
    }
}
