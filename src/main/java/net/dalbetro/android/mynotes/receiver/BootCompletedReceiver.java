/*
 * After the device boots, reschedules all alarms on a new thread, initializing the app singleton
 * first if it is not ready.
 */
package net.dalbetro.android.mynotes.receiver;

import app.about.NotificationScheduler;

import app.util.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppManager;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        AppManager app = AppManager.getInstance();
        if (!app.isInitialized()) {
            app.initialize(context.getApplicationContext());
        }

        Logger2.logWithSender(this, "onReceive");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // goAsync keeps the broadcast counted as running after onReceive returns, until finish
            // is called. The finally block makes sure finish runs once even if scheduling throws.
            final PendingResult pendingResult = goAsync();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationScheduler.scheduleAllAlarms(context, true, false);
                    }
                    finally {
                        if (pendingResult != null) {
                            pendingResult.finish();
                        }
                    }
                }
            }).start();
        }
    }
}
