/*
 * Classifies how an activity was launched from its Intent. A null activity or intent gives
 * Default. The widget check runs first, so an intent that matches both the widget and the backup
 * test gets WidgetSelectNote.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

public enum LaunchType {
    Default,
    Backup,
    WidgetSelectNote;

    public static LaunchType getLaunchType(Activity activity) {
        LaunchType launchType = Default;
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                if (isWidgetIntent(intent)) {
                    launchType = WidgetSelectNote;
                } else if (isBackupIntent(intent)) {
                    launchType = Backup;
                }
            }
        }

        return launchType;
    }

    private static boolean isBackupIntent(Intent intent) {
        // A missing extra reads as false, so the intent is not treated as a backup launch.
        return intent.getBooleanExtra("IsBackupActivity", false);
    }

    private static boolean isWidgetIntent(Intent intent) {
        String action = intent.getAction();
        return action != null
                && (action.equals("net.dalbetro.android.mynotes.NEW_WIDGET_SELECT_NOTE")
                || action.equals("net.dalbetro.android.mynotes.WIDGET_SELECT_NOTE"));
    }
}
