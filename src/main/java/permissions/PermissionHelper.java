package permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import app.about.NotificationScheduler;
import app.ui.MessageDialogFragment;
import app.util.ToastUtils;

import net.dalbetro.android.mynotes.R;

/**
 * Reminder permissions and limits for the note screens: the message shown when no more reminders
 * can be active, the exact-alarm permission request (request code 2502, which the note screens
 * answer by opening the reminder dialog again) and the notification permission result (request
 * code 505).
 */
public final class PermissionHelper {
    public static final int SET_EXACT_ALARMS_REQUEST = 2502;

    private PermissionHelper() {
    }

    /**
     * Tells the user that the number of active reminders has reached its limit.
     */
    @SuppressWarnings("deprecation")
    public static void showReminderActiveMessage(Activity activity) {
        MessageDialogFragment.createInstance(activity.getString(R.string.title_reminder_limit),
                activity.getString(R.string.message_reminder_limit))
                .show(activity.getFragmentManager(), "reminderLimit");
    }

    /**
     * Explains why reminders need exact alarms and, on OK, opens the system screen that grants
     * them.
     */
    public static void requestExactAlarmPermission(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_exact_alarm_permission)
                .setMessage(R.string.message_exact_alarm_permission)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NotificationScheduler.requestExactAlarmPermission(activity, SET_EXACT_ALARMS_REQUEST);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Result of the notification permission request: the cached state is refreshed, and a refusal
     * is reported, since reminders then show no notification.
     */
    public static void handlePermissionResult(Activity activity, int[] grantResults) {
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        NotificationScheduler.isNotificationPermissionGranted(activity, true);
        if (!granted) {
            ToastUtils.showLongToast(activity, R.string.message_notification_permission_denied);
        }
    }
}
