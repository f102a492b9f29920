/*
 * A process-wide logging switch over android.util.Log. configure sets a static enabled flag and
 * tag, and every log method checks the flag first. Until configure(true, tag) runs, all calls are
 * no-ops. logWithToast can also show the message as a short toast through ToastUtils.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class Logger2 {
    private static boolean enabled;
    private static String tag;
    /**
     * Off the main thread, a toast is shown only when context is an Activity, by posting to its UI
     * thread; any other context still logs but shows no toast.
     */
    public static void logWithToast(final Context context, final String message, final boolean showToast) {
        if (enabled) {
            Log.d(tag, message);
            if (showToast) {
                if (ThreadUtils.isMainThread()) {
                    ToastUtils.showShortToast(context, message);
                } else {
                    // Need to run it on the UI thread
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showShortToast(context, message);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Prefixes the message with the sender's simple class name, e.g. a MainActivity sender with
     * "onCreate" gives "MainActivity.onCreate". A null sender throws only while logging is
     * enabled.
     */
    public static void logWithSender(Object sender, String message) {
        if (enabled) {
            final String senderName = sender.getClass().getSimpleName();
            logDebug(String.format("%s.%s", senderName, message));
        }
    }

    public static void logDebug(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void logError(String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void logErrorWithThrowable(String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, message, throwable);
        }
    }

    public static void logInfo(String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    /**
     * Must run before logging is expected to produce output; tag is used unchanged for every Log
     * call.
     */
    public static void configure(boolean enabled, String tag) {
        Logger2.enabled = enabled;
        Logger2.tag = tag;
    }
}
