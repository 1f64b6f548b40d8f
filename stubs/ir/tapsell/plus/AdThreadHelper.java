// Stand-in for the Tapsell Plus ad SDK's helper that runs ad work on the main thread.
package ir.tapsell.plus;

import android.os.Handler;
import android.os.Looper;

public class AdThreadHelper {
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
