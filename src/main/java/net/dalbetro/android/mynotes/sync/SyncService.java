/*
 * Hosts the sync adapter for the system sync framework. Every instance of the service shares one
 * static adapter, which is created lazily under a lock and hands out its binder. While the service
 * exists, it listens for a restart-required broadcast and cancels the running sync when one
 * arrives.
 */
package net.dalbetro.android.mynotes.sync;

import app.sync.SyncAdapter;

import app.broadcast.BroadcastSupport;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class SyncService extends Service {
    private static final Object lock = new Object();

    /**
     * Static so it outlives any single service instance; it is built from the application context,
     * so it holds no reference to a destroyed service.
     */
    private static SyncAdapter syncAdapter = null;

    private final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null &&
                    intent.getAction().equals("net.dalbetro.android.mynotes.SYNC_RESTART_REQUIRED") &&
                    syncAdapter != null) {
                syncAdapter.cancelSync();
            }
        }
    };

    private void registerRestartReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mynotes.SYNC_RESTART_REQUIRED");
        BroadcastSupport.getInstance(this).registerReceiver(restartReceiver, filter);
    }

    private void unregisterRestartReceiver() {
        BroadcastSupport.getInstance(this).unregisterReceiver(restartReceiver);
    }

    @Override
    public void onCreate() {
        synchronized(lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
        // Registration here pairs with unregistration in onDestroy, so each instance removes its
        // own receiver when it goes away.
        registerRestartReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onDestroy() {
        unregisterRestartReceiver();
        super.onDestroy();
    }
}
