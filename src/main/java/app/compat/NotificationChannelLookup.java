/*
 * Returns the channel registered under the id, or null when there is none; marked for API 26, so
 * callers check first.
 */
package app.compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.O)
public abstract class NotificationChannelLookup {
    public static NotificationChannel getNotificationChannel(NotificationManager manager, String channelId) {
        return manager.getNotificationChannel(channelId);
    }
}
