/*
 * When run, does nothing if the future is already done or cancelled. Otherwise it cancels the
 * future with interruption, logs a warning under "BillingClient", and then runs onTimeout if one
 * was supplied.
 */
package billing;

import com.google.android.gms.internal.play_billing.v_2;

import java.util.concurrent.Future;

public final class TimeoutCanceller implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutCanceller(Future future, Runnable runnable) {
        this.future = future;
        this.onTimeout = runnable;
    }

    @Override
    public final void run() {
        Future future = this.future;
        if (future.isDone() || future.isCancelled()) {
            return;
        }
        Runnable runnable = this.onTimeout;
        future.cancel(true);
        v_2.j("BillingClient", "Async task is taking too long, cancel it!");
        if (runnable != null) {
            runnable.run();
        }
    }
}
