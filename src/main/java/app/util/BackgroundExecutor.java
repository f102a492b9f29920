/*
 * Runs submitted tasks one at a time, in submission order, on one background thread created on
 * first use; the class lock stops two first callers from each creating an executor.
 */
package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundExecutor {

    private static ExecutorService executorService;

    public static void execute(Runnable command) {
        synchronized (BackgroundExecutor.class) {
            if (executorService == null) {
                executorService = Executors.newSingleThreadExecutor();
            }
            executorService.execute(command);
        }
    }
}
