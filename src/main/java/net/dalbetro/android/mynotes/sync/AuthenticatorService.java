/*
 * Binds clients to a stub account authenticator's binder; the authenticator is built in onCreate,
 * which Android runs before onBind.
 */
package net.dalbetro.android.mynotes.sync;

import app.sync.StubAccountAuthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private StubAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new StubAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
