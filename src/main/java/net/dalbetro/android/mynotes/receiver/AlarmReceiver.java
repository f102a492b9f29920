/*
 * Handles two alarm broadcasts after making sure the app singleton is initialized with the
 * application context. A note reminder has its notification and follow-up broadcast run on a
 * background executor. A sync wake-up resumes the interrupted sync directly on the receiver's
 * thread. Other actions are ignored.
 */
package net.dalbetro.android.mynotes.receiver;

import app.sync.SyncScheduler;

import app.about.BroadcastSender;
import app.about.NotificationScheduler;

import app.util.BackgroundExecutor;
import app.util.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppManager;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppManager app = AppManager.getInstance();
        if (!app.isInitialized()) {
            app.initialize(context.getApplicationContext());
        }

        if ("net.dalbetro.android.mynotes.NOTE_REMINDER".equals(intent.getAction())) {
            Logger2.logWithSender(this, "onReceive(ACTION_NOTE_REMINDER)");
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Missing extras default to -1, which is passed on unchanged to the
                    // notification call and the broadcast.
                    long noteId = intent.getLongExtra("NoteId", -1);
                    long noteReminderId = intent.getLongExtra("NoteReminderId", -1);
                    NotificationScheduler.showReminderNotification(context, noteReminderId);
                    BroadcastSender.sendNoteReminderFired(context, noteId);
                }
            });
        }
        else if ("net.dalbetro.android.mynotes.ACTION_SYNC_WAKEUP".equals(intent.getAction())) {
            Logger2.logWithSender(this, "onReceive(ACTION_SYNC_WAKEUP)");
            SyncScheduler.resumeInterruptedSync(context, getClass());
        }
    }
}
