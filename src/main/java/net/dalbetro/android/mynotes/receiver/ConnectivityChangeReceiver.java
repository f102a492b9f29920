/*
 * Turns network connectivity changes into an auto-sync request and an app-wide connectivity
 * broadcast. init registers a receiver dynamically and sets the static mEnabled flag only after a
 * delay. onReceive drops events until the app is initialized and the flag is set.
 */
package net.dalbetro.android.mynotes.receiver;

import app.sync.SyncScheduler;

import app.about.BroadcastSender;

import app.util.Logger2;
import app.util.NetworkUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import app.core.AppManager;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static boolean mEnabled;

    private static void disableForAWhile() {
        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mEnabled = true;
            }
        }, 250);
    }

    public static void init(Context context) {
        disableForAWhile();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering for this action can deliver the current sticky broadcast right away. Because
        // mEnabled stays false for the first 250 ms, anything arriving then is dropped.
        context.registerReceiver(new ConnectivityChangeReceiver(), intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppManager.getInstance().isInitialized()) {
            return;
        }
        if (!mEnabled) {
            return;
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkUtils.refreshState(context);

            try {
                Logger2.logWithSender(this, "onReceive: " + NetworkUtils.getStateInfo(context));
                // Logging, the sync request and the broadcast share one try, so an exception from
                // any of them silently skips the steps after it.
                SyncScheduler.requestAutoSync(context, true, getClass());
                BroadcastSender.sendConnectivityChanged(context);
            }
            catch (Exception e) {
                // Nothing to do
            }
        }
    }
}
