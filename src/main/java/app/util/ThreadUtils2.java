/*
 * Scheduling helpers built on the main Looper and Activity.runOnUiThread. They run work after a
 * wall-clock time or on the main thread, pad work to a minimum duration by sleeping the caller,
 * and run an action on an Activity's UI thread while the caller waits up to a timeout on a
 * CountDownLatch.
 */
package app.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ThreadUtils2 {


    /**
     * targetTime is an absolute System.currentTimeMillis value. A time already reached runs the
     * runnable at once on the calling thread, not necessarily the main thread.
     */
    public static void runDelayed(final Runnable runnable, long targetTime) {
        long currentTime = System.currentTimeMillis();

        if (targetTime > currentTime) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(runnable, targetTime - currentTime);
        } else {
            runnable.run();
        }
    }

    /**
     * Sleeps the calling thread for the rest of minDuration after the task, e.g. a task taking 120
     * ms with minDuration 500 adds 380 ms. The task's result is returned unchanged.
     */
    public static Boolean runTaskWithMinDuration(BooleanTask task, long minDuration) {
        long startTime = System.currentTimeMillis();
        Boolean believable = task.run();
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < minDuration) {
            ThreadUtils.sleep(minDuration - elapsed);
        }
        return believable;
    }

    public static void runWithMinDuration(Runnable task, long minDuration) {
        long startTime = System.currentTimeMillis();
        task.run();
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < minDuration) {
            ThreadUtils.sleep(minDuration - elapsed);
        }
    }

    /**
     * Runs inline when already on the main thread; otherwise the call returns before the runnable
     * executes.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        }
    }

    public static boolean runOnUiThreadBlocking(Activity activity, final Runnable action) {
        return runOnUiThreadBlockingWithTimeout(activity, action, 1_000);
    }

    /**
     * Returns true only if the action finished within the timeout; a null activity or interruption
     * gives false. Called from the UI thread itself, runOnUiThread runs the action immediately, so
     * the latch is already released.
     */
    public static boolean runOnUiThreadBlockingWithTimeout(Activity activity, final Runnable action, final long timeoutMillis) {

        if (activity != null) {
            final CountDownLatch latch = new CountDownLatch(1);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the action throws, the latch is never released and a waiting caller gets
                    // false after the full timeout.
                    action.run();
                    // Release the waiting caller
                    latch.countDown();
                }
            });

            try {
                return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }

        return false;
    }

    public interface BooleanTask {
        Boolean run();
    }

}
