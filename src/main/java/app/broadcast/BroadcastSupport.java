/*
 * Every getInstance or forContext call builds a new wrapper, but LocalBroadcastManager keeps one
 * manager per application context, so a receiver registered through one wrapper gets intents sent
 * through another. Intents stay inside the app process. A receiver must be unregistered with the
 * same object it was registered with.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * App-private broadcasts over LocalBroadcastManager: BroadcastSender sends its action intents
 * through it, and the screens register their receivers for those actions here.
 */
public final class BroadcastSupport {
    private final LocalBroadcastManager manager;

    private BroadcastSupport(Context context) {
        // The application context is passed to the manager, so a wrapper built from an activity
        // does not hand that activity to the manager.
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static BroadcastSupport getInstance(Context context) {
        return new BroadcastSupport(context);
    }

    public static BroadcastSupport forContext(Context context) {
        return getInstance(context);
    }

    /**
     * True when at least one registered receiver matched the intent.
     */
    public boolean send(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    public void unregister(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }
}
