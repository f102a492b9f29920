/*
 * A client builder whose createClient never returns a client: it hands the options to b_2.a, then
 * throws.
 */
package client;

import android.content.Context;
import android.os.Looper;

import apis.ClientConnection;
import apis.ServiceApi;
import common.ClientConfig;
import remote.RemoteClient;

final class PlaceholderClientFactory extends ServiceApi.ClientBuilder {
    @Override
    public final ServiceApi.ServiceClient createClient(Context ctx, Looper looper, ClientConfig settings, Object options, ClientConnection.Callbacks apiAdapter, ClientConnection.FailureListener failureListener) {
        android.support.v4.media.session.b_2.a(options);
        // throw null raises a NullPointerException, so callers of createClient get that exception
        // instead of a return value.
        int serviceId = RemoteClient.SERVICE_ID;
        // Always fails.
        throw null;
    }
}
