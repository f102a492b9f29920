package net.dalbetro.android.mynotes.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.dalbetro.android.util.Logger;

public class SyncStickyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(this, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(this, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent, so a missing intent or extra is
        // treated as a system start.
        boolean calledFromSyncAdapter = intent != null && intent.getBooleanExtra("IsCalledFromSyncAdapter", false);
        if (!calledFromSyncAdapter) {
            Logger.log(this, "onStartCommand(CALLED FROM SYSTEM)");
            // Restarted by the system without a running sync: nothing to keep alive
            if (!SyncManager.isSyncing()) {
                Logger.log(this, "stopSelf");
                stopSelf();
            }
            ServiceRestarter.restart(this, this.getClass());
        }

        // The base implementation returns a sticky result, so the system recreates this service
        // after killing it.
        return super.onStartCommand(intent, flags, startId);
    }
}
