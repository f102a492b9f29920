package app.threading;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.arch.core.executor.TaskExecutor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a pool of four disk I/O threads and posts tasks to the main thread.
 */
public class AppExecutors extends TaskExecutor {
    private final Object lock = new Object();
    private volatile Handler mainHandler;
    /**
     * A fixed pool of four threads, named arch_disk_io_0, arch_disk_io_1 and so on. The counter
     * starts at 0 and only grows, even if a thread is replaced.
     */
    private final ExecutorService diskExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(0);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread returnedThread = new Thread(r);
            returnedThread.setName(String.format("arch_disk_io_%d", counter.getAndIncrement()));
            return returnedThread;
        }
    });

    /**
     * From API 28 (P) Handler.createAsync builds the handler. Earlier levels look up the three-argument
     * Handler constructor by reflection and pass true for async. Any reflection failure falls back
     * to a plain Handler on the same looper.
     */
    private static Handler createMainHandler(@NonNull final Looper mainLooper) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return Handler.createAsync(mainLooper);
        try {
            final Constructor<Handler> constructor = Handler.class.getDeclaredConstructor(
                    Looper.class, Handler.Callback.class, boolean.class);
            return constructor.newInstance(mainLooper, null, true);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            // fall back to a plain handler below
        } catch (InvocationTargetException e) {
            return new Handler(mainLooper);
        }
        return new Handler(mainLooper);
    }

    public AppExecutors() {

    }

    @Override
    public void executeOnDiskIO(@NonNull Runnable runnable) {
        diskExecutor.execute(runnable);
    }

    @Override
    public boolean isMainThread() {
        // True only on the thread that runs the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    @Override
    public void postToMainThread(@NonNull Runnable runnable) {
        // Double-checked lazy creation. The volatile field lets other threads see the finished
        // handler, and the lock ensures at most one handler is ever created.
        if (mainHandler == null) {
            synchronized (lock) {
                if (mainHandler == null) {
                    mainHandler = createMainHandler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.post(runnable);
    }

}
