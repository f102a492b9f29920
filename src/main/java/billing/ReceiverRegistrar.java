/*
 * Forwards to the Context.registerReceiver overload that takes a permission, a Handler and flags,
 * and returns its Intent result unchanged.
 */
package billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public abstract class ReceiverRegistrar {
    public static Intent registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String broadcastPermission, Handler scheduler, int flags) {
        return context.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, scheduler, flags);
    }
}
