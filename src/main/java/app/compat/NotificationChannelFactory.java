/*
 * Builds a NotificationChannel from the id, name and importance; it takes effect only once
 * registered, and needs API 26.
 */
package app.compat;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.O)
public abstract class NotificationChannelFactory {
    public static NotificationChannel newNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
