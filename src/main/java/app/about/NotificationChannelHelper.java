/*
 * Switches vibration on or off on the given notification channel.
 */
package app.about;

import android.app.NotificationChannel;

public abstract class NotificationChannelHelper {
    public static void setVibrationEnabled(NotificationChannel channel, boolean enabled) {
        channel.enableVibration(enabled);
    }
}
