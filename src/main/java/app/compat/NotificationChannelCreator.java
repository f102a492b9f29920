/*
 * Registers a channel with the NotificationManager; the class is marked as needing API 26, so
 * callers must check the SDK level first.
 */
package app.compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.O)
public abstract class NotificationChannelCreator {
    public static void createNotificationChannel(NotificationManager manager, NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }
}
