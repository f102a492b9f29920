/*
 * Declares the three remote calls the proxy implements, each able to fail with RemoteException
 * across the binder.
 */
package app.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface
{
              String getId() throws RemoteException;

              boolean isLimitAdTrackingEnabled() throws RemoteException;

              boolean setAdTrackingLimited(boolean trimed) throws RemoteException;
}
