/*
 * Forwards an exact alarm that may fire while the device is idle straight to the given
 * AlarmManager.
 */
package app.about;

import android.app.AlarmManager;
import android.app.PendingIntent;

public abstract class AlarmHelper {
    public static void setExactAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
    }
}
