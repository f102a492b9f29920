/*
 * Builds the remote service client. createClient casts the options to ConnectionOptions, which
 * throws ClassCastException for any other non-null type, then creates a RemoteClient with extras
 * taken from the settings.
 */
package client;

import android.content.Context;
import android.os.Looper;

import apis.ClientConnection;
import apis.ServiceApi;
import common.ClientConfig;
import remote.RemoteClient;

final class ClientFactory extends ServiceApi.ClientBuilder {
    @Override
    public final ServiceApi.ServiceClient createClient(Context ctx, Looper looper, ClientConfig settings, Object options, ClientConnection.Callbacks apiAdapter, ClientConnection.FailureListener failureListener) {
        ConnectionOptions connectionOptions = (ConnectionOptions) options;

        return new RemoteClient(ctx, looper, true, settings, RemoteClient.createExtras(settings), apiAdapter, failureListener);
    }
}
