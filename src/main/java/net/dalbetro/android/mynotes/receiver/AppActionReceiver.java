/*
 * Reacts to a change in the exact-alarm permission state. If exact alarms are now allowed it
 * broadcasts that the permission was granted. Whenever this action arrives, it reschedules all
 * alarms on a background executor.
 */
package net.dalbetro.android.mynotes.receiver;

import app.about.BroadcastSender;
import app.about.NotificationScheduler;

import app.util.BackgroundExecutor;
import app.util.Logger2;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppManager;

public class AppActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        AppManager app = AppManager.getInstance();
        if (!app.isInitialized()) {
            app.initialize(context.getApplicationContext());
        }

        Logger2.logWithSender(this, "onReceive");
        if (AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(intent.getAction())) {
            // The SDK check limits the exact-alarm query to Android 12 (S) and later; on older
            // releases nothing is broadcast, but alarms are still rescheduled.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                    NotificationScheduler.canScheduleExactAlarms()) {
                    BroadcastSender.sendScheduleExactAlarmPermissionGranted(context);
            }
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    NotificationScheduler.scheduleAllAlarms(context, true, false);
                }
            });
        }
    }
}
