/*
 * Reports whether the given AlarmManager may currently schedule exact alarms.
 */
package app.sync;

import android.app.AlarmManager;

public abstract class ExactAlarmChecker {
    public static boolean canScheduleExact(AlarmManager alarmManager) {
        return alarmManager.canScheduleExactAlarms();
    }
}
