/*
 * Handles the mark-as-done action from a reminder notification. It runs the reminder-done handler
 * for the note on the receiver's thread, and it cancels the notification only if the handler
 * reports success.
 */
package net.dalbetro.android.mynotes.receiver;

import app.about.NotificationScheduler;

import app.util.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppManager;

import app.reminder.ReminderDoneHandler;

public class IntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppManager app = AppManager.getInstance();
        if (!app.isInitialized()) {
            app.initialize(context.getApplicationContext());
        }

        Logger2.logWithSender(this, "onReceive");
        if ("net.dalbetro.android.mynotes.NOTE_REMINDER_MARKED_AS_DONE".equals(intent.getAction())) {
            // Absent extras become -1 and are passed as they are to the handler and to
            // cancelNotification.
            long noteId = intent.getLongExtra("NoteId", -1);
            int notificationId = intent.getIntExtra("NotificationId", -1);
            ReminderDoneHandler handler = new ReminderDoneHandler(context, noteId, true);
            handler.process(false);
            if (handler.isSuccessful()) {
                NotificationScheduler.cancelNotification(notificationId);
            }
        }
    }
}
