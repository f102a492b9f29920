package app.reminders;

import android.app.Activity;

import permissions.PermissionHelper;

/**
 * The reminder dialogs the note editor shows instead of the reminder picker.
 */
public final class ReminderDialogs {

    private ReminderDialogs() {
    }

    /**
     * No more reminders can be active.
     */
    public static void showReminderActiveDialog(Activity activity) {
        PermissionHelper.showReminderActiveMessage(activity);
    }

    /**
     * Exact alarms are not allowed; the result comes back to the activity under request code
     * 2502.
     */
    public static void showExactAlarmPermissionDialog(Activity activity) {
        PermissionHelper.requestExactAlarmPermission(activity);
    }
}
