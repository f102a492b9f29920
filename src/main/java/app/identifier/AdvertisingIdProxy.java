/*
 * Client-side binder proxy: each call builds a request parcel headed by the interface token, sends
 * it with a fixed transaction code through RemoteProxyBase.transact, reads one value from the
 * reply and recycles the reply. The request parcel is recycled inside transact, so each method
 * only has to release the reply.
 */
package app.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxyBase implements AdvertisingIdService
{
       AdvertisingIdProxy(IBinder binder)
       {
              // Package-private, so instances come only from code in this package that holds the
              // service binder.
              super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
       }

       @Override
       public final String getId() throws RemoteException
       {
                     Parcel data = newRequestParcel();
                     // Transaction code 1 carries no arguments; the reply holds one string, which
                     // may be null.
                     Parcel reply = transact(1, data);
                     String response = reply.readString();
                     reply.recycle();
                     return response;
       }

       @Override
       public final boolean isLimitAdTrackingEnabled() throws RemoteException
       {
                     Parcel data = newRequestParcel();
                     // Transaction code 6 also carries no arguments and returns one boolean.
                     Parcel reply = transact(6, data);
                     boolean response = ParcelHelper.readBoolean(reply);
                     reply.recycle();
                     return response;
       }

       // The argument is ignored; true is always sent.
       @Override
       public final boolean setAdTrackingLimited(boolean trimed) throws RemoteException
       {
                     Parcel data = newRequestParcel();
                     ParcelHelper.writeBoolean(data, true);
                     // Transaction code 2 carries the written flag; the reply's boolean is
                     // returned unchanged.
                     Parcel reply = transact(2, data);
                     boolean response = ParcelHelper.readBoolean(reply);
                     reply.recycle();
                     return response;
       }
}
