/*
 * Wraps the previous default uncaught-exception handler. install only wraps when one exists, so
 * instances it creates always hold a non-null delegate. On Android 13 (API 33), an exception whose
 * class simple name is CannotDeliverBroadcastException ends the process directly; every other
 * exception goes to the wrapped handler.
 */
package app.core;

import android.os.Build;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    public static void install() {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultHandler));
        }
    }

    private boolean isBroadcastException(Throwable ex) {
        try {
            // Matching on the simple class name needs no reference to the exception type, and the
            // check applies only on API 33 exactly.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                final String CANNOT_DELIVER_BROADCAST_EXCEPTION = "CannotDeliverBroadcastException";
                if (CANNOT_DELIVER_BROADCAST_EXCEPTION.equals(ex.getClass().getSimpleName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (isBroadcastException(ex)) {
            // End the process without passing the exception to the default handler.
            android.os.Process.killProcess(android.os.Process.myPid());
            // Exit code 10 is the status used if execution continues past killProcess.
            System.exit(10);
        } else {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
