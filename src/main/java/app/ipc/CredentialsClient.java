/*
 * Configures a ServiceClient to bind to the credentials service, sending its options as connection
 * extras and wrapping the returned binder for calls. Each instance gets its own random token from
 * TokenGenerator.
 */
package app.ipc;

import app.api.ApiConnection.ConnectionListener;
import app.api.ApiConnection.FailureListener;
import app.auth.AuthApi.CredentialsOptions;
import app.client.ClientConfig;
import app.client.ServiceClient;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class CredentialsClient extends ServiceClient {
    private final CredentialsOptions credentialsOptions;

    public CredentialsClient(Context context, Looper looper,
                             ClientConfig clientConfig,
                             CredentialsOptions credentialsOptions,
                             ConnectionListener connectionCallbacks,
                             FailureListener connectionFailedListener) {
        super(context, looper, 68, clientConfig, connectionCallbacks, connectionFailedListener);

        // Starts from the given options, or the defaults when null, and rebuilds them with a fresh
        // token, so each client carries a distinct token.
        CredentialsOptions.Builder optionsBuilder = new CredentialsOptions.Builder(credentialsOptions == null ? CredentialsOptions.DEFAULT : credentialsOptions);
        optionsBuilder.setToken(TokenGenerator.generateToken());
        this.credentialsOptions = new CredentialsOptions(optionsBuilder);
    }

    @Override
    protected final Bundle getServiceExtras() {
        // The service receives the options built in the constructor, token included.
        return credentialsOptions.toBundle();
    }

    @Override
    protected final String getServiceInterfaceName() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String getServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder serviceBinder) {
        // A null binder yields null instead of a wrapper.
        if (serviceBinder == null) {
            return null;
        }

        // The descriptor matches getServiceInterfaceName. A binder from this process returns its
        // local object, which is used directly, while a remote binder gets a new
        // CredentialsService wrapper.
        IInterface credentialsClient = serviceBinder.queryLocalInterface("com.google.android.gms.auth.api" +
                ".credentials.internal.ICredentialsService");

        if (credentialsClient instanceof CredentialsService) {
            return (CredentialsService) credentialsClient;
        }

        return new CredentialsService(serviceBinder);
    }
}
