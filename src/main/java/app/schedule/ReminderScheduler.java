package app.schedule;

import android.content.Context;

import app.about.BroadcastSender;
import app.core.AppManager;

/**
 * Tells the running app about notes that were written to the database from outside its own
 * screens (NoteProvider).
 */
public abstract class ReminderScheduler {

    /**
     * Sends PROVIDER_DATA_CHANGED (drawer counts) and NOTES_CHANGED (the note list), so open screens
     * reload what they show. Before the app has been
     * initialized no screen is open, and the notes load fresh when one opens.
     */
    public static void onNotesChanged() {
        Context context = AppManager.getInstance().getAppContext();
        if (context != null) {
            BroadcastSender.sendProviderDataChanged(context);
            BroadcastSender.sendNotesChanged(context);
        }
    }
}
