/*
 * Runs as a started, unbound service; starts not flagged by the sync adapter are logged, stop the
 * service when no sync runs, and go to ServiceRestarter.
 */
package net.dalbetro.android.mynotes.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.SyncSettings;
import app.util.Logger2;

public class SyncStickyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service lives only through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.logWithSender(this, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.logWithSender(this, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a system restart of a sticky service delivers, counts as not called
        // from the sync adapter.
        boolean calledFromSyncAdapter = intent != null && intent.getBooleanExtra("IsCalledFromSyncAdapter", false);
        if (!calledFromSyncAdapter) {
            Logger2.logWithSender(this, "onStartCommand(CALLED FROM SYSTEM)");
            // Restarted by the system without a running sync: nothing to keep alive
            if (!SyncSettings.isSyncing()) {
                Logger2.logWithSender(this, "stopSelf");
                stopSelf();
            }
            // This runs for every non-adapter start, even right after stopSelf.
            ServiceRestarter.restart(this, this.getClass());
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
