/*
 * A service client contract that adds a listener hook and an explicit disconnect.
 */
package client;

import apis.ServiceApi;
import remote.RemoteClientListener;

public interface ConnectableClient extends ServiceApi.ServiceClient {
    void setClientListener(RemoteClientListener listener);

    void disconnect();
}
