/*
 * Thread helpers: a main-thread check comparing the caller's Looper with the main Looper, and a
 * sleep that ignores interruption.
 */
package app.util;

import android.os.Looper;

public abstract class ThreadUtils {

    public static boolean isMainThread() {
        Looper myLooper = Looper.myLooper();
        return myLooper != null && myLooper == Looper.getMainLooper();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }
}
